/*
 * Declares the operations on Activiti process definitions and deployments that the rest of the
 * plugin calls. They cover query builders, both fluent and native SQL, and lookups of definitions
 * by id, key, name, group, user, category or deployment. They also read a definition's XML,
 * diagram layout, image and parsed BpmnModel, inspect nodes and transitions, and create, check,
 * activate, suspend and delete deployments. Native queries come as a set that shares one SQL
 * string: a Long count, an unpaged list and offset or paged lists, so a caller can get a total and
 * a page from the same query. Name counts, existence checks and key generation belong together,
 * since the generated key is built from a count for the name.
 */
package bap.plugins.bpm.core.service;

import bap.plugins.bpm.prodefset.domain.NodeTran;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.DeploymentBuilder;
import org.activiti.engine.repository.DeploymentQuery;
import org.activiti.engine.repository.DiagramLayout;
import org.activiti.engine.repository.NativeDeploymentQuery;
import org.activiti.engine.repository.NativeProcessDefinitionQuery;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.springframework.web.multipart.MultipartFile;

/**
 * ==================================================================================
 * Activiti模块：流程定义Definition Service接口（流程定义Definition、部署Deployment）
 */
public interface BPDefinitionService {

    /******************* 流程定义ProcessDefinition和部署Deployment ********************/
    ProcessDefinitionQuery getProDefQuery();
    /**
     * Returns Activiti's native query builder, which runs caller-written SQL against the engine
     * tables instead of a fluent criteria query.
     */
    NativeProcessDefinitionQuery getNativeProDefQuery();
    /**
     * Counts the rows the given SQL matches, for use next to the list overloads that take the same
     * SQL string.
     */
    Long getNativeProDefQuerySize(String sql);
    /**
     * Unpaged form: every row the SQL yields comes back in one list.
     */
    List<ProcessDefinition> getNativeProDefQuery(String sql);
    /**
     * Gives only a starting offset; the next overload also bounds the page with maxResults.
     */
    List<ProcessDefinition> getNativeProDefQuery(String sql, Integer firstResult);
    List<ProcessDefinition> getNativeProDefQuery(String sql, Integer firstResult, Integer maxResults);
    /**
     * Fluent builder for deployments, the counterpart of getProDefQuery for the deployment table.
     */
    DeploymentQuery getDeploymentQuery();
    NativeDeploymentQuery getNativeDeploymentQuery();
    /**
     * The deployment native queries mirror the definition set above, with a count, an unpaged list
     * and an offset list, but no overload taking maxResults.
     */
    Long getNativeDeploymentQuerySize(String sql);
    List<Deployment> getNativeDeploymentQuery(String sql);
    List<Deployment> getNativeDeploymentQuery(String sql, Integer firstResult);

    /**
     * Going by the names, this returns all versions of every definition, while the next two keep
     * only the latest ones.
     */
    List<ProcessDefinition> getAllProDefs();
    List<ProcessDefinition> getAllLastProDefs();
    /**
     * Paged version of the previous line, with the same firstResult and maxResults pair used by
     * the native queries.
     */
    List<ProcessDefinition> getAllLastProDefs(Integer firstResult, Integer maxResults);
    ProcessDefinition getLastProDefByName(String proDefName);
    /**
     * Returns plain string lists rather than ProcessDefinition objects, so callers that only need
     * identifying fields avoid loading whole definitions.
     */
    List<List<String>> getAllLastProDefsIDKeyName();

    List<ProcessDefinition> getProDefsByGroupId(String groupId);

    List<ProcessDefinition> getProDefsByUserId(String userId);

    /**
     * Adds a category id to the user filter of the previous method.
     */
    List<ProcessDefinition> getProDefsByUserIdCategoryId(String userId, String categoryId);
    /**
     * 获取部分字段
     */
    List<ProcessDefinition> getProDefsByUserIdProDefKeyLike(String userId, String proDefKey);


    /**
     * Returns a list because one deployment can hold several process definitions.
     */
    List<ProcessDefinition> getProDefsByDeploymentId(String deploymentId);
    ProcessDefinition getProDefByProDefId(String proDefId);
    /**
     * Resolves the definition from a process instance id rather than a definition id.
     */
    ProcessDefinition getProDefByProInstId(String proInstId);

    /**
     * In Activiti a key is shared by every version of a definition, yet a single ProcessDefinition
     * is returned, so callers needing one exact version should look it up by id.
     */
    ProcessDefinition getProDefByKey(String proDefKey);

    /**
     * 通过流程定义ProcessDefinitionId获取流程定义实体
     * @param proDefId
     * @return
     */
    ProcessDefinitionEntity getProDefEntityByProDefId(String proDefId);

    /**
     * 通过流程定义ProcessDefinitionId获取流程定义的布局矢量图实体
     * @param proDefId
     * @return
     */
    DiagramLayout getDiagramLayoutByProDefId(String proDefId);

    /**
     * 通过部署ID和资源名称来获取流程部署文件xml字符串流（fast速度快）
     * @param deployId  部署ID
     * @param resourceName  部署流程定义名称
     * @return
     */
    String getDefXmlByDeployIdUseSql(String deployId, String resourceName);

    /**
     * 通过部署ID和资源名称来获取流程部署文件xml字符串流（slow更优雅）
     * @param deployId  部署ID
     * @param resourceName  部署流程定义名称
     * @return
     */
    String getDefXmlByDeployIdUseAPI(String deployId, String resourceName);

    /**
     * 通过流程定义ProcessDefinitionId获取其流程部署文件xml字符串流
     * @param proDefId  流程定义ID
     * @return
     */
    String getDefXmlByProDefId(String proDefId);

    /**
     * 通过流程定义ProcessDefinitionId获取该流程实例的第一个任务节点
     * @param proDefId  流程定义ID
     * @return String
     */
    String getFirstTaskDefKeyByProDefId(String proDefId);

    /**
     * 通过流程定义ProcessDefinitionId获取该流程实例的节点集合（使用PvmActivity）
     * @param proDefId  流程定义ID
     * @return nodeKey:nodeName
     */
    Map<String, String> getNodeMapByProDefId(String proDefId);

    /**
     * 通过流程定义ProcessDefinitionId获取该流程实例的节点集合
     * @param proDefId  流程定义ID
     * @return nodeKey:nodeName
     */
    Map<String, String> getNodeMapByProDefId(String proDefId, NodeType nodeType);

    /**
     * 根据流程定义ID，查找指定节点称前的所有任务节点
     * @param proDefId  流程定义ID
     * @param actId 活动ID
     * @return
     */
    List<NodeTran> getBeforeNodeTask(String proDefId, String actId);

    /**
     * 获取指定活动的第一个任务节点
     */
    String getFirstTaskDefKeyOfActivityImpl(String proDefId, ActivityImpl activity);

    /**
     * 判断指定指定节点称后是否存在EndEvent
     * @param proDefId  流程定义ID
     * @param actId 活动ID
     * @return
     */
    boolean isEndEventAfterNodeTask(String proDefId, String actId);

    /**
     * Returns Activiti PvmTransition objects, the sequence flows of the runtime process model, for
     * activity actId inside definition proDefId.
     */
    List<PvmTransition> getTransByProDefIdActId(String proDefId, String actId);

    /**
     * Takes a two-level String map and returns nothing, so the effect can only be seen by reading
     * the definition again afterwards.
     */
    void setFlowCondition(String proDefId,  Map<String, Map<String, String>> flowInfo);


    /**
     * Both return a stream rather than bytes, so the caller reads it and is responsible for
     * closing it.
     */
    InputStream getProDefImageResourceByProDefId(String proDefId);
    InputStream getProDefXMLResourceByProDefId(String proDefId);


    InputStream getProDefResourceByDeploymentIdResourceName(String proDefId, String resourceName);

    /**
     * Returns Activiti's parsed BpmnModel, the object graph of the definition, as opposed to the
     * raw XML strings returned above.
     */
    BpmnModel getBpmnModelByProDefId(String proDefId);

    /**
     * A count of 0 means no definition has the name; isExistProDefByProDefName below answers the
     * same question as a Boolean.
     */
    Long getProDefNumsByProDefName(String proDefName);

    /**
     * 根据流程定义的名称生成对应的key：
     * 1. 先按照名称查找对应的流程定义数量
     * 2. 根据流程定义的数量加1，拼接起来组成procDefKey
     * @param name
     * @return String
     */
    String generateProDefKeyByName(String name);

    /**
     * Takes a whole ProcessDefinitionEntity, an Activiti persistence class, rather than an id, so
     * the caller loads it first, for example through getProDefEntityByProDefId.
     */
    void updateProDefEntityName(ProcessDefinitionEntity processDefinition);

    /**
     * 更新流程定义的分类
     */
    void setProDefCategory(String proDefId, String categoryId);

    /**
     * 根据流程定义名称查找是否已经存在
     */
    Boolean isExistProDefByProDefName(String name);

    /**
     * Goes from a definition to its deployment; getProDefsByDeploymentId goes the other way and
     * returns a list.
     */
    Deployment getDeploymentByProDefId(String proDefId);


    /******************* 流程部署 ********************/
    DeploymentBuilder getDeploymentBuilder();
    /**
     * Deploys from an in-memory BpmnModel; imageInputStream supplies the diagram image that is
     * deployed next to the resource named resourceName.
     */
    Deployment createDeploymentBpmnModel(String name, String category, String resourceName, BpmnModel bpmnModel, String tenantId, InputStream imageInputStream);
    /**
     * This and the next line take exactly the same parameters, with the payload as a byte array,
     * and differ only in name.
     */
    Deployment createDeploymentString(String name, String category, String resourceName, byte[] data, String tenantId, InputStream imageInputStream);
    Deployment createDeploymentInputStream(String name, String category, String resourceName, byte[] data, String tenantId, InputStream imageInputStream);
    /**
     * Takes a ZipInputStream, so one call can deploy every entry of an archive; unlike the
     * single-resource variants it has no category parameter.
     */
    Deployment createDeploymentZipInputStream(String name, String tenantId, ZipInputStream inputStream);
    /**
     * Overload that takes the resource as a stream and has no resource name or image parameters.
     */
    Deployment createDeploymentInputStream(String name, String category, String tenantId, InputStream inputStream);
    /**
     * Returns void, so the caller gets no Deployment back; the Spring MultipartFile comes straight
     * from a web upload.
     */
    void createDeploymentFile(MultipartFile file, String category);

    /**
     * 校验流程部署包（Self）：针对web访问 zipFile
     * 校验规则：
     * 1. 压缩包文件中流程定义名称重复
     * @return Map<String, String> errList -> err, lastProDefKey
     */
    Map<String, String> checkBarZipFileInputStreamSelf(InputStream inputStream);

    /**
     * 校验流程部署包（DB）：针对web访问 zipFile
     * 校验规则：
     * 0.1 如果流程定义名称没有对应的文件夹名称也没有在 act_re_procdef 表创建流程定义记录，该流程定义名称正确且可以继续导入
     * 0.2 如果流程定义名称没有对应的文件夹名称但有在 act_re_procdef 表创建，但这些表项 DGRM_RESOURCE_NAME、DEPLOYMENT_ID_ 都是为空，说明是模型导入的流程定义
     * 1. 循环流程定义列表，如果该流程定义名称在 act_re_procdef 表中已经存在流程定义记录
     * 2. 根据已存在流程定义的 DEPLOYMENT_ID_ 和 资源文件名称 查找 act_de_bytearray，看是否存在
     * @return Map<String, String> errList -> err, lastProDefKey
     */
    Map<String, String> checkBarZipFileInputStreamDB(InputStream inputStream);

    /**
     * 校验流程部署包（Self）：针对web访问 zipFile
     * 校验规则：
     * 1. 压缩包文件中流程定义名称重复
     * @return Map<String, String> errList -> err, lastProDefKey
     */
    Map<String, String> checkBarZipFileSelf(ZipFile zipFile);

    /**
     * 校验流程部署包（DB）：针对web访问 zipFile
     * 校验规则：
     * 0.1 如果流程定义名称没有对应的文件夹名称也没有在 act_re_procdef 表创建流程定义记录，该流程定义名称正确且可以继续导入
     * 0.2 如果流程定义名称没有对应的文件夹名称但有在 act_re_procdef 表创建，但这些表项 DGRM_RESOURCE_NAME、DEPLOYMENT_ID_ 都是为空，说明是模型导入的流程定义
     * 1. 循环流程定义列表，如果该流程定义名称在 act_re_procdef 表中已经存在流程定义记录
     * 2. 根据已存在流程定义的 DEPLOYMENT_ID_ 和 资源文件名称 查找 act_de_bytearray，看是否存在
     * @return Map<String, String> errList -> err, lastProDefKey
     */
    Map<String, String> checkBarZipFileDB(ZipFile zipFile);


    /**
     * Varargs, so one call can take any number of ids; with no arguments the array is empty.
     */
    void deleteById(String... deployments);
    /**
     * Activation and suspension are counterparts and take the same varargs of ids as deleteById.
     */
    void activateProDefById(String... deployments);
    void suspendProDefById(String... deployments);

    /**
     * Works in the opposite direction from deploying a model: it starts from a definition id and
     * targets the given tenant.
     */
    void proDefConvertToModel(String proDefId, String tenantId);

    /**
     * 跟踪流程
     * @param proInstId 流程ID
     * @return
     */
    public List<Map<String, Object>> traceProcess(String proInstId) throws Exception;


    /***** 常用流程资源读取方法（使用Deployments）****/
    // 读取当前流程图（优先当前表）
    InputStream readResource_Current(String proInstId);
    // 读取当前和历史流程图（根据比较相同的id字段来判断是否是同一个流程）
    InputStream readResource_CurrentAndHisByCompareID(String proInstId);
    // 读取当前和历史流程图（根据比较开始时间字段来判断是否是同一个流程）
    InputStream readResource_CurrentAndHisByCompareStartTime(String proInstId);


    /**
     * 根据流程定义的key查找流程定义的数量
     * @param proDefKey
     * @return
     */
    Long getProDefNumsByProDefKey(String proDefKey);
    /**
     * Returns the Boolean wrapper rather than boolean, so unboxing the result assumes the
     * implementation never returns null.
     */
    Boolean isExistProDefByProDefKey(String proDefKey);

}
