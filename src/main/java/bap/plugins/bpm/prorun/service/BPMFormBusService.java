package bap.plugins.bpm.prorun.service;

import bap.plugins.bpm.prodefset.domain.ProDefSet;

import java.sql.SQLException;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Methods come in two families. Those taking (proDefId, taskDefKey, common, ...) are meant to be
 * routed through BPMFormProxyHandler. That handler replaces the first three arguments with the
 * looked-up ProDefSet and calls the same-named ProDefSet overload with the remaining arguments.
 */
@Service
public interface BPMFormBusService {

	/**
	 * @param proDefId 流程定义ID
	 * @param taskDefKey 任务定义Key
	 *            获取每个任务节点的formUrl属性.
	 * @return String
	 */
	public abstract String getFormUrl(String proDefId, String taskDefKey, String common);

	/**
	 * @param proDefId 流程定义ID
	 * @param taskDefKey 任务定义Key
	 *            获取流程启动时的formUrl(常用于流程的实例详细页面展示).
	 * @param common
	 * @return bpm_prodefset
	 */
	public abstract ProDefSet getBpmFormSet(String proDefId, String taskDefKey, String common);

	/**
	 * @param proDefId 流程定义ID
	 * @param taskDefKey 任务定义Key
	 *            获取Bus表中数据Map
	 * @param businessKey id
	 * @return Map<String, Object>
	 * @throws SQLException 
	 */
	public abstract Map<String, Object> getEntityTableFieldValues(String proDefId, String taskDefKey, String common,
			String businessKey) throws SQLException;

	/**
	 * @param proDefId 流程定义ID
	 * @param taskDefKey 任务定义Key
	 *            动态保存表(formkey方式的表单获取表单信息 并保存在Parsdocument中)
	 * @param receiveBusEntityMap
	 */
	public abstract String saveEntityTableFieldValue(String proDefId, String taskDefKey, String common,
			Map<String, String> receiveBusEntityMap) throws SQLException;

	/**
	 * @param proDefId 流程定义ID
	 * @param taskDefKey 任务定义Key
	 *            动态table设值
	 * @param businessKey
	 * @param common1
	 * @param common2
	 */
	void setEntityTableFieldValue(String proDefId, String taskDefKey, String business, String common1, String common2,
			String businessKey) throws SQLException;

	/**
	 * @param proDefId 流程定义ID
	 * @param taskDefKey 任务定义Key
	 *            动态table设值
	 * @param businessKey
	 * @param fieldName
	 * @param fieldValue
	 */
	void setEntityTableFieldValue(String proDefId, String taskDefKey, String business, String businessKey, String fieldName,
			Object fieldValue) throws SQLException;

	/**
	 * A proxied call must carry at least three arguments. Its fourth and later parameter types
	 * must match, exactly and in order, the parameter types after ProDefSet in the target
	 * overload.
	 */
	public abstract String getBpFormUseType(String proDefId, String taskDefKey, String common);

	/**
	 * These are the target overloads. The proxy resolves them by exact declared parameter types,
	 * so renaming or retyping one breaks the proxied call of the same name.
	 */
	public abstract String getFormUrl(ProDefSet proDefSet);

	public abstract ProDefSet getBpmFormSet(ProDefSet bpmProDefSet);

	public abstract Map<String, Object> getEntityTableFieldValues(ProDefSet bpmProDefSet, String businessKey)
			throws SQLException;

	public abstract String saveEntityTableFieldValue(ProDefSet bpmProDefSet,
			Map<String, String> receiveBusEntityMap) throws SQLException;

	/**
	 * The String and Object fieldValue variants are separate overloads. The proxy picks whichever
	 * one matches the declared type of the called method.
	 */
	void setEntityTableFieldValue(ProDefSet bpmProDefSet, String business,
			String fieldName, String fieldValue) throws SQLException;
	void setEntityTableFieldValue(ProDefSet bpmProDefSet, String business,
			String fieldName, Object fieldValue) throws SQLException;
	public abstract String getBpFormUseType(ProDefSet bpmProDefSet);

}
