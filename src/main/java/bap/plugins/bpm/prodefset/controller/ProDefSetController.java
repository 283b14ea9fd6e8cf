/*
 * Serves the JSP pages for configuring a process definition's settings, filling the view model
 * with option lists and stored settings. `config`, `setAuthField` and `setAuthButton` each load
 * the `ProModel` by `id`, take its first `ProDefinition`, and read that definition's `ProDefSet`
 * task settings. `config` adds control-type groups, serial numbers, dictionary categories, form
 * types, business forms, task user types and gateway modes. `setAuthField` writes before it reads:
 * it stores the chosen business form on the `ProDefSet` and then loads that form's fields. The
 * three tree handlers only return view names.
 */
package bap.plugins.bpm.prodefset.controller;

import bap.core.controller.BaseController;
import bap.plugins.bpm.businessform.domain.BusForm;
import bap.plugins.bpm.businessform.service.BusFormService;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.plugins.bpm.formdefinition.domain.FormField;
import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;
import bap.plugins.bpm.prodefinition.domain.ProDefinition;
import bap.plugins.bpm.prodefinition.domain.ProModel;
import bap.plugins.bpm.prodefinition.service.ProModelService;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.FormType;
import bap.plugins.bpm.prodefset.domain.enums.GateWayTranMode;
import bap.plugins.bpm.prodefset.domain.enums.ProBaseOpera;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;
import bap.plugins.bpm.prodefset.domain.enums.UserIdentity;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.serialnumber.service.SerialNumberService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "prodefset")
public class ProDefSetController extends BaseController {

    @Autowired
    private ProModelService proModelService;
    @Autowired
    private BusFormService busFormService;
    @Autowired
    private SerialNumberService serialNumberService;
    @Autowired
    private ProDefSetService proDefSetService;

    /**
     * Prefix for every view name these handlers return; for example, `config` resolves to
     * "bpm/prodefset/config".
     */
    private String jspPath = "bpm/prodefset/";
    private String requestMapping = "prodefset";

    /**
     * 节点设置
     *
     * @param map
     * @return
     */
    @GetMapping(value = "config")
    public String config(Map<String, Object> map, @RequestParam(value = "id", required = false) String id) {

        // 字段类型
        CtrlType[] ctrlTypeList = CtrlType.values();
        // Each control-type array goes into the model twice, once as the raw enum array and once,
        // further down, wrapped in a `JSONArray` under a key ending in "Array".
        map.put("ctrlTypeList", ctrlTypeList);

        // 整型字段类型
        CtrlType[] intCtrlTypeList = {CtrlType.TEXT, CtrlType.SELECT, CtrlType.RADIO, CtrlType.DICT};
        map.put("intCtrlTypeList", intCtrlTypeList);

        // 日期字段类型
        CtrlType[] dateCtrlTypeList = {CtrlType.DATE};
        map.put("dateCtrlTypeList", dateCtrlTypeList);

        // 文本字段类型
        CtrlType[] lobCtrlTypeList = {CtrlType.TEXTAREA};
        map.put("lobCtrlTypeList", lobCtrlTypeList);

        // 字段类型字符串形式
        map.put("ctrlTypeArray", new JSONArray(ctrlTypeList));

        // 整型字段类型字符串形式
        map.put("intCtrlTypeArray", new JSONArray(intCtrlTypeList));

        // 日期字段类型字符串形式
        map.put("dateCtrlTypeArray", new JSONArray(dateCtrlTypeList));

        // 文本字段类型字符串形式
        map.put("lobCtrlTypeArray", new JSONArray(lobCtrlTypeList));

        // 获取流水号列表
        map.put("serialList", baseDao.findByHql("from SerialNumber where  deleted = 0 ", new Object[]{}));

        // 获取字典列表
        map.put("catagoryList", baseDao.findByHql("from Catagory where deleted = 0 and type=? and parent is not null", new Object[]{CatagoryType.DATA_DIC}));

        // 表单类型
        map.put("formTypes", FormType.values());

        // 业务表单
        map.put("busForms", busFormService.getBusForms());

        // 流水号
        map.put("serialNumbers", serialNumberService.getSerialNumbers());

        // 任务处理人类型
        map.put("taskUserTypes", TaskUserType.values());

        // 网关传出方式
        map.put("gateWayTranModes", GateWayTranMode.values());

        // 获取业务流程任务节点配置列表
        ProModel proModel = (ProModel) baseDao.get(ProModel.class, id);
        // Requires the model to have at least one definition; on an empty list, `get(0)` throws
        // `IndexOutOfBoundsException` and no view is returned.
        ProDefinition proDefinition = proModel.getProDefinitionList().get(0);
        ProDefSet proDefSet = proDefinition.getProDefSet();
        // The task node settings come from the definition's `ProDefSet`, so the page shows the
        // settings for that first definition.
        map.put("proTaskSets", proDefSet.getProTaskSetList());

        return jspPath + "config";

    }

    /**
     * 字段权限设计
     *
     * @param map
     * @param id
     * @return
     */
    @GetMapping(value = "setAuthField")
    public String setAuthField(Map<String, Object> map, @RequestParam(value = "id", required = false) String id, @RequestParam(value = "busFormID", required = false) String busFormID) {

        // 流程参数设置
        ProModel proModel = (ProModel) baseDao.get(ProModel.class, id);
        // Same navigation as in `config`; `proDefSet` is kept because it is changed below.
        ProDefinition proDefinition = proModel.getProDefinitionList().get(0);
        ProDefSet proDefSet = proDefinition.getProDefSet();
        List<ProTaskSet> proTaskSetList = proDefSet.getProTaskSetList();
        map.put("proTaskSetList", proTaskSetList);

        // 默认为空
        List<FormField> formFieldList = new ArrayList<>();
        // Placeholder under the same key that the field list replaces further down.
        map.put("formFieldList", formFieldList);

        // 用户身份
        map.put("userIdentitys", UserIdentity.values());

        // 先更新流程定义中的业务表单，
        BusForm busForm = (BusForm) baseDao.get(BusForm.class, busFormID);
        // Must come before `getFormFields`, because that call receives this `proDefSet` and so
        // reads fields from the newly assigned form; this GET request therefore persists a change.
        proDefSet.setBusForm(busForm);
        baseDao.update(proDefSet);

        // 获取业务表单中的字段
        formFieldList = proDefSetService.getFormFields(proDefSet);
        // Replaces the empty placeholder list under the same key.
        map.put("formFieldList", formFieldList);

        return jspPath + "design/setAuthField";
    }

    /**
     * 按钮权限设计
     *
     * @param map
     * @param id
     * @return
     */
    @GetMapping(value = "setAuthButton")
    public String setAuthButton(Map<String, Object> map, @RequestParam(value = "id", required = false) String id) {

        // 流程参数设置
        ProModel proModel = (ProModel) baseDao.get(ProModel.class, id);
        // Same first-definition navigation, so the same non-empty precondition applies.
        ProDefinition proDefinition = proModel.getProDefinitionList().get(0);
        List<ProTaskSet> proTaskSetList = proDefinition.getProDefSet().getProTaskSetList();
        map.put("proTaskSetList", proTaskSetList);

        // 用户身份
        map.put("userIdentitys", UserIdentity.values());

        // 业务按钮
        ProBaseOpera[] proBaseOperas = ProBaseOpera.values();
        // Every business operation value is offered as a button whose permission can be set.
        map.put("proBaseOperas", proBaseOperas);

        return jspPath + "design/setAuthButton";
    }

    /**
     * 人员树
     *
     * @param map
     * @return
     */
    @GetMapping(value = "staffTree")
    public String staffTree(Map<String, Object> map) {
        // Puts nothing into the model; returns only the view name.
        return jspPath + "design/staffTree";
    }

    /**
     * 角色树
     *
     * @param map
     * @return
     */
    @GetMapping(value = "roleTree")
    public String roleTree(Map<String, Object> map) {
        return jspPath + "design/roleTree";
    }

    /**
     * 部门树
     *
     * @param map
     * @return
     */
    @GetMapping(value = "departmentTree")
    public String departmentTree(Map<String, Object> map) {
        return jspPath + "design/departmentTree";
    }

}
