/*
 * Keeps ProModel rows in step with Activiti models and deployments. post saves the row, creates
 * the engine model and writes its id back into actModelID. put copies the edited fields and then
 * updates that engine model. deploy marks the model released, deploys it and stores a
 * ProDefinition row for each engine definition the deployment produces, initializing parameter and
 * start-access settings for each. Queries exclude rows with deleted = 1, and delete only sets that
 * flag. The two lazy-tree methods return zTree node JSON for one category level at a time and
 * create a default root category when none exists.
 */
package bap.plugins.bpm.prodefinition.service;

import bap.core.config.util.web.CurrentInfo;
import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
import bap.core.logger.LoggerBox;
import bap.core.service.BaseService;
import bap.plugins.bpm.catagory.domain.Catagory;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPModelService;
import bap.plugins.bpm.prodefinition.domain.ProDefinition;
import bap.plugins.bpm.prodefinition.domain.ProModel;
import bap.plugins.bpm.prodefset.service.ProDefParamsSetService;
import bap.plugins.bpm.prodefset.service.ProDefSetAuthService;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.util.AuthInfoUtil;
import bap.util.StringUtil;
import bap.util.pinyin4j.Hanzi2Pinyin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.batik.transcoder.TranscoderException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProModelService extends BaseService {
	/**
	 * Base filter that is combined with the page's own search condition, so soft-deleted rows
	 * never appear in paging.
	 */
	private String initialWhereStr = " deleted = 0 ";
	private String initialOrderStr = "";

	@Autowired
	private RepositoryService repositoryService;

	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private BPModelService bpModelService;

	@Autowired
	private BPDefinitionService bpDefinitionService;

	@Autowired
	private ProDefSetService proDefSetService;

	@Autowired
	private ProDefSetAuthService proDefSetAuthService;
	
	@Autowired
	private ProDefParamsSetService proDefParamsSetService;
	

	@Transactional(readOnly = true)
	public Page get(Page page, String catagoryId) {
		WhereStatementWrapper statementWrapper = null;
		// 判断是否存在分类查询
		if (StringUtil.isNotEmpty(catagoryId)) {
			// The category id is bound as a query parameter, not concatenated into the HQL.
			statementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, this.initialWhereStr + " and catagory.id = ?", new Object[] {catagoryId});
		}
		else {
			statementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, this.initialWhereStr, new Object[] {});
		}
		// page.searchCondition is overwritten in place with the combined statement, and that
		// statement is appended directly after the entity name in both queries.
		page.searchCondition = statementWrapper.getStatement();
		Object[] params = statementWrapper.getParams();
		page.total = super.baseDao.getCountByHql("select count(*) from ProModel" + page.searchCondition, params);
		// When the count is zero the page query is skipped, and data and orderCondition stay as
		// the caller supplied them.
		if (page.total > 0) {
			page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, this.initialOrderStr);
			page.data = super.baseDao.pageByHql("from ProModel" + page.searchCondition + page.orderCondition, page.page, page.pageSize,
					params);
		}
		return page;
	}

	@Transactional(readOnly = true)
	public String get2JSON(Page page, String catagoryId) {
		return this.get(page, catagoryId).toJSONString();
	}

	@Transactional(readOnly = true)
	public ProModel get(String id) {
		return (ProModel) super.baseDao.get(ProModel.class, id);
	}

	@Transactional(readOnly = true)
	public String get2JSON(String id) {
		return this.get(id).toJSONString();
	}

	@Transactional
	public ProModel put(ProModel proModel) throws JsonProcessingException, IOException {
		// Only the fields set below are copied from the incoming object; every other column keeps
		// its stored value.
		ProModel updateProModel = (ProModel) super.baseDao.load(ProModel.class, proModel.getId());
		updateProModel.setXiuGR();
		updateProModel.setXiuGShJ();
		updateProModel.setIsValid(proModel.getIsValid());
		updateProModel.setName(proModel.getName());
		// The key is regenerated from the name on every edit, so renaming a model also changes
		// proModelKey.
		updateProModel.setProModelKey(Hanzi2Pinyin.getAttributeName(proModel.getName()));
		updateProModel.setDescription(proModel.getDescription());
		// An empty category id means "no category"; getCatagory() itself must be non-null or this
		// line throws NullPointerException.
		if (StringUtil.isEmpty(proModel.getCatagory().getId())) {
			updateProModel.setCatagory(null);
		}
		else {
			updateProModel.setCatagory(proModel.getCatagory());
		}
		// The row is updated before the engine model, which receives the category id (or null) and
		// the current staff id.
		super.baseDao.update(updateProModel);
		// 更新模型及模型相关的属性
		this.bpModelService.updateModelAndModelSource(updateProModel.getActModelID(), updateProModel.getName(),
				updateProModel.getCatagory() == null ? null : updateProModel.getCatagory().getId(),
				updateProModel.getDescription(), AuthInfoUtil.getStaffID());
		return updateProModel;
	}

	@Transactional
	public String put2JSON(ProModel proModel) throws JsonProcessingException, IOException {
		return this.put(proModel).toJSONString();
	}

	@Transactional
	public ProModel post(ProModel proModel) throws JsonProcessingException, IOException, TranscoderException {
		// Same rule as put: an empty category id is stored as no category.
		if (StringUtil.isEmpty(proModel.getCatagory().getId())) {
			proModel.setCatagory(null);
		}
		// key取名称的拼音
		proModel.setProModelKey(Hanzi2Pinyin.getAttributeName(proModel.getName()));
		// 首先生成业务模型
		super.baseDao.save(proModel);
		// 生成模型
		String modelID = this.bpModelService.addModelAndDefaultModelSource(proModel.getName(),
				proModel.getCatagory() == null ? null : proModel.getCatagory().getId(), proModel.getDescription(),
				AuthInfoUtil.getStaffID());
		// 保存实际id
		proModel.setActModelID(modelID);
		// The engine model id exists only after addModelAndDefaultModelSource returns, so the
		// saved row is updated a second time to record it.
		super.baseDao.update(proModel);
		return proModel;
	}

	@Transactional
	public String post2JSON(ProModel proModel) {
		try {
			return this.post(proModel).toJSONString();
		}
		catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("流程模型保存失败。", e);
			// Checked exceptions from post are logged and rethrown unchecked; under Spring's
			// default rule, a RuntimeException marks the transaction for rollback.
			throw new RuntimeException("流程模型保存失败。", e);
		}
	}

	@Transactional
	public boolean delete(String[] ck_ids) {
		// Each id runs its own soft-delete update. Unknown ids change no rows, an empty array does
		// nothing, and the result is true in every case.
		for (String id : ck_ids) {
			super.baseDao.execNoResultHql("update ProModel set deleted = 1 where id = ?", new Object[] {id});
		}
		return true;
	}

	/**
	 * 获得分采ztree格式
	 * 
	 * @return ztree node data
	 */
	@Transactional
	public JSONArray getCatagorys(String id) {
		// The context path prefixes the icon URLs so that they resolve under the web application's
		// path.
		String contextPath = CurrentInfo.getRequest().getContextPath();

		JSONArray jsonArray = new JSONArray();
		List<Catagory> catagories = null;

		// A null id means the tree's first load, which returns the root PRO_TYPE categories (those
		// with no parent).
		if (null == id) { // 初始化
			catagories = super.baseDao.findByHql("from Catagory where type=? and parent is null and deleted=0",
					new Object[] { CatagoryType.PRO_TYPE });
			// If no root exists, a default root named after the type's description is saved and
			// returned. This write needs the read-write transaction.
			if (catagories.isEmpty()) { // 注册默认的分类
				Catagory catagory = new Catagory();
				catagory.setDeleted(0);
				catagory.setIsValid(true);
				catagory.setName(CatagoryType.PRO_TYPE.getDescription());
				catagory.setOrderCode(0);
				catagory.setParent(null);
				catagory.setType(CatagoryType.PRO_TYPE);
				super.baseDao.save(catagory);
				catagories.add(catagory);
			}
		}
		else { // 点击一个Catagry 点击的分采ID
			// Otherwise id is the clicked category, and the level returned is its direct children.
			Catagory catagory = (Catagory) super.baseDao.get(Catagory.class, id);
			catagories = catagory.getCatagoryList();
		}

		for (Catagory catagory : catagories) { // 各个子分类
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", catagory.getId());
			// pid is the requested id, so root nodes carry a null pid.
			jsonObject.put("pid", id);
			List<Catagory> catagoryList = catagory.getCatagoryList();
			// A node is expandable only when its child list is non-null and non-empty.
			jsonObject.put("isParent", null != catagoryList ? (catagoryList.size() > 0 ? true : false) : false);
			jsonObject.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
			jsonObject.put("name", catagory.getName());
			jsonObject.put("nodeType", catagory.getType().name());
			jsonArray.put(jsonObject);
		}

		return jsonArray;
	}

	@Transactional
	public JSONArray getBpmReModelsLazyTree(String id) {
		String contextPath = CurrentInfo.getRequest().getContextPath();

		JSONArray jsonArray = new JSONArray();
		List<Catagory> catagories = null;
		Catagory catagory = null;

		if (null == id) { // 初始化
			catagories = super.baseDao.findByHql("from Catagory where type=? and parent is null and deleted=0",
					new Object[] { CatagoryType.PRO_TYPE });
			if (catagories.isEmpty()) { // 注册默认的分类
				catagory = new Catagory();
				catagory.setDeleted(0);
				catagory.setIsValid(true);
				catagory.setName(CatagoryType.PRO_TYPE.getDescription());
				catagory.setOrderCode(0);
				catagory.setParent(null);
				catagory.setType(CatagoryType.PRO_TYPE);
				super.baseDao.save(catagory);
				catagories.add(catagory);
			}
		}
		else { // 点击一个Catagry 点击的分采ID
			catagory = (Catagory) super.baseDao.get(Catagory.class, id);
			catagories = catagory.getCatagoryList();
		}

		for (Catagory childCatagory : catagories) { // 各个子分类
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", childCatagory.getId());
			jsonObject.put("pid", id);
			// Unlike getCatagorys, a category is also expandable when it holds models, and
			// getCatagoryList is not null-checked here.
			jsonObject.put("isParent",
					childCatagory.getCatagoryList().size() > 0 || childCatagory.getBpmReModelList().size() > 0);

			jsonObject.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
			jsonObject.put("name", childCatagory.getName());
			jsonObject.put("nodeType", childCatagory.getType().name());
			jsonArray.put(jsonObject);
		}

		// catagory is set for a clicked node and also right after a default root is created. Its
		// models are added as leaf nodes with nodeType "proDef".
		if (null != catagory) { // 添加目前分类下的流程
			for (ProModel proModel : catagory.getBpmReModelList()) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", proModel.getId());
				jsonObject.put("pid", id);
				jsonObject.put("isParent", false);
				jsonObject.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/user.png");
				jsonObject.put("name", proModel.getName());
				jsonObject.put("nodeType", "proDef");
				jsonArray.put(jsonObject);
			}
		}
		return jsonArray;
	}

	@Transactional
	public List<Catagory> getCatagorys() {
		// Returns every non-deleted PRO_TYPE category at any depth, unlike the tree methods, which
		// return one level.
		return super.baseDao.findByHql("from Catagory where deleted = 0 and type=?", new Object[] { CatagoryType.PRO_TYPE });
	}

	@Transactional
	public String deploy(String id, String currentUserId, String currentUserName) {
		ProModel proModel = (ProModel) super.baseDao.load(ProModel.class, id);
		// released is set and saved before the deployment runs.
		proModel.setReleased(true);
		super.baseDao.update(proModel);
		// The deployment is built from the engine model id stored in actModelID and is tagged with
		// the model's category id, or null.
		Deployment deployment = this.bpModelService.deployById(proModel.getActModelID(),
				proModel.getCatagory() == null ? null : proModel.getCatagory().getId());
		// One deployment can yield several engine definitions, and each one gets its own
		// ProDefinition row linked back to proModel.
		List<ProcessDefinition> processDefinitionList = this.bpDefinitionService.getProDefsByDeploymentId(deployment.getId());
		// 构造流程定义DO
		for (ProcessDefinition processDefinition : processDefinitionList) {
			// 设置流程分类
			this.bpDefinitionService.setProDefCategory(processDefinition.getId(),
					proModel.getCatagory() == null ? null : proModel.getCatagory().getId());
			// 保存
			ProDefinition proDefinition = new ProDefinition();
			proDefinition.setActProDefID(processDefinition.getId());
			proDefinition.setDeleted(0);
			proDefinition.setDescription(processDefinition.getDescription());
			proDefinition.setIsValid(true);
			proDefinition.setName(processDefinition.getName());
			proDefinition.setProDefKey(processDefinition.getKey());
			proDefinition.setVersion(processDefinition.getVersion());
			proDefinition.setProModel(proModel);
			// After the row is saved, user-group settings and gateway/flow condition settings
			// (with three null arguments) are initialized for the definition, and the current user
			// is granted start access.
			super.baseDao.save(proDefinition);

			// 抽取出来的用户组参数设置
			this.proDefParamsSetService.initProDefUserSet(processDefinition.getId());
			//初始化网关/流向参数设置
			this.proDefParamsSetService.initGateWayFlowCondSet(processDefinition.getId(), null, null, null);
			
			// 发布一个流程定义时自动添加当前人为有流程启动权限
			this.proDefSetAuthService.saveProDefAccess(processDefinition.getId(), currentUserId, "", "", currentUserName, "", "");
			

		}
		// The model's JSON is returned, not the deployment or the new definitions.
		return proModel.toJSONString();
	}
}
