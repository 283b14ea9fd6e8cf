/*
 * Handles process-model REST requests under rest/promodel: paged and single reads, create, update,
 * deploy, delete and a lazily loaded category tree. Data work is delegated to ProModelService.
 * BPModelService is asked first whether a name is taken, so create and update stop early on a
 * duplicate. Every handler catches exceptions, logs them and returns an error response instead of
 * throwing.
 */
package bap.plugins.bpm.prodefinition.controller;

import bap.core.controller.BaseController;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.service.BPModelService;
import bap.plugins.bpm.prodefinition.domain.ProModel;
import bap.plugins.bpm.prodefinition.service.ProModelService;
import bap.pp.util.AuthInfoUtil;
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
 * 流程模型 Controller。
 *
 */
@Controller
@RequestMapping("rest/promodel")
public class ProModelRESTController extends BaseController {

	@Autowired
	private ProModelService proModelService;

	@Autowired
	private BPModelService bpModelService;

	/**
	 * rest/promodel
	 * 获得分页数据，如果parentId！=null的话，把其做为parentId进行过滤
	 */
	@GetMapping
	public ResponseEntity<String> get(Page page,
			@RequestParam(value = "parentId", required = false) String catagoryId) {
		// The optional parentId query parameter is bound to catagoryId and passed through
		// unchanged as the category filter, including when it is null.
		try {
			return RESTUtil.GET.ok(proModelService.get2JSON(page, catagoryId));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}

	/**
	 * rest/promodel/{id} 获得指定id的数据
	 */
	@GetMapping("{id}")
	public ResponseEntity<String> get(@PathVariable("id") String id) {
		try {
			return RESTUtil.GET.ok(proModelService.get2JSON(id));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("取得单个实体数据出错", e);
			return RESTUtil.GET.error(e);
		}
	}

	/**
	 * rest/promodel/{id}
	 */
	@PutMapping("{id}")
	public ResponseEntity<String> put(ProModel proModel) {
		try {
			// The update check passes both the engine model ID and the name, while post checks the
			// name alone.
			Boolean existModel = bpModelService.isExistModelByModelIDName(proModel.getActModelID(), proModel.getName());
			// Unboxing the Boolean would throw on null; that exception is caught below and
			// returned as a PUT error.
			if (existModel) {
				// A taken name returns before put2JSON runs, so nothing is updated; this error is
				// built with the POST helper.
				return RESTUtil.POST.error("模型名称已存在！");
			}
			return RESTUtil.PUT.ok(proModelService.put2JSON(proModel));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误", e);
			return RESTUtil.PUT.error(e);
		}
	}

	/**
	 * rest/promodel/
	 */
	@PostMapping
	public ResponseEntity<String> post(ProModel proModel) {
		try {
			// A new model is checked by name only, before anything is stored.
			Boolean existModel = bpModelService.isExistModelByModelName(proModel.getName());
			if (existModel) {
				return RESTUtil.POST.error("模型名称已存在！");
			}
			return RESTUtil.POST.ok(proModelService.post2JSON(proModel));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误", e);
			return RESTUtil.POST.error(e);
		}
	}
	
	/**
	 * 部署模型：rest rest/promodel/deploy/{id}
	 * 
	 */
	@PostMapping("/deploy/{id}")
	public ResponseEntity<String> deploy(@PathVariable("id")String id){
		try {
			// The deployment is recorded with the current staff ID and name taken from
			// AuthInfoUtil.
			return RESTUtil.POST.ok(proModelService.deploy(id,AuthInfoUtil.getStaffID(),AuthInfoUtil.getStaffName()));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("增加操作出现错误", e);
			return RESTUtil.POST.error(e);
		}
	}
	
	/**
	 * 删除单个或多个数据：rest rest/promodel
	 */
	@DeleteMapping
	public ResponseEntity<String> delete(@RequestParam(value = "id", required = false) String[] ck_ids) {
		try {
			// A false result yields a plain DELETE error with no exception attached.
			if (proModelService.delete(ck_ids)) {
				return RESTUtil.DELETE.ok();
			}
			return RESTUtil.DELETE.error();
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("删除操作出现错误", e);
			return RESTUtil.DELETE.error(e);
		}
	}

	@RequestMapping(value = "/lazy_tree", method = RequestMethod.GET)
	public ResponseEntity<String> lazyTree(HttpServletRequest request, HttpSession session) {
		try {
			// The node id is read straight from the request and is null when the parameter is
			// missing.
			String id = request.getParameter("id");
			// Unlike the other handlers, this returns the raw toString of the category result with
			// status 200, and on failure an empty body with 500, bypassing RESTUtil.
			return new ResponseEntity<>(proModelService.getCatagorys(id).toString(), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("部门树加载出错", e);
			return new ResponseEntity<>("", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

}
