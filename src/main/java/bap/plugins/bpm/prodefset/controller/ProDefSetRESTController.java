/*
 * Exposes JSON REST endpoints for reading and saving process definition settings and their field
 * and button permissions. Almost every handler follows one pattern: it delegates to
 * `ProDefSetService` or `ProDefSetAuthService`, wraps the result with `RESTUtil` GET or PUT `ok`,
 * and on any exception records it with `LoggerBox` and returns `RESTUtil`'s matching `error`
 * response. `lazyTree` instead builds a role tree from the current staff member and request data
 * and returns it with a plain 200 status, or an empty 500 response on failure. The class keeps no
 * state apart from its injected services.
 */
package bap.plugins.bpm.prodefset.controller;

import bap.core.controller.BaseController;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.service.ProDefSetAuthService;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.pp.core.role.service.RoleService;
import bap.pp.core.staff.domain.Staff;
import bap.pp.util.AuthInfoUtil;
import bap.util.rest.RESTUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("rest/prodefset")
public class ProDefSetRESTController extends BaseController {

    @Autowired
    private ProDefSetService proDefSetService;
    @Autowired
    private ProDefSetAuthService proDefSetAuthService;
    @Autowired
    private RoleService roleService;

    @GetMapping(value = "{id}")
    public ResponseEntity<String> get(@PathVariable(value = "id") String id) {
        try {
            // `get2JSON` builds the JSON for the settings record with this id.
            return RESTUtil.GET.ok(proDefSetService.get2JSON(id));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
            return RESTUtil.GET.error(e);
        }
    }

    @PutMapping(value = "{id}")
    public ResponseEntity<String> put(ProDefSet proDefSet) {
        try {
            return RESTUtil.PUT.ok(proDefSetService.put2JSON(proDefSet));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
            return RESTUtil.PUT.error(e);
        }
    }

    /**
     * 获取任务节点用户关系
     *
     * @param id
     * @return
     */
    @GetMapping(value = "getProTaskUserSets/{id}")
    public ResponseEntity<String> getProTaskUserSets(@PathVariable(value = "id") String id) {
        try {
            // The path `id` goes unchanged to the service, which returns the task-user relations
            // as JSON.
            return RESTUtil.GET.ok(proDefSetService.getProTaskUserSets2JSON(id));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
            return RESTUtil.GET.error(e);
        }
    }

    /**
     * 获取流程网关集
     *
     * @param ProModelID 流程模型id
     * @return
     */
    @GetMapping(value = "getProGateWaySet/{ProModelID}")
    public ResponseEntity<String> getProGateWaySet(@PathVariable(value = "ProModelID") String ProModelID) {
        try {
            // The path value is a process model id, not a settings id.
            return RESTUtil.GET.ok(proDefSetService.getProGateWaySets(ProModelID));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
            return RESTUtil.GET.error(e);
        }
    }

    /**
     * 获取流程线条件集
     *
     * @param ProModelID 流程模型id
     * @return
     */
    @GetMapping(value = "getProFlowCondSet/{ProModelID}")
    public ResponseEntity<String> getProFlowCondSet(@PathVariable(value = "ProModelID") String ProModelID) {
        try {
            // Also keyed by process model id, like the gateway endpoint.
            return RESTUtil.GET.ok(proDefSetService.getProFlowCondSets(ProModelID));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
            return RESTUtil.GET.error(e);
        }
    }

    /**
     * 获取字段的权限
     *
     * @param id             流程定义id
     * @param userIdentityID 用户身份id
     * @param proTaskSetID   任务节点id
     * @param formFieldID    字段id
     * @param rightMark      权限标志
     * @return
     */
    @GetMapping(value = "getAuthField/{id}/{userIdentityID}/{proTaskSetID}/{formFieldID}/{rightMark}")
    public ResponseEntity<String> getAuthField(@PathVariable(value = "id") String id,
                                               @PathVariable(value = "userIdentityID") String userIdentityID,
                                               @PathVariable(value = "proTaskSetID") String proTaskSetID,
                                               @PathVariable(value = "formFieldID") String formFieldID,
                                               @PathVariable(value = "rightMark") String rightMark) {
        try {
            // All five path segments reach the service as strings without conversion, so any
            // parsing of `rightMark` happens in the service.
            return RESTUtil.GET.ok(proDefSetAuthService.getAuthField(id, userIdentityID, proTaskSetID, formFieldID, rightMark));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得字段权限数据出错", e);
            return RESTUtil.GET.error(e);
        }
    }

    /**
     * 获取按钮
     *
     * @param id             流程定义id
     * @param userIdentityID 用户身份id
     * @param proTaskSetID   任务节点id
     * @param proBaseOperaID 按钮操作id
     * @param rightMark      权限标志
     * @return
     */
    @GetMapping(value = "getAuthButton/{id}/{userIdentityID}/{proTaskSetID}/{proBaseOperaID}/{rightMark}")
    public ResponseEntity<String> getAuthButton(@PathVariable(value = "id") String id,
                                                @PathVariable(value = "userIdentityID") String userIdentityID,
                                                @PathVariable(value = "proTaskSetID") String proTaskSetID,
                                                @PathVariable(value = "proBaseOperaID") String proBaseOperaID,
                                                @PathVariable(value = "rightMark") String rightMark) {
        try {
            // Same argument order as the field lookup, with the operation id in place of the field
            // id.
            return RESTUtil.GET.ok(proDefSetAuthService.getAuthButton(id, userIdentityID, proTaskSetID, proBaseOperaID, rightMark));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得按钮数据出错", e);
            return RESTUtil.GET.error(e);
        }
    }

    /**
     * 保存配置信息
     *
     * @param id
     * @param proDefSetString
     * @return
     */
    @PutMapping(value = "saveProDefSet/{id}")
    public ResponseEntity<String> saveProDefSet(@PathVariable(value = "id") String id, @RequestParam(value = "proDefSetString", required = false) String proDefSetString) {
        try {
            // Only the serialized payload is passed; the path `id` is not used. Because the
            // parameter is optional, the service can receive null.
            return RESTUtil.PUT.ok(proDefSetService.saveProDefSet(proDefSetString));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
            return RESTUtil.PUT.error(e);
        }
    }

    /**
     * 保存字段权限
     *
     * @param id
     * @param authFields
     * @return
     */
    @PutMapping(value = "saveAuthField/{id}")
    public ResponseEntity<String> saveAuthField(@PathVariable(value = "id") String id, @RequestParam(value = "authFields", required = false) String authFields) {
        try {
            // Saves field permissions for the definition `id`; the payload is optional and may be
            // null.
            return RESTUtil.PUT.ok(proDefSetAuthService.saveAuth(id, authFields));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
            return RESTUtil.PUT.error(e);
        }
    }

    /**
     * 保存按钮权限
     *
     * @param id
     * @param authButtons
     * @return
     */
    @PutMapping(value = "saveAuthButton/{id}")
    public ResponseEntity<String> saveAuthButton(@PathVariable(value = "id") String id, @RequestParam(value = "authButtons", required = false) String authButtons) {
        try {
            // Button saves share `saveAuth` with field saves, and nothing besides the payload
            // content marks which kind is being saved.
            return RESTUtil.PUT.ok(proDefSetAuthService.saveAuth(id, authButtons));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
            return RESTUtil.PUT.error(e);
        }
    }

    /**
     * 角色树
     *
     * @param request
     * @param session
     * @return
     */
    @RequestMapping(value = "role/lazy_tree", method = RequestMethod.GET)
    public ResponseEntity<String> lazyTree(HttpServletRequest request, HttpSession session) {

        try {
            // 获取当前用户信息
            Staff staff = AuthInfoUtil.getStaff();
            // 获取请求path
            String contextPath = session.getServletContext().getContextPath();
            // 节点id
            String id = request.getParameter("id");
            // 加载层级
            String levelNum = request.getParameter("levelNum");
            // The service returns the finished tree as a string, passed in as the request's
            // context path, node id, staff and level count.
            String tree = roleService.lazyTree(contextPath, id, staff, levelNum);

            // Returns the tree string directly with 200, not through `RESTUtil` like the other
            // handlers.
            return new ResponseEntity<String>(tree, HttpStatus.OK);

        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("部门用户组树加载出错", e);
            // On any failure the client gets an empty body with status 500.
            return new ResponseEntity<String>("", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

}
