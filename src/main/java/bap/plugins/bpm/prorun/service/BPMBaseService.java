/*
 * Supplies workflow helpers over staff and department data, and decides whether a gateway flow's
 * condition holds. Staff, department and role lookups go through baseDao and the injected
 * department and staff services. They return names, JSON arrays or ordered maps, including a
 * recursive department-and-staff tree. Flow conditions are stored as "${...}" text, and
 * getFlowCondBoolean and getFlowCondBoolean1 strip that wrapper first. Both then resolve signGroup
 * calls through BPMProInstSignGroupOfUserService and evaluate the rest with a JavaScript engine
 * fed with historic process variables and entity field values. getFlowCondBoolean keeps partial
 * results in an ordered map that getIsShow combines, while getFlowCondBoolean1 writes true/false
 * literals into the text and lets the script engine combine them.
 */
package bap.plugins.bpm.prorun.service;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.prodefset.domain.ProFlowCondSet;
import bap.plugins.bpm.prodefset.domain.enums.GateWayTranMode;
import bap.pp.core.department.domain.Department;
import bap.pp.core.department.service.DepartmentService;
import bap.pp.core.role.domain.Role;
import bap.pp.core.staff.domain.Staff;
import bap.pp.core.staff.service.StaffService;
import bap.util.AuthInfoUtil;
import bap.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BPMBaseService extends BaseService {
    @Autowired
    private DepartmentService departmentService;
    @Autowired
    private StaffService staffService;
    @Autowired
    private BPMProInstSignGroupOfUserService bpmProInstSignGroupOfUserService;
    @Autowired
    private BPInstanceService bpInstanceService;

    @Transactional
    public String getCurrentUserId() {
        String userId = AuthInfoUtil.getStaffID();
        return userId;
    }

    @Transactional
    public String getDepartmentNameByUserId(String userId) {
        // An empty or null id gives an empty string; otherwise the name is read from the
        // department row referenced by the staff row.
        if (StringUtil.isNotEmpty(userId)) {
            Staff staff = baseDao.get(Staff.class, userId);
            Department department = baseDao.get(Department.class, staff.getDepartmentId());
            return department.getName();
        }
        return "";
    }

    @Transactional
    public Department getDepartmentByCurrentUserId(String currentUserId) {
        // Unlike getDepartmentNameByUserId there is no empty-id check, so the id is passed
        // straight to the staff lookup.
        Staff staff = baseDao.get(Staff.class, currentUserId);
        Department department = baseDao.get(Department.class, staff.getDepartmentId());
        return department;
    }


    //当前用户所有角色对应的所属部门
    @Transactional
    public JSONArray getCurrentDepts(String currentUserId) {
        JSONArray jsonArray = new JSONArray();
        Staff staff = baseDao.get(Staff.class, currentUserId);
        List<Role> roles = staff.getRoles();
        List<String> curDepts = new ArrayList<String>();
        for (Role role : roles) {
            JSONObject jsonObject = new JSONObject();
            // Departments are de-duplicated by name, not id, so two departments sharing a name
            // appear once, with the id of the first role that reached it.
            if (curDepts.contains(role.getDept().getName())) {
                continue;
            }
            jsonObject.put("deptId", role.getDept().getId());
            jsonObject.put("deptName", role.getDept().getName());

            jsonArray.put(jsonObject);
            curDepts.add(role.getDept().getName());
        }
        return jsonArray;
    }

    //当前用户所有角色对应的所属部门Map
    @Transactional
    public Map<String, String> getCurrentDeptsMap() {
        // ListOrderedMap keeps role order; the duplicate check is on the department name (the map
        // value), so a later department with an equal name is skipped even when its id differs.
        Map<String, String> curDepts = new ListOrderedMap();
        Staff staff = baseDao.get(Staff.class, this.getCurrentUserId());
        List<Role> roles = staff.getRoles();
        for (Role role : roles) {
            if (curDepts.containsValue(role.getDept().getName())) {
                continue;
            }
            curDepts.put(role.getDept().getId(), role.getDept().getName());
        }
        return curDepts;
    }

    /**
     * 获取当前用户姓名
     */
    @Transactional
    public String getCurrentUserName() {
        Staff staff = baseDao.get(Staff.class, getCurrentUserId());
        return staff.getName();
    }

    /*
    * 获取部门中所有人员列表
    * */
    @Transactional
    public List<Staff> getUsersOfDepartment(String departmentId) {
        List<Staff> staffList = new ArrayList<Staff>();
        // An empty id falls back to a fixed department id; if the department does not load, the
        // empty list is returned.
        if (StringUtil.isEmpty(departmentId)) {
            departmentId = "402881e836e72cd70136e72d96f50001";
        }
        Department department = baseDao.get(Department.class, departmentId);
        if (department != null) {
            staffList = getStaffList(department, staffList);
        }
        return staffList;
    }


    /**
     * Depth-first walk that appends into the one list it is given: first the department's own
     * staff from getListByDept, then each child department's staff in turn.
     */
    private List<Staff> getStaffList(Department department, List<Staff> staffList) {
        staffList.addAll(staffService.getListByDept(department.getId(), false));
        // A child list equal to the empty list ends this branch; getChild is called a second time
        // below to drive the loop.
        if (Collections.EMPTY_LIST.equals(departmentService.getChild(department.getId(), true))) {
            return staffList;
        }
        for (Department childDepartment : departmentService.getChild(department.getId(), true)) {
            staffList = getStaffList(childDepartment, staffList);
        }
        return staffList;
    }

    /**
     * 获取部门树
     *
     * @param userId 用户id
     */
    @Transactional
    public JSONArray getDeptJsonObject(String userId) {
        Department organization = new Department();
        // Without a user id the tree starts at the root department; with one it starts at the
        // organization returned for the user's department.
        if (StringUtil.isEmpty(userId)) {
            organization = departmentService.getRoot();
        } else {
            Staff staff = baseDao.get(Staff.class, userId);
            organization = departmentService.getOrganization(staff.getDepartmentId());
        }
        JSONArray jsonArray = new JSONArray();
        jsonArray = getDeptJsonArray(organization);
        return jsonArray;
    }

    /**
     * Builds one tree level: each child department becomes {id, name, parentId, list} with its own
     * subtree under list, followed by this department's staff as {id, name, parentId} with no list
     * key; recursion stops at departments without children.
     */
    private JSONArray getDeptJsonArray(Department organization) {
        JSONArray jsonObjectDeptUser = new JSONArray();

        List<Department> deptList = departmentService.getChild(organization.getId());

        for (Department department : deptList) {
            JSONObject jsonObjectDeptSub = new JSONObject();
            jsonObjectDeptSub.put("id", department.getId());
            jsonObjectDeptSub.put("name", department.getName());
            jsonObjectDeptSub.put("parentId", organization.getId());
            jsonObjectDeptSub.put("list", getDeptJsonArray(department));
            jsonObjectDeptUser.put(jsonObjectDeptSub);
        }


        // The staff service is fetched from the Spring context by the bean name "staffService"
        // rather than through the injected field.
        StaffService staffService = (StaffService) SpringContextHolder.getBean("staffService");
        List<Staff> staffs = staffService.getStaffsByDeptId(organization.getId());
        for (Staff staff : staffs) {
            // The account whose login name is administrator is left out of the tree.
            if ("administrator".equals(staff.getLoginName())) {
                continue;
            }
            JSONObject jsonObjectUser = new JSONObject();
            jsonObjectUser.put("id", staff.getId());
            jsonObjectUser.put("name", staff.getName());
            jsonObjectUser.put("parentId", organization.getId());
            jsonObjectDeptUser.put(jsonObjectUser);
        }
        return jsonObjectDeptUser;
    }

    @Transactional
    public String getChinaText(String textString) throws UnsupportedEncodingException {
        if (StringUtil.isEmpty(textString)) {
            return "";
        }
        // Encoding to UTF-8 bytes and decoding them back gives the same text for ordinary strings;
        // the two decode calls then undo two layers of URL encoding, e.g. "%2541" becomes "%41"
        // and then "A".
        String tempString = new String(textString.getBytes("utf-8"), "utf-8");
        tempString = URLDecoder.decode(tempString, "ISO-8859-1");
        String resultString = URLDecoder.decode(tempString, "UTF-8");
        return resultString;
    }

    /**
     * Returns true at once unless the gateway mode is "3" or the stripped condition is empty. At
     * most one signGroup.isContains and one signGroup.roleHaveUsers call are handled. Each is
     * resolved through the sign-group service, negated when "!" precedes it, filed under "||",
     * "&&" or "first" by its leading operator, and cut out of the text. The remainder runs in the
     * JavaScript engine, and getIsShow combines all parts.
     */
    @Transactional
    //判断条件是否满足
    public Boolean getFlowCondBoolean(String currentUserId, String gateWayTranMode, ScriptEngineManager factory, ProFlowCondSet bpmProDefFlowCondSet,
                                      String proInstId, String executionId, Map<String, Object> entityFieldValues) {
        Map<String, Boolean> condMap = new ListOrderedMap();
        if (!"3".equals(gateWayTranMode)) {
            return true;
        }
        ScriptEngine engine = factory.getEngineByName("JavaScript");
        // Drops the first "${", the first "}" and every space, e.g. "${ a > 1 }" becomes "a>1";
        // the prefix checks on "||" and "&&" further down rely on the spaces being gone.
        String flowCond = bpmProDefFlowCondSet.getFlowCond().replaceFirst("\\$\\{", "").replaceFirst("\\}", "").replaceAll(" ", "");
        if (StringUtil.isEmpty(flowCond)) {
            return true;
        }
        String signGroup = "";
        int indexOfSignGroup = 0;
        Integer indexOfParamStart = 0;
        Integer indexOfParamEnd = 0;
        if (flowCond.contains("signGroup.isContains(execution,")) {
            signGroup = "signGroup.isContains(execution,";//暂时只能支持一个signGroup
            indexOfSignGroup = flowCond.indexOf(signGroup);
            // Reading starts right after the 31-character prefix; start and end advance together,
            // so each substring is a single character.
            indexOfParamStart = indexOfSignGroup + signGroup.length();
            indexOfParamEnd = indexOfSignGroup + signGroup.length() + 1;
        }
        if (StringUtil.isNotEmpty(signGroup)) {
            String paramsString = "";
            // Collects characters up to the first ")", so the parameter text cannot itself contain
            // a closing parenthesis; if no ")" follows, substring runs past the end and throws
            // StringIndexOutOfBoundsException.
            String charString = flowCond.substring(indexOfParamStart++, indexOfParamEnd++);
            while (!")".equals(charString)) {
                paramsString += charString;
                charString = flowCond.substring(indexOfParamStart++, indexOfParamEnd++);
            }
            Boolean isContains = bpmProInstSignGroupOfUserService.isContainsBus(currentUserId, bpmProDefFlowCondSet, proInstId, executionId, paramsString);
            // Negation is decided by "!" standing before the prefix anywhere in the text.
            if (flowCond.contains("!" + signGroup)) {
                isContains = !isContains;
            }
            // Example: "a>1&&signGroup.isContains(execution,'g')" stores the call result under
            // "&&", and after the removals below "a>1" is left to be evaluated under "first".
            if (flowCond.contains("||!" + signGroup) || flowCond.contains("||" + signGroup)) {
                condMap.put("||", isContains);
            } else if (flowCond.contains("&&!" + signGroup) || flowCond.contains("&&" + signGroup)) {
                condMap.put("&&", isContains);
            } else {
                condMap.put("first", isContains);
            }
            //去掉条件
            flowCond = StringUtils.replace(flowCond, "||!" + signGroup + paramsString + ")", "");
            // Operator-prefixed forms are replaced before the bare form, so a leading "||", "&&"
            // or "!" disappears together with the call instead of being left in the script.
            flowCond = StringUtils.replace(flowCond, "&&!" + signGroup + paramsString + ")", "");
            flowCond = StringUtils.replace(flowCond, "||" + signGroup + paramsString + ")", "");
            flowCond = StringUtils.replace(flowCond, "&&" + signGroup + paramsString + ")", "");
            flowCond = StringUtils.replace(flowCond, "!" + signGroup + paramsString + ")", "");
            flowCond = StringUtils.replace(flowCond, signGroup + paramsString + ")", "");
        }

        if (StringUtil.isEmpty(flowCond)) {
            // Reaching here means the condition was only the one sign-group call, so condMap holds
            // a single entry and its value is the answer.
            return Boolean.valueOf(condMap.values().toArray()[0].toString());
        }
        String roleHaveUsers = "";
        indexOfSignGroup = 0;
        indexOfParamStart = 0;
        indexOfParamEnd = 0;
        if (flowCond.contains("signGroup.roleHaveUsers(execution,")) {
            roleHaveUsers = "signGroup.roleHaveUsers(execution,";//暂时只能支持一个signGroup
            indexOfSignGroup = flowCond.indexOf(roleHaveUsers);
            // 34 is the length of "signGroup.roleHaveUsers(execution,", so reading starts right
            // after its comma.
            indexOfParamStart = indexOfSignGroup + 34;
            indexOfParamEnd = indexOfSignGroup + 35;
        }
        if (StringUtil.isNotEmpty(roleHaveUsers)) {
            String paramsString = "";
            String charString = flowCond.substring(indexOfParamStart++, indexOfParamEnd++);
            while (!")".equals(charString)) {
                paramsString += charString;
                charString = flowCond.substring(indexOfParamStart++, indexOfParamEnd++);
            }
            Boolean roleHave = bpmProInstSignGroupOfUserService.roleHaveUsersBus(currentUserId, bpmProDefFlowCondSet, proInstId, executionId, paramsString);
            if (flowCond.contains("!" + roleHaveUsers)) {
                roleHave = !roleHave;
            }
            if (flowCond.contains("||!" + roleHaveUsers) || flowCond.contains("||" + roleHaveUsers)) {
                condMap.put("||", roleHave);
            } else if (flowCond.contains("&&!" + roleHaveUsers) || flowCond.contains("&&" + roleHaveUsers)) {
                condMap.put("&&", roleHave);
            } else {
                condMap.put("first", roleHave);
            }
            //去掉条件
            flowCond = StringUtils.replace(flowCond, "||!" + roleHaveUsers + paramsString + ")", "");
            flowCond = StringUtils.replace(flowCond, "&&!" + roleHaveUsers + paramsString + ")", "");
            flowCond = StringUtils.replace(flowCond, "||" + roleHaveUsers + paramsString + ")", "");
            flowCond = StringUtils.replace(flowCond, "&&" + roleHaveUsers + paramsString + ")", "");
            flowCond = StringUtils.replace(flowCond, "!" + roleHaveUsers + paramsString + ")", "");
            flowCond = StringUtils.replace(flowCond, roleHaveUsers + paramsString + ")", "");
        }
        // Only sign-group calls were present, so their stored results are combined without running
        // the script.
        if (StringUtil.isEmpty(flowCond)) {
            return getIsShow(condMap);
        }
        List<HistoricVariableInstance> hisProInstVars = bpInstanceService.getHisProInstVar(proInstId);
        for (HistoricVariableInstance historicVariableInstance : hisProInstVars) {
            HistoricVariableInstanceEntity hEntity = (HistoricVariableInstanceEntity) historicVariableInstance;
            // A name is bound only if it occurs anywhere in the text as a substring. Historic
            // variables are bound by their text value and reach the script as strings. Entity
            // fields keep their Java values and, being put later, replace a variable of the same
            // name.
            if (flowCond.contains(hEntity.getName())) {
                engine.put(hEntity.getName(), hEntity.getTextValue());
            }
        }
        for (String fieldName : entityFieldValues.keySet()) {
            if (flowCond.contains(fieldName)) {
                Object columnValue = entityFieldValues.get(fieldName);
                engine.put(fieldName, columnValue);
            }
        }
        try {
            Boolean result;
            // Text left after a leading call was cut begins with the next operator, e.g.
            // "signGroup.isContains(execution,'g')||x>1" leaves "||x>1"; substring(2) drops the
            // operator but keeps a following "!", so "||!x" evaluates "!x".
            if (flowCond.startsWith("||!") || flowCond.startsWith("||")) {
                condMap.put("||", (Boolean) engine.eval(flowCond.substring(2)));
            } else if (flowCond.startsWith("&&!") || flowCond.startsWith("&&")) {
                condMap.put("&&", (Boolean) engine.eval(flowCond.substring(2)));
            } else {
                result = (Boolean) engine.eval(flowCond);
                condMap.put("first", result);
            }
        } catch (ScriptException e) {
            // A script error makes the whole condition false.
            e.printStackTrace();
            return false;
        }
        return getIsShow(condMap);
    }

    /**
     * Starts from the "first" result and folds in the "||" and "&&" entries in insertion order;
     * e.g. {first=true, &&=false} gives false. A repeated operator key keeps only its last value,
     * and "first" is removed from the caller's map.
     */
    private Boolean getIsShow(Map<String, Boolean> condMap) {
        Boolean isShowBoolean = null;
        isShowBoolean = condMap.get("first");
        condMap.remove("first");
        Set<Map.Entry<String, Boolean>> conds = condMap.entrySet();
        for (Map.Entry<String, Boolean> cond : conds) {
            if ("||".equals(cond.getKey())) {
                isShowBoolean = isShowBoolean || cond.getValue();
            } else if ("&&".equals(cond.getKey())) {
                isShowBoolean = isShowBoolean && cond.getValue();
            }
        }
        return isShowBoolean;
    }

    //判断条件是否满足
    @Transactional
    public Boolean getFlowCondBoolean1(String currentUserId, String gateWayTranMode, ScriptEngineManager factory, ProFlowCondSet bpmProDefFlowCondSet,
                                       String proInstId, String executionId, Map<String, Object> entityFieldValues) {
        // Differs from getFlowCondBoolean in three ways: the mode is compared with the FLOWCOND
        // enum name, every occurrence of both call kinds is replaced by its result, and the
        // remaining text is left to the script engine, so JavaScript precedence decides the
        // outcome. Any exception is printed and leaves the result null.
        Boolean isShow = null;
        if (!GateWayTranMode.FLOWCOND.name().equals(gateWayTranMode)) {
            return true;
        }
        factory.getEngineByName("JavaScript");
        String flowCond = bpmProDefFlowCondSet.getFlowCond().replaceFirst("\\$\\{", "").replaceFirst("\\}", "").replaceAll(" ", "");
        if (StringUtil.isEmpty(flowCond)) {
            return true;
        }

        try {
            // Example: "signGroup.isContains(execution,'g')&&a>1" becomes "true&&a>1" before
            // evaluation; nodeHaveUsers calls are answered by roleHaveUsersBus.
            flowCond = calculateCond(currentUserId, flowCond, "signGroup.isContains(execution,", "isContainsBus", bpmProDefFlowCondSet, proInstId, executionId);
            flowCond = calculateCond(currentUserId, flowCond, "signGroup.nodeHaveUsers(execution,", "roleHaveUsersBus", bpmProDefFlowCondSet, proInstId, executionId);
            isShow = calculateCond(factory, flowCond, entityFieldValues, proInstId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isShow;
    }

    /**
     * Binds variables the same way as getFlowCondBoolean and returns the script's value cast to
     * Boolean, or null when the script fails.
     */
    private Boolean calculateCond(ScriptEngineManager factory, String flowCond, Map<String, Object> entityFieldValues, String proInstId) {
        ScriptEngine engine = factory.getEngineByName("JavaScript");
        List<HistoricVariableInstance> hisProInstVars = bpInstanceService.getHisProInstVar(proInstId);
        for (HistoricVariableInstance historicVariableInstance : hisProInstVars) {
            HistoricVariableInstanceEntity hEntity = (HistoricVariableInstanceEntity) historicVariableInstance;
            if (flowCond.contains(hEntity.getName())) {
                engine.put(hEntity.getName(), hEntity.getTextValue());
            }
        }
        for (String fieldName : entityFieldValues.keySet()) {
            if (flowCond.contains(fieldName)) {
                Object columnValue = entityFieldValues.get(fieldName);
                engine.put(fieldName, columnValue);
            }
        }
        Boolean result = null;
        try {
            result = (Boolean) engine.eval(flowCond);
        } catch (ScriptException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Replaces the first found call, and every identical copy of it, with the service result
     * written as "true" or "false", then recurses on the new text until no occurrence remains. A
     * serviceMethodBus other than the two known names leaves the result null and writes "null"
     * into the text.
     */
    private String calculateCond(String currentUserId, String flowCond, String serviceMethod, String serviceMethodBus, ProFlowCondSet bpmProDefFlowCondSet, String proInstId, String executionId) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException, SecurityException, NoSuchMethodException {
        String signGroup = "";
        int indexOfSignGroup = 0;
        Integer indexOfParamStart = 0;
        Integer indexOfParamEnd = 0;
        Boolean isShow;
        if (flowCond.contains(serviceMethod)) {
            signGroup = serviceMethod;//暂时只能支持一个signGroup
            indexOfSignGroup = flowCond.indexOf(signGroup);
            indexOfParamStart = indexOfSignGroup + serviceMethod.length();
            indexOfParamEnd = indexOfSignGroup + serviceMethod.length() + 1;
        }
        if (StringUtil.isNotEmpty(signGroup)) {//防止无限递归
            String paramsString = "";
            String charString = flowCond.substring(indexOfParamStart++, indexOfParamEnd++);
            while (!")".equals(charString)) {
                paramsString += charString;
                charString = flowCond.substring(indexOfParamStart++, indexOfParamEnd++);
            }
            isShow=null;
            if ("isContainsBus".equals(serviceMethodBus)) {
                isShow = bpmProInstSignGroupOfUserService.isContainsBus(currentUserId, bpmProDefFlowCondSet, proInstId, executionId, paramsString);
            } else if ("roleHaveUsersBus".equals(serviceMethodBus)) {
                isShow = bpmProInstSignGroupOfUserService.roleHaveUsersBus(currentUserId, bpmProDefFlowCondSet, proInstId, executionId, paramsString);
            }
            flowCond = StringUtils.replace(flowCond, signGroup + paramsString + ")", isShow + "");
            return calculateCond(currentUserId, flowCond, serviceMethod, serviceMethodBus, bpmProDefFlowCondSet, proInstId, executionId);
        }
        return flowCond;
    }
}
