/*
 * Exposes business definitions as JSON under rest/busdefinition: paged and single reads, update,
 * create, logical delete, release, and three tree feeds. Each CRUD handler forwards to
 * BusDefinitionService, passes the JSON string it gets back to the RESTUtil helper for the
 * matching HTTP verb, and on any exception logs it through LoggerBox and returns that helper's
 * error response instead of letting it propagate. The tree handlers build their ResponseEntity
 * directly, returning the JSONArray text with status 200, or an empty body with status 500 on
 * failure.
 */
package bap.plugins.bpm.businessdefinition.controller;

import bap.core.controller.BaseController;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.businessdefinition.domain.BusDefinition;
import bap.plugins.bpm.businessdefinition.service.BusDefinitionService;
import bap.util.rest.RESTUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <p>
 * Description : 用于业务定义功能模块的RESTful APICURD控制器
 * </p>
 */
@Controller
@RequestMapping("rest/busdefinition")
public class BusDefinitionRESTController extends BaseController {

    @Autowired
    private BusDefinitionService busDefinitionService;

    /**
     * <p>
     * Description : 取得指定实体的列表两个参数， <br>
     * page : 实体配置参数， 如查询条件页码等。属于必选参数。<br>
     * parentId : 父节点标志，业务定义分类_id。属于可选参数。 <br>
     * </p>
     *
     * @param page ：必选参数。
     * @param catagoryId ：可选参数。
     * @return
     */
    @GetMapping
    public ResponseEntity<String> get(Page page, @RequestParam(value = "parentId", required = false) String catagoryId) {
        try {
            // Spring binds Page from the request parameters; parentId arrives as catagoryId, and
            // when it is empty the service pages over definitions in all categories.
            return RESTUtil.GET.ok(busDefinitionService.get2JSON(page, catagoryId));
        }
        catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
            return RESTUtil.GET.error(e);
        }
    }

    /**
     * <p>
     * Description : 取得指定实体的数据，获取成功返回状态码“200”。<br>
     * </p>
     *
     * @param id
     * @return
     */
    @GetMapping("{id}")
    public ResponseEntity<String> get(@PathVariable("id") String id) {
        try {
            // The service loads the row by primary key and serialises it with
            // BusDefinition.toJSONString.
            return RESTUtil.GET.ok(busDefinitionService.get2JSON(id));
        }
        catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
            return RESTUtil.GET.error(e);
        }
    }

    /**
     * <p>
     * Description : 修改指定实体的数据，修改成功返回状态码“200”。<br>
     * </p>
     *
     * @param busDefinition
     */
    @PutMapping("{id}")
    public ResponseEntity<String> put(BusDefinition busDefinition) {
        try {
            // The row to change is identified by the id on the bound BusDefinition; the service
            // copies only selected fields from it onto the stored row.
            return RESTUtil.PUT.ok(busDefinitionService.put2JSON(busDefinition));
        }
        catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
            return RESTUtil.PUT.error(e);
        }
    }

    /**
     * <p>
     * Description : 增加指定实体的数据，增加成功返回状态码“200”。<br>
     * </p>
     *
     * @param busDefinition
     */
    @PostMapping
    public ResponseEntity<String> post(BusDefinition busDefinition) {
        try {
            // Creates a new row; empty category or business-entity ids on the bound object become
            // null links in the service before the save.
            return RESTUtil.POST.ok(busDefinitionService.post2JSON(busDefinition));
        }
        catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误", e);
            return RESTUtil.POST.error(e);
        }
    }

    /**
     * <p>
     * Description : 删除指定实体的数据，删除成功返回状态码“200”。<br>
     * </p>
     *
     * @param ck_ids
     */
    @DeleteMapping
    public ResponseEntity<String> delete(@RequestParam(value = "id", required = false) String[] ck_ids) {
        try {
            // With no id parameter the array is null, the service's loop then throws, and the
            // catch below answers with an error response.
            if (busDefinitionService.delete(ck_ids)) {
                return RESTUtil.DELETE.ok();
            }
            else {
                // Reached only when the service returns false; the shown service returns true
                // whenever its loop completes.
                return RESTUtil.DELETE.error();
            }
        }
        catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误", e);
            return RESTUtil.DELETE.error(e);
        }
    }

    /**
     * <p>Description : 加载业务定义树（懒加载）</p>
     * @param req
     * @param session
     * @return
     */
    @RequestMapping(value = "/lazy_tree", method = RequestMethod.GET)
    public ResponseEntity<String> lazyTree(HttpServletRequest req, HttpSession session) {
        try {
            // A missing id parameter gives null, which makes the service return the root BUS_DEF
            // categories, saving a new root first if none exists; any other id lists that
            // category's child categories.
            String id = req.getParameter("id");
            // The JSONArray text becomes the body as is, built here rather than through RESTUtil.
            return new ResponseEntity<String>(busDefinitionService.getCatagorys(id).toString(), HttpStatus.OK);
        }
        catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("部门树加载出错", e);
            // On failure the client receives an empty string with status 500.
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * <p>Description : 业务定义树：加载业务定义树树（懒加载）</p>
     * @param req
     * @param session
     * @return
     */
    @RequestMapping(value = "/getBusDefs/lazy_tree", method = RequestMethod.GET)
    public ResponseEntity<String> getBusDefsLazyTree(HttpServletRequest req, HttpSession session) {
        try {
            String id = req.getParameter("id");
            // Same id convention as lazyTree, but the service also appends the opened category's
            // business definitions as leaf nodes after its child categories.
            return new ResponseEntity<String>(busDefinitionService.getBusDefsLazyTree(id).toString(), HttpStatus.OK);
        }
        catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("部门树加载出错", e);
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * <p>Description : 业务定义树：业务定义树的搜索树调用</p>
     * @param req
     * @param session
     * @param serachStr
     * @return
     */
    @RequestMapping(value = "/getBusDefs/search_tree", method = RequestMethod.GET)
    public ResponseEntity<String> getBusDefsSearchTree(HttpServletRequest req, HttpSession session,
                    @RequestParam(value = "serachStr", required = false) String serachStr) {
        try {
            req.getParameter("id");
            // The service returns matching definitions together with their categories as one flat
            // node list, each category node placed before its first matching definition.
            return new ResponseEntity<String>(busDefinitionService.getBusDefsSearchTree(serachStr).toString(), HttpStatus.OK);
        }
        catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("部门树加载出错", e);
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * <p>
     * Description : 发布指定实体的数据，发布成功返回状态码“200”。<br>
     * </p>
     *
     * @param id
     */
    @PutMapping("release/{id}")
    public ResponseEntity<String> release(@PathVariable("id") String id) {
        try {
            // Release sets isReleased to true; the update handler never copies that flag, so once
            // set it stays set through later edits.
            return RESTUtil.PUT.ok(busDefinitionService.release(id));
        }
        catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
            return RESTUtil.PUT.error(e);
        }
    }
}
