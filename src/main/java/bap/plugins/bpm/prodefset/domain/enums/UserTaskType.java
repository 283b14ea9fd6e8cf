/*
 * Whether a user task is a multi-instance node or a single node, each constant holding a
 * camel-case key.
 */
package bap.plugins.bpm.prodefset.domain.enums;

public enum UserTaskType{

	//  多实例节点
	MULTIINSTTASK("multiInstTask"),
	//  单一节点
	REGULARTASK("regularTask");

    private String userTaskType;

    UserTaskType(String userTaskType){
        this.userTaskType = userTaskType;
    }

    /**
     * Returns the key "multiInstTask" or "regularTask", not the enum name.
     */
    public String getValue(){
        return this.userTaskType;
    }


    /**
     * 获取序号
     */
    public int getOrdinal(){
        return this.ordinal();
    }

}
