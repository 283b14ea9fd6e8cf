/*
 * Reads, inserts and updates rows of a business table linked to an online workflow form, and
 * builds macro values such as the current date, time, user and department for forms. The table
 * name is taken from the first business definition of the form that a ProDefSet refers to. Column
 * names supplied by callers pass through checkColumnName before being spliced into SQL, and values
 * are always bound as parameters. URL-type forms get no table work.
 */
package bap.plugins.bpm.prorun.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.businessdefinition.domain.BusDefinition;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.domain.enums.FormType;
import bap.plugins.bpm.util.workflow.BPMEntityUtil;
import bap.pp.core.department.domain.Department;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.activiti.engine.identity.User;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * @ClassName: BPMFormService
 * @Description: 工作流表单的服务类.
 */
@Service
public class BPMFormService extends BaseService {
	@Autowired
	private BPMBaseService bpmBaseService;
	@Autowired
	private BPIdentityService bpIdentityService;

	/**
	 * 获取每个任务节点的formUrl属性.
	 * 
	 * @param bpmProDefSet
	 * @return String
	 */
	@Transactional
	public String getFormUrl(ProDefSet bpmProDefSet) {
		// Non-ONLINE form types return the stored URL unchanged; ONLINE forms always use the fixed
		// route with an {id} placeholder.
		String formUrl = bpmProDefSet.getUrl();
		if (FormType.ONLINE.equals(bpmProDefSet.getFormType())) {
			formUrl = "prorun/busform/loadUserOnlineFormEdit/{id}";
		}
		return formUrl;
	}

	/**
	 * 获取Bus表中数据Map
	 * 
	 * @param bpmProDefSet
	 * @param businessKey
	 *            业务数据id
	 * @return Map<String, Object>
	 * @throws SQLException 
	 */
	@Transactional
	public Map<String, Object> getEntityTableFieldValues(ProDefSet bpmProDefSet, String businessKey) throws SQLException {
		// ListOrderedMap keeps column order. The map stays empty when the form is not ONLINE or
		// when no row matches the key.
		Map<String, Object> variables = new ListOrderedMap();
		if (!FormType.URL.equals(bpmProDefSet.getFormType())) {
			if (FormType.ONLINE.equals(bpmProDefSet.getFormType())) {
				// 找到表单字段信息.
				List<Map<String, Object>> busTableData;
				// The table name comes from the first element of the array built from the form's
				// business-definition set, so that set must not be empty. Only the id is bound as
				// a parameter.
				busTableData = this.baseDao.findBySql2Map(
						"select * from " + bpmProDefSet.getBusForm().getFormDef().getBusDefinitionSet()
								.toArray(new BusDefinition[] {})[0].getBusEntity().getTableName() + " where id=?",
						new Object[] { businessKey });
				// Only the first matching row is used.
				if (busTableData.size() > 0) {
					variables = busTableData.get(0);
				}
			}
		}
		return variables;
	}

	/**
	 * 动态保存表(formkey方式的表单获取表单信息 并保存在Parsdocument中)
	 * 
	 * @param bpmProDefSet
	 * @param receiveBusEntityMap
	 * @throws SQLException 
	 */
	@Transactional
	public String saveEntityTableFieldValues(ProDefSet bpmProDefSet, Map<String, String> receiveBusEntityMap) throws SQLException {

		// Builds one INSERT from the map, with a fresh id added as the last column. For example,
		// {name:"a", age:"3"} gives "(name,age,id)" and "?,?,?" with values [a, 3, uuid]. Columns
		// and values are appended in the same loop, so they stay aligned with the map's iteration
		// order.
		JdbcTemplate jdbcTemplate = BPSingleton.getJdbcTemplateInstance();
		StringBuffer sqlString = new StringBuffer();
		StringBuilder fieldNames = new StringBuilder();
		fieldNames.append("(");
		Object[] fieldValues = ArrayUtils.EMPTY_OBJECT_ARRAY;
		StringBuffer paramsWen = new StringBuffer();
		// Seeded with one placeholder for the id column, so an empty map still yields "(id)
		// values(?)".
		paramsWen.append("?,");
		for (Map.Entry<String, String> receiveBusEntity : receiveBusEntityMap.entrySet()) {
			// An invalid key throws SQLException before any SQL runs.
			fieldNames.append(checkColumnName(receiveBusEntity.getKey())).append(",");
			fieldValues = ArrayUtils.add(fieldValues, receiveBusEntity.getValue());
			paramsWen = paramsWen.append("?").append(",");
		}
		fieldNames.append("id)");
		// Drops the trailing comma left by the loop.
		paramsWen = paramsWen.deleteCharAt(paramsWen.length() - 1);
		// A random UUID with the dashes removed, which is 32 hex characters. It is returned even
		// when the form type causes no insert.
		String uuid = StringUtils.remove(UUID.randomUUID().toString(), '-');
		fieldValues = ArrayUtils.add(fieldValues, uuid);
		if (!FormType.URL.equals(bpmProDefSet.getFormType())) {
			if (FormType.ONLINE.equals(bpmProDefSet.getFormType())) {
				String tableName = bpmProDefSet.getBusForm().getFormDef().getBusDefinitionSet()
						.toArray(new BusDefinition[] {})[0].getBusEntity().getTableName();
				sqlString = sqlString.append("insert into " + tableName + " " + fieldNames + " values("
						+ paramsWen + ")");
				jdbcTemplate.update(sqlString.toString(), fieldValues);
			}
		}
		return uuid;
	}

	/**
	 * 动态table设值
	 * 
	 * @param bpmProDefSet
	 * @param business
	 * @param fieldName
	 * @param fieldValue
	 */
	@Transactional
	public void setEntityTableFieldValue(ProDefSet bpmProDefSet, String business, String fieldName, Object fieldValue) throws SQLException {
		// Entity-like values are stored by their id when BPMEntityUtil reports a non-null id
		// field; any other value is stored as String.valueOf, so a null value becomes the text
		// "null".
		String fieldValueString="";
		if (BPMEntityUtil.haveField(fieldValue, "id")) {
            Object fieldValueObject=BPMEntityUtil.getFieldValue(fieldValue, "id");
            if (fieldValueObject!=null) {
            	fieldValueString=String.valueOf(fieldValueObject);
            }else{
            	fieldValueString=String.valueOf(fieldValue);
            }
        }else{
        	fieldValueString=String.valueOf(fieldValue);
        }
		if (!FormType.URL.equals(bpmProDefSet.getFormType())) {
			if (FormType.ONLINE.equals(bpmProDefSet.getFormType())) {
				// 找到表单字段信息.
				String tableName = bpmProDefSet.getBusForm().getFormDef().getBusDefinitionSet()
						.toArray(new BusDefinition[] {})[0].getBusEntity().getTableName();
				// Updates the row whose id equals the business argument.
				this.baseDao.execNoResultSql(
						"update " + tableName + " set " + checkColumnName(fieldName) + "=? where id=?",
						new Object[] { fieldValueString, business });
			}
		}

	}

	/**
	 * Accepts only non-empty names made of letters, digits or underscores.
	 * Character.isLetterOrDigit also admits non-ASCII letters. For example, "user_name" passes,
	 * while "a b" and "x;y" throw SQLException.
	 */
	private static String checkColumnName(String columnName) throws SQLException {
		if (StringUtils.isEmpty(columnName)) {
			throw new SQLException("Invalid column name: " + columnName);
		}
		for (int i = 0; i < columnName.length(); i++) {
			char c = columnName.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_') {
				throw new SQLException("Invalid column name: " + columnName);
			}
		}
		return columnName;
	}
	
	/**
	 * 获取宏字段的值
	 * 
	 * @return JSONOBject
	 */
	@Transactional
	public JSONObject getMacrosDatas(String currentUserId) {
		// The user's first name is used as the real name. A user id that is not found leaves user
		// null here.
		User user=bpIdentityService.getUserByUserId(currentUserId);
		String currentUserName=user.getFirstName();
		Date newDate = new Date();
		// Each format is applied to the same Date, so every macro reflects one instant. EEEE
		// yields the weekday name in the JVM's default locale.
		String sys_datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(newDate).toString();
		String sys_date = new SimpleDateFormat("yyyy-MM-dd").format(newDate).toString();
		String sys_date_cn = new SimpleDateFormat("yyyy年MM月dd日").format(newDate).toString();
		String sys_date_cn_short1 = new SimpleDateFormat("yyyy年MM月").format(newDate).toString();
		String sys_date_cn_short4 = new SimpleDateFormat("yyyy").format(newDate).toString();
		String sys_date_cn_short3 = new SimpleDateFormat("yyyy年").format(newDate).toString();
		String sys_date_cn_short2 = new SimpleDateFormat("MM月dd日").format(newDate).toString();
		String sys_time = new SimpleDateFormat("HH:mm").format(newDate).toString();
		String sys_week = new SimpleDateFormat("EEEE").format(newDate);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("sys_datetime", sys_datetime);
		jsonObject.put("sys_date", sys_date);
		jsonObject.put("sys_date_cn", sys_date_cn);
		jsonObject.put("sys_date_cn_short1", sys_date_cn_short1);
		jsonObject.put("sys_date_cn_short4", sys_date_cn_short4);
		jsonObject.put("sys_date_cn_short3", sys_date_cn_short3);
		jsonObject.put("sys_date_cn_short2", sys_date_cn_short2);
		jsonObject.put("sys_time", sys_time);
		jsonObject.put("sys_week", sys_week);
		jsonObject.put("sys_userid", currentUserId);
		jsonObject.put("sys_realname", currentUserName);
		JSONArray jsonArray=bpmBaseService.getCurrentDepts(currentUserId);
		jsonObject.put("sys_dept",jsonArray);
		Department department=bpmBaseService.getDepartmentByCurrentUserId(currentUserId);
		// The default department is the first entry of the user's current departments. When that
		// list is empty, it falls back to the department looked up by user id.
		if (jsonArray.length()>0) {
			jsonObject.put("sys_dept_default", ((JSONObject) jsonArray.get(0)).get("deptName").toString());
			jsonObject.put("sys_dept_default_id", ((JSONObject) jsonArray.get(0)).get("deptId").toString());
		}else{
			jsonObject.put("sys_dept_default", department.getName());
			jsonObject.put("sys_dept_default_id", department.getId());
		}
		return jsonObject;
	}
	
	/**
	 * 获取宏字段的值
	 * 
	 * @return Map<String, String> macrosDatasMap
	 */
	@Transactional
	public Map<String, String> getMacrosDatasMap(String currentUserId,String currentUserName) {
		// Same date and time macros as getMacrosDatas, but the caller supplies the display name.
		// sys_dept holds only a single department name, and no default-department keys are
		// produced.
		Date newDate = new Date();
		String sys_datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(newDate).toString();
		String sys_date = new SimpleDateFormat("yyyy-MM-dd").format(newDate).toString();
		String sys_date_cn = new SimpleDateFormat("yyyy年MM月dd日").format(newDate).toString();
		String sys_date_cn_short1 = new SimpleDateFormat("yyyy年MM月").format(newDate).toString();
		String sys_date_cn_short4 = new SimpleDateFormat("yyyy").format(newDate).toString();
		String sys_date_cn_short3 = new SimpleDateFormat("yyyy年").format(newDate).toString();
		String sys_date_cn_short2 = new SimpleDateFormat("MM月dd日").format(newDate).toString();
		String sys_time = new SimpleDateFormat("HH:mm").format(newDate).toString();
		String sys_week = new SimpleDateFormat("EEEE").format(newDate);
		Map<String, String> map=new ListOrderedMap();
		map.put("sys_datetime", sys_datetime);
		map.put("sys_date", sys_date);
		map.put("sys_date_cn", sys_date_cn);
		map.put("sys_date_cn_short1", sys_date_cn_short1);
		map.put("sys_date_cn_short4", sys_date_cn_short4);
		map.put("sys_date_cn_short3", sys_date_cn_short3);
		map.put("sys_date_cn_short2", sys_date_cn_short2);
		map.put("sys_time", sys_time);
		map.put("sys_week", sys_week);
		map.put("sys_userid", currentUserId);
		map.put("sys_realname", currentUserName);
		Department department=bpmBaseService.getDepartmentByCurrentUserId(currentUserId);
		map.put("sys_dept", department.getName());
		return map;
	}
	
}
