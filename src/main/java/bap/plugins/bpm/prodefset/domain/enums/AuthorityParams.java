/*
 * Authorization codes: the process-definition menu ID, user kinds, resource kinds and access
 * levels. Each constant holds one code string, which getDescription returns and toJSONString
 * writes out along with the constant's name and ordinal.
 */
package bap.plugins.bpm.prodefset.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 权限参数信息
 */
public enum AuthorityParams  implements JSONString {

	//菜单的beanID
	//流程定义
	BPM_MENUCODE_PRODEFSET("liuChDYGL00001"),
	//用户类型  1-用户，  2-用户组， 3-部门，  4-用户角色
	BPM_USERTYPECODE_USER("1"),BPM_USERTYPECODE_USERGROUP("2"),
	BPM_USERTYPECODE_DEPARTMENT("3"),BPM_USERTYPECODE_USERIDENTITY("4"),
	//资源类型  1-菜单，  10-按钮， 11-字段
	BPM_RESOURCETYPECODE_MENU("1"),BPM_RESOURCETYPECODE_BUTTON("10"),
	BPM_RESOURCETYPECODE_FIELD("11"),
	//对资源可访问的权限类型  0：-不可见，1：-只读，2：-编辑， all：-全部
	BPM_accessType_nosee("0"),BPM_accessType_read("1")
		,BPM_accessType_edit("2") ,BPM_accessType_all("all") ,BPM_accessType_mix("0") ,BPM_accessType_max("1") ,BPM_accessType_defaultRead("2") ;

    /**
     * Codes repeat across constants: nosee and mix both hold "0", read and max hold "1", and edit
     * and defaultRead hold "2". A code therefore cannot be mapped back to one constant.
     */
    private String description;


    AuthorityParams(String value){
    	this.description = value;
    }

    public String getDescription(){
        return this.description;
    }

    /**
     * 获取序号
     */
    public int getOrdinal(){
    	// The ordinal follows declaration order, so reordering constants changes it;
    	// BPM_RESOURCETYPECODE_BUTTON is 6.
    	return this.ordinal();
    }

    /**
     * If a put throws, the error is logged and the partly filled object is still returned.
     */
    @Override
    public String toJSONString() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("name",this.name());
            jsonObject.put("ordinal",this.ordinal());
            jsonObject.put("description",this.description);
        } catch (JSONException e) {
            LoggerBox.EXCEPTION_LOGGER.record("枚举FormType转JSON发生异常。",e);
        }
        return jsonObject.toString();
    }
}
