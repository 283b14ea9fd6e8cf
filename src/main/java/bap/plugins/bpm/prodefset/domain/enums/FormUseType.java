/*
 * Form usage kinds, each with a display label; getBpFormUseType finds a constant from its enum
 * name.
 */
package bap.plugins.bpm.prodefset.domain.enums;

/**
 * 使用表单类型。
 */
public enum FormUseType{
    // 普通表单
    regularTable("普通表单"),
    // 企业表单
    busTable("企业表单"),
	// 政府公文
	officialDoc("政府公文");

    private String bPFormType;

    FormUseType(String bPFormType){
        this.bPFormType = bPFormType;
    }

    public String getValue(){
        return this.bPFormType;
    }


    /**
     * 获取序号
     */
    public int getOrdinal(){
        return this.ordinal();
    }

    /**
     * 获取枚举名字
     */
    public String getName(){
        return this.name();
    }

    /**
     * Compares the argument with each constant's name(), not its label, and is case-sensitive.
     * "busTable" returns busTable, an unknown name returns null, and a null argument throws
     * NullPointerException.
     */
    public static FormUseType getBpFormUseType(String bpFormUseTypeName){
        for (FormUseType bpFormUseType : FormUseType.values()) {
            if(bpFormUseTypeName.equals(bpFormUseType.name())){
                return bpFormUseType;
            }
        }
        return null;
    }

}
