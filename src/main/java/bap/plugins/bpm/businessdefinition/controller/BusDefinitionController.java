/*
 * Serves the JSP pages for business definitions: each GET handler fills the Spring model map with
 * the data its page needs and returns a view name built from the shared JSP root path. The list,
 * update and add pages take category and business-entity lists from the two injected services, so
 * both services are queried on every render of those pages. No handler here changes stored data.
 */
package bap.plugins.bpm.businessdefinition.controller;

import bap.core.controller.BaseController;
import bap.core.ct.CTProcesser;
import bap.plugins.bpm.businessdefinition.service.BusDefinitionService;
import bap.plugins.bpm.businessentity.domain.enums.FieldDataType;
import bap.plugins.bpm.businessentity.service.BusEntityService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <p>
 * Description : 用于业务定义功能模块的JSP 响应控制器
 * </p>
 */
@Controller
@RequestMapping("busdefinition")
public class BusDefinitionController extends BaseController {

    @Autowired
    private BusDefinitionService busDefinitionService;

    @Autowired
    private BusEntityService busEntityService;

    /**
     * Prefix for every view name these handlers return; appending "list" gives
     * "bpm/busdefinition/list".
     */
    private String jspPath = "bpm/busdefinition/"; // JSP 根路径
    private String requestMapping = "busdefinition"; // requestMapping

    @GetMapping("list")
    public String list(Map<String, Object> map) {
        map.put("rm", requestMapping);
        map.put("requestAttributeHtml", CTProcesser.generateRequestHtml());
        // The no-argument getCatagorys returns every valid, non-deleted BUS_DEF category at any
        // depth, not only the roots.
        map.put("catagoryList", busDefinitionService.getCatagorys());
        map.put("busEntityList", busEntityService.getBusEntitys());
        return jspPath + "list";
    }

    @GetMapping("detail/{id}")
    public String detail(Map<String, Object> map, @PathVariable("id") String id) {

        // Returns the detail view with an empty model; the id path variable is bound but not put
        // into the map.
        return jspPath + "detail";
    }

    @GetMapping("update/{id}")
    public String update(Map<String, Object> map, @PathVariable("id") String id) {
        map.put("catagoryList", busDefinitionService.getCatagorys());
        map.put("busEntityList", busEntityService.getBusEntitys());
        // FieldDataType.values() gives the page every enum constant in declaration order.
        map.put("fieldDataTypes", FieldDataType.values());
        return jspPath + "update";
    }

    @GetMapping("add")
    public String add(Map<String, Object> map, @RequestParam(value = "id", required = false) String id) {
        // add and update fill the same three model entries and differ only in the view name they
        // return.
        map.put("catagoryList", busDefinitionService.getCatagorys());
        map.put("busEntityList", busEntityService.getBusEntitys());
        map.put("fieldDataTypes", FieldDataType.values());
        return jspPath + "add";
    }

}
