/*
 * Builds the JSON field list a task form is drawn from. For one process definition and task it
 * reads the business entity's stored values through BPSingleton's form business service. It then
 * emits one object per field widget the ASSIGNEE identity has on that task, with name, label,
 * control type, value and right mark. Fields whose mark is "2" also get defaults for current-user,
 * date and department controls, option lists, and a validation rule string built from RUlE_MAP.
 */
package bap.plugins.bpm.prorun.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.businessform.service.BusFormService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.ProWidget;
import bap.plugins.bpm.prodefset.domain.enums.UserIdentity;
import bap.plugins.bpm.prodefset.service.ProDefSetAuthService;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.pp.core.widget.domain.WidgetGroup;
import bap.util.AuthInfoUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.apache.commons.collections.map.ListOrderedMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Title: ProRunBusFormService.java<br>
 * Description: 流程执行的业务表单Service<br>
 */
@Service
public class ProRunBusFormService extends BaseService {

	/** 流程定义Service */
	@Autowired
	private ProDefSetService proDefSetService;

	/** 读取流程授权Service */
	@Autowired
	private ProDefSetAuthService proDefSetAuthService;

	/** 读取流程基础信息Service */
	@Autowired
	private BPMBaseService bpmBaseService;

	/** 业务表单Service */
	@Autowired
	private BusFormService busFormService;

	/**
	 * Shared static map from rule key to a rule fragment ending in ';', so fragments join by plain
	 * appending; getRuleMap refills the same 14 keys on every call.
	 */
	public final static HashMap<String, String> RUlE_MAP = new HashMap<String, String>();

	/** 填充并返回校验规则映射 */
	public static HashMap<String, String> getRuleMap() {
		/** 数字 */
		RUlE_MAP.put("number", "integer;");
		/** 变量 */
		RUlE_MAP.put("variable", "required;");
		/** 邮箱 */
		RUlE_MAP.put("email", "邮箱;");
		/** 链接 */
		RUlE_MAP.put("url", "required;");
		/** 日期 */
		RUlE_MAP.put("date", "required;");
		/** 时间 */
		RUlE_MAP.put("time", "required;");
		/** 整数 */
		RUlE_MAP.put("digits", "required;");
		/** 数字开头 */
		RUlE_MAP.put("noDigitsStart", "required;");
		/** 变量规则 */
		RUlE_MAP.put("varirule", "required;");
		/** 中文 */
		RUlE_MAP.put("chinese", "[/^[\u0391-\uffe5]+$/;");
		/** QQ */
		RUlE_MAP.put("QQ", "required;");
		/** 手机号 */
		RUlE_MAP.put("phonenumber", "手机号;");
		/** 常用 */
		RUlE_MAP.put("usually", "required;");
		/** 必填 */
		RUlE_MAP.put("required", "required;");
		// The shared map itself is returned, so a change made by one caller is seen by every later
		// caller.
		return RUlE_MAP;
	}

	@Transactional
	public JSONArray getBusTableData(String proDefId, String taskDefKey,
			String curProRunState, String businessKey) {
		JSONArray jsonArray = new JSONArray();
		// Starts empty; if reading the entity values throws, it stays empty and every field's
		// value falls back to an empty string.
		JSONObject fieldsValue = new JSONObject(new ListOrderedMap());
		try {
			Map<String, Object> busTableData=BPSingleton.getBPMFormBusService().getEntityTableFieldValues(proDefId, taskDefKey, curProRunState, businessKey);
			fieldsValue=new JSONObject(busTableData);
			
		} catch (Exception e) {
			// 读取失败时字段值保持为空
		}
		ProDefSet proDefSet = proDefSetService.getProDefSet(proDefId);
		ProTaskSet proTaskSet = proDefSetService.getProTaskSet(proDefId,
				taskDefKey);
		WidgetGroup widgetGroupField = proDefSetAuthService.getWidgetGroup(
				proDefId, "field",
				String.valueOf(UserIdentity.ASSIGNEE.getOrdinal()),
				proTaskSet.getId());
		proDefSetAuthService.getWidgetsField(widgetGroupField, proDefSet); // 确保已经生成了字段的widget
		// Read after the getWidgetsField call above, so the list includes any widgets that call
		// creates.
		List<ProWidget> proWidgetsField = proDefSetAuthService
				.getProWidgetsField(widgetGroupField, proDefSet);
		for (ProWidget proWidget : proWidgetsField) {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("name", proWidget.getFormField().getBusField().getFieldName());
			jsonObject.put("desc", proWidget.getFormField().getBusField().getName());
			jsonObject.put("ctrlType", proWidget.getFormField().getCtrlType().name());
			Object value="";
			// isNull is true both for a missing key and for a JSON null, so either shows as an
			// empty string; other values are turned into text, e.g. 12 becomes "12".
			if (!fieldsValue.isNull(jsonObject.getString("name"))) {
				value = fieldsValue.get(jsonObject.getString("name"));
				value=String.valueOf(value);
			}
			jsonObject.put("value", value);
			String widgetRightMark = proDefSetAuthService.getWidgetRightMark(proDefId,
					UserIdentity.ASSIGNEE.getOrdinal(),
					"field", proWidget.getFormField().getId(),
					proDefId, "field",
					String.valueOf(UserIdentity.ASSIGNEE.getOrdinal()),
					proTaskSet.getId());
			jsonObject.put("rightMark", widgetRightMark);

			// Only mark "2" receives defaults, options and a rule; other marks yield just name,
			// desc, ctrlType, value and rightMark.
			if ("2".equals(widgetRightMark)) {
				if (CtrlType.CURUSER.name().equals(
						jsonObject.getString("ctrlType"))) {
					// Overwrites any stored value with the current staff name; the date and
					// department branches below overwrite it the same way.
					jsonObject.put("value", AuthInfoUtil.getStaffName());
				}
				if (CtrlType.CURDATE.name().equals(
						jsonObject.getString("ctrlType"))) {
					jsonObject.put("value",
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
									.format(new Date()).toString());
				}
				if (CtrlType.CURDEPT.name().equals(
						jsonObject.getString("ctrlType"))) {
					// Department controls get the current user's department id as value and that
					// user's departments as the option list.
					jsonObject.put("value", bpmBaseService
							.getDepartmentByCurrentUserId(
									AuthInfoUtil.getStaffID()).getId());
					jsonObject.put("options", bpmBaseService.getCurrentDepts(AuthInfoUtil.getStaffID()));
				}
				if (CtrlType.DICT.name().equals(jsonObject.getString("ctrlType")) || CtrlType.RADIOSCHECK.name().equals(jsonObject.getString("ctrlType"))) {
					jsonObject.put("options", busFormService.getOptions(proWidget.getFormField(), null));
				}
				StringBuilder rule = new StringBuilder();
				JSONObject jsonObjectValid = new JSONObject(proWidget
						.getFormField().getValidRule());
				// An empty validRule object yields just "required;". A non-empty one must hold
				// both "required" and "rules", or org.json throws; e.g.
				// {"required":"1","rules":[{"key":"email"}]} gives "required;邮箱;". A rule key
				// absent from the map appends the text null.
				if (jsonObjectValid.length() > 0) {
					String required = jsonObjectValid.getString("required");
					if ("1".equals(required)) {
						rule = rule.append("required;");
					}
					JSONArray jsonArrayRules = jsonObjectValid
							.getJSONArray("rules");
					for (int i = 0; i < jsonArrayRules.length(); i++) {
						rule.append(getRuleMap().get(
								jsonArrayRules.getJSONObject(i).getString(
										"key")));
					}
				} else {
					rule = rule.append("required;");
				}

				jsonObject.put("rule", rule);
			}

			// Each widget adds exactly one entry, so the array keeps the order returned by
			// getProWidgetsField.
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}
}
