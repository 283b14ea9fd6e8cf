/*
 * Pages through the runtime tasks that the wait-for-handler queries return for the current staff
 * member, and serves the same category and process-definition tree used to narrow the list. get
 * maps client field names in the JSON search condition to SQL column references and adds an
 * optional tree-node condition. It then counts matching tasks and loads a page only when the count
 * is positive. Each task is expanded by BPMProcessInfoService into a ProcessInfo. From that,
 * getWaitForBySearch builds one ordered map per task, with the current handlers and node names
 * joined into comma-separated strings.
 */
package bap.plugins.bpm.proruntask.service;

import bap.core.config.util.web.CurrentInfo;
import bap.core.formbean.Page;
import bap.core.service.BaseService;
import bap.plugins.bpm.catagory.domain.Catagory;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.core.service.query.BPMNativeQuerySql;
import bap.plugins.bpm.prorun.domain.ProcessInfo;
import bap.plugins.bpm.prorun.service.BPMProcessInfoService;
import bap.util.AuthInfoUtil;
import bap.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProRunTaskWaitService extends BaseService {
    @Autowired
    private BPMNativeQuerySql bpmNativeQuerySql;
    @Autowired
    private BPDefinitionService bpDefinitionService;
    @Autowired
    private BPTaskService bpTaskService;
    @Autowired
    private BPMProcessInfoService bpmProcessInfoService;

    private String initialWhereStr;
    private String initialOrderStr;

    public ProRunTaskWaitService(){
        this.initialWhereStr = " 1 = 1 ";
        this.initialOrderStr = "";
    }

    /**
     * JSON form of get's result, produced in one read-only transaction.
     */
    @Transactional(readOnly = true)
    public String get2JSON(Page page,
                           String nodeID,
                           String nodeType){
        return get(page,nodeID,nodeType).toJSONString();
    }

    @Transactional(readOnly = true)
    public Page get(Page page,
                    String nodeID,
                    String nodeType){

        // Replacement is plain text substitution across the whole JSON string, which must be
        // non-null. Besides the fields shared with the finished list, curHandleUser maps to
        // TASK_USER.FIRST_ and curTaskName to ACT_RU_TASK.NAME_. For example, a condition on
        // createDept becomes one on SYS_DEPARTMENT.DEPARTMENTNAME.
        JSONArray jsonArray =  new JSONArray(page.getSearchCondition().
                replace("busCode","ACT_HI_VARINST_BIANHAO.TEXT_").
                replace("busTitle","ACT_HI_VARINST.TEXT_").
                replace("proDefID", "ACT_RE_PROCDEF.ID_").
                replace("proDefName", "ACT_RE_PROCDEF.NAME_").
                replace("curHandleUser","TASK_USER.FIRST_").
                replace("curTaskName","ACT_RU_TASK.NAME_").
                replace("createUser", "HIPROCINST_USER.FIRST_").
                replace("createDept","SYS_DEPARTMENT.DEPARTMENTNAME").
                replace("createTime", "ACT_HI_PROCINST.START_TIME_").
                replace("businessKey","ACT_HI_PROCINST.BUSINESS_KEY_"));

        //如果选择节点树选择
        if(StringUtil.isNotEmpty(nodeID)){
            // The tree-node condition is an exact, case-sensitive match joined with and; which
            // column it targets depends on nodeType below.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("searchVal",nodeID);
            jsonObject.put("isCaseSensitive",true);
            jsonObject.put("searchBy", "=");
            jsonObject.put("searchLink","and");
            // PRO_TYPE marks a category node and PRO_DEF a process-definition node. An
            // unrecognised nodeType leaves searchPro out, but the condition is still added.
            if(CatagoryType.PRO_TYPE.name().equals(nodeType)){
                jsonObject.put("searchPro","ACT_RE_PROCDEF.CATEGORY_");
            }else if (CatagoryType.PRO_DEF.name().equals(nodeType)){
                jsonObject.put("searchPro","ACT_RE_PROCDEF.ID_");
            }
            jsonArray.put(jsonObject);
        }

        // With zero matches the list query is skipped and page.data is left as supplied. The count
        // is converted from Long through its string form, which throws for counts past
        // Integer.MAX_VALUE.
        page.total = Integer.valueOf(getWaitForSizeBySearch(AuthInfoUtil.getStaffID(),jsonArray.toString()).toString());
        if(page.total > 0){
            List<Map<String, Object>> waitForList =  getWaitForBySearch(page.getPage(),page.getPageSize(), AuthInfoUtil.getStaffID(), jsonArray.toString(),page.getOrderCondition());
            page.data =waitForList;
        }

        return page;

    }
    /**
     * Builds the count SQL from the user and the search JSON, then returns how many tasks it
     * matches.
     */
    public Long getWaitForSizeBySearch(String userId, String searchCondition){
       String sql =  bpmNativeQuerySql.getTask_SQLSearch_WaitForHandlerSizeByUserId(userId,searchCondition);
       return  bpTaskService.getNativeTaskQuerySize(sql);
    }

    /**
     * Builds the list SQL with search and order, fetches one page of tasks, and expands them into
     * ProcessInfo. Each one is copied into a ListOrderedMap, whose put order becomes the key order
     * in the JSON. Returned keys match the search field names, with catetoryID, proInstID and
     * taskID added.
     */
    public List<Map<String,Object>> getWaitForBySearch(Integer page,Integer pageSize,String userId,String searchCondition,String orderCondition){
        String sql =  bpmNativeQuerySql.getTask_SQLSearch_WaitForHandlerByUserId(userId,searchCondition,orderCondition);
        List<Task> taskList = bpTaskService.getNativeTaskQuery(sql,page,pageSize);
        List<ProcessInfo> processInfoList = bpmProcessInfoService.getTask_WaitForHandlerProInfoList(taskList);
        List<Map<String,Object>> waitForList = new ArrayList<>();
        for (ProcessInfo processInfo :
                processInfoList) {
            Map<String,Object> waitFor =new ListOrderedMap();
            waitFor.put("busCode",processInfo.getBusCode());
            waitFor.put("busTitle",processInfo.getTaskDesc());
            waitFor.put("catetoryID",processInfo.getProcessDefinition().getCategory());
            waitFor.put("proDefID",processInfo.getProcessDefinition().getId());
            waitFor.put("proDefName", processInfo.getProcessDefinition().getName());
            waitFor.put("proInstID", processInfo.getTask().getProcessInstanceId());
            waitFor.put("taskID", processInfo.getTask().getId());
            // Current handlers are the keys of the current-task map joined with commas, so keys a
            // and b give "a,b"; an empty map gives an empty string.
            waitFor.put("curHandleUser", StringUtils.join(processInfo.getCurrentTaskMap().keySet().toArray(),","));

            //在途节点名称
            List<HistoricTaskInstance> hTaskInstances = processInfo.getHisTaskList();
            // Each task name is appended with a trailing comma, then the last comma is removed, so
            // names Review and Approve give "Review,Approve". The length check keeps an empty list
            // from calling deleteCharAt(-1).
            StringBuilder stringBuilder = new StringBuilder();
            for (HistoricTaskInstance hTaskInstance:
                    hTaskInstances) {
                stringBuilder.append(hTaskInstance.getName()).append(",");
            }
            if(stringBuilder.length()>0) stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            waitFor.put("curTaskName",stringBuilder.toString());

            waitFor.put("createUser",processInfo.getStartUser()!=null?processInfo.getStartUser().getFirstName():"");
            waitFor.put("createDept",processInfo.getDepartmentName());
            // The start time is formatted as yyyy-MM-dd HH:mm:ss; unlike the finished list, no end
            // time is included.
            waitFor.put("createTime",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format( processInfo.getHistoricProcessInstance().getStartTime()));
            waitFor.put("businessKey", processInfo.getHistoricProcessInstance().getBusinessKey());
            waitForList.add(waitFor);
        }
        return waitForList;
    }
    /**
     * Writes when no root category exists, hence the transaction that is not read-only. A null id
     * returns non-deleted root PRO_TYPE categories, creating one named after the PRO_TYPE
     * description if there are none; any other id returns that category's children. After each
     * category node come leaf nodes for the process definitions the staff member gets in that
     * category, with nodeType PRO_DEF and pid set to the category ID.
     */
    @Transactional
    public JSONArray getCatagorys(String id){
        String contextPath  = CurrentInfo.getRequest().getContextPath();
        JSONArray jsonArray = new JSONArray();
        List<Catagory> catagories;
        if(id == null){
            catagories = baseDao.findByHql("from Catagory where type=? and parent is null and deleted=0", new Object[]{CatagoryType.PRO_TYPE});
            if(catagories.isEmpty()){
                Catagory catagory = new Catagory();
                catagory.setDeleted(0);
                catagory.setIsValid(true);
                catagory.setName(CatagoryType.PRO_TYPE.getDescription());
                catagory.setOrderCode(0);
                catagory.setParent(null);
                catagory.setType(CatagoryType.PRO_TYPE);
                baseDao.save(catagory);
                catagories.add(catagory);
            }
        }else{
            Catagory catagory = (Catagory) baseDao.get(Catagory.class,id);
            catagories = catagory.getCatagoryList();
        }
        for (Catagory catagory :
                catagories) {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("id",catagory.getId());
            jsonObject.put("pid",id);
            List<Catagory> catagoryList = catagory.getCatagoryList();
            // isParent reflects only child categories, so a category holding just process
            // definitions is still sent with isParent false.
            jsonObject.put("isParent",catagoryList!=null?catagoryList.size() > 0:false);
            jsonObject.put("icon",contextPath+"/base/plugins/zTree_v3/metroStyle/img/division.png");
            jsonObject.put("name",catagory.getName());
            jsonObject.put("nodeType",catagory.getType().name());
            jsonArray.put(jsonObject);

            // Each category triggers one definition lookup for the current staff ID, so a level
            // with many categories makes that many calls.
            List<ProcessDefinition> proDefs =  bpDefinitionService.getProDefsByUserIdCategoryId(AuthInfoUtil.getStaffID(),catagory.getId());
            for (ProcessDefinition processDefinition :
                    proDefs) {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("id",processDefinition.getId());
                jsonObject1.put("pid",catagory.getId());
                jsonObject1.put("isParent",false);
                jsonObject1.put("icon",contextPath+"/base/plugins/zTree_v3/metroStyle/img/division.png");
                jsonObject1.put("name",processDefinition.getName());
                jsonObject1.put("nodeType",CatagoryType.PRO_DEF.name());
                jsonArray.put(jsonObject1);

            }
        }
        return jsonArray;
    }

    /**
     * Flat list of all non-deleted PRO_TYPE categories, without the parent filter the tree query
     * uses.
     */
    @Transactional
    public List<Catagory> getCatagorys(){
        return  baseDao.findByHql("from Catagory where deleted = 0 and type=?", new Object[]{CatagoryType.PRO_TYPE});
    }

}
