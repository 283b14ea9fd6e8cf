/*
 * Spring MVC controller under rest/formdefinition that exposes form definitions as JSON over GET,
 * PUT, POST and DELETE, delegating each operation to FormDefinitionService. Every handler wraps
 * its service call in try/catch. On success, RESTUtil builds the response for that HTTP verb; on
 * an exception, it is logged and turned into that verb's error response, so none escapes the
 * handler. The two lazy-tree endpoints build ResponseEntity themselves: the JSON array text with
 * status 200, or an empty body with 500. A binder registered for this controller converts CtrlType
 * values.
 */
package bap.plugins.bpm.formdefinition.controller;

import bap.core.controller.BaseController;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.formdefinition.domain.FormDefinition;
import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;
import bap.plugins.bpm.formdefinition.propertyeditor.CustomCtrlTypeEditor;
import bap.plugins.bpm.formdefinition.service.FormDefinitionService;
import bap.util.rest.RESTUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 表单定义REST控制器
 *
 */
@Controller
@RequestMapping("rest/formdefinition")
public class FormDefinitionRESTController extends BaseController {
    @Autowired
    private FormDefinitionService formDefinitionService;//表单定义服务接口

    @InitBinder
    public void initBinder(WebDataBinder binder) {
        // Applies to this controller only: any CtrlType property bound from request parameters,
        // such as inside FormDefinition, is converted by CustomCtrlTypeEditor instead of the
        // default conversion.
        binder.registerCustomEditor(CtrlType.class, new CustomCtrlTypeEditor());
    }

    @GetMapping
    public ResponseEntity<String> get(Page page, @RequestParam(value = "parentId", required = false) String catagoryId) {
        try {
            return RESTUtil.GET.ok(formDefinitionService.get2JSON(page, catagoryId));
            // RESTUtil.GET.ok(页面内容)：返回GET(查)请求的JSON数据
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
            return RESTUtil.GET.error(e);
        }
    }

    @GetMapping(value = "{id}")
    public ResponseEntity<String> get(@PathVariable("id") String id) {
        try {
            // The service builds the JSON text; RESTUtil only wraps it in the GET success
            // response.
            return RESTUtil.GET.ok(formDefinitionService.get2JSON(id));
            // RESTUtil.GET.ok(页面内容)：返回GET(查)请求的JSON数据
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
            return RESTUtil.GET.error(e);
        }
    }

    /**
     * getFieldsConfigJSON
     * -------------------
     * 取得表单定义的字段配置JSON
     */
    @GetMapping(value = "getFieldsConfigJSON/{id}")
    public ResponseEntity<String> getFieldsConfigJSON(@PathVariable("id") String id) {
        try {
            // Returns the stored field configuration of one form definition as JSON, which the
            // designer page loads separately from the definition itself.
            return RESTUtil.GET.ok(formDefinitionService.getFieldsConfigJSON(id));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
            return RESTUtil.GET.error(e);
        }
    }

    @PutMapping(value = "{id}")
    public ResponseEntity<String> put(FormDefinition formDefinition,
                                      @RequestParam(value = "busDefIds", required = false) String[] busDefIds) {
        try {
            return RESTUtil.PUT.ok(formDefinitionService.put2JSON(formDefinition, busDefIds));
            // RESTUtil.PUT.ok(页面内容)：返回PUT(改)请求的JSON数据
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
            return RESTUtil.PUT.error(e);
        }
    }

    @PutMapping(value = "saveFieldsConfigJSON/{id}")
    public ResponseEntity<String> saveFieldsConfigJSON(@PathVariable("id") String id, FormDefinition formDefinition, @RequestParam(value = "buss", required = false) String buss) {
        try {
            return RESTUtil.PUT.ok(formDefinitionService.put2JSON(formDefinition, buss));
            // RESTUtil.PUT.ok(页面内容)：返回PUT(改)请求的JSON数据
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
            return RESTUtil.PUT.error(e);
        }
    }

    @PostMapping
    public ResponseEntity<String> post(FormDefinition formDefinition,
                                       @RequestParam(value = "busDefIds", required = false) String[] busDefIds) {
        try {
            return RESTUtil.POST.ok(formDefinitionService.post2JSON(formDefinition, busDefIds));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误", e);
            return RESTUtil.POST.error(e);
        }
    }


    @DeleteMapping
    public ResponseEntity<String> delete(@RequestParam(value = "id", required = false) String[] ck_ids) {
        try {
            // The service's boolean chooses between the DELETE success and error responses; an
            // exception gives the error response that carries it.
            if (formDefinitionService.delete(ck_ids)) {
                return RESTUtil.DELETE.ok();
            } else {
                return RESTUtil.DELETE.error();
            }
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误", e);
            return RESTUtil.DELETE.error(e);
        }
    }


    /**
     * 加载目录数据
     *
     * @param request HttpServletRequest
     * @param session HttpSession
     */
    @RequestMapping(value = "/lazy_tree", method = RequestMethod.GET)
    public ResponseEntity<String> lazyTree(HttpServletRequest request, HttpSession session) {
        try {
            // The id is read straight from the request; a missing parameter gives null, which the
            // service receives unchanged.
            String id = request.getParameter("id");
            return new ResponseEntity<String>(formDefinitionService.getCatagorys(id).toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("部门树加载出错", e);
            // Failures return an empty body with status 500 instead of a RESTUtil error response.
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/getBusDefs/lazy_tree", method = RequestMethod.GET)
    public ResponseEntity<String> getBusDefsLazyTree(HttpServletRequest request, HttpSession session,
                                              @RequestParam(value = "id", required = false) String id) {
        try {
            // Same lazy-tree response shape as lazyTree, but with nodes from getBusDefsLazyTree;
            // id arrives through @RequestParam rather than a manual lookup.
            return new ResponseEntity<String>(formDefinitionService.getBusDefsLazyTree(id).toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("部门树加载出错", e);
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping(value = "getOpinions/{id}")
    public ResponseEntity<String> getOpinions(@PathVariable("id") String id) {
        try {
            // Returns the opinion configuration of one form definition as JSON text.
            return RESTUtil.GET.ok(formDefinitionService.getOpinions(id));
            // RESTUtil.GET.ok(页面内容)：返回GET(查)请求的JSON数据
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
            return RESTUtil.GET.error(e);
        }
    }

    @PutMapping(value = "saveOpinions/{id}")
    public ResponseEntity<String> put(@PathVariable("id") String id, String opinions) {
        try {
            // The put2JSON(String, String) overload takes the path id and the raw opinions text.
            return RESTUtil.PUT.ok(formDefinitionService.put2JSON(id, opinions));
            // RESTUtil.PUT.ok(页面内容)：返回PUT(改)请求的JSON数据
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
            return RESTUtil.PUT.error(e);
        }
    }

    @PutMapping(value = "release/{id}")
    public ResponseEntity<String> release(@PathVariable("id") String id) {
        try {
            // Release goes through PUT because it changes the stored definition; the response
            // carries the service's result text.
            return RESTUtil.PUT.ok(formDefinitionService.release(id));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
            return RESTUtil.PUT.error(e);
        }
    }
}
