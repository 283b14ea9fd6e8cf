/*
 * JPA entity in bpm_bus_form_right that holds a rights JSON text for a business form. The form is
 * identified by its key and scoped by a process definition key and a task node key. Audit fields
 * come from AuditEntity. It reports its id for RCS lookups and writes itself as JSON through
 * toJSONString.
 */
package bap.plugins.bpm.businessform.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.superclass.AuditEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

@Entity
@Description(value ="业务表单权限")
@Table(name = "bpm_bus_form_right")
public class BusFormRight extends AuditEntity implements RcsEntity,JSONString{
	
	/**
	 * 业务表单的key
	 */
	@Description(value = "业务表单的key")
	@Column(name = "formkey",length=64)
	private String key;
	
	/**
	 * 流程定义KEY
	 */
	@Description(value = "流程定义KEY")
	@Column(name = "prodefkey",length=64)	
	private String proDefKey;
	
	/**
	 * 任务节点KEY
	 */
	@Description(value = "任务节点KEY")
	@Column(name = "taskkey",length=60)	
	private String taskKey;
	
	
	/**
	 * 权限json数据
	 */
	@Lob
	@Description(value = "权限json数据")
	@Column(name = "rightjson")	
	private String rightJSON;

	public String getProDefKey() {
		return proDefKey;
	}

	public void setProDefKey(String proDefKey) {
		this.proDefKey = proDefKey;
	}

	public String getTaskKey() {
		return taskKey;
	}

	public void setTaskKey(String taskKey) {
		this.taskKey = taskKey;
	}

	public String getRightJSON() {
		return rightJSON;
	}

	public void setRightJSON(String rightJSON) {
		this.rightJSON = rightJSON;
	}

	/**
	 * Stored in a "formkey" column, the same column name that BusForm uses for its key; the two
	 * are matched by value, since this class declares no JPA relation to BusForm.
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String getRcsField() {
		return "id";
	}

	@Override
	public Object getRcsKey() {
		return getId();
	}

	@Override
	public Object getRcsValue() {
		return this.id;
	}

	@Override
	public String toJSONString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", this.id);
			jsonObject.put("key", this.key);
			jsonObject.put("proDefKey", this.proDefKey);
			jsonObject.put("taskKey", this.taskKey);
			// rightJSON is a String, so it is written as a quoted JSON string, not a nested
			// object; a client has to parse that value a second time to use it.
			jsonObject.put("rightJSON", this.rightJSON);
			jsonObject.put("chuangJR", this.chuangJR);
			jsonObject.put("chuangJShJ", this.chuangJShJ);
			jsonObject.put("xiuGR", this.xiuGR);
			jsonObject.put("xiuGShJ", this.xiuGShJ);
		} catch (JSONException e) {
			// The logged failure still returns the keys put before the exception, so the output
			// can be partial.
			LoggerBox.EXCEPTION_LOGGER.record("业务表单权限转JSON发生异常。",e);
		}
		return jsonObject.toString();
	}
	
}
