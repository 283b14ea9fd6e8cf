/*
 * Spring service that manages business forms and builds the JSON and HTML behind the form designer
 * screens. A paged list query combines the caller's search condition with a base filter that hides
 * soft-deleted rows. The create and update methods turn an empty category or form-definition id
 * into null before saving. Tree methods return flat zTree node arrays built from categories, or
 * from a form's definition, business definitions, entities and form fields. getBusFormHtml returns
 * stored HTML when there is any and otherwise renders form.ftl; saveBusFormHtml stores it, and
 * release makes a valid form appear in getBusForms.
 */
package bap.plugins.bpm.businessform.service;

import bap.core.config.util.web.CurrentInfo;
import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
import bap.core.service.BaseService;
import bap.ct.CTVersion;
import bap.plugins.bpm.businessdefinition.domain.BusDefinition;
import bap.plugins.bpm.businessentity.domain.BusEntity;
import bap.plugins.bpm.businessentity.domain.BusField;
import bap.plugins.bpm.businessentity.domain.enums.FieldDataType;
import bap.plugins.bpm.businessform.domain.BusForm;
import bap.plugins.bpm.businessform.domain.FieldConfig;
import bap.plugins.bpm.catagory.domain.Catagory;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.plugins.bpm.dictionary.domain.DataDict;
import bap.plugins.bpm.formdefinition.domain.FormField;
import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;
import bap.util.StringUtil;
import bap.util.freemarker.FreeMarkerUtil;
import bap.util.freemarker.FreeMarkerUtilFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BusFormService extends BaseService {

	// <!-- 必要条件 -->
	private String initialWhereStr = " deleted = 0 ";
	// <!-- 排序必要条件 -->
	private String initialOrderStr = "";
	/**
	 * Changes the given Page in place and returns it: it rewrites searchCondition and
	 * orderCondition, sets total, and fills data only when the count is above zero.
	 */
	@Transactional(readOnly = true)
	public Page get(Page page, String catagoryId) {
		WhereStatementWrapper statementWrapper;
		if(StringUtil.isNotEmpty(catagoryId)){
			// The category id is a positional parameter after the base condition; CTProcesser
			// merges the page's search condition into this statement and parameter list.
			statementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, initialWhereStr+" and catagory.id = ?", new Object[] { catagoryId });
		}else{
			statementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, initialWhereStr, new Object[] { });
		}
		// From here searchCondition holds the full merged WHERE clause, so the count query and the
		// page query use the same text and the same params array.
		page.searchCondition = statementWrapper.getStatement();
		Object[] params = statementWrapper.getParams();

		page.total = baseDao.getCountByHql("select count(*) from BusForm"
				+ page.searchCondition, params);
		// With a zero count the page query is skipped, so data keeps whatever value the Page
		// already had.
		if (page.total > 0) {
			page.orderCondition = CTProcesser.rewriteOrderStr(
					page.orderCondition, initialOrderStr);
			page.data = baseDao.pageByHql("from BusForm"
					+ page.searchCondition + page.orderCondition,
					page.page, page.pageSize, params);
		}
		return page;
	}

	@Transactional(readOnly = true)
	public String get2JSON(Page page,String catagoryId) {
		return get(page,catagoryId).toJSONString();
	}

	@Transactional(readOnly = true)
	public BusForm get(String id) {
		return (BusForm) baseDao.get(BusForm.class, id);
	}

	@Transactional(readOnly = true)
	public String get2JSON(String id) {
		return get(id).toJSONString();
	}

	/**
	 * Loads the stored form and copies over only the editable properties, so html, released and
	 * deleted keep their stored values.
	 */
	@Transactional
	public BusForm put(BusForm busForm) {
		BusForm updateForm = (BusForm) baseDao.load(BusForm.class, busForm.getId());

		// Both no-argument setters run on every update, before the incoming values are copied.
		updateForm.setXiuGR(); 
		updateForm.setXiuGShJ();
		
		updateForm.setIsValid(busForm.getIsValid());
		updateForm.setName(busForm.getName());
		updateForm.setDescription(busForm.getDescription());
		updateForm.setColnum(busForm.getColnum());
		updateForm.setKey(busForm.getKey());
		
		// The incoming category must not be null, because its id is read directly. An empty id
		// means no category, so the reference is cleared rather than pointing at an entity with a
		// blank key.
		if(StringUtil.isEmpty(busForm.getCatagory().getId())){
			updateForm.setCatagory(null);
		}else {
			updateForm.setCatagory(busForm.getCatagory());
		}
		// Same rule for the form definition: the object is required, and an empty id clears the
		// link.
		if(StringUtil.isEmpty(busForm.getFormDef().getId())){
			updateForm.setFormDef(null);
		}else {
			updateForm.setFormDef(busForm.getFormDef());
		}

		
		baseDao.update(updateForm);
		return updateForm;
	}

	@Transactional
	public String put2JSON(BusForm busForm) {
		BusForm newbusForm = put(busForm);
		return newbusForm.toJSONString();
	}

	/**
	 * Applies the same empty-id-to-null rule as put, then saves and returns the same instance.
	 */
	@Transactional
	public BusForm post(BusForm busForm) {
		if(StringUtil.isEmpty(busForm.getCatagory().getId())){
			busForm.setCatagory(null);
		}
		if(StringUtil.isEmpty(busForm.getFormDef().getId())){
			busForm.setFormDef(null);
		}
		baseDao.save(busForm);
		return busForm;
	}

	@Transactional
	public String post2JSON(BusForm busForm) {
		BusForm newbusForm = post(busForm);
		return newbusForm.toJSONString();
	}

	/**
	 * Soft delete: one HQL update per id sets deleted = 1. An empty array changes nothing, and the
	 * result is always true.
	 */
	@Transactional
	public boolean delete(String[] ck_ids) {
		for (String id : ck_ids) {
			baseDao.execNoResultHql("update BusForm set deleted = 1 where id = ?", new Object[] { id });
		}
		return true;
	}

	/**
	 * A null id asks for the root FORM categories. Any other id asks for the children of that
	 * category. Each category becomes one zTree node.
	 */
	@Transactional
	public JSONArray getCatagorys(String id) {
		String contextPath = CurrentInfo.getRequest().getContextPath();
		JSONArray jsonArray = new JSONArray();
		List<Catagory> catagories;
		if (id == null) {// 根节点
			catagories = baseDao.findByHql("from Catagory where type=? and parent is null and deleted=0", new Object[] { CatagoryType.FORM });
			// On the first call with no root FORM category, one is created, saved and added to the
			// query result. It takes its name from the type's description, so every later call
			// finds it.
			if (catagories.isEmpty()) {
				Catagory catagory = new Catagory();
				catagory.setDeleted(0);
				catagory.setIsValid(true);
				catagory.setName(CatagoryType.FORM.getDescription());
				catagory.setOrderCode(0);
				catagory.setParent(null);
				catagory.setType(CatagoryType.FORM);
				baseDao.save(catagory);
				catagories.add(catagory);
			}
		} else {// 根据ID获取子节点
			Catagory catagory = (Catagory) baseDao.get(Catagory.class, id);
			catagories = catagory.getCatagoryList();
		}
		for (Catagory catagory : catagories) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", catagory.getId());
			// For root requests id is null, and org.json removes a key that is put with a null
			// value, so root nodes carry no pid.
			jsonObject.put("pid", id);
			// A node can expand only when its child list exists and is not empty.
			jsonObject.put("isParent", catagory.getCatagoryList() != null ? catagory.getCatagoryList().size() > 0 : false);
			jsonObject.put("icon", contextPath+"/base/plugins/zTree_v3/metroStyle/img/division.png");
			jsonObject.put("name", catagory.getName());
			jsonObject.put("nodeType", catagory.getType().name());
			jsonArray.put(jsonObject);
		}

		return jsonArray;
	}
	/**
	 * Flat list of valid, non-deleted FORM categories, without tree structure or JSON conversion.
	 */
	@Transactional
	public List<Catagory> getCatagorys(){
		List<Catagory> catagories;
		catagories = baseDao.findByHql("from Catagory where deleted = 0 and isValid=1 and type=?", new Object[] { CatagoryType.FORM });
		return catagories;
	}
	/**
	 * Only forms marked released by release() and still valid and not deleted are listed.
	 */
	@Transactional
	public List<BusForm> getBusForms(){
		return baseDao.findByHql("from BusForm where deleted = 0  and isReleased=? and isValid=?", new Object[] { true,true });
	}
	/**
	 * Flat zTree array: one root node for the form, then for each business definition an entity
	 * node with pid set to the form id, followed by one leaf per matching form field with pid set
	 * to the entity id.
	 */
	@Transactional
	public JSONArray getFormDefLazyTree(String id) {
		String contextPath = CurrentInfo.getRequest().getContextPath();
		JSONArray jsonArray = new JSONArray();
		// 表单定义
		BusForm busForm = (BusForm) baseDao.get(BusForm.class, id);

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", id);
		jsonObject.put("formDefinitionID", busForm.getFormDef() == null ? null : busForm.getFormDef().getId());
		jsonObject.put("pid", "");
		// The root's isParent depends only on the definition set having members, even though the
		// loop below may skip every definition.
		jsonObject.put("isParent", busForm.getFormDef() != null && busForm.getFormDef().getBusDefinitionSet().size() > 0);
		jsonObject.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
		jsonObject.put("name", busForm.getName());
		jsonObject.put("nodeType", CatagoryType.FORM.name());
		jsonObject.put("open", true);
		jsonArray.put(jsonObject);

		// Without a form definition, or with no non-deleted fields in it, only the root node is
		// returned.
		if (busForm.getFormDef() == null || baseDao.getCountByHql("select count(*) from FormField where formDefinition.id = ? and deleted = 0 ", new Object[]{ busForm.getFormDef().getId()}) == 0) {
			return jsonArray;
		}

		// 业务定义
		Set<BusDefinition> busDefinitionSet = busForm.getFormDef().getBusDefinitionSet();
		for (BusDefinition busDefinition : busDefinitionSet) {
			// A definition is skipped unless it has non-deleted fields, and unless some of those
			// fields belong to its own business entity.
			if (baseDao.getCountByHql("select count(*) from FormField where formDefinition.id = ?  and busDefinition.id = ?  and deleted = 0 ", new Object[]{busForm.getFormDef().getId(), busDefinition.getId()}) == 0
					|| baseDao.getCountByHql("select count(*) from FormField where formDefinition.id = ?  and busDefinition.id = ?  and busEntity.id = ?  and deleted = 0 ", new Object[]{busForm.getFormDef().getId(), busDefinition.getId(), busDefinition.getBusEntity().getId()}) == 0) {
				continue;
			}
			JSONObject jsonObject1 = new JSONObject();
			jsonObject1.put("id", busDefinition.getBusEntity().getId());
			jsonObject1.put("busDefinitionID", busDefinition.getId());
			jsonObject1.put("pid", id);
			jsonObject1.put("isParent", busDefinition.getBusEntity().getBusFieldList().size() > 0);
			jsonObject1.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
			jsonObject1.put("name", busDefinition.getBusEntity().getName());
			jsonObject1.put("nodeType", CatagoryType.BUS_ENT.name());
			jsonObject1.put("open", true);
			jsonArray.put(jsonObject1);

			// 业务实体
			List<BusField> busFieldList = busDefinition.getBusEntity().getBusFieldList();
			for (BusField busField : busFieldList) {
				// The count check comes before the unique lookup, so a business field with no form
				// field is skipped rather than cast from a missing result.
				if (baseDao.getCountByHql("select count(*) from FormField where formDefinition.id = ?  and busDefinition.id = ?  and busEntity.id = ?  and busField.id = ?  and deleted = 0 ", new Object[]{ busForm.getFormDef().getId(), busDefinition.getId(), busDefinition.getBusEntity().getId(), busField.getId() }) == 0) {
					continue;
				}
				FormField formField = (FormField) baseDao.getUniqueResultByHql("from FormField where formDefinition.id = ?  and busDefinition.id = ?  and busEntity.id = ?  and busField.id = ?  and deleted = 0 ", new Object[]{ busForm.getFormDef().getId(), busDefinition.getId(), busDefinition.getBusEntity().getId(), busField.getId() });

				JSONObject jsonObject2 = new JSONObject();
				jsonObject2.put("id", formField.getId());
				jsonObject2.put("pid", busDefinition.getBusEntity().getId());
				jsonObject2.put("isParent", false);
				jsonObject2.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/user.png");
				jsonObject2.put("name", formField.getName());
				jsonObject2.put("nodeType", "FORM_FIELD");
				jsonObject2.put("open", false);

				// Both enums are sent as numbers from their getOrdinal() method, not as names.
				jsonObject2.put("fieldDataType",formField.getType().getOrdinal());
				jsonObject2.put("ctrlType",formField.getCtrlType().getOrdinal());
				jsonObject2.put("busFormID",id);
				jsonObject2.put("formDefinitionID",busForm.getFormDef().getId());
				jsonObject2.put("busDefinitionID",busDefinition.getId());
				jsonObject2.put("busEntityID",busDefinition.getBusEntity().getId());
				jsonObject2.put("busFieldID",busField.getId());
				// validRule and configJSON must hold JSON object text, or the JSONObject
				// constructor throws.
				jsonObject2.put("validRule",new JSONObject(formField.getValidRule()));
				jsonObject2.put("configJSON",new JSONObject(formField.getConfigJSON()));
				jsonArray.put(jsonObject2);
			}
		}

		return jsonArray;
	}

	/**
	 * Returns {busFormHtml: ...}. Stored HTML wins; if nothing is stored and the form has no
	 * definition or fields, the value stays an empty string.
	 */
	@Transactional
	public JSONObject getBusFormHtml(String id) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("busFormHtml", "");

		BusForm busForm = (BusForm) baseDao.get(BusForm.class, id);
		
		String html = busForm.getHtml();
		if (StringUtil.isNotEmpty(html)) {
			jsonObject.put("busFormHtml", html);
			return jsonObject;
		}
		
		if (busForm.getFormDef() == null || baseDao.getCountByHql("select count(*) from FormField where formDefinition.id = ? and deleted = 0 ", new Object[]{ busForm.getFormDef().getId()}) == 0) {
			return jsonObject;
		}

		
		FreeMarkerUtilFactory instance = FreeMarkerUtilFactory.INSTANCE;
		// The template loader resolves the template directory relative to the CTVersion class.
		FreeMarkerUtil util4Class = instance.getUtil4Class(CTVersion.class,"core/util/freemarker/templates");

		List<HashMap<String, Object>> entityList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> entityMapReturn = new HashMap<String, Object>();
		
		Set<BusDefinition> busDefinitionSet = busForm.getFormDef().getBusDefinitionSet();
		// Same filtering as getFormDefLazyTree. Each definition that passes adds one map with the
		// entity id, the entity name and its field configs to entityList.
		for (BusDefinition busDefinition : busDefinitionSet) {
			if (baseDao.getCountByHql("select count(*) from FormField where formDefinition.id = ?  and busDefinition.id = ?  and deleted = 0 ", new Object[]{busForm.getFormDef().getId(), busDefinition.getId()}) == 0) {
				continue;
			}
			BusEntity busEntity = busDefinition.getBusEntity();
			if (baseDao.getCountByHql("select count(*) from FormField where formDefinition.id = ?  and busDefinition.id = ?  and busEntity.id = ?  and deleted = 0 ", new Object[]{busForm.getFormDef().getId(), busDefinition.getId(), busEntity.getId()}) == 0) {
				continue;
			}
			HashMap<String, Object> entityMap = new HashMap<String, Object>();
			entityMap.put("busEntityID", busEntity.getId());
			entityMap.put("busEntityName", busEntity.getName());
			
			// 业务实体
			List<FieldConfig> field_showList = new ArrayList<FieldConfig>();
			List<BusField> busFieldList = busEntity.getBusFieldList();
			for (BusField busField : busFieldList) {
				if (baseDao.getCountByHql("select count(*) from FormField where formDefinition.id = ?  and busDefinition.id = ?  and busEntity.id = ?  and busField.id = ?  and deleted = 0 ", new Object[]{ busForm.getFormDef().getId(), busDefinition.getId(), busEntity.getId(), busField.getId() }) == 0) {
					continue;
				}
				FormField formField = (FormField) baseDao.getUniqueResultByHql("from FormField where formDefinition.id = ?  and busDefinition.id = ?  and busEntity.id = ?  and busField.id = ?  and deleted = 0 ", new Object[]{ busForm.getFormDef().getId(), busDefinition.getId(), busEntity.getId(), busField.getId() });
				CtrlType ctrlType = formField.getCtrlType();
				FieldConfig fieldConfig = new FieldConfig();
				// The value is 12 divided by the form's column count. For example, colnum 3 gives
				// 4 for each field, and a null colnum fails on unboxing.
				fieldConfig.setColValue(12/busForm.getColnum());
				fieldConfig.setDescription(formField.getName());
				fieldConfig.setCtrlType(ctrlType);
				fieldConfig.setFieldDataType(busField.getType());
				// The template gets the business field's column name, while the description comes
				// from the form field's label.
				fieldConfig.setName(busField.getFieldName());
				
				// For DATE fields the "date" section of configJSON is required. A flag equal to
				// "1" means the matching range key holds a BusField id, and that field's name
				// becomes the min or max date field.
				if(FieldDataType.DATE.equals(formField.getType())){
					JSONObject jsonObjectDate = new JSONObject(formField.getConfigJSON());
					JSONObject jsonObject2 = jsonObjectDate.getJSONObject("date");
					if("1".equals(jsonObject2.getString("daterangestartFlag"))){
						fieldConfig.setMinDateField(((BusField)baseDao.get(BusField.class, jsonObject2.getString("daterangestart"))).getFieldName());
					}
					if("1".equals(jsonObject2.getString("daterangeendFlag"))){
						fieldConfig.setMaxDateField(((BusField)baseDao.get(BusField.class, jsonObject2.getString("daterangeend"))).getFieldName());
					}
					// dateFormat is read without a flag check, so a date config without that key
					// makes getString throw.
					fieldConfig.setAudDatePattern(jsonObject2.getString("dateFormat"));
				}
				
				// With a non-null FieldConfig, options are added to it directly, and the empty
				// array this returns is ignored.
				this.getOptions(formField, fieldConfig);
				field_showList.add(fieldConfig);
			}
			entityMap.put("field_showList", field_showList);
			entityList.add(entityMap);
		}
		// The template model has one key, entityList, a list of maps with busEntityID,
		// busEntityName and field_showList.
		entityMapReturn.put("entityList", entityList);

		String process2Str = util4Class.process2Str("form.ftl", entityMapReturn);
		jsonObject.put("busFormHtml", process2Str);
		return jsonObject;
	}

	/**
	 * Returns options as one-key objects mapping value to label, e.g. {"M": "Male"} for a choice
	 * option with key "M" and value "Male". The control type chooses the source: choice.options in
	 * configJSON, DataDict rows, or two fixed entries.
	 */
	@Transactional
	public JSONArray getOptions(FormField formField) {
		JSONArray jsonArray = new JSONArray();
		CtrlType ctrlType = formField.getCtrlType();
		JSONObject jsonObject = new JSONObject(formField.getConfigJSON());
		if (CtrlType.CHECKBOX.equals(ctrlType)
				|| CtrlType.RADIO.equals(ctrlType)
				|| CtrlType.SELECT.equals(ctrlType)
				|| CtrlType.UPLOAD.equals(ctrlType)) {
			// Checkbox, radio, select and upload controls all need configJSON to contain
			// choice.options, or getJSONObject throws.
			JSONArray jsonArray2 = jsonObject.getJSONObject("choice").getJSONArray("options");
			for(int i=0;i<jsonArray2.length();i++){
				JSONObject optionObject = jsonArray2.getJSONObject(i);
				
				JSONObject jsonObject2 = new JSONObject();
				jsonObject2.put(optionObject.getString("key"),optionObject.getString("value"));
				jsonArray.put(jsonObject2);
			}
		}
		if (CtrlType.DICT.equals(ctrlType)) {
			JSONObject dictObject = jsonObject.getJSONObject("dict");
			// dict.dic is used as the category id for the DataDict lookup, and only valid,
			// non-deleted entries are returned.
			List<DataDict> dicsList = baseDao.findByHql("from DataDict where catagory.id = ? and  deleted = 0 and  isValid =?", new Object[]{dictObject.getString("dic"),true});
			for(DataDict dataDict : dicsList){
				JSONObject jsonObject2 = new JSONObject();
				jsonObject2.put(dataDict.getId(),dataDict.getName());
				jsonArray.put(jsonObject2);
			}
		}
		// The two fixed entries use the same text as key and value, in agree-then-disagree order.
		if (CtrlType.RADIOSCHECK.equals(ctrlType)) {
			JSONObject jsonObject2 = new JSONObject();
			jsonObject2.put("同意","同意");
			jsonArray.put(jsonObject2);
			
			jsonObject2 = new JSONObject();
			jsonObject2.put("不同意","不同意");
			jsonArray.put(jsonObject2);
		}
		return jsonArray;
	}
	
	/**
	 * Uses the same sources as the one-argument version. A non-null fieldConfig receives each
	 * option through addOption and the returned array stays empty; a null fieldConfig gives
	 * objects of the form {value, desc}.
	 */
	@Transactional
	public JSONArray getOptions(FormField formField, FieldConfig fieldConfig) {
		JSONArray jsonArray = new JSONArray();
		CtrlType ctrlType = formField.getCtrlType();
		JSONObject jsonObject = new JSONObject(formField.getConfigJSON());
		if (CtrlType.CHECKBOX.equals(ctrlType)
				|| CtrlType.RADIO.equals(ctrlType)
				|| CtrlType.SELECT.equals(ctrlType)
				|| CtrlType.UPLOAD.equals(ctrlType)) {
			JSONArray jsonArray2 = jsonObject.getJSONObject("choice").getJSONArray("options");
			for(int i=0;i<jsonArray2.length();i++){
				JSONObject optionObject = jsonArray2.getJSONObject(i);
				// The null check runs once for each option, so one call fills either the config or
				// the array, never both.
				if(null != fieldConfig){
					fieldConfig.addOption(optionObject.getString("key"),optionObject.getString("value"));
				}else{
					JSONObject jsonObject2 = new JSONObject();
					jsonObject2.put("value", optionObject.getString("key"));
					jsonObject2.put("desc", optionObject.getString("value"));
					jsonArray.put(jsonObject2);
				}
			}
		}
		if (CtrlType.DICT.equals(ctrlType)) {
			JSONObject dictObject = jsonObject.getJSONObject("dict");
			List<DataDict> dicsList = baseDao.findByHql("from DataDict where catagory.id = ? and  deleted = 0 and  isValid =?", new Object[]{dictObject.getString("dic"),true});
			for(DataDict dataDict : dicsList){
				if(null != fieldConfig){
					fieldConfig.addOption(dataDict.getId(),dataDict.getName());
				}else{
					JSONObject jsonObject2 = new JSONObject();
					jsonObject2.put("value", dataDict.getId());
					jsonObject2.put("desc", dataDict.getName());
					jsonArray.put(jsonObject2);
				}
			}
		}
		if (CtrlType.RADIOSCHECK.equals(ctrlType)) {
			if(null != fieldConfig){
				fieldConfig.addOption("同意","同意");
				fieldConfig.addOption("不同意","不同意");
			}else{
				JSONObject jsonObject2 = new JSONObject();
				jsonObject2.put("value", "同意");
				jsonObject2.put("desc", "同意");
				jsonArray.put(jsonObject2);
				jsonObject2 = new JSONObject();
				jsonObject2.put("value", "不同意");
				jsonObject2.put("desc", "不同意");
				jsonArray.put(jsonObject2);
			}
		}
		return jsonArray;
	}

	/**
	 * Sets the HTML on the loaded form and returns it; unlike put(BusForm) and release, there is
	 * no update call here.
	 */
	@Transactional
	public BusForm put(String id, String busFormHtml) {
		BusForm busForm = (BusForm) baseDao.get(BusForm.class, id);
		busForm.setHtml(busFormHtml);
		return busForm;
	}
	@Transactional
	public String saveBusFormHtml(String id, String busFormHtml) {
		BusForm newbusForm = put(id,busFormHtml);
		return newbusForm.toJSONString();
	}

	/**
	 * Marks the form as released, which is the flag getBusForms filters on, and returns it as
	 * JSON.
	 */
	@Transactional
	public String release(String id) {
		BusForm busForm = (BusForm) baseDao.get(BusForm.class, id);
		busForm.setReleased(true);
		baseDao.update(busForm);
		return busForm.toJSONString();
	}
}
