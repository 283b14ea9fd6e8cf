/*
 * Spring MVC controller under formdefinition that only selects JSP pages and fills the model map
 * each page reads. Every view name is built from the bpm/formdefinition/ prefix. The list, add and
 * update pages receive the form definition categories and business definitions; add and update
 * also receive every FieldDataType and CtrlType value. The designer page (edit) groups control
 * types by the kind of field they suit. It passes each group both as an enum array and as a
 * JSONArray, along with serial number records and data dictionary categories read directly through
 * baseDao.
 */
package bap.plugins.bpm.formdefinition.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.plugins.bpm.businessdefinition.service.BusDefinitionService;
import bap.plugins.bpm.businessentity.domain.enums.FieldDataType;
import bap.plugins.bpm.businessentity.service.BusEntityService;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.plugins.bpm.dictionary.service.DataDicService;
import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;
import bap.plugins.bpm.formdefinition.service.FormDefinitionService;

import java.util.Map;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 表单定义控制器
 *
 */
@Controller
@RequestMapping("formdefinition")
public class FormDefinitionController extends BaseController {
    @Autowired
    private FormDefinitionService formDefinitionService;//表单定义服务接口

    @Autowired
    private BusDefinitionService busDefinitionService;

    @Autowired
    private BusEntityService busEntityService;

    @Autowired
    private DataDicService dataDicService;

    /**
     * jspPath prefixes each returned view name; requestMapping is handed to the list page as "rm".
     */
    private String jspPath = "bpm/formdefinition/";
    private String requestMapping = "formdefinition";

    @GetMapping(value = "list")
    public String list(Map<String, Object> map) {
        // rm gives the page the mapping name to build its requests from, and requestAttributeHtml
        // is markup generated by CTProcesser for the page.
        map.put("rm", requestMapping);
        map.put("requestAttributeHtml", CTProcesser.generateRequestHtml());

        map.put("catagoryList", formDefinitionService.getCatagorys());
        map.put("busDefinitionList", busDefinitionService.getBusDefinitions());


        return jspPath + "list";
    }

    @GetMapping(value = "detail/{id}")
    public String detail(Map<String, Object> map, @PathVariable("id") String id) {
        // Only selects the detail page; nothing is added to the model.
        return jspPath + "detail";
    }

    @GetMapping(value = "update/{id}")
    public String update(Map<String, Object> map, @PathVariable("id") String id) {
        // Same lists as the add page, so the update form offers identical choices.
        map.put("catagoryList", formDefinitionService.getCatagorys());
        map.put("busDefinitionList", busDefinitionService.getBusDefinitions());
        map.put("fieldDataTypes", FieldDataType.values());
        map.put("ctrlTypes", CtrlType.values());
        return jspPath + "update";
    }

    @GetMapping(value = "add")
    public String add(Map<String, Object> map, @RequestParam(value = "id", required = false) String id) {
        map.put("catagoryList", formDefinitionService.getCatagorys());
        map.put("busDefinitionList", busDefinitionService.getBusDefinitions());
        map.put("fieldDataTypes", FieldDataType.values());
        map.put("ctrlTypes", CtrlType.values());

        return jspPath + "add";
    }

    /**
     * selectBusDef
     * ------------
     * 选择业务表单div
     *
     * @param map 视图模型数据
     * @param id  id
     * @return selectBusDef路径
     */
    @GetMapping(value = "selectBusDef")
    public String selectBusDef(Map<String, Object> map, @RequestParam(value = "id", required = false) String id) {
        // This dialog lists business definitions, so rm is set to busdefinition and the model
        // carries business definition categories and business entities rather than form definition
        // data.
        map.put("rm", "busdefinition");
        map.put("requestAttributeHtml", CTProcesser.generateRequestHtml());
        map.put("catagoryList", busDefinitionService.getCatagorys());
        map.put("busEntityList", busEntityService.getBusEntitys());
        return jspPath + "selectBusDef";
    }

    /**
     * selectBusDefTree
     * ----------------
     * 页面加载树
     *
     * @return selectBusDefTree路径
     */
    @GetMapping(value = "selectBusDefTree")
    public String selectBusDefTree() {
        // Returns only the tree page; its data is not placed in the model here.
        return jspPath + "selectBusDefTree";
    }

    /**
     * 表单设计课option写法
     */
    @GetMapping(value = "edit")
    public String edit(Map<String, Object> map) {
        CtrlType[] ctrlTypeList = CtrlType.values();//控件类型集合
        map.put("ctrlTypeList", ctrlTypeList);
        // Control choices per field data kind: integer fields may use text, select, radio or
        // dictionary controls; date fields only the date control; large-object fields only the
        // text area.
        CtrlType[] intCtrlTypeList = new CtrlType[]{CtrlType.TEXT, CtrlType.SELECT, CtrlType.RADIO, CtrlType.DICT};//int控件类型集合
        map.put("intCtrlTypeList", intCtrlTypeList);
        CtrlType[] dateCtrlTypeList = new CtrlType[]{CtrlType.DATE};//data控件类型集合
        map.put("dateCtrlTypeList", dateCtrlTypeList);
        CtrlType[] lobCtrlTypeList = new CtrlType[]{CtrlType.TEXTAREA};//lob控件类型集合
        map.put("lobCtrlTypeList", lobCtrlTypeList);
        // The same four groups are wrapped in JSONArray, so the page gets each list both as an
        // enum array and as JSON text.
        map.put("ctrlTypeArray", new JSONArray(ctrlTypeList));
        map.put("intCtrlTypeArray", new JSONArray(intCtrlTypeList));
        map.put("dateCtrlTypeArray", new JSONArray(dateCtrlTypeList));
        map.put("lobCtrlTypeArray", new JSONArray(lobCtrlTypeList));
        // Non-deleted SerialNumber records.
        map.put("serialList", baseDao.findByHql("from SerialNumber where  deleted = 0 "));
        // Only non-root data dictionary categories (parent is not null) are offered, so the root
        // that DataDicService.getCatagorys(null) creates is excluded.
        map.put("catagoryList", baseDao.findByHql("from Catagory where deleted = 0 and type=? and parent is not null", CatagoryType.DATA_DIC));
        return jspPath + "edit";
    }

    @GetMapping(value = "edit1")
    public String edit1(Map<String, Object> map) {
        // Simpler variant of the edit page that receives only the full control type list.
        map.put("ctrlTypeList", CtrlType.values());
        return jspPath + "edit1";
    }

    @GetMapping(value = "setOpinion")
    public String setOpinion(Map<String, Object> map, @RequestParam(value = "id", required = false) String id) {
        // Only selects the opinion settings page; the optional id is not put in the model.
        return jspPath + "setOpinion";
    }

}
