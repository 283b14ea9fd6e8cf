/*
 * Wraps the Activiti repository service for a BPM plugin. It queries process definitions and
 * deployments, reads definition XML and images, deploys BPMN models, strings, streams and bar/zip
 * archives, and draws diagrams of process instances with visited nodes and flows highlighted.
 * Graph navigation (first task, preceding nodes, whether an end follows, gateway conditions) works
 * on the engine's parsed ProcessDefinitionEntity from getDeployedProcessDefinition. XML-based
 * lookups instead fetch the stored resource text and pass it to BpmUtil. Diagram methods collect
 * activity ids from executions, tasks and historic activity instances, work out which flow ids to
 * highlight, and set the engine configuration on the Activiti Context before calling the diagram
 * generator. Paging methods take a 1-based page number.
 */
package bap.plugins.bpm.core.service.impl;

import bap.core.logger.LoggerBox;
import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPActivityService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPModelService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.core.service.handler.FlowImageService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.prodefset.domain.NodeTran;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;
import bap.plugins.bpm.util.workflow.BpmUtil;
import bap.util.StringUtil;
import bap.util.pinyin4j.Hanzi2Pinyin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLStreamReader;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.el.UelExpressionCondition;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.impl.util.IoUtil;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.DeploymentBuilder;
import org.activiti.engine.repository.DeploymentQuery;
import org.activiti.engine.repository.DiagramLayout;
import org.activiti.engine.repository.Model;
import org.activiti.engine.repository.NativeDeploymentQuery;
import org.activiti.engine.repository.NativeProcessDefinitionQuery;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.activiti.image.ProcessDiagramGenerator;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * baseDao, used for the raw SQL queries and updates below, is inherited from BaseService.
 */
@Service
public class BPDefinitionServiceImpl extends BaseService implements BPDefinitionService{
    /**
     * This is the engine entry point for definition and deployment queries, resources and
     * deployments; getProDefEntityByProDefId casts it to RepositoryServiceImpl, so the injected
     * bean must be that implementation.
     */
    @Autowired private RepositoryService repositoryService;
    @Autowired private BPModelService bpModelService;
    @Autowired private BPInstanceService bpInstanceService;
    @Autowired private BPTaskService bpTaskService;
    /**
     * Read only for its engine configuration, which is placed on the Activiti Context before
     * diagrams or model images are produced.
     */
    @Autowired private ProcessEngineFactoryBean processEngine;
    /**
     * Used only by setFlowCondition, to reach the expression manager.
     */
    @Autowired private SpringProcessEngineConfiguration springProcessEngineConfiguration;
    @Autowired private BPIdentityService bpIdentityService;
    @Autowired private BPActivityService bpActivityService;
    /**
     * Renders the PNG diagrams in the getGenerateDiagram overloads.
     */
    @Autowired private ProcessDiagramGenerator processDiagramGenerator;
    @Autowired private FlowImageService flowImageService;

    @Transactional
    public ProcessDefinitionQuery getProDefQuery(){
        // Each call returns a fresh, unfiltered query, so filters added by one finder never carry
        // over to the next.
        ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery();
        return processDefinitionQuery;
    }
    @Transactional
    public NativeProcessDefinitionQuery getNativeProDefQuery(){
        NativeProcessDefinitionQuery nativeProcessDefinitionQuery = repositoryService.createNativeProcessDefinitionQuery();
        return nativeProcessDefinitionQuery;
    }
    /**
     * Shared by the count and list variants so that one SQL text can serve both the page and its
     * total.
     */
    private NativeProcessDefinitionQuery getNativeProDefQuerySql(String sql){
        NativeProcessDefinitionQuery nativeProcessDefinitionQuery = (NativeProcessDefinitionQuery)getNativeProDefQuery().sql(sql);
        return nativeProcessDefinitionQuery;
    }
    @Transactional
    public Long getNativeProDefQuerySize(String sql){
        // Activiti runs the supplied SQL as it is, so the caller passes a count statement here and
        // a row-selecting statement to the list methods.
        Long count = getNativeProDefQuerySql(sql).count();
        return count;
    }
    @Transactional
    public List<ProcessDefinition> getNativeProDefQuery(String sql){
        // Returns every row the SQL selects, without paging.
        List<ProcessDefinition> processDefinitions = getNativeProDefQuerySql(sql).list();
        return processDefinitions;
    }
    @Transactional
    public List<ProcessDefinition> getNativeProDefQuery(String sql,Integer page){
        // The page size is fixed at 20; for page 3 the offset is (3-1)*20 = 40, so rows 41 to 60
        // are returned.
        List<ProcessDefinition> processDefinitions = getNativeProDefQuerySql(sql).listPage((page-1)*20,20);
        return processDefinitions;
    }
    @Transactional
    public List<ProcessDefinition> getNativeProDefQuery(String sql,Integer page,Integer pageSize){
        // The page size is chosen by the caller: page 2 with pageSize 15 skips 15 rows and returns
        // up to 15.
        List<ProcessDefinition> processDefinitions = getNativeProDefQuerySql(sql).listPage((page-1)*pageSize,pageSize);
        return processDefinitions;
    }
    @Transactional
    public DeploymentQuery getDeploymentQuery(){
        DeploymentQuery deploymentQuery = repositoryService.createDeploymentQuery();
        return deploymentQuery;
    }
    @Transactional
    public NativeDeploymentQuery getNativeDeploymentQuery(){
        NativeDeploymentQuery nativeDeploymentQuery = repositoryService.createNativeDeploymentQuery();
        return nativeDeploymentQuery;
    }
    /**
     * Deployment counterpart of getNativeProDefQuerySql, shared by the count and list methods.
     */
    private NativeDeploymentQuery getNativeDeploymentQuerySql(String sql){
        NativeDeploymentQuery nativeDeploymentQuery = (NativeDeploymentQuery)getNativeDeploymentQuery().sql(sql);
        return nativeDeploymentQuery;
    }
    @Transactional
    public Long getNativeDeploymentQuerySize(String sql){
        Long count = getNativeDeploymentQuerySql(sql).count();
        return count;
    }
    @Transactional
    public List<Deployment> getNativeDeploymentQuery(String sql){
        List<Deployment> deployments = getNativeDeploymentQuerySql(sql).list();
        return deployments;
    }
    @Transactional
    public List<Deployment> getNativeDeploymentQuery(String sql,Integer page){
        // Fixed 20-row page, 1-based, as for definitions.
        List<Deployment> deployments = getNativeDeploymentQuerySql(sql).listPage((page-1)*20,20);
        return deployments;
    }
    @Transactional
    public List<ProcessDefinition> getAllProDefs(){
        List<ProcessDefinition> processDefinitions = getProDefQuery().list();
        return processDefinitions;
    }
    @Transactional
    public List<ProcessDefinition> getAllLastProDefs(){
        // latestVersion keeps only the highest version of each key.
        List<ProcessDefinition> processDefinitions = getProDefQuery().latestVersion().list();
        return processDefinitions;
    }
    @Transactional
    public ProcessDefinition getLastProDefByName(String proDefName){
        // Takes the first latest-version definition with that exact name. When no definition has
        // the name, get(0) throws IndexOutOfBoundsException. When several keys share the name, the
        // first row returned wins.
        ProcessDefinition processDefinition = getProDefQuery().latestVersion().processDefinitionName(proDefName).list().get(0);
        return processDefinition;
    }
    @Transactional
    public List<ProcessDefinition> getAllLastProDefs(Integer pageSize,Integer page){
        // Argument order here is pageSize before page, the reverse of getNativeProDefQuery.
        List<ProcessDefinition> processDefinitions = getProDefQuery().latestVersion().listPage((page-1)*pageSize, pageSize);
        return processDefinitions;
    }
    @Transactional
    public List<List<String>> getAllLastProDefsIDKeyName() {
        List<ProcessDefinition> proDefs = getAllLastProDefs();
        List<List<String>> proDefList = new ArrayList<>();
        for (ProcessDefinition proDef : proDefs) {
            List<String> proDefString = new ArrayList<>();
            // Each inner list always holds three entries in the fixed order id, key, name, so
            // callers index by position.
            proDefString.add(proDef.getId());
            proDefString.add(proDef.getKey());
            proDefString.add(proDef.getName());
            proDefList.add(proDefString);
        }
        return proDefList;
    }
    @Transactional
    public List<ProcessDefinition> getProDefsByGroupId(String groupId) {
        // Unions the definitions startable by each member of the group; nothing is deduplicated,
        // so a definition two members may start appears twice.
        List<User> users = bpIdentityService.getUsersByGroupId(groupId);
        List<ProcessDefinition> processDefinitions = new ArrayList<>();
        List<ProcessDefinition> tmpprocessDefinitions = new ArrayList<>();
        for (User user : users) {

            tmpprocessDefinitions = getProDefsByUserId(user.getId());
            processDefinitions.addAll(tmpprocessDefinitions);
        }
        return processDefinitions;
    }
    @Transactional
    public List<ProcessDefinition> getProDefsByUserId(String userId){
        // Restricts to latest, non-suspended versions the user may start, sorted by key.
        List<ProcessDefinition> processDefinitions = getProDefQuery().latestVersion().startableByUser(userId).active().orderByProcessDefinitionKey().asc().list();
        return processDefinitions;
    }
    @Transactional
    public List<ProcessDefinition> getProDefsByUserIdCategoryId(String userId,String categoryId){
        // Same filter as getProDefsByUserId, plus a category filter, sorted by name; an empty
        // result is replaced by a new empty list.
        List<ProcessDefinition> processDefinitions = getProDefQuery().latestVersion().startableByUser(userId).processDefinitionCategory(categoryId).active().orderByProcessDefinitionName().asc().list();
        if(processDefinitions.size()<=0){
            processDefinitions = new ArrayList<>();
        }
        return processDefinitions;
    }
    @Transactional
    public List<ProcessDefinition> getProDefsByUserIdProDefKeyLike(String userId,String proDefKeyLike){
        // proDefKeyLike is a SQL LIKE pattern, so the caller supplies any % wildcards.
        List<ProcessDefinition> processDefinitions = getProDefQuery().latestVersion().processDefinitionKeyLike(proDefKeyLike).startableByUser(userId).active().orderByProcessDefinitionKey().asc().list();
        return processDefinitions;
    }
    @Transactional
    public List<ProcessDefinition> getProDefsByDeploymentId(String deploymentId) {
        // Returns every definition created by that deployment, whatever its version.
        List<ProcessDefinition> processDefinitions = getProDefQuery().deploymentId(deploymentId).list();
        return processDefinitions;
    }
    @Transactional
    public ProcessDefinition getProDefByProDefId(String proDefId){
        // singleResult gives null for an unknown id. Callers such as getDefXmlByProDefId
        // dereference the result, so they need an existing id.
        ProcessDefinition processDefinition = getProDefQuery().processDefinitionId(proDefId).singleResult();
        return processDefinition;
    }
    @Transactional
    public ProcessDefinition getProDefByProInstId(String proInstId){
        // The runtime instance supplies the definition id; if the lookup returns null, the next
        // line throws NullPointerException.
        ProcessInstance processInstance = bpInstanceService.getProInstByProInstId(proInstId);
        ProcessDefinition processDefinition = getProDefQuery().processDefinitionId(processInstance.getProcessDefinitionId()).singleResult();
        return processDefinition;
    }
    @Transactional
    public ProcessDefinition getProDefByKey(String proDefKey){
        // latestVersion narrows the key to one row, so singleResult does not meet several versions
        // of it; an unknown key gives null.
        ProcessDefinition processDefinition = getProDefQuery().processDefinitionKey(proDefKey).latestVersion().singleResult();
        return processDefinition;
    }
    @Transactional
    public ProcessDefinitionEntity  getProDefEntityByProDefId(String proDefId){
        // Returns the engine's parsed definition graph of activities and transitions rather than
        // the plain repository record; every graph method below starts here.
        ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity)((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(proDefId);
        return processDefinitionEntity;
    }
    @Transactional
    public DiagramLayout getDiagramLayoutByProDefId(String proDefId){
        DiagramLayout processDiagramLayout = repositoryService.getProcessDiagramLayout(proDefId);
        return processDiagramLayout;
    }
    @Transactional
    public String getDefXmlByDeployIdUseSql(String deploymentId,String resourceName) {
        String defXml = null;
        // Reads the stored resource bytes directly from the Activiti byte-array table by resource
        // name and deployment; getDefXmlByDeployIdUseAPI gets the same text through the repository
        // API.
        String sql="select BYTES_ from ACT_GE_BYTEARRAY where NAME_ = ? and DEPLOYMENT_ID_= ? ";
        List findBySql = baseDao.findBySql(sql, new Object[]{resourceName,deploymentId});
        // Only the first row is used, and it must come back as an InputStream; no matching row
        // makes get(0) throw.
        InputStream inputStream = (InputStream)findBySql.get(0);
        ByteArrayOutputStream contentOs = new ByteArrayOutputStream();
        try {
            FileCopyUtils.copy(inputStream, contentOs);
            // The bytes are decoded as UTF-8; if copying fails, the error is logged and null is
            // returned.
            defXml = new String(contentOs.toByteArray(), "UTF-8");
        } catch (IOException e) {
            LoggerBox.EXCEPTION_LOGGER.record("读取资源数据失败", e);
        }
        return defXml;
    }
    @Transactional
    public String getDefXmlByDeployIdUseAPI(String deploymentId,String resourceName) {
        String defXml = null;
        InputStream resourceAsStream = getProDefResourceByDeploymentIdResourceName(deploymentId,resourceName);
        ByteArrayOutputStream contentOs = new ByteArrayOutputStream();
        try {
            // As in the SQL variant, a copy failure is logged and the method returns null instead
            // of throwing.
            FileCopyUtils.copy(resourceAsStream, contentOs);
            defXml = new String(contentOs.toByteArray(), "UTF-8");
        } catch (IOException e) {
            LoggerBox.EXCEPTION_LOGGER.record("读取资源数据失败", e);
        }
        return defXml;
    }
    @Transactional
    public String getDefXmlByProDefId(String proDefId) {
        ProcessDefinition proDef = getProDefByProDefId(proDefId);
        // The definition's main BPMN resource name selects which file of its deployment to read.
        String resourceName = proDef.getResourceName();
        String defXml = getDefXmlByDeployIdUseAPI(proDef.getDeploymentId(),resourceName);
        return defXml;
    }
    @Transactional
    public String getFirstTaskDefKeyByProDefId(String proDefId){
        String bpmnXml = getDefXmlByProDefId(proDefId);
        // BpmUtil parses the XML text to find the id of the first task node.
        String firstTaskNode = BpmUtil.getFirstTaskNode(bpmnXml);
        return firstTaskNode;
    }
    @Transactional
    public Map<String,String> getNodeMapByProDefId(String proDefId){
        String bpmnXml = getDefXmlByProDefId(proDefId);
        // ListOrderedMap keeps insertion order, so nodes come out grouped in the order
        // getTaskActivitys returns its groups.
        Map<String,String> nodeMap = new ListOrderedMap();
        Map<String,Map<String,String>> nodeMaps = BpmUtil.getTaskActivitys(bpmnXml);
        Set<Map.Entry<String,Map<String,String>>> nodes = nodeMaps.entrySet();
        for(Map.Entry<String,Map<String,String>> node:nodes){
            // The groups are flattened into one map; a key present in two groups ends up with the
            // later group's value.
            nodeMap.putAll(node.getValue());
        }
        return nodeMap;
    }
    @Transactional
    public Map<String,String> getNodeMapByProDefId(String proDefId,NodeType nodeType){
        String bpmnXml = getDefXmlByProDefId(proDefId);
        Map<String,Map<String,String>> taskActivitys = BpmUtil.getTaskActivitys(bpmnXml);
        // The outer map is keyed by the node type's description; Map.get returns null when the XML
        // has no group under that description.
        Map<String,String> nodeMap = taskActivitys.get(nodeType.getDescription());
        return nodeMap;
    }
    @Transactional
    public List<NodeTran> getBeforeNodeTask(String proDefId,String taskDefKey){
        List<NodeTran> nodeTrans = new ArrayList<>();
        ProcessDefinitionEntity processDefinitionEntity = getProDefEntityByProDefId(proDefId);
        // Walks the parsed graph backwards: each incoming transition's source becomes one
        // NodeTran.
        ActivityImpl activityImpl = processDefinitionEntity.findActivity(taskDefKey);
        List<PvmTransition> incomingTransitions = activityImpl.getIncomingTransitions();
        for (PvmTransition pvmTransition : incomingTransitions) {
            ActivityImpl source = (ActivityImpl)pvmTransition.getSource();

            NodeTran nodeTran = new NodeTran();
            nodeTran.setProDefId(proDefId);
            nodeTran.setNodeId(source.getId());
            // Each source must carry name and type properties; toString on a missing one throws
            // NullPointerException.
            nodeTran.setNodeName(source.getProperty("name").toString());
            nodeTran.setNodeType(source.getProperty("type").toString());
            nodeTrans.add(nodeTran);

        }
        return nodeTrans;

    }
    @Transactional
    public String getFirstTaskDefKeyOfActivityImpl(String proDefId,ActivityImpl parentActivity){
        // Stays empty when no child activity is a start event.
        String taskDefKey = "";
        // With child activities, the child start event is found and its first outgoing transition
        // is followed. Without children, the activity is treated as a call activity, and the first
        // task of the latest definition it calls is returned.
        List<ActivityImpl> activities = parentActivity.getActivities();
        if(activities.size()>0){
            for (ActivityImpl activityImpl : activities) {
                String subProcessActivityImplType = (String) activityImpl.getProperty("type");
                if(NodeType.START.getDescription().equals(subProcessActivityImplType)){
                    List<PvmTransition> subTrans = this.getTransByProDefIdActId(proDefId,activityImpl.getId());
                    // Only the first outgoing transition of the start event is considered; a start
                    // event without one makes get(0) throw.
                    if(NodeType.SUBPROCESS.getDescription().equals(subTrans.get(0).getDestination().getProperty("type"))||
                       NodeType.callActivity.getDescription().equals(subTrans.get(0).getDestination().getProperty("type"))
                    ){
                        // A sub-process or call activity right after the start is searched in
                        // turn, so nesting of any depth resolves to a real first task.
                        return getFirstTaskDefKeyOfActivityImpl(proDefId,(ActivityImpl)subTrans.get(0).getDestination());
                    }else{
                        taskDefKey = subTrans.get(0).getDestination().getId();
                        break;
                    }
                }
            }
        }else{
            // Reads the calledElement attribute from the XML of the definition owning
            // parentActivity (not from proDefId), using an XPath over top-level callActivity
            // elements with this id.
            String proDefKey = BpmUtil.getNodeAttributeValue(getDefXmlByProDefId(parentActivity.getProcessDefinition().getId()), "/definitions/process/callActivity[@id='"+parentActivity.getId()+"']", "calledElement");
            // The called definition must exist; otherwise proDef is null and the next line throws.
            ProcessDefinition proDef = this.getProDefByKey(proDefKey);
            taskDefKey = getFirstTaskDefKeyByProDefId(proDef.getId());
        }
        return taskDefKey;
    }
    @Transactional
    public boolean isEndEventAfterNodeTask(String proDefId,String taskDefKey){
        // Answers whether leaving the activity ends the whole process. Example: a user task whose
        // first flow reaches the end event of its sub-process recurses to the sub-process itself,
        // and the result is true only if that sub-process in turn leads to a top-level end.
        List<PvmTransition> transOfProDefTask = getTransByProDefIdActId(proDefId,taskDefKey);
        // ListUtils.EMPTY_LIST.equals holds for any empty list, so an activity with no outgoing
        // transitions counts as last.
        if(!ListUtils.EMPTY_LIST.equals(transOfProDefTask)){
            // Only the first outgoing transition is inspected; other branches are ignored.
            String nodeType = transOfProDefTask.get(0).getDestination().getProperty("type").toString();
            if(NodeType.END.getDescription().equals(nodeType)){
                ProcessDefinitionEntity proDefEntity = getProDefEntityByProDefId(proDefId);
                ActivityImpl actImpl = proDefEntity.findActivity(taskDefKey);
                // An end event inside a nested scope only finishes that scope, so the check moves
                // up to the parent activity.
                if(actImpl.getParentActivity()!=null){
                    return isEndEventAfterNodeTask(proDefId,actImpl.getParentActivity().getId());
                }else{
                    return true;
                }
            }else{
                return false;
            }
        }else{
            return true;
        }
    }
    @Transactional
    public List<PvmTransition> getTransByProDefIdActId(String proDefId,String actId) {
        ProcessDefinitionEntity proDefEntity = getProDefEntityByProDefId(proDefId);
        // findActivity returns null for an id absent from the definition, and the next line then
        // fails, so actId must exist.
        ActivityImpl actImpl = proDefEntity.findActivity(actId);
        return actImpl.getOutgoingTransitions();
    }

    @Transactional
    @SuppressWarnings("deprecation")
    public void setFlowCondition(String proDefId,Map<String,Map<String,String>> gateWayFlowConditions) {
        // gateWayFlowConditions maps a gateway activity id to a map from destination activity id
        // to UEL condition text. Example: {"gw1": {"taskA": "${days>3}"}} changes only the
        // gw1-to-taskA transition. The changes go onto the parsed definition objects only; nothing
        // here writes the XML back.
        for(Map.Entry<String,Map<String,String>> gateWayFlowCondition:gateWayFlowConditions.entrySet()){
            Map<String,String> taskDefKeyCondition = gateWayFlowCondition.getValue();
            List<PvmTransition> pvmTransitions = getTransByProDefIdActId(proDefId,gateWayFlowCondition.getKey());
            for (PvmTransition pvmTransition : pvmTransitions) {
                String taskDefKey = pvmTransition.getDestination().getId().toString();
                // Destinations absent from the inner map keep their existing condition.
                if (taskDefKeyCondition.containsKey(taskDefKey)) {
                    TransitionImpl transitionImpl = (TransitionImpl)pvmTransition;
                    // The matching transition gets the new condition text, its documentation is
                    // cleared, and a UelExpressionCondition built from the same text becomes its
                    // condition property.
                    transitionImpl.setProperty("conditionText", taskDefKeyCondition.get(taskDefKey));
                    transitionImpl.setProperty("documentation", null);
                    springProcessEngineConfiguration.getExpressionManager().createExpression(taskDefKeyCondition.get(taskDefKey));
                    UelExpressionCondition uelExpressionCondition = new UelExpressionCondition(taskDefKeyCondition.get(taskDefKey));
                    transitionImpl.setProperty("condition", uelExpressionCondition);
                }
            }
        }
    }
    @Transactional
    public InputStream getProDefImageResourceByProDefId(String proDefId){
        // The definition is looked up to find its deployment and its diagram resource name.
        ProcessDefinition proDef = getProDefByProDefId(proDefId);
        InputStream inputStream = getProDefResourceByDeploymentIdResourceName(proDef.getDeploymentId(),proDef.getDiagramResourceName());
        return inputStream;
    }
    @Transactional
    public InputStream getProDefXMLResourceByProDefId(String proDefId){
        ProcessDefinition proDef = getProDefByProDefId(proDefId);
        InputStream inputStream = getProDefResourceByDeploymentIdResourceName(proDef.getDeploymentId(),proDef.getResourceName());
        return inputStream;
    }
    @Transactional
    public InputStream getProDefResourceByDeploymentIdResourceName(String deploymentId,String resourceName){
        InputStream inputStream = repositoryService.getResourceAsStream(deploymentId, resourceName);
        return inputStream;
    }
    @Transactional
    public BpmnModel getBpmnModelByProDefId(String proDefId){
        // Returns the engine's BpmnModel for the definition; the diagram methods draw from it.
        BpmnModel bpmnModel = repositoryService.getBpmnModel(proDefId);
        return bpmnModel;
    }
    @Transactional
    public Long getProDefNumsByProDefName(String proDefName){
        // Counts every version with that name, not only the latest.
        long count = getProDefQuery().processDefinitionName(proDefName).count();
        return count;
    }
    @Transactional
    public Long getProDefNumsByProDefKey(String proDefKey){
        // Counts all versions of the key, so a key deployed three times gives 3.
        long count = getProDefQuery().processDefinitionKey(proDefKey).count();
        return count;
    }
    @Transactional
    public String generateProDefKeyByName(String proDefName){
        // Keys take the form BPM_<pinyin>_<n>, where n is one more than the number of stored
        // definitions whose key matches BPM_<pinyin>_%. Every version counts: for a pinyin X, with
        // BPM_X_1 at version 1 and BPM_X_2 at versions 1 and 2, the count is 3 and the key is
        // BPM_X_4.
        String keyPinyin = Hanzi2Pinyin.getAttributeName(proDefName);
        long count = this.getProDefQuery().processDefinitionKeyLike("BPM_" + keyPinyin + "_" + "%").count();
        long sn = count +1;
        String processDefinitionKey = "BPM_" + keyPinyin + "_" + String.valueOf(sn);
        return processDefinitionKey;
    }
    @Transactional
    public void updateProDefEntityName(ProcessDefinitionEntity proDefEntity){
        // Writes name, description and category straight into the definition row by id; a null
        // description or category is stored as an empty string.
        baseDao.execNoResultSql("update act_re_procdef set NAME_=?,"
                        + "DESCRIPTION_ = ?,"
                        + "CATEGORY_ = ?"
                        + " where ID_=?",
                new Object[]{String.valueOf(proDefEntity.getName()), proDefEntity.getDescription() == null ? "" : proDefEntity.getDescription(),
                        proDefEntity.getCategory() == null ? "" : proDefEntity.getCategory(), String.valueOf(proDefEntity.getId())}
        );
        // Every model whose name equals the definition's name then gets the same category.
        baseDao.execNoResultSql("update act_re_model set CATEGORY_ = ?"
                        +" where NAME_=?",
                new Object[]{proDefEntity.getCategory() == null ? "" : proDefEntity.getCategory(), String.valueOf(proDefEntity.getName())}
        );
    }
    @Transactional
    public void setProDefCategory(String proDefId,String categoryId){
        repositoryService.setProcessDefinitionCategory(proDefId, categoryId);
    }
    @Transactional
    public Boolean isExistProDefByProDefName(String proDefName){
        // nums cannot be null, because getProDefNumsByProDefName boxes a primitive count.
        Long nums = this.getProDefNumsByProDefName(proDefName);
        if(nums>0){
            return true;
        }else{
            return false;
        }
    }
    @Transactional
    public Boolean isExistProDefByProDefKey(String proDefKey){
        Long nums = this.getProDefNumsByProDefKey(proDefKey);
        if(nums>0){
            return true;
        }else{
            return false;
        }
    }
    @Transactional
    public Deployment getDeploymentByProDefId(String proDefId) {
        ProcessDefinition processDefinition =getProDefByProDefId(proDefId);
        // Needs an existing definition id; the deployment is then read by that definition's
        // deployment id.
        Deployment deployment = getDeploymentQuery().deploymentId(processDefinition.getDeploymentId()).singleResult();
        return deployment;
    }
    @Transactional
    public DeploymentBuilder getDeploymentBuilder(){
        // Each call gives a new builder, so the create methods never share resources.
        DeploymentBuilder createDeployment = repositoryService.createDeployment();
        return createDeployment;
    }
    @Transactional
    public Deployment createDeploymentBpmnModel(String modelName,String categoryId, String processName,BpmnModel modelEditorSourceBpmnModel,String processDiagramName, InputStream modelEditorSourceExtra){
        Deployment deployment;
        // The category is set only when non-empty, so a null or empty categoryId leaves the
        // deployment without one.
        if(StringUtil.isNotEmpty(categoryId)){
            // The model and the extra stream, named processDiagramName, go into one deployment,
            // and deploying creates the definitions.
            deployment = this.getDeploymentBuilder().name(modelName).category(categoryId).addBpmnModel(processName,modelEditorSourceBpmnModel).addInputStream(processDiagramName, modelEditorSourceExtra).deploy();
        }else{
            deployment = this.getDeploymentBuilder().name(modelName).addBpmnModel(processName,modelEditorSourceBpmnModel).addInputStream(processDiagramName, modelEditorSourceExtra).deploy();
        }
        return deployment;
    }
    @Transactional
    public Deployment createDeploymentString(String modelName,String categoryId, String processName,byte[] modelEditorSourceBytes,String processDiagramName, InputStream modelEditorSourceExtra){
        Deployment deployment = null;
        try {
            // The bytes are decoded as UTF-8 before deployment; if decoding fails, the error is
            // logged and null is returned.
            deployment = this.getDeploymentBuilder().name(modelName).category(categoryId).addString(processName,new String(modelEditorSourceBytes,"UTF-8")).addInputStream(processDiagramName, modelEditorSourceExtra).deploy();
        } catch (UnsupportedEncodingException e) {
            LoggerBox.EXCEPTION_LOGGER.record("布署流程模型XML资源失败。",e);
        }
        return deployment;
    }
    @Transactional
    public Deployment createDeploymentInputStream(String modelName,String categoryId, String processName,byte[] modelEditorSourceBytes,String processDiagramName, InputStream modelEditorSourceExtra){
        // The bytes are added unchanged as a stream, so the engine parses them itself.
        Deployment deployment = this.getDeploymentBuilder().name(modelName).category(categoryId).addInputStream(processName,new ByteArrayInputStream(modelEditorSourceBytes)).addInputStream(processDiagramName, modelEditorSourceExtra).deploy();
        return deployment;
    }
    @Transactional
    public Deployment createDeploymentZipInputStream(String deploymentName,String categoryId,ZipInputStream zip){
        // enableDuplicateFiltering compares the resources with the previous deployment of the same
        // name; when nothing changed, that earlier deployment is returned instead of a new one.
        Deployment deployment = this.getDeploymentBuilder().name(deploymentName).category(categoryId).addZipInputStream(zip).enableDuplicateFiltering().deploy();
        return deployment;
    }
    @Transactional
    public Deployment createDeploymentInputStream(String deploymentName,String categoryId, String processName,InputStream inputStream){
        // The stream is added under processName; Activiti parses it as a process only when that
        // name has a BPMN resource suffix such as .bpmn20.xml or .bpmn.
        Deployment deployment = this.getDeploymentBuilder().name(deploymentName).category(categoryId).addInputStream(processName,inputStream).deploy();
        return deployment;
    }
    @Transactional
    public Map<String,String> checkBarZipFileInputStreamSelf(InputStream  barFileInputStream){
        // Finds process ids declared more than once inside one archive. The first .xml entry with
        // an id is only noted in isSameMap, and each later entry with that id goes into the
        // result, keyed by entry name. Example: a.xml, b.xml and c.xml all declaring P give
        // {b.xml=P, c.xml=P}. Read errors are logged, and the entries found so far are returned.
        Map<String,Boolean> isSameMap = new HashMap<>();
        Map<String,String> map = new HashMap<>();
        ZipInputStream zipInputStream = new ZipInputStream(barFileInputStream);
        try {
            ZipEntry entry = zipInputStream.getNextEntry();
            while (entry != null) {
                if(!entry.isDirectory()){
                    String entryName = entry.getName();
                    String extension = FilenameUtils.getExtension(entryName); // eg: png
                    // Only entries whose extension is exactly xml are parsed; images and other
                    // files are skipped.
                    if(extension.equals("xml")){
                        // ZipInputStream yields only the current entry's bytes until getNextEntry
                        // is called, so this reads exactly one file.
                        byte[] bytes = IoUtil.readInputStream(zipInputStream, entryName);
                        String defXml = new String(bytes, "utf-8");
                        // The id of the process element becomes the definition key once deployed,
                        // which is what is compared.
                        String processId = BpmUtil.getNodeAttributeValue(defXml, "/definitions/process", "id");
                        if (isSameMap.get(processId) != null) {
                            isSameMap.put(processId, true);
                            map.put(entryName, processId);
                        } else {
                            isSameMap.put(processId, false);
                        }
                    }
                }
                entry = zipInputStream.getNextEntry();
            }
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("读取流程文件bar/zip资源失败。", e);
        }
        return map;
    }
    @Transactional
    public Map<String,String> checkBarZipFileInputStreamDB(InputStream  barFileInputStream){
        // Returns the archive's .xml entries whose process id already exists as a definition key,
        // keyed by entry name; deploying such an entry would add a new version of that key.
        Map<String,String> map = new HashMap<>();
        ZipInputStream zipInputStream = new ZipInputStream(barFileInputStream);
        try {
            ZipEntry entry = zipInputStream.getNextEntry();
            while (entry != null) {
                if(!entry.isDirectory()){
                    String entryName = entry.getName();
                    String extension = FilenameUtils.getExtension(entryName); // eg: png
                    if(extension.equals("xml")){
                        byte[] bytes = IoUtil.readInputStream(zipInputStream, entryName);
                        String defXml = new String(bytes, "utf-8");
                        String processId = BpmUtil.getNodeAttributeValue(defXml, "/definitions/process", "id");
                        if(isExistProDefByProDefKey(processId)){
                            map.put(entryName, processId);
                        }
                    }
                }
                entry = zipInputStream.getNextEntry();
            }
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("读取流程文件bar/zip资源失败。", e);
        }
        return map;
    }
    @Transactional
    public Map<String,String> checkBarZipFileSelf(ZipFile barZipFile){
        // Same duplicate check as checkBarZipFileInputStreamSelf, but reading from a ZipFile by
        // random access. Directory entries are not skipped explicitly; they are dropped only by
        // the xml extension test.
        Map<String,Boolean> isSameMap = new HashMap<>();
        Map<String,String> map = new HashMap<>();
        try {
            Enumeration<? extends ZipEntry> entries = barZipFile.entries();
            while (entries.hasMoreElements()){
                ZipEntry zipEntry  = entries.nextElement();
                String entryName = zipEntry.getName();
                String extension = FilenameUtils.getExtension(entryName); // eg: png
                if(extension.equals("xml")){
                    // Each entry is read through its own stream obtained from the ZipFile.
                    InputStream inputStream = barZipFile.getInputStream(zipEntry);
                    String defXml = BpmUtil.inputStream2String(inputStream);
                    String processId = BpmUtil.getNodeAttributeValue(defXml, "/definitions/process", "id");
                    if (isSameMap.get(processId) != null) {
                        isSameMap.put(processId, true);
                        map.put(entryName, processId);
                    } else {
                        isSameMap.put(processId, false);
                    }
                }
            }
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("读取流程文件bar/zip资源失败。", e);
        }
        return map;
    }
    @Transactional
    public Map<String,String> checkBarZipFileDB(ZipFile barZipFile){
        // ZipFile counterpart of checkBarZipFileInputStreamDB.
        Map<String,String> map = new HashMap<>();
        try {
            Enumeration<? extends ZipEntry> entries = barZipFile.entries();
            while (entries.hasMoreElements()){
                ZipEntry zipEntry  = entries.nextElement();
                String entryName = zipEntry.getName();
                String extension = FilenameUtils.getExtension(entryName); // eg: png
                if(extension.equals("xml")){
                    InputStream inputStream = barZipFile.getInputStream(zipEntry);
                    String defXml = BpmUtil.inputStream2String(inputStream);
                    String processId = BpmUtil.getNodeAttributeValue(defXml, "/definitions/process", "id");
                    if(isExistProDefByProDefKey(processId)){
                        map.put(entryName, processId);
                    }
                }
            }
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("读取流程文件bar/zip资源失败。", e);
        }
        return map;
    }
    @Transactional
    public void createDeploymentFile(MultipartFile file,String exportDir){
        // Deploys an uploaded file and writes each resulting definition's diagram to exportDir.
        // The deployment is named by BpmUtil.getFileMain and gets no category.
        Deployment deployment = null;
        InputStream fileInputStream = null;
        try {
            // If the upload stream cannot be opened, the error is logged and the method continues
            // with a null stream.
            fileInputStream = file.getInputStream();
        } catch (IOException e) {
            LoggerBox.EXCEPTION_LOGGER.record("读取流程文件bar/zip资源失败。", e);
        }
        String fileName = file.getOriginalFilename();
        String fileMain = BpmUtil.getFileMain(fileName);
        String extension = FilenameUtils.getExtension(fileName);
        // The test is case-sensitive. .zip and .bar uploads are deployed as archives with
        // duplicate filtering; any other file, including one ending in .ZIP, is deployed as a
        // single resource named by its original file name.
        if (!extension.equals("zip") && !extension.equals("bar")) {
            deployment = this.createDeploymentInputStream(fileMain, null, fileName, fileInputStream);
        } else {
            ZipInputStream zip =  new ZipInputStream(fileInputStream);
            deployment = this.createDeploymentZipInputStream(fileMain, null, zip);
        }
        // Every definition of this deployment has its diagram exported; a failed export is logged
        // and the loop moves on to the next one.
        List<ProcessDefinition> list = this.getProDefsByDeploymentId(deployment.getId());
        for (ProcessDefinition processDefinition : list) {
            try {
                BpmUtil.exportDiagramToFile(repositoryService, processDefinition, exportDir);
            } catch (IOException e) {
                LoggerBox.EXCEPTION_LOGGER.record("导出流程定义图片资源失败。", e);
            }
        }
    }
    @Transactional
    public void deleteById(String...deploymentIds){
        for (String deploymentId : deploymentIds) {
            // The true flag cascades, removing the deployment's process instances and history
            // along with it.
            repositoryService.deleteDeployment(deploymentId, true);
        }
    }
    @Transactional
    public void activateProDefById(String...proDefIds){
        for (String proDefId : proDefIds) {
            // true also activates the definition's suspended instances, and a null date applies
            // the change at once.
            repositoryService.activateProcessDefinitionById(proDefId,true,null);
        }
    }
    @Transactional
    public void suspendProDefById(String...proDefIds){
        for (String proDefId : proDefIds) {
            // true also suspends the running instances, and a null date suspends immediately.
            repositoryService.suspendProcessDefinitionById(proDefId,true,null);
        }
    }
    @Transactional
    public void proDefConvertToModel(String proDefId,String category){
        // Turns a deployed definition back into an editable model. The stored XML is parsed into a
        // BpmnModel and converted to editor JSON. That JSON is saved as the editor source of a new
        // model built from the definition and category, and a PNG of the definition becomes the
        // model's extra source. Any failure is only logged, so a model may be left without its
        // editor source or image.
        ProcessDefinition processDefinition = getProDefByProDefId(proDefId);
        InputStream resourceInputStream = getProDefXMLResourceByProDefId(proDefId);
        getProDefImageResourceByProDefId(proDefId);
        InputStreamReader in = null;
        XMLStreamReader xtr = null;
        try {
            in = new InputStreamReader(resourceInputStream, "UTF-8");
            xtr = BPSingleton.getXMLInputFactoryInstance().createXMLStreamReader(in);
            BpmnModel bpmnModel = BPSingleton.getBpmnXMLConverterInstance().convertToBpmnModel(xtr);
            ObjectNode modelNode = BPSingleton.getBpmnJsonConverterInstance().convertToJson(bpmnModel);
            Model modelData = repositoryService.newModel();
            modelData = bpModelService.addModel(processDefinition, category);
            bpModelService.addModelEditorSource(modelData.getId(), modelNode);
            // The engine configuration goes onto the Activiti Context before the image is
            // produced, as in the diagram methods below.
            Context.setProcessEngineConfiguration(processEngine.getProcessEngineConfiguration());
            InputStream generatePngDiagram = flowImageService.getProcessImage(proDefId);
            bpModelService.addModelEditorSourceExtra(modelData.getId(), generatePngDiagram);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("流程定义XML资源转化为流程模型失败。", e);
        }
    }
    @Transactional
    public List<Map<String, Object>> traceProcess(String proInstId) throws Exception {
        // Builds one info map per direct activity of the instance's definition through
        // BpmUtil.packageSingleActivitiInfo.
        List<Execution> executionlist = bpInstanceService.getExecutionListByProInstId(proInstId);
        String activityId = "";
        List<String> activeActivityIds = new ArrayList();
        for (Execution execution : executionlist) {
            // activityId is read reflectively; executions whose activityId is null are skipped.
            Object property = PropertyUtils.getProperty(execution, "activityId");
            if (property != null) {
                activityId = property.toString();
                activeActivityIds.add(activityId);
            }

        }
        List<HistoricActivityInstance> historicActivityInstance = bpActivityService.getHisActivityInstances(proInstId);
        for (HistoricActivityInstance hActivityInstance : historicActivityInstance) {
            String activitiId = hActivityInstance.getActivityId();
            // Historic activity ids join the same list, so the flag passed on marks both visited
            // and active nodes.
            activeActivityIds.add(activitiId);
        }
        // The runtime instance supplies the definition id and is handed to BpmUtil for each
        // activity.
        ProcessInstance processInstance = bpInstanceService.getProInstByProInstId(proInstId);
        ProcessDefinitionEntity processDefinitionEntity = this.getProDefEntityByProDefId(processInstance.getProcessDefinitionId());
        List<ActivityImpl> activitiList = processDefinitionEntity.getActivities();
        List<Map<String, Object>> activityInfos = new ArrayList();
        int i = 0;
        for (ActivityImpl activity : activitiList) {
            // Each activity is printed to standard output with a running count.
            System.out.format("活动数%s：=========== %s%n", ++i, activity);
            boolean currentActiviti = false;
            String id = activity.getId();
            if (activeActivityIds.contains(id)) {
                currentActiviti = true;
            }
            Map<String, Object> activityImageInfo = BpmUtil.packageSingleActivitiInfo(
                    activity, currentActiviti, processInstance, bpIdentityService, bpTaskService);
            activityInfos.add(activityImageInfo);
        }
        return activityInfos;
    }
    /**
     * 生成不带高亮的流程PNG图像
     */
    private InputStream getGenerateDiagram(BpmnModel bpmnModel){
        InputStream imageStream = processDiagramGenerator.generatePngDiagram(bpmnModel);
        return imageStream;
    }
    /**
     * Highlights the given activity ids in a PNG.
     */
    private InputStream getGenerateDiagram(BpmnModel bpmnModel,List<String> activitiIds){
        InputStream imageStream =  processDiagramGenerator.generateDiagram(bpmnModel, "png", activitiIds);
        return imageStream;
    }
    /**
     * Highlights both activities and sequence flows by id.
     */
    private InputStream getGenerateDiagram(BpmnModel bpmnModel,List<String> activitiIds, List<String> flowIds){
        InputStream imageStream =  processDiagramGenerator.generateDiagram(bpmnModel, "png", activitiIds, flowIds);
        return imageStream;
    }
    @Transactional
    public InputStream readResource_Current(String proInstId){
        // Draws the instance's diagram with only current positions highlighted. These come from
        // executions, so waiting gateways are included; no flows are highlighted.
        ProcessInstance processInstance = bpInstanceService.getProInstByProInstId(proInstId);
        BpmnModel bpmnModel = getBpmnModelByProDefId(processInstance.getProcessDefinitionId());
        List<String> currentActivitiIds = getCurrentActivitiIdsIncludeGateway(proInstId);
        Context.setProcessEngineConfiguration(processEngine.getProcessEngineConfiguration());
        InputStream imageStream = getGenerateDiagram(bpmnModel,currentActivitiIds);
        return imageStream;
    }
    private List<String> getCurrentActivitiIdsExcludeGatewayUseTasks(String proInstId){
        // Task definition keys equal the activity ids of user tasks, so only activities holding an
        // open task appear; gateways never do.
        List<String> currentActivitiIds = new ArrayList<>();
        List<Task> tasks = bpTaskService.getTasksByProInstId(proInstId);
        for (Task task : tasks) {
            String taskDefinitionKey = task.getTaskDefinitionKey();
            currentActivitiIds.add(taskDefinitionKey);
        }
        return currentActivitiIds;
    }
    private List<String> getCurrentActivitiIdsIncludeGateway(String proInstId){
        List<Execution> executionlist = bpInstanceService.getExecutionListByProInstId(proInstId);
        List<String> currentActivitiIds = new ArrayList<>();
        for (Execution execution : executionlist) {
            // A failed property read is logged and that execution is skipped, so the list may be
            // partial.
            try {
                Object property = PropertyUtils.getProperty(execution, "activityId");
                if(property!=null) {
                    currentActivitiIds.add(property.toString());
                }
            } catch (Exception e) {
                LoggerBox.EXCEPTION_LOGGER.record("读取流程当前活动结点失败。",e);
            }
        }
        return currentActivitiIds;
    }
    @Transactional
    public InputStream readResource_CurrentAndHisByCompareID(String proInstId){
        // Highlights every historic activity plus the activities of open tasks, along with the
        // flows chosen by getHighLightedFlowsByCompareID.
        ProcessInstance processInstance = bpInstanceService.getProInstByProInstId(proInstId);
        BpmnModel bpmnModel = getBpmnModelByProDefId(processInstance.getProcessDefinitionId());
        List<String> histActivitiIdsList = getHisActivitiIdsIncludeGateway(proInstId);
        Map<String, String> hisActivitiIdsMap = getHisActivitiIdsMap(proInstId);
        List<String> currentActivitiIds = getCurrentActivitiIdsExcludeGatewayUseTasks(proInstId);
        List<String> highLightedActivitiIds = new ArrayList<>();
        highLightedActivitiIds.addAll(histActivitiIdsList);
        // Open tasks' keys are appended even when history already holds them, so an id can appear
        // twice.
        highLightedActivitiIds.addAll(currentActivitiIds);
        List<String> highLightedFlowIds = getHighLightedFlowsByCompareID(processInstance.getProcessDefinitionId(),currentActivitiIds,hisActivitiIdsMap,highLightedActivitiIds);
        Context.setProcessEngineConfiguration(processEngine.getProcessEngineConfiguration());
        InputStream imageStream = getGenerateDiagram(bpmnModel,highLightedActivitiIds,highLightedFlowIds);
        return imageStream;
    }
    private List<String> getHisActivitiIdsIncludeGateway(String proInstId){
        List<HistoricActivityInstance> hisActivityInstances = bpActivityService.getHisActivityInstances(proInstId);
        // Keeps history order and repeats: an activity visited twice appears twice.
        List<String> histActivitiIds = new ArrayList<>();
        for (HistoricActivityInstance hActivityInstance : hisActivityInstances) {
            histActivitiIds.add(hActivityInstance.getActivityId());
        }
        return histActivitiIds;
    }
    private Map<String,String> getHisActivitiIdsMap(String proInstId){
        List<HistoricActivityInstance> hisActivityInstances = bpActivityService.getHisActivityInstances(proInstId);
        // Maps each activity id to its historic instance id. For an activity visited several
        // times, the last instance in the list wins, while ListOrderedMap keeps the key at its
        // first position.
        Map<String,String> hisActivitiIdsMap = new ListOrderedMap();
        for (HistoricActivityInstance hActivityInstance : hisActivityInstances) {
            hisActivitiIdsMap.put(hActivityInstance.getActivityId(),hActivityInstance.getId());
        }
        return hisActivitiIdsMap;
    }
    private List<String> getHighLightedFlowsByCompareID(String proDefId,List<String> currentActivitiIds,Map<String,String> hisActivitiIdsMap, List<String> highLightedActivitiIds){
        // Scans every outgoing transition of the definition's direct activities and treats a
        // larger historic instance id as a later visit. Example: a source with history id 2501 and
        // a target with 2510 keeps the flow, while a loop back from that target to that source
        // fails the comparison.
        List<String> highLightedFlowIds = new ArrayList<String>();
        ProcessDefinitionEntity processDefinitionEntity = this.getProDefEntityByProDefId(proDefId);
        List<ActivityImpl> activitiList = processDefinitionEntity.getActivities();
        for (ActivityImpl activityImpl : activitiList) {
            String type = (String) activityImpl.getProperty("type");
            String sourceId = activityImpl.getId();
            List<PvmTransition> outTransitions = activityImpl.getOutgoingTransitions();

            for(PvmTransition tr : outTransitions){
                PvmActivity ac =  tr.getDestination();
                String id = ac.getId();

                // 两端节点均高亮、源节点非当前节点且目标节点的历史ID大于源节点时，高亮该流线
                if(highLightedActivitiIds.contains(sourceId)&&
                        highLightedActivitiIds.contains(id)){
                    // Both ends must have entries in hisActivitiIdsMap holding numeric ids; a
                    // missing entry or a non-numeric id makes this comparison throw.
                    if(!currentActivitiIds.contains(sourceId)&&
                        (Long.parseLong(hisActivitiIdsMap.get(id).toString())>Long.parseLong(hisActivitiIdsMap.get(sourceId).toString()))){
                        highLightedFlowIds.add(tr.getId());
                    }
                }
            }
        }
        return highLightedFlowIds;
    }
    @Transactional
    public InputStream readResource_CurrentAndHisByCompareStartTime(String proInstId){
        // Works from the historic instance, so finished instances can be drawn too. All historic
        // activities are highlighted, and flows come from start-time grouping. An unknown instance
        // id raises a RuntimeException.
        HistoricProcessInstance historicProcessInstance = bpInstanceService.getHisProInstByProInstId(proInstId);
        InputStream imageStream = null;
        if (historicProcessInstance != null) {
            BpmnModel bpmnModel = getBpmnModelByProDefId(historicProcessInstance.getProcessDefinitionId());
            List<String> highLightedActivitiIds = getHisActivitiIdsIncludeGateway(proInstId);
            ProcessDefinitionEntity processDefinitionEntity = this.getProDefEntityByProDefId(historicProcessInstance.getProcessDefinitionId());
            List<HistoricActivityInstance> historicActivityInstances = bpActivityService.getHisActivityInstances(proInstId);
            List<String> highLightedFlowIds = getHighLightedFlowsByCompareStartTime(processDefinitionEntity, historicActivityInstances);
            Context.setProcessEngineConfiguration(processEngine.getProcessEngineConfiguration());
            imageStream = getGenerateDiagram(bpmnModel,highLightedActivitiIds,highLightedFlowIds);
        } else {
            throw new RuntimeException("读取流程定义图片资源失败。");
        }
        return imageStream;
    }
    private List<String> getHighLightedFlowsByCompareStartTime( ProcessDefinitionEntity proDefEntity,List<HistoricActivityInstance> hisActivityInstances) {
        // For each history entry except the last, the target group is the next entry plus the
        // entries right after it that share one start time; each outgoing flow of the entry's
        // activity into that group is highlighted. Example with start(t0), gw(t1), A(t2), B(t2):
        // start gets {gw}, gw gets {A, B}, and A gets {B}. Lists of zero or one entry give no
        // flows, and the grouping assumes the list is in start order.
        List<String> highLightedFlowIds = new ArrayList<String>();
        for (int i = 0; i < hisActivityInstances.size()-1; i++) {
            /*上一活动节点*/
            ActivityImpl activityImpl = proDefEntity.findActivity(hisActivityInstances.get(i).getActivityId());
            List<ActivityImpl> sameStartTimeNodes = new ArrayList<ActivityImpl>();
            // 下一个活动节点
            ActivityImpl sameActivityImpl1 = proDefEntity.findActivity(hisActivityInstances.get(i + 1).getActivityId());
            sameStartTimeNodes.add(sameActivityImpl1);
            // Compares consecutive pairs from the next entry onward, growing the group while start
            // times match and stopping at the first difference.
            for (int j = i + 1; j < hisActivityInstances.size()-1; j++) {
                /*前一活动节点*/
                HistoricActivityInstance activityImpl1 = hisActivityInstances.get(j);
                /*后一活动节点*/
                HistoricActivityInstance activityImpl2 = hisActivityInstances.get(j + 1);
                // Start times are compared with Date.equals, so they must match to the
                // millisecond.
                if (activityImpl1.getStartTime().equals(activityImpl2.getStartTime()) ){
                    ActivityImpl sameActivityImpl2 = proDefEntity.findActivity(activityImpl2.getActivityId());
                    sameStartTimeNodes.add(sameActivityImpl2);
                } else {
                    break;
                }
            }
            List<PvmTransition> pvmTransitions = activityImpl.getOutgoingTransitions();// 获取从某个节点出来的所有线路
            for (PvmTransition pvmTransition : pvmTransitions) {
                // 对所有的线路进行遍历
                ActivityImpl pvmActivityImpl = (ActivityImpl) pvmTransition.getDestination();
                // 如果取出的线路的目标节点存在时间相同的节点里，保存该线路的id，用于连线成高亮
                if (sameStartTimeNodes.contains(pvmActivityImpl)) {
                    highLightedFlowIds.add(pvmTransition.getId());
                }
            }
        }
        return highLightedFlowIds;
    }
    private List<Map<String,Boolean>> gethighLightedActivitiIdsByCompareStartTime(ProcessDefinitionEntity proDefinition,List<HistoricActivityInstance> historicActivityInstances){
        // Returns one single-entry map per history entry, last entry first. The last entry is
        // true. Going back, entries that started with their successor are true only when they are
        // user tasks or end events, and the first entry whose start time differs, plus everything
        // before it, is false. Example: A(t1), B(t2), gw(t3), C(t3) gives [C=true, gw=false,
        // B=false, A=false]. An empty list makes the first get throw.
        List<Map<String,Boolean>> highLightedActivities = new ArrayList<>();

        int activityCount = historicActivityInstances.size();
        Map<String,Boolean> activityMap = new HashMap<>();
        activityMap.put(historicActivityInstances.get(historicActivityInstances.size() -1).getActivityId(), true);
        highLightedActivities.add(activityMap);
        // Stays true only while consecutive entries share a start time; after the first mismatch
        // every earlier entry is marked false without comparison.
        boolean findCurrActivity = true;
        for(int j = activityCount - 2; j >= 0; j--) {//逆序获取结点状态
            Map<String, Boolean> activityMap2 = new HashMap<>();
            HistoricActivityInstance activityImpl1 = historicActivityInstances.get(j);
            if(findCurrActivity) {
                HistoricActivityInstance activityImpl2 = historicActivityInstances.get(j + 1);
                if (activityImpl1.getStartTime().equals(activityImpl2.getStartTime())) {
                    String type = activityImpl1.getActivityType();
                    if (NodeType.USERTASK.getDescription().equals(type) || NodeType.END.getDescription().equals(type)) {
                        activityMap2.put(activityImpl1.getActivityId(), true);
                    } else {
                        activityMap2.put(activityImpl1.getActivityId(), false);
                    }
                } else {
                    activityMap2.put(activityImpl1.getActivityId(), false);
                    findCurrActivity = false;
                }
                highLightedActivities.add(activityMap2);
            }else{
                activityMap2.put(activityImpl1.getActivityId(), false);
                highLightedActivities.add(activityMap2);
            }

        }
        return highLightedActivities;
    }
}
