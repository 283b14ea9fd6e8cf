/*
 * Manages two kinds of access for a process definition: who may start it, and what rights each
 * user identity has on form fields and action buttons at each task. Starter access is stored
 * twice: as comma-joined id and name strings on the ProDefSet, and as identity links that are
 * cleared and rebuilt on every save. Widget rights use one widget group per unique code, such as
 * type, identity ordinal and task set id joined by "X". Widgets and their ProWidget links are
 * generated lazily the first time a group is read. Rights are read and written through the widget
 * permission service with owner type identity ordinal plus 100.
 */
package bap.plugins.bpm.strongbox.prodefset.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.formdefinition.domain.FormField;
import bap.plugins.bpm.prodefinition.domain.ProDefinition;
import bap.plugins.bpm.prodefinition.domain.ProModel;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.ProWidget;
import bap.plugins.bpm.prodefset.domain.ProWidgetGroup;
import bap.plugins.bpm.prodefset.domain.enums.AuthorityParams;
import bap.plugins.bpm.prodefset.domain.enums.ProBaseOpera;
import bap.plugins.bpm.prodefset.domain.enums.UserIdentity;
import bap.plugins.bpm.prorun.service.BPMBaseService;
import bap.pp.core.staff.domain.Staff;
import bap.pp.core.widget.domain.Widget;
import bap.pp.core.widget.domain.WidgetGroup;
import bap.pp.core.widget.service.WidgetGroupService;
import bap.pp.core.widget.service.WidgetPermissionOuterService;
import bap.pp.core.widget.service.WidgetService;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * BPM模型配置 权限
 */
@Service
public class ProDefSetAuthService extends BaseService {

    @Autowired
    private BPIdentityService bpIdentityService;

    @Autowired
    private bap.plugins.bpm.prodefset.service.ProDefSetService proDefSetService;

    @Autowired
    private BPMBaseService bpmBaseService;

    /**
     * The field name equals its type's simple name, so by Java's obscuring rule a call such as
     * WidgetGroupService.getByUniqueCode goes to this injected instance, not to a static method.
     */
    @Autowired
    private WidgetGroupService WidgetGroupService;

    @Autowired
    private WidgetService widgetService;

    @Autowired
    private WidgetPermissionOuterService widgetPermissionOuterService;


    /*****************************这部分为 指定人权限******************************/

    /**
     * 权限指派 流程模型
     * 保存 或 更新
     */
    @Transactional
    public ProDefSet saveOrUpdate(String proDefId,
                                  String userIds, String userNames,
                                  String roleIds, String roleNames,
                                  String departmentIds, String departmentNames) {
        // Every column is overwritten with the given values, including null or empty ones, so
        // callers must pass the full set each time.
        ProDefSet bpmProDefSet = proDefSetService.getProDefSet(proDefId);
        bpmProDefSet.setUserIds(userIds);
        bpmProDefSet.setUserNames(userNames);

        bpmProDefSet.setRoleIds(roleIds);
        bpmProDefSet.setRoleNames(roleNames);

        bpmProDefSet.setDepartmentIds(departmentIds);
        bpmProDefSet.setDepartmentNames(departmentNames);
        baseDao.update(bpmProDefSet);
        return bpmProDefSet;
    }

    /**
     * 流程模型
     * 根据流程定义的ID 查询拥有的 user group(role)
     * <p/>
     * pdId 流程定义的ID
     */
    @Transactional
    public List<String> getProDefAccess(String pdId) {
        // The result always has four entries in this fixed order: staff ids, staff names, role
        // ids, role names. Department data is not included.
        List<String> proDefAccessList = new ArrayList<String>();
        //存储 指定的 userID
        List<User> userList = bpIdentityService.getUsersByProDefId(pdId);
        String staffIds = "";
        String staffNames = "";
        String roleIds = "";
        String roleNames = "";
        if (userList != null) {
            for (User user : userList) {
                // Null users are skipped, so ids and names stay aligned by position.
                if (user != null) {
                    staffIds = staffIds + user.getId() + ",";
                    staffNames = staffNames + user.getFirstName() + ",";
                }
            }
        }
        // Drops the trailing comma, e.g. "u1,u2," becomes "u1,u2". An empty string is left as is,
        // so substring is never called on it.
        staffIds = staffIds.equals("") ? "" : staffIds.substring(0, staffIds.length() - 1);
        staffNames = staffNames.equals("") ? "" : staffNames.substring(0, staffNames.length() - 1);
        //存储指定的 groupID
        List<Group> groupList = bpIdentityService.getGroupsByProDefId(pdId);
        if (groupList != null) {
            for (Group group : groupList) {
                if (group != null) {
                    roleIds = roleIds + group.getId() + ",";
                    roleNames = roleNames + group.getName() + ",";
                }
            }
        }
        roleIds = roleIds.equals("") ? "" : roleIds.substring(0, roleIds.length() - 1);
        roleNames = roleNames.equals("") ? "" : roleNames.substring(0, roleNames.length() - 1);
        proDefAccessList.add(staffIds);
        proDefAccessList.add(staffNames);
        proDefAccessList.add(roleIds);
        proDefAccessList.add(roleNames);
        return proDefAccessList;
    }

    /**
     * 流程设置-流程权限
     * 保存设置的权限
     * staffIds 指定的 人
     * roleIds 指定的 角色
     * departmentIds 指定的 部门
     * pdId 流程定义的ID
     * staffIds，roleIds，departmentIds 为逗号分隔的ID。
     */
    @Transactional
    public void saveProDefAccess(String pdId,
                                 String staffIds, String roleIds, String departmentIds,
                                 String staffNames, String roleNames, String departmentNames) {
        //覆盖式，先保存设置
        saveOrUpdate(pdId, staffIds, staffNames, roleIds, roleNames, departmentIds, departmentNames);
        //更新之前，先清除该流程定义的权限关系记录
        bpIdentityService.delIdentityLinksByProDefId(pdId);
        //加入权限之前，先将指定 deptID 部门的人选出来，存储在staffList，以便加权限时，人员不重复添加
        List<Staff> staffList = new ArrayList<Staff>();
        //部门人员加入流程权限
        if (StringUtil.isNotEmpty(departmentIds)) {
            // Each department's staff are collected first, so individually named staff who are
            // already among them are not linked a second time below.
            String[] deptArr = departmentIds.split(",");
            for (String departmentId : deptArr) {
                List<Staff> usersOfDepartment = bpmBaseService.getUsersOfDepartment(departmentId);
                // The department's whole list is appended unless every one of its members is
                // already present. A department whose staff are all already collected adds
                // nothing.
                if (!staffList.containsAll(usersOfDepartment)) {
                    staffList.addAll(usersOfDepartment);
                }
            }
        }
        //指定人加入流程权限
        if (StringUtil.isNotEmpty(staffIds)) {
            String[] staffArr = staffIds.split(",");
            for (String staffId : staffArr) {
                // Named staff are linked here only when they are not in the department list.
                // Department staff are linked in the loop after this one.
                Staff staff = baseDao.get(Staff.class, staffId);
                if (!staffList.contains(staff)) {
                    bpIdentityService.addStarterUserOfProDef(pdId, staffId);
                }
            }
        }
        if (staffList.size() > 0) {
            for (Staff staff : staffList) {
                bpIdentityService.addStarterUserOfProDef(pdId, staff.getId());
            }
        }
        //角色
        if (StringUtil.isNotEmpty(roleIds)) {
            // Each role id becomes a starter group link; role ids are not checked against one
            // another for duplicates.
            String[] roleArr = roleIds.split(",");
            for (String roleId : roleArr) {
                bpIdentityService.addStarterGroupOfProDef(pdId, roleId);
            }
        }

    }

    /*****************************这部分为 widget权限******************************/

    public static final String widgetGroupTemplateID = "2c908ab45c7af1d6015c7b447ac10003";   //控件组模板的ID
    /**
     * 根据控件组唯一标识符获取控件组，不存在时新建
     */
    @Transactional
    public WidgetGroup getWidgetGroup(String name, String uniqueCode) {
        // Lookup is by unique code only; the name is used only when a new group is created.
        WidgetGroup widgetGroup = WidgetGroupService.getByUniqueCode(uniqueCode);
        if (widgetGroup == null) {
            widgetGroup = new WidgetGroup(name, uniqueCode, widgetGroupTemplateID);
            baseDao.save(widgetGroup);
            // Each new group gets a ProWidgetGroup wrapper at once. The field and button methods
            // look that wrapper up by widget group and attach ProWidget rows to it, so they depend
            // on a group having been created here.
            ProWidgetGroup proWidgetGroup = new ProWidgetGroup();
            proWidgetGroup.setWidgetGroup(widgetGroup);
            baseDao.save(proWidgetGroup);
        }
        return widgetGroup;
    }

    /**
     * Java picks this overload when more than one code, or an array, is passed; with exactly two
     * strings the single-code version above is chosen.
     */
    @Transactional
    public WidgetGroup getWidgetGroup(String name, String... uniqueCode) {
        if (uniqueCode != null && uniqueCode.length > 0) {
            // Joins the codes with "X", e.g. ("field", "1", "t9") gives "fieldX1Xt9"; deleteCharAt
            // removes the trailing "X" left by the loop.
            StringBuilder stringBuilder = new StringBuilder();
            for (String unique : uniqueCode) {
                stringBuilder.append(unique).append("X");
            }
            stringBuilder = stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            return getWidgetGroup(name, stringBuilder.toString());
        } else {
            // A null or empty code array yields no group and nothing is created.
            return null;
        }
    }

    /**
     * widget 权限控制
     */
    @Transactional
    public String getWidgetRightMark(String proDefID, int userIdentity, String widgetType, String widgetObjectID, String name, String... uniqueCode) {
        // The group is resolved or created before the widget lookup, because that lookup needs the
        // group's ProWidgetGroup.
        WidgetGroup widgetGroup = getWidgetGroup(name, uniqueCode);
        ProDefSet proDefSet = proDefSetService.getProDefSet(proDefID);
        Widget widget = null;
        if ("field".equals(widgetType)) {
            widget = getWidgetField(widgetGroup, proDefSet, widgetObjectID);
        }
        if ("button".equals(widgetType)) {
            widget = getWidgetButton(widgetGroup, proDefSet, widgetObjectID);
        }
        // A widget type other than "field" or "button", or a field or button with no matching
        // widget, falls back to the edit access description.
        if (widget != null) {
            // Owner type is the identity value plus 100, the same offset getAuthField,
            // getAuthButton and saveAuth use. The first returned row supplies the mark.
            List<Map<String, Object>> list = widgetPermissionOuterService.getReal(null, userIdentity + 100, widgetGroup.getId(), widget.getId());
            String rightMark = list.get(0).get("rightMark").toString();
            return rightMark;
        } else {
            return AuthorityParams.BPM_accessType_edit.getDescription();
        }
    }

    @Transactional
    public List<Widget> getWidgetsField(WidgetGroup widgetGroup, ProDefSet proDefSet) {
        // Returns the group's widgets and makes sure there is one widget and ProWidget per form
        // field of the process settings.
        List<Widget> widgets = widgetService.getListByGroupId(widgetGroup.getId());
        List<FormField> formFields = proDefSetService.getFormFields(proDefSet);
        if (!Collections.EMPTY_LIST.equals(widgets)) {
            ProWidgetGroup proWidgetGroup = (ProWidgetGroup) baseDao.getUniqueResultByHql("from ProWidgetGroup where widgetGroup = ?", new Object[]{widgetGroup});
            // Reads directly from the bpm_set_widget table the form field ids that already have a
            // widget in this group.
            List<String> formFields2 = baseDao.findBySql("select formFieldid from bpm_set_widget where proWidgetGroupid = ?", new Object[]{proWidgetGroup.getId()});
            //有表单字段尚未生成widget时，重新生成该控件组的全部widget
            for (FormField formField : formFields) {
                // A single form field without a widget triggers a full rebuild. Widgets whose form
                // fields no longer exist do not trigger one.
                if (!formFields2.contains(formField.getId())) {
                    // ProWidget rows are deleted before their widgets, then the caller's list is
                    // cleared and refilled so the returned list matches the rebuilt group.
                    baseDao.execNoResultHql("delete from ProWidget where proWidgetGroup = ?", new Object[]{proWidgetGroup});
                    widgetService.deleteByGroupId(widgetGroup.getId());
                    widgets.clear();
                    for (FormField formField1 : formFields) {
                        // The widget takes its display name from the form field and its field name
                        // from the bound business field.
                        Widget widget = new Widget(formField1.getName(), null, formField1.getBusField().getFieldName(), null, null, widgetGroup.getId(), null, 2);
                        widget.setGroup(widgetGroup);
                        widgetService.post(widget);
                        ProWidget proWidget = new ProWidget();
                        proWidget.setFormField(formField1);
                        proWidget.setWidget(widget);
                        proWidget.setProWidgetGroup(proWidgetGroup);
                        baseDao.save(proWidget);
                        widgets.add(widget);
                    }
                    // One rebuild covers every form field, so the outer scan stops after the first
                    // missing field.
                    break;
                }
            }
        } else {
            // First use of the group: one widget and ProWidget link is created for each form
            // field, in form order.
            ProWidgetGroup proWidgetGroup = (ProWidgetGroup) baseDao.getUniqueResultByHql("from ProWidgetGroup where widgetGroup = ?", new Object[]{widgetGroup});
            for (FormField formField : formFields) {
                Widget widget = new Widget(formField.getName(), null, formField.getBusField().getFieldName(), null, null, widgetGroup.getId(), null, 2);
                widget.setGroup(widgetGroup);
                widgetService.post(widget);
                ProWidget proWidget = new ProWidget();
                proWidget.setFormField(formField);
                proWidget.setWidget(widget);
                proWidget.setProWidgetGroup(proWidgetGroup);
                baseDao.save(proWidget);
                widgets.add(widget);
            }
        }
        return widgets;
    }

    @Transactional
    public List<ProWidget> getProWidgetsField(WidgetGroup widgetGroup, ProDefSet proDefSet) {
        // Returns the stored ProWidget links of the group without generating anything.
        ProWidgetGroup proWidgetGroup = (ProWidgetGroup) baseDao.getUniqueResultByHql("from ProWidgetGroup where widgetGroup = ?", new Object[]{widgetGroup});
        List<ProWidget> proWidgets = baseDao.findByHql("from ProWidget where proWidgetGroup = ?", new Object[]{proWidgetGroup});
        return proWidgets;
    }

    @Transactional
    public Widget getWidgetField(WidgetGroup widgetGroup, ProDefSet proDefSet, String formFieldID) {
        FormField formField = baseDao.get(FormField.class, formFieldID);
        //确保已经生成了widget和proWidget
        getWidgetsField(widgetGroup, proDefSet);
        ProWidgetGroup proWidgetGroup = (ProWidgetGroup) baseDao.getUniqueResultByHql("from ProWidgetGroup where widgetGroup=?", new Object[]{widgetGroup});
        List<ProWidget> proWidgetList = baseDao.findByHql("from ProWidget where proWidgetGroup = ?", new Object[]{proWidgetGroup});
        for (ProWidget proWidget : proWidgetList) {
            // Returns the first link whose form field equals the loaded one, or null when none
            // matches.
            if (proWidget.getFormField().equals(formField)) {
                return proWidget.getWidget();
            }
        }
        return null;
    }

    @Transactional
    public List<Widget> getWidgetsButton(WidgetGroup widgetGroup, ProDefSet proDefSet) {
        // Unlike fields, buttons are generated only when the group is empty; existing button
        // widgets are never rebuilt.
        List<Widget> widgets = widgetService.getListByGroupId(widgetGroup.getId());
        if (Collections.EMPTY_LIST.equals(widgets)) {
            ProWidgetGroup proWidgetGroup = (ProWidgetGroup) baseDao.getUniqueResultByHql("from ProWidgetGroup where widgetGroup = ?", new Object[]{widgetGroup});
            for (ProBaseOpera proBaseOpera : ProBaseOpera.values()) {
                // Each ProBaseOpera constant becomes one widget whose code and id use the
                // constant's name and whose script is that name followed by "();".
                Widget widget = new Widget(proBaseOpera.getDescription(), null, proBaseOpera.name(), null, proBaseOpera.name(), widgetGroup.getId(), proBaseOpera.name() + "();", 2);
                widget.setGroup(widgetGroup);
                widgetService.post(widget);
                ProWidget proWidget = new ProWidget();
                proWidget.setProBaseOpera(proBaseOpera);
                proWidget.setWidget(widget);
                proWidget.setProWidgetGroup(proWidgetGroup);
                baseDao.save(proWidget);
                widgets.add(widget);
            }
        }
        return widgets;
    }

    @Transactional
    public Widget getWidgetButton(WidgetGroup widgetGroup, ProDefSet proDefSet, String proBaseOperaID) {
        // The id is an index into ProBaseOpera.values(), e.g. "0" selects the first constant.
        // Non-numeric text throws NumberFormatException, and an index past the end throws
        // ArrayIndexOutOfBoundsException.
        ProBaseOpera proBaseOpera = ProBaseOpera.values()[Integer.parseInt(proBaseOperaID)];
        //确保已经生成了widget和proWidget
        getWidgetsButton(widgetGroup, proDefSet);
        ProWidgetGroup proWidgetGroup = (ProWidgetGroup) baseDao.getUniqueResultByHql("from ProWidgetGroup where widgetGroup=?", new Object[]{widgetGroup});
        List<ProWidget> proWidgetList = baseDao.findByHql("from ProWidget where proWidgetGroup = ?", new Object[]{proWidgetGroup});
        for (ProWidget proWidget : proWidgetList) {
            // Matches by constant, so there is at most one hit per operation once the group is
            // generated.
            if (proWidget.getProBaseOpera().equals(proBaseOpera)) {
                return proWidget.getWidget();
            }
        }
        return null;
    }

    /**
     * 获取表单字段权限数据
     */
    @Transactional
    public String getAuthField(String id, String userIdentityID, String proTaskSetID, String formFieldID, String rightMark) {
        JSONArray jsonArray = new JSONArray();
        // id is a ProModel id; only the model's first process definition is used.
        ProDefinition proDefinition = ((ProModel) baseDao.get(ProModel.class, id)).getProDefinitionList().get(0);
        String proDefID = proDefinition.getActProDefID();
        UserIdentity[] userIdentities = new UserIdentity[0];
        // "all" expands to every UserIdentity. Otherwise the id is used as an index into values(),
        // giving a one-element array.
        if ("all".equals(userIdentityID)) {
            userIdentities = UserIdentity.values();
        } else {
            userIdentities = (UserIdentity[]) ArrayUtils.add(userIdentities, UserIdentity.values()[Integer.parseInt(userIdentityID)]);
        }
        List<ProTaskSet> proTaskSets = new ArrayList<ProTaskSet>();
        // "all" takes every task set of the definition's settings; otherwise only the named task
        // set is loaded.
        if ("all".equals(proTaskSetID)) {
            proTaskSets = proDefinition.getProDefSet().getProTaskSetList();
        } else {
            proTaskSets.add(baseDao.get(ProTaskSet.class, proTaskSetID));
        }
        // authIndex keeps counting across all identities, tasks and widgets, e.g. 2 identities × 3
        // tasks × 4 matching widgets gives indexes 0 to 23.
        int i = 0;
        for (UserIdentity userIdentity : userIdentities) {
            for (ProTaskSet proTaskSet : proTaskSets) {
                // The process definition id is only the group's display name. The unique code is
                // "field", the identity ordinal and the task set id joined by "X".
                WidgetGroup widgetGroup = getWidgetGroup(proDefID, "field", String.valueOf(userIdentity.getOrdinal()), proTaskSet.getId());
                List<Widget> widgets = new ArrayList<Widget>();
                if ("all".equals(formFieldID)) {
                    widgets = getWidgetsField(widgetGroup, proDefinition.getProDefSet());
                } else {
                    widgets.add(getWidgetField(widgetGroup, proDefinition.getProDefSet(), formFieldID));
                }
                for (Widget widget : widgets) {
                    List<Map<String, Object>> list = widgetPermissionOuterService.getReal(null, userIdentity.getOrdinal() + 100, widgetGroup.getId(), widget.getId());
                    // With no stored permission, the requested filter value stands in as the mark.
                    // A specific filter then always matches, and "all" is reported as the mark.
                    String rightMark1 = Collections.EMPTY_LIST.equals(list) ? rightMark : list.get(0).get("rightMark").toString();
                    // "all" lists every widget; any other value keeps only widgets whose stored
                    // mark equals it.
                    if ("all".equals(rightMark) || rightMark1.equals(rightMark)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("authIndex", i++);
                        jsonObject.put("groupID", widgetGroup.getId());
                        jsonObject.put("userIdentityID", String.valueOf(userIdentity.getOrdinal()));
                        jsonObject.put("userIdentityName", userIdentity.getDescription());
                        jsonObject.put("proTaskSetID", proTaskSet.getId());
                        jsonObject.put("taskName", proTaskSet.getTaskName());
                        jsonObject.put("widgetID", widget.getId());
                        jsonObject.put("widgetName", widget.getName());
                        jsonObject.put("rightMark", rightMark1);
                        jsonArray.put(jsonObject);
                    }
                }
            }
        }
        return jsonArray.toString();
    }

    /**
     * 获取按钮权限数据
     */
    @Transactional
    public String getAuthButton(String id, String userIdentityID, String proTaskSetID, String proBaseOperaID, String rightMark) {
        JSONArray jsonArray = new JSONArray();
        // Same flow as getAuthField, but for buttons, with "button" as the first part of the group
        // code.
        ProDefinition proDefinition = ((ProModel) baseDao.get(ProModel.class, id)).getProDefinitionList().get(0);
        String proDefID = proDefinition.getActProDefID();
        UserIdentity[] userIdentities = new UserIdentity[0];
        if ("all".equals(userIdentityID)) {
            userIdentities = UserIdentity.values();
        } else {
            userIdentities = (UserIdentity[]) ArrayUtils.add(userIdentities, UserIdentity.values()[Integer.parseInt(userIdentityID)]);
        }
        List<ProTaskSet> proTaskSets = new ArrayList<ProTaskSet>();
        if ("all".equals(proTaskSetID)) {
            proTaskSets = proDefinition.getProDefSet().getProTaskSetList();
        } else {
            proTaskSets.add(baseDao.get(ProTaskSet.class, proTaskSetID));
        }
        int i = 0;
        for (UserIdentity userIdentity : userIdentities) {
            for (ProTaskSet proTaskSet : proTaskSets) {
                WidgetGroup widgetGroup = getWidgetGroup(proDefID, "button", String.valueOf(userIdentity.getOrdinal()), proTaskSet.getId());
                List<Widget> widgets = new ArrayList<Widget>();
                if ("all".equals(proBaseOperaID)) {
                    widgets = getWidgetsButton(widgetGroup, proDefinition.getProDefSet());
                } else {
                    widgets.add(getWidgetButton(widgetGroup, proDefinition.getProDefSet(), proBaseOperaID));
                }
                for (Widget widget : widgets) {
                    List<Map<String, Object>> list = widgetPermissionOuterService.getReal(null, userIdentity.getOrdinal() + 100, widgetGroup.getId(), widget.getId());
                    // No empty-list fallback here: the first stored row is read directly.
                    String rightMark1 = list.get(0).get("rightMark").toString();
                    if ("all".equals(rightMark) || rightMark1.equals(rightMark)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("authIndex", i++);
                        jsonObject.put("groupID", widgetGroup.getId());
                        jsonObject.put("userIdentityID", String.valueOf(userIdentity.getOrdinal()));
                        jsonObject.put("userIdentityName", userIdentity.getDescription());
                        jsonObject.put("proTaskSetID", proTaskSet.getId());
                        jsonObject.put("taskName", proTaskSet.getTaskName());
                        jsonObject.put("widgetID", widget.getId());
                        jsonObject.put("widgetName", widget.getName());
                        jsonObject.put("rightMark", rightMark1);
                        jsonArray.put(jsonObject);
                    }
                }
            }
        }
        return jsonArray.toString();
    }

    @Transactional
    public String saveAuth(String id, String authFields) {
        ProDefinition proDefinition = ((ProModel) baseDao.get(ProModel.class, id)).getProDefinitionList().get(0);
        // Builds identity id → group id → parallel widgetIds and widgetRights arrays.
        // ListOrderedMap keeps first-seen order, so posts follow the order of the input rows.
        Map<String, Map<String, Map<String, Object>>> map = new ListOrderedMap();
        // Each row must carry userIdentityID, groupID, widgetID and an integer rightMark.
        JSONArray jsonArray = new JSONArray(authFields);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Map<String, Map<String, Object>> map2 = map.get(jsonObject.getString("userIdentityID"));
            if (map2 == null) {
                map2 = new ListOrderedMap();
            }
            Map<String, Object> map3 = map2.get(jsonObject.getString("groupID"));
            String[] widgetIds = ArrayUtils.EMPTY_STRING_ARRAY;
            int[] widgetRights = ArrayUtils.EMPTY_INT_ARRAY;
            if (map3 == null) {
                map3 = new ListOrderedMap();
            } else {
                // An existing group entry is extended. ArrayUtils.add returns a new array, which
                // is why both arrays are put back into map3 below.
                widgetIds = (String[]) map3.get("widgetIds");
                widgetRights = (int[]) map3.get("widgetRights");
            }
            widgetIds = (String[]) ArrayUtils.add(widgetIds, jsonObject.getString("widgetID"));
            widgetRights = ArrayUtils.add(widgetRights, jsonObject.getInt("rightMark"));
            map3.put("widgetIds", widgetIds);
            map3.put("widgetRights", widgetRights);
            map2.put(jsonObject.getString("groupID"), map3);
            map.put(jsonObject.getString("userIdentityID"), map2);
        }
        // One post per identity and group, e.g. rows (1,g1,w1,2), (1,g1,w2,3), (0,g2,w3,1) give
        // post(null, 101, g1, [w1,w2], [2,3]) then post(null, 100, g2, [w3], [1]).
        for (Map.Entry<String, Map<String, Map<String, Object>>> mapOwnertype : map.entrySet()) {
            String userIdentityID = mapOwnertype.getKey();
            Map<String, Map<String, Object>> mapGroup = mapOwnertype.getValue();
            for (Map.Entry<String, Map<String, Object>> mapWidget : mapGroup.entrySet()) {
                String groupID = mapWidget.getKey();
                Map<String, Object> widgetRight = mapWidget.getValue();
                String[] widgetIds = (String[]) widgetRight.get("widgetIds");
                int[] widgetRights = (int[]) widgetRight.get("widgetRights");
                widgetPermissionOuterService.post(null, Integer.valueOf(userIdentityID) + 100, groupID, widgetIds, widgetRights);
            }
        }
        // Success is reported as an empty JSON object, "{}".
        return new JSONObject().toString();
    }
}
