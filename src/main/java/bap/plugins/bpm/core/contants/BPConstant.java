/*
 * Gathers constants used across the process module: keys naming the forms a model editor source
 * can take, tree node type names, a request parameter suffix, fixed ids of the system
 * administrator and root department, conventional field names, the page size, identity link type
 * names and the warning texts reported when process operations fail.
 */
package bap.plugins.bpm.core.contants;

/**
 * 
 * @action	流程相关constant
 */
public class BPConstant {

	/**流程模型编辑器资源标识**/
	private static final String MODEL_EDITORSOURCE = "model_editorsource_";
	/**
	 * Each key is the private prefix plus a form name, so MODEL_EDITORSOURCE_BYTES is
	 * "model_editorsource_bytes"; the prefix itself stays private, so only these composed keys can
	 * be used elsewhere.
	 */
	public static final String MODEL_EDITORSOURCE_OBJECTNODE = MODEL_EDITORSOURCE + "objectnode";
	public static final String MODEL_EDITORSOURCE_BPMNMODEL = MODEL_EDITORSOURCE + "bpmnmodel";
	public static final String MODEL_EDITORSOURCE_BYTES = MODEL_EDITORSOURCE + "bytes";
	public static final String MODEL_EDITORSOURCE_INPUTSTREAM = MODEL_EDITORSOURCE + "inputstream";
	public static final String MODEL_EDITORSOURCE_BYTEARRAYINPUTSTREAM = MODEL_EDITORSOURCE + "bytearrayinputstream";
	public static final String MODEL_EDITORSOURCE_STRING = MODEL_EDITORSOURCE + "string";
	public static final String MODEL_EDITORSOURCE_CATEGORY = MODEL_EDITORSOURCE + "category";
	
	/**流程树TreeObjType nodeType**/
	public static final String Tree_NodeType_proDef = "proDefine";
	/**
	 * Category tree nodes here are typed "category", whereas CatagoryService writes the enum
	 * constant name, such as "PRO_TYPE", as nodeType.
	 */
	public static final String Tree_NodeType_category = "category";
	
	/**单据页面参数后缀**/
	public static final String Bus_Field_Method = "_method";
	
	/**系统管理员、根部门ID**/
	public static final String SYS_ADMINISTRATOR_UUIDCODE = "402881f7347e754501347e9d325c0003";
	/**
	 * Fixed primary keys for the built-in administrator and root department records, held and
	 * compared as plain strings.
	 */
	public static final String SYS_ROOTDEPARTMENT_UUIDCODE = "402881e836e72cd70136e72d96f50001";
	
	/**基础对象 属性约定字段**/
	public static final String BAP_attachment_fieldName = "attachment";
	/**
	 * Property names that base objects are expected to share: "attachment" for the attachment
	 * field and "id" for the primary key.
	 */
	public static final String BAP_primary_fieldName = "id";
	
	/**分页**/
	public static final int PAGE_SIZE = 20;
	
	/**IdentityLink类型**/
    public static final String IdentityLinkType_ASSIGNEE = "assignee";
    /**
     * The values are the lowercase words assignee, candidate, owner, starter and participant, so
     * they compare directly against link type strings.
     */
    public static final String IdentityLinkType_CANDIDATE = "candidate";
    public static final String IdentityLinkType_OWNER = "owner";
    public static final String IdentityLinkType_STARTER = "starter";
    public static final String IdentityLinkType_PARTICIPANT = "participant";
    
	/**各种失败WARNING提示**/
	public static final String FAILURE_MODEL_READ = "读取流程模型失败。";
	/**
	 * The failure texts are user-facing Chinese messages grouped by subject: model, process
	 * definition, process instance, query, file and resource, reflection and permission-data
	 * initialization.
	 */
	public static final String FAILURE_MODEL_READ_METAINFO = "读取流程模型元信息失败。";
	public static final String FAILURE_MODEL_READ_EDITORSOURCEEXTRA = "读取流程模型图片资源失败。";
	public static final String FAILURE_MODEL_READ_EDITORSOURCE = "读取流程模型XML资源失败。";
	public static final String FAILURE_MODEL_ADD_EDITORSOURCE = "添加流程模型XML资源失败。";	
	public static final String FAILURE_MODEL_DEPLOY_EDITORSOURCE = "布署流程模型XML资源失败。";
	public static final String FAILURE_MODEL_EXPORT_EDITORSOURCE = "导出流程模型XML资源失败。";
	public static final String FAILURE_MODEL_DELETE_MODELDATA = "删除模型数据失败。";
	public static final String FAILURE_PRODEF_READ_EDITORSOURCEEXTRA = "读取流程定义图片资源失败。";
	public static final String FAILURE_PRODEF_EXPORT_EDITORSOURCEEXTRA = "导出流程定义图片资源失败。";
	public static final String FAILURE_PRODEF_DELETE_DEPLOYMENT = "删除流程定义失败。";
	public static final String FAILURE_PRODEF_ACTIVEORSUSPEND = "激活/挂起流程定义失败。";
	public static final String FAILURE_PRODEF_CONVERTTOMODEL = "流程定义XML资源转化为流程模型失败。";
	public static final String FAILURE_PRODEF_CONVERTTOINPUTSTREAM = "流程定义XML资源转化为流数据失败。";
	public static final String FAILURE_PRODEF_DEPLOY_NO = "流程定义没有布署。";
	public static final String FAILURE_PROINST_START = "流程启动失败。";
	public static final String FAILURE_QUERY = "流程自定义Query查询失败。";
	public static final String FAILURE_FILE_READ_INPUTSTREAM = "读取流程文件bar/zip资源失败。";
	public static final String FAILURE_RESOURCE_READ_CURRENT = "读取流程当前活动结点失败。";
	public static final String FAILURE_INPUTSTREAM_WRITE_BYTE = "流INPUTSTREAM以二进制BYTE形式写入HttpServletResponse失败。";
	public static final String FAILURE_PROCESSGIF_PLAY = "生成流程播放GIF图失败。";
	/**
	 * Messages for the reflection steps of finding an entity class, reading a field and creating
	 * an instance.
	 */
	public static final String FAILURE_OBJECTCLASS_FIND = "实体类查找失败。";
	public static final String FAILURE_FIELD_READ = "字段读取失败。";
	public static final String FAILURE_OBJECTCLASS_NEWINSTANCE = "实体类实例化失败。";
	public static final String FAILURE_BLOB_READ_INPUTSTREAM = "BLOB读取流程失败。";
	public static final String FAILURE_PRODEF_UPLOAD_TEMPLATE = "流程定义公文模板上传失败。";
	/**
	 * Messages for initializing field, process operation and tag permission data.
	 */
	public static final String FAILURE_AUTHDATAFIELD_INIT = "字段权限数据初始化失败。"; 
	public static final String FAILURE_AUTHDATAOPERA_INIT = "流程操作权限数据初始化失败。";
	public static final String FAILURE_AUTHDATAFORMVIEW_INIT = "标签权限数据初始化失败。";
}
