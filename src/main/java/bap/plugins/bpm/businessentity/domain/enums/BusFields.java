/*
 * Enumerates business field names, each with a descriptive text that getValue returns. For the two
 * BPM_userData constants that text equals the constant's own name. getBpEntityTable finds a
 * constant by its exact, case-sensitive name.
 */
package bap.plugins.bpm.businessentity.domain.enums;

import org.springframework.transaction.annotation.Transactional;

/**
 * 业务字段名称及其说明
 */
public enum BusFields 
{
	object("业务实体"),
	BPM_T_("在线表单表名前缀"), 
	busCode("流程编号"), 
	busTitle("流程标题"),
	busGrade("重要等级"),
	busReason("申请理由"),
	BPM_userData_object("BPM_userData_object"),
	BPM_userData_objectId("BPM_userData_objectId");
	private String bPBusFields;

	BusFields(String bPBusFields) 
	{
		this.bPBusFields = bPBusFields;
	}
	
	public String getValue()
	{
		return bPBusFields;
	}

	
	/**
	 * 返回相应类型的序号
	 * @return 序号
	 */
	public int getOrdinal()
	{
		// Depends on declaration order, so inserting a constant shifts the ordinal of every later
		// one.
		return ordinal();
	}
	
	
	public String getName()
	{
		return name();
	}
	
	
	@Transactional
	public static BusFields getBpEntityTable(String bPBusFieldName)
    {
        for(BusFields bpBusFields : values())
        {
            // equals is called on the argument, so a null name throws NullPointerException. An
            // unknown name returns null instead of throwing as valueOf does.
            if(bPBusFieldName.equals(bpBusFields.name()))
            {
                return bpBusFields;
            }
        }
        return null;
    }
}
