/*
 * Pages through the historic process instances that the finish queries return for the current
 * staff member, and builds the category tree used to narrow that list. get rewrites client field
 * names in the JSON search condition into SQL column references and may append one more condition
 * from the selected tree node. It then counts the matches and fetches a page only when the count
 * is positive. The page comes from native SQL, is expanded into ProcessInfo objects, and is
 * flattened into ordered maps keyed by the same client field names. getCatagorys(String) returns
 * one tree level per call, listing categories and then the process definitions under each.
 */
package bap.plugins.bpm.proruntask.service;

import bap.core.config.util.web.CurrentInfo;
import bap.core.formbean.Page;
import bap.core.service.BaseService;
import bap.plugins.bpm.catagory.domain.Catagory;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.query.BPMNativeQuerySql;
import bap.plugins.bpm.prorun.domain.ProcessInfo;
import bap.plugins.bpm.prorun.service.BPMProcessInfoService;
import bap.util.AuthInfoUtil;
import bap.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.collections.map.ListOrderedMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProRunTaskFinishService extends BaseService {

    @Autowired
    private BPMNativeQuerySql bpmNativeQuerySql;
    @Autowired
    private BPDefinitionService bpDefinitionService;
    @Autowired
    private BPMProcessInfoService bpmProcessInfoService;
    @Autowired
    private BPInstanceService bpInstanceService;

    private String initialWhereStr;
    private String initialOrderStr;

    public ProRunTaskFinishService(){
        this.initialWhereStr = " 1 = 1 ";
        this.initialOrderStr = "";
    }

    /**
     * Returns the Page filled by get as JSON text, inside one read-only transaction.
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

        // The search condition must be non-null JSON array text. Each replace is plain substring
        // substitution over the whole text, turning client field names into the column references
        // the native SQL filters on. For example, a condition on endTime ends up filtering
        // ACT_HI_PROCINST.END_TIME_. The same substitution also applies to any matching text
        // inside search values.
        JSONArray jsonArray =  new JSONArray(page.getSearchCondition().replace("busCode","ACT_HI_VARINST_BIANHAO.TEXT_").
                replace("busTitle","ACT_HI_VARINST.TEXT_").
                replace("proDefID", "ACT_RE_PROCDEF.ID_").
                replace("proDefName", "ACT_RE_PROCDEF.NAME_").
                replace("endUserName","HITASKUSER.FIRST_").
                replace("endTime", "ACT_HI_PROCINST.END_TIME_").
                replace("createUser","HIPROCINST_USER.FIRST_").
                replace("createDept","SYS_DEPARTMENT.DEPARTMENTNAME").
                replace("createTime","ACT_HI_PROCINST.START_TIME_").
                replace("businessKey","ACT_HI_PROCINST.BUSINESS_KEY_"));


        //如果选择节点树选择
        if(StringUtil.isNotEmpty(nodeID)){
            // Builds a condition in the same shape as the client's: an exact, case-sensitive match
            // on the tree node's ID, ANDed with the others.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("searchVal",nodeID);
            jsonObject.put("isCaseSensitive",true);
            jsonObject.put("searchBy", "=");
            jsonObject.put("searchLink","and");
            // A PRO_TYPE node filters by process-definition category and a PRO_DEF node by
            // definition ID. For any other nodeType no searchPro is set, yet the object is still
            // appended.
            if(CatagoryType.PRO_TYPE.name().equals(nodeType)){
                jsonObject.put("searchPro","ACT_RE_PROCDEF.CATEGORY_");
            }else if (CatagoryType.PRO_DEF.name().equals(nodeType)){
                jsonObject.put("searchPro","ACT_RE_PROCDEF.ID_");
            }
            jsonArray.put(jsonObject);
        }

        // The count runs first and the list query runs only when the count is above zero, so with
        // no matches page.data keeps whatever the caller passed in. The Long count goes through
        // toString into Integer.valueOf, so a count above Integer.MAX_VALUE throws
        // NumberFormatException.
        page.total = Integer.valueOf(getFinishSizeBySearch(AuthInfoUtil.getStaffID(),jsonArray.toString()).toString());
        if(page.total > 0){
            List<Map<String, Object>> waitForList =  getFinishBySearch(page.getPage(),page.getPageSize(), AuthInfoUtil.getStaffID(), jsonArray.toString(),page.getOrderCondition());
            page.data =waitForList;
        }


        return page;

    }
    /**
     * Builds the count SQL from the user and the search JSON, then returns how many process
     * instances it matches.
     */
    public Long getFinishSizeBySearch(String userId, String searchCondition){
        String SQLSearch_Finish = bpmNativeQuerySql.getProInst_SQLSearch_FinishSizeByUserId(userId,searchCondition);
        return bpInstanceService.getNativeHisProInstQuerySize(SQLSearch_Finish);
    }

    /**
     * Works in four steps: build the list SQL with the search and order conditions, fetch one page
     * of historic process instances, expand them into ProcessInfo, then copy each into a
     * ListOrderedMap so keys serialize in insertion order. Returned keys match the field names get
     * accepts in the search condition, plus catetoryID and proInstID.
     */
    public List<Map<String,Object>> getFinishBySearch(Integer page,Integer pageSize,String userId,String searchCondition,String orderCondition){
        String SQLSearch_Finish =  bpmNativeQuerySql.getProInst_SQLSearch_FinishListByUserId(userId,searchCondition,orderCondition);
        List<HistoricProcessInstance> historicProcessInstances  =   bpInstanceService.getNativeHisProInstQuery(SQLSearch_Finish,page,pageSize);
        List<ProcessInfo> processInfoList = bpmProcessInfoService.getProInst_AttendedProInfoFinishList(historicProcessInstances);
        List<Map<String,Object>>finishedList = new ArrayList<>();
        for (ProcessInfo processInfo :
                processInfoList) {
            Map<String,Object> finish = new ListOrderedMap();
            finish.put("busCode",processInfo.getBusCode());
            //任务描述可能为空
            finish.put("busTitle",processInfo.getTask_desc()==null?"":((HistoricVariableInstanceEntity)processInfo.getTask_desc()).getTextValue());
            finish.put("catetoryID",processInfo.getProcessDefinition().getCategory());
            finish.put("proDefID",processInfo.getProcessDefinition().getId());
            finish.put("proInstID",processInfo.getHistoricProcessInstance().getId());
            finish.put("proDefName",processInfo.getProcessDefinition().getName());
            finish.put("endUserName",processInfo.getEndUserName());
            // Times are formatted as yyyy-MM-dd HH:mm:ss with a fresh SimpleDateFormat each time.
            finish.put("endTime",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format( processInfo.getHistoricProcessInstance().getEndTime()));
            // When there is no start user, createUser is an empty string instead of null.
            finish.put("createUser",processInfo.getStartUser()!=null?processInfo.getStartUser().getFirstName():"");
            finish.put("createDept",processInfo.getDepartmentName());
            finish.put("createTime",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format( processInfo.getHistoricProcessInstance().getStartTime()));
            finish.put("businessKey",processInfo.getHistoricProcessInstance().getBusinessKey());
            finishedList.add(finish);
        }
        return finishedList;
    }
    /**
     * Not read-only because the root branch may insert a category. With a null id it lists
     * non-deleted root PRO_TYPE categories; otherwise it lists the children of the category with
     * that id. Each category becomes a node whose pid is the requested id (null at the root). It
     * is followed immediately by leaf nodes for the process definitions the staff member gets in
     * that category, so one category with two definitions yields three entries. A node's id and
     * nodeType are what get accepts as nodeID and nodeType.
     */
    @Transactional
    public JSONArray getCatagorys(String id){
        String contextPath  = CurrentInfo.getRequest().getContextPath();
        JSONArray jsonArray = new JSONArray();
        List<Catagory> catagories;
        if(id == null){
            catagories = baseDao.findByHql("from Catagory where type=? and parent is null and deleted=0", new Object[]{CatagoryType.PRO_TYPE});
            // When no root exists, one is saved and added to the list, so a null-id request never
            // returns an empty tree.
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
            // A null child list is treated like an empty one, so the node is sent with isParent
            // false.
            jsonObject.put("isParent",catagoryList!=null?catagoryList.size() > 0:false);
            jsonObject.put("icon",contextPath+"/base/plugins/zTree_v3/metroStyle/img/division.png");
            jsonObject.put("name",catagory.getName());
            jsonObject.put("nodeType",catagory.getType().name());
            jsonArray.put(jsonObject);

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
     * Unlike the tree query, this has no parent filter, so it returns non-deleted PRO_TYPE
     * categories at every level.
     */
    @Transactional
    public List<Catagory> getCatagorys(){
        return  baseDao.findByHql("from Catagory where deleted = 0 and type=?", new Object[]{CatagoryType.PRO_TYPE});
    }
}
