/*
 * Serves the mobile REST endpoints under rest/workflow/busform/ that read and write the business
 * form bound to a process definition. The read endpoints (biz, bizList, bizMyProInfo, formConfig)
 * first settle on a task definition key. That key comes from an active task, a historic task, a
 * process instance or the definition's first node. They then load the entity row through the BPM
 * form service and build JSON with field values, permissions, form URL and business code and
 * title; biz and bizList also return the buttons the user may press. submit saves online forms
 * through putTable, starts the process when no task is given, writes the start code into
 * serial-number columns and returns the next task definitions; submitBack runs submit and then
 * completes the task toward a chosen node. Every endpoint catches exceptions and answers with a
 * JSON body holding statusCode and errorMessage.
 */
package bap.plugins.bpm.rest.mobile.handle;

import bap.core.controller.BaseController;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.businessdefinition.domain.BusDefinition;
import bap.plugins.bpm.businessentity.domain.BusEntity;
import bap.plugins.bpm.businessentity.domain.enums.FieldDataType;
import bap.plugins.bpm.businessform.service.BusFormService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.formdefinition.domain.FormField;
import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.ProWidget;
import bap.plugins.bpm.prodefset.domain.enums.AuthorityParams;
import bap.plugins.bpm.prodefset.domain.enums.FormType;
import bap.plugins.bpm.prodefset.domain.enums.ProBaseOpera;
import bap.plugins.bpm.prodefset.domain.enums.UserIdentity;
import bap.plugins.bpm.prodefset.service.ProDefParamsSetService;
import bap.plugins.bpm.prodefset.service.ProDefSetAuthService;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.enums.ProInfo;
import bap.plugins.bpm.prorun.domain.enums.ProRun;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.plugins.bpm.prorun.service.BPMBaseService;
import bap.plugins.bpm.prorun.service.BPMBusinessService;
import bap.plugins.bpm.rest.mobile.service.WFProRunRESTNodeUserService;
import bap.plugins.bpm.rest.mobile.service.WFProRunRESTService;
import bap.pp.core.department.domain.Department;
import bap.pp.core.staff.domain.Staff;
import bap.pp.core.widget.domain.Widget;
import bap.pp.core.widget.domain.WidgetGroup;
import bap.pp.core.widget.service.WidgetPermissionOuterService;
import bap.pp.dict.form.AccessWidgetForm;
import bap.util.AuthInfoUtil;
import bap.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.ObjectNotFoundException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 该类是手机端处理表单请求控制类
 */
@Controller
@RequestMapping("/rest/workflow/busform/")
public class WFProRunRESTBusFormController extends BaseController {
    /**
     * Supplies the first task definition key of a definition and looks definitions up by ID or by
     * key.
     */
    @Autowired
    private BPDefinitionService bpDefinitionService;
    /**
     * Loads active tasks by ID or by process instance, and historic tasks by ID.
     */
    @Autowired
    private BPTaskService bpTaskService;
    /**
     * Reads historic and running process instances and the historic process variables that hold
     * the business code, title and instance description.
     */
    @Autowired
    private BPInstanceService bpInstanceService;
    /**
     * Validates the collected form values in putTable before any SQL is run.
     */
    @Autowired
    private BPMBusinessService bpmBusinessService;    
    /**
     * Generates the initial business code for a definition from a staff name, used both for new
     * records and for empty serial-number fields.
     */
    @Autowired
    private ProDefParamsSetService proDefParamsSetService;
    /**
     * Gives the definition and node settings and the form fields of a definition, optionally
     * filtered by control type.
     */
    @Autowired
    private ProDefSetService proDefSetService;
    /**
     * Provides widget groups, field widgets and per-field permission marks for a definition node.
     */
    @Autowired
    private ProDefSetAuthService proDefSetAuthService;
    /**
     * Resolves the session staff's department and department options for current-department
     * fields.
     */
    @Autowired
    private BPMBaseService bpmBaseService;
    /**
     * Returns the access form whose editable widget IDs become the button list.
     */
    @Autowired
    private WidgetPermissionOuterService widgetPermissionOuterService;
    /**
     * Builds the option list for a form field in formConfig.
     */
    @Autowired
    private BusFormService busFormService;
    /**
     * Starts a workflow and completes tasks for submit and submitBack.
     */
    @Autowired
    private WFProRunRESTService wfProRunRESTService;
    /**
     * Computes the next task definitions after a submit and the users available at a chosen node.
     */
    @Autowired
	private WFProRunRESTNodeUserService wfProRunRESTNodeUserService;
	
    /**
     * 获取表单按钮信息数据(表单字段和按钮字段)
     *
     * @param proDefID 流程定义ID，（新建时使用 START状态），为0表示没有
     * @param userID   用户ID
     * @param taskID   任务ID, 为0表示没有
     * @param response http请求返回 
     */
    @SuppressWarnings("unchecked")
    @RequestMapping(value = "biz/{proDefID}/{userID}/{taskID}/{userIdentity}", method = RequestMethod.GET)
    public ResponseEntity<String> biz(@PathVariable("proDefID") String proDefID,
            @PathVariable("userID") String userID,
            @PathVariable("taskID") String taskID,
            @PathVariable("userIdentity") String userIdentity, HttpServletResponse response) {
        // Sends the CORS header allowing any origin; it is set before the try so error responses
        // carry it as well.
        response.setHeader("Access-Control-Allow-Origin", "*");
        try {
        	//获取发起人名称
        	Staff staff =  (Staff) baseDao.get(Staff.class, userID);
        	// staffName seeds the initial business code generated for a new record; the
        	// serial-number fallback further down reloads the staff instead of reusing it.
        	String staffName = staff.getName();
        	// A taskID of "0" or empty means no task exists yet, so the record is new; turning
        	// both forms into null lets every later isEmpty check treat them alike.
        	if("0".equals(taskID) || StringUtil.isEmpty(taskID)){
        		taskID = null;
        	}       	
        	//给用户隐藏域赋值用
        	JSONObject fieldObjectUser = new JSONObject();
        	// fieldObjectUser and fieldObjectDept collect hidden "_id" companions for current-user
        	// and current-department fields; they are filled only for a new record.
        	JSONObject fieldObjectDept = new JSONObject();
            // json格式解析
            JSONObject jsonObject = new JSONObject();
            // ListOrderedMap keeps column values in insertion order; for a new record it stays
            // empty, so each field falls back to a generated code, its default value or "".
            Map<String, Object> entityFieldValues = new ListOrderedMap();
            String taskDefKey = "";
            String busCode = "";
            String busTitle = "";
            // businessKey stays "0" for a new record; that value is what replaces {id} in the form
            // URL.
            String businessKey = "0";
            // With a task, the process definition, instance and node come from the task; without
            // one, the node is the definition's first task and a fresh business code is generated.
            if (StringUtil.isNotEmpty(taskID)) {
                // 非起始节点获取业务实体字段值
                String taskProDefID = "";
                String proInstID = "";
                // For an assignee the taskID names an active task, read directly.
                if (UserIdentity.ASSIGNEE.name().equals(userIdentity)) {
                    Task task = bpTaskService.getTask(taskID);
                    taskProDefID = task.getProcessDefinitionId();
                    proInstID = task.getProcessInstanceId();
                    taskDefKey = task.getTaskDefinitionKey();
                }
                // For a completed user the taskID names a historic task. When the instance still
                // has active tasks, the first active one replaces taskID and taskDefKey, so field
                // settings and buttons follow the node where the process now stands. When none
                // remain, the historic task's own node is used.
                if (UserIdentity.COMPLETEUSER.name().equals(userIdentity)) {
                    HistoricTaskInstance hisTaskInst = bpTaskService
                            .getHisTaskInst(taskID);
                    List<Task> tasks = bpTaskService.getTasksByProInstId(hisTaskInst.getProcessInstanceId());
                    if (tasks.isEmpty()) {
                        // 流程已结束，使用已办任务信息
                        taskProDefID = hisTaskInst.getProcessDefinitionId();
                        proInstID = hisTaskInst.getProcessInstanceId();
                        taskDefKey = hisTaskInst.getTaskDefinitionKey();
                    } else {
                        taskProDefID = tasks.get(0).getProcessDefinitionId();
                        proInstID = tasks.get(0).getProcessInstanceId();
                        taskDefKey = tasks.get(0).getTaskDefinitionKey();
                        // 查出审批人所在节点id
                        taskID = tasks.get(0).getId();
                    }
                }
                // The historic instance is used so the business key is found for finished
                // processes as well as running ones.
                HistoricProcessInstance proInst = bpInstanceService.getHisProInstByProInstId(proInstID);
                businessKey = proInst.getBusinessKey();
                // 获取业务实体表数据
                entityFieldValues = BPSingleton.getBPMFormBusService().getEntityTableFieldValues(taskProDefID, taskDefKey, ProRunState.TASK.name(),
                        proInst.getBusinessKey());
                // 业务记录编码
                HistoricVariableInstanceEntity textValue =
                        bpInstanceService.getHisProInstVar(proInstID,
                                ProRun.BUSENTITYFIELDVALUECODE.getDescription());
                // The business code comes from a historic process variable; a missing variable
                // yields "" instead of null.
                busCode = textValue == null ? "" : textValue.getTextValue();
                // 业务记录标题
                textValue = bpInstanceService.getHisProInstVar(proInstID,
                        ProRun.BUSENTITYTITLE.getDescription());
                // When no title variable was stored, the instance description variable is used
                // instead; if that is also absent the title is "".
                if (textValue == null) {
                    textValue = bpInstanceService.getHisProInstVar(proInstID,
                            ProInfo.PROINSTDESC.getDescription());
                }
                busTitle = textValue == null ? "" : textValue.getTextValue();
            } else {
                // 获取没开始的第一个业务表单数据
                taskDefKey = bpDefinitionService.getFirstTaskDefKeyByProDefId(proDefID);
                //获取系统参数编码规则，生成业务编码
                busCode = proDefParamsSetService.getInitBusCode(proDefID, staffName);
            }
            
            // 表单业务实体字段值 json
            JSONObject bizEntityObject = new JSONObject();
            // bizEntity is put empty first so the key exists even for non-online forms; the online
            // branch fills this same object.
            jsonObject.put("bizEntity", bizEntityObject);
            // 获取业务表单地址URL
            String formUrl = BPSingleton.getBPMFormBusService().getFormUrl(proDefID, taskDefKey, ProRunState.TASK.getDescription());
            // 将URL地址中的id 替换为真实的 id
            formUrl = formUrl.replaceFirst("\\{id\\}", ("".equals(businessKey)) ? "0" : businessKey);
            // The first {id} in the URL was replaced by the business key, with braces escaped
            // because replaceFirst takes a regex; an empty key becomes "0". Example:
            // ".../edit/{id}" with key "ab12" becomes ".../edit/ab12".
            jsonObject.put("formUrl", formUrl);
            jsonObject.put("businessKey", businessKey);
            jsonObject.put("busCode", busCode);
            jsonObject.put("busTitle", busTitle);
            
            // The definition settings decide the form type; only ONLINE forms get their fields
            // listed here.
            ProDefSet proDefSet = proDefSetService.getProDefSet(proDefID);
            // proTaskSet is fetched for every form type because the button group lookup after the
            // online branch needs its ID.
            ProTaskSet proTaskSet = proDefSetService.getProTaskSet(proDefID, taskDefKey);
            //自定义表单添加字段
            if(FormType.ONLINE.equals(proDefSet.getFormType())){
				// Field permissions are taken from the assignee field group of this node whatever
				// userIdentity is; only the button list below depends on the identity.
				WidgetGroup  widgetGroupField= proDefSetAuthService.getWidgetGroup(proDefID, 
						"field", String.valueOf(UserIdentity.ASSIGNEE.getOrdinal()), proTaskSet.getId());
				// Its return value is discarded; the call has to come before getProWidgetsField,
				// which reads the widgets it prepares.
				proDefSetAuthService.getWidgetsField(widgetGroupField, proDefSet); // 确保已经生成了字段的widget
				List<ProWidget> proWidgetsField = proDefSetAuthService.getProWidgetsField(widgetGroupField, proDefSet);
				for (ProWidget proWidget : proWidgetsField) {
					// One JSON object per field widget, holding permission, column name, label,
					// order, value and required flag.
					JSONObject fieldObject = new JSONObject();
					// 获取字段权限控制					
					String widgetRightMark = proDefSetAuthService.getWidgetRightMark(proDefID, UserIdentity.ASSIGNEE.getOrdinal(), 
							"field", proWidget.getFormField().getId(), 
							proDefID, "field", 
							String.valueOf(UserIdentity.ASSIGNEE.getOrdinal()), proTaskSet.getId());
			        // The mark is looked up for this form field's ID in the assignee field group
			        // of the node and sent unchanged as permission.
			        fieldObject.put("permission", widgetRightMark);
			        fieldObject.put("name", proWidget.getFormField().getBusField().getFieldName());
			        fieldObject.put("desc", proWidget.getFormField().getName());
			        fieldObject.put("order", proWidget.getFormField().getOrderCode());
			        // 判断流水号字段，查询是否生成流水号。
					Object entityValue = entityFieldValues.get(fieldObject.get("name"));
					// Value precedence: stored entity value, then a newly generated code for a
					// serial-number (SN) control, then the business field default, else "".
					// Example: a new record's SN field gets getInitBusCode's result, while a text
					// field with default "N/A" gets "N/A".
					String valueString = "";
					if (null != entityValue){
						valueString = String
								.valueOf(entityValue);
					} else if (CtrlType.SN
							.equals(proWidget.getFormField()
									.getCtrlType())
							&& null == entityValue) {
						valueString = proDefParamsSetService
						.getInitBusCode(proDefID,
								staffName);
					} else if (proWidget.getFormField()
							.getBusField().getDefaultVal() != null) {
						valueString = proWidget.getFormField().getBusField().getDefaultVal();
					}					
			        //设置字段值			        
			        fieldObject.put("val", valueString);
			        // required is sent as the strings "1" or "0".
			        fieldObject.put("required", proWidget.getFormField().getBusField().isRequired() ? "1":"0");
			        // Only when the mark equals "2" are current-user, current-date and
			        // current-department fields filled automatically; other marks keep the value
			        // chosen above.
			        if("2".equals(widgetRightMark)){
			        	//如果是当前用户
				        if(CtrlType.CURUSER.equals(proWidget.getFormField().getCtrlType())){
				        	// A current-user field first shows the session staff name from
				        	// AuthInfoUtil. For a new record that name is replaced by the staff
				        	// name of the userID path parameter, and a hidden companion carrying
				        	// the userID is prepared.
				        	fieldObject.put("val", AuthInfoUtil.getStaffName());
				        	//添加隐藏域字段id_
				        	if(StringUtil.isEmpty(taskID)){
				        		//判断taskID为空的情况下，添加隐藏域字段id
				        		fieldObjectUser.put("permission", "1");
					        	// The hidden entry is named after the column plus "_id" (applicant
					        	// gives applicant_id), with fixed permission "1", order "0" and
					        	// required "0".
					        	fieldObjectUser.put("name", proWidget.getFormField().getBusField().getFieldName()+"_id");
					        	fieldObjectUser.put("desc", proWidget.getFormField().getName()+"ID");
					        	fieldObjectUser.put("order", "0");
					        	fieldObjectUser.put("val", userID);
					        	fieldObjectUser.put("required", "0");
					        	// Overrides the session name set above with the name of the staff
					        	// given by userID.
					        	fieldObject.put("val", ((Staff) baseDao.get(Staff.class,userID)).getName());
				        	}				        	
				        }
				        //如果是当前日期
				        if(CtrlType.CURDATE.equals(proWidget.getFormField().getCtrlType())){
				        	//设置当前日期
				        	fieldObject.put("val", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString());
				        }
				        //如果是当前部门
				        if(CtrlType.CURDEPT.equals(proWidget.getFormField().getCtrlType())){
				        	// A current-department field shows the session staff's department and
				        	// lists that staff's departments as options. For a new record the
				        	// shown value switches to the department of userID, and a hidden "_id"
				        	// entry holds that department's ID.
				        	fieldObject.put("val", bpmBaseService.getDepartmentByCurrentUserId(AuthInfoUtil.getStaffID()).getName());
				        	//设置值
				        	fieldObject.put("options", bpmBaseService.getCurrentDepts(AuthInfoUtil.getStaffID()));
				        	//添加隐藏域字段id_
				        	if(StringUtil.isEmpty(taskID)){
				        		//判断taskID为空的情况下，添加隐藏域字段id
				        		fieldObjectDept.put("permission", "1");
					        	fieldObjectDept.put("name", proWidget.getFormField().getBusField().getFieldName()+"_id");
					        	fieldObjectDept.put("desc", proWidget.getFormField().getName()+"ID");
					        	fieldObjectDept.put("order", "0");
					        	// The department ID is read from the userID's staff record, not
					        	// from the session staff used for the options above.
					        	String departmentId = ((Staff) baseDao.get(Staff.class,userID)).getDepartmentId();
					        	fieldObjectDept.put("val", departmentId);
					        	fieldObjectDept.put("required", "0");
					        	fieldObject.put("val", ((Department) baseDao.get(Department.class,departmentId)).getName());
				        	}				        	
				        }
				    }
					// Keyed by column name, so two widgets bound to the same column leave only the
					// later object.
					bizEntityObject.put(fieldObject.getString("name"), fieldObject);   
				}
				//添加隐藏域字段
				if(StringUtil.isEmpty(taskID)){
					// Hidden entries are added only for a new record and only when both a
					// current-user and a current-department field filled them; with only one of
					// the two, neither is added.
					if(fieldObjectUser.length() != 0 && fieldObjectDept.length() != 0){
						bizEntityObject.put(fieldObjectUser.getString("name"), fieldObjectUser);
						bizEntityObject.put(fieldObjectDept.getString("name"), fieldObjectDept);
					}
				}
				// Puts the same object again under bizEntity; the key already referred to it from
				// the start.
				jsonObject.put("bizEntity", bizEntityObject);
            }            		
            //获取流程按钮
            WidgetGroup  widgetGroupButton= proDefSetAuthService.getWidgetGroup(proDefID, "button", 
                    String.valueOf(UserIdentity.valueOf(userIdentity).getOrdinal()), proTaskSet.getId());
            // Buttons use the identity from the path: UserIdentity.valueOf throws for an unknown
            // name, which ends in the catch. The access form is requested with the identity
            // ordinal plus 100 and the button group ID.
            AccessWidgetForm accessWidgetForm = widgetPermissionOuterService.getAccessWidgetForm(UserIdentity.valueOf(userIdentity)
            		.getOrdinal() + 100, widgetGroupButton.getId());
            // Only editable widget IDs of the access form become buttons, in list order.
            List<String> fieldList = accessWidgetForm.getEditIdList();
            JSONArray buttonArray = new JSONArray();
            for(String widgetId : fieldList){
    			JSONObject buttonObject = new JSONObject();
    			// ID carries the widget's widgetName and name its display label; each widget is
    			// read from baseDao for both values.
    			buttonObject.put("ID",((Widget) baseDao.get(Widget.class,widgetId)).getWidgetName());
    			buttonObject.put("name",((Widget) baseDao.get(Widget.class,widgetId)).getName());
    			buttonArray.put(buttonObject);
            }      
            jsonObject.put("buttonList", buttonArray);
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            // Failures are logged and answered with a 500 whose JSON holds statusCode and the
            // exception message; anything built so far is dropped.
            LoggerBox.EXCEPTION_LOGGER.record("获得表单按钮信息数据出错", e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode",
                    HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage",
                    e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * 获取表单配置信息数据(表单字段)
     *
     * @param proDefID 流程定义ID，（新建时使用 START状态），为0表示没有
     * @param response http请求返回 
     */
    @RequestMapping(value = "formConfig/{proDefID}/{userID}", method = RequestMethod.GET)
    public ResponseEntity<String> formConfig(@PathVariable("proDefID") String proDefID, HttpServletResponse response) {
        response.setHeader("Access-Control-Allow-Origin", "*");
        try {
            // json格式解析
            JSONObject jsonObject = new JSONObject();
            // The configuration always comes from the definition's first task node, the node biz
            // uses for a new record.
            String taskDefKey = bpDefinitionService.getFirstTaskDefKeyByProDefId(proDefID);
            
            // 表单字段配置
            JSONArray bizEntityObject = new JSONArray();
            jsonObject.put("formConfig", bizEntityObject);
            
            ProDefSet proDefSet = proDefSetService.getProDefSet(proDefID);
            ProTaskSet proTaskSet = proDefSetService.getProTaskSet(proDefID, taskDefKey);
            //自定义表单添加字段
            if(FormType.ONLINE.equals(proDefSet.getFormType())){
                WidgetGroup  widgetGroupField= proDefSetAuthService.getWidgetGroup(proDefID, "field", 
                        String.valueOf(UserIdentity.ASSIGNEE.getOrdinal()), proTaskSet.getId());
                proDefSetAuthService.getWidgetsField(widgetGroupField, proDefSet); // 确保已经生成了字段的widget
                List<ProWidget> proWidgetsField = proDefSetAuthService.getProWidgetsField(widgetGroupField, proDefSet);
                for (ProWidget proWidget : proWidgetsField) {
                    JSONObject fieldObject = new JSONObject();
                    // Each entry tells the client how to render one field: plugin type, length,
                    // default value, control type as dataType, options and params.
                    fieldObject.put("name", proWidget.getFormField().getBusField().getFieldName());
                    fieldObject.put("desc", proWidget.getFormField().getName());
                    fieldObject.put("order", proWidget.getFormField().getOrderCode());
                    fieldObject.put("pluginType", proWidget.getFormField().getPluginType().name());
                    // The column length is sent as a string, e.g. 50 becomes "50".
                    fieldObject.put("varcharLong", String.valueOf(proWidget.getFormField().getBusField().getLength()));
                    fieldObject.put("defaultvalue", proWidget.getFormField().getBusField().getDefaultVal());
                    fieldObject.put("dataType", proWidget.getFormField().getCtrlType().name());
                    // The options from busFormService are stored as their string form, so the
                    // client parses them again.
                    fieldObject.put("options", busFormService.getOptions(proWidget.getFormField()).toString());
                    fieldObject.put("params", new JSONObject());
                    // Current-department and dictionary controls are sent with plugin type
                    // "radios" regardless of their configured plugin.
                    if(CtrlType.CURDEPT.equals(proWidget.getFormField().getCtrlType())){
                        fieldObject.put("pluginType", "radios");
                    }
                    if(CtrlType.DICT.equals(proWidget.getFormField().getCtrlType())){
                        fieldObject.put("pluginType", "radios");
                    }
                    // Upload controls pass their options string as params, replacing the empty
                    // object put above.
                    if(CtrlType.UPLOAD.equals(proWidget.getFormField().getCtrlType())){
                        fieldObject.put("params", fieldObject.getString("options"));
                    }
                    bizEntityObject.put(fieldObject);
                }   
                // Puts the same array again; the key already referred to it.
                jsonObject.put("formConfig", bizEntityObject);
            }            
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得表单按钮信息数据出错", e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode",
                    HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage",
                    e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * 获取我发起的流程表单按钮信息
     *
     * @param proInstID 流程实例ID
     * @param userID    用户ID
     * @param response  http请求返回
     */
    @SuppressWarnings("unchecked")
    @RequestMapping(value = "bizMyProInfo/{proInstID}/{userID}", method = RequestMethod.GET)
    public ResponseEntity<String> bizMyProInfo(@PathVariable("proInstID") String proInstID, @PathVariable("userID") String userID,
            HttpServletResponse response) {
        response.setHeader("Access-Control-Allow-Origin", "*");
        try {
            // Works from the historic instance, so both running and finished processes started by
            // the user can be shown.
            HistoricProcessInstance hisProInst = bpInstanceService.getHisProInstByProInstId(proInstID);
            // 业务记录编码
            HistoricVariableInstanceEntity textValue = bpInstanceService.getHisProInstVar(hisProInst.getId(),
                    ProRun.BUSENTITYFIELDVALUECODE.getDescription());
            String busCode = textValue == null ? "" : textValue.getTextValue();
            // 业务记录标题
            textValue = bpInstanceService.getHisProInstVar(hisProInst.getId(), ProRun.BUSENTITYTITLE.getDescription());
            if (textValue == null) {
                textValue = bpInstanceService.getHisProInstVar(hisProInst.getId(), ProInfo.PROINSTDESC.getDescription());
            }
            String busTitle = textValue == null ? "" : textValue.getTextValue();
            // 流程实例key
            String businessKey = hisProInst.getBusinessKey();
            String formUrl = "";
            // The definition ID comes from the instance itself, not from the request.
            String proDefID = hisProInst.getProcessDefinitionId();
            // Active tasks of the instance; an empty list means the process has ended.
            List<Task> tasks = bpTaskService.getTasksByProInstId(hisProInst.getId());
            // json格式解析
            JSONObject jsonObject = new JSONObject();
            Map<String, Object> entityFieldValues = new ListOrderedMap();
            String taskDefKey = "";
            String curProRunState = ProRunState.TASK.name();            
            // With an active task, state TASK and that task's node drive entity values and form
            // URL; when several are open the first in the list is used.
            if (tasks.size() > 0) {
                Task task = tasks.get(0);
                bpInstanceService.getProInstByProInstId(task.getProcessInstanceId());
                // 获取业务表单数据
                entityFieldValues = BPSingleton.getBPMFormBusService().getEntityTableFieldValues(task.getProcessDefinitionId(),
                        task.getTaskDefinitionKey(), curProRunState, hisProInst.getBusinessKey());

                // 获取业务表单地址URL
                taskDefKey = task.getTaskDefinitionKey();
                // The form URL is looked up for the current node in TASK state, and its first {id}
                // is replaced by the business key as in biz.
                formUrl = BPSingleton.getBPMFormBusService().getFormUrl(proDefID, taskDefKey, ProRunState.TASK.name());
                // 将URL地址中的id 替换为真实的 id
                formUrl = formUrl.replaceFirst("\\{id\\}", ("".equals(businessKey)) ? "0" : businessKey);
            } else {
                // 已完成流程
                curProRunState = ProRunState.FINISH.name();
                // For a finished process the state is FINISH, the node passed for entity values is
                // null, and the form URL and field settings use the first task node.
                entityFieldValues = BPSingleton.getBPMFormBusService().getEntityTableFieldValues(proDefID, null, curProRunState,
                        hisProInst.getBusinessKey());

                // 获取业务表单地址URL
                taskDefKey = bpDefinitionService.getFirstTaskDefKeyByProDefId(proDefID);
                formUrl = BPSingleton.getBPMFormBusService().getFormUrl(proDefID, taskDefKey, ProRunState.FINISH.name());
                // 将URL地址中的id 替换为真实的 id
                formUrl = formUrl.replaceFirst("\\{id\\}", ("".equals(businessKey)) ? "0" : businessKey);
            }
            // 表单业务实体字段值 json
            JSONObject bizEntityObject = new JSONObject();
            // Keys are put before the field loop, so non-online forms return an empty bizEntity
            // with the same URL, key, code and title.
            jsonObject.put("bizEntity", bizEntityObject);
            jsonObject.put("formUrl", formUrl);
            jsonObject.put("businessKey", businessKey);
            jsonObject.put("busCode", busCode);
            jsonObject.put("busTitle", busTitle);
            
            ProDefSet proDefSet = proDefSetService.getProDefSet(proDefID);
            ProTaskSet proTaskSet = proDefSetService.getProTaskSet(proDefID, taskDefKey);
            if(FormType.ONLINE.equals(proDefSet.getFormType())){
                WidgetGroup  widgetGroupField= proDefSetAuthService.getWidgetGroup(proDefID, "field", 
                        String.valueOf(UserIdentity.ASSIGNEE.getOrdinal()), proTaskSet.getId());
                proDefSetAuthService.getWidgetsField(widgetGroupField, proDefSet); // 确保已经生成了字段的widget
                List<ProWidget> proWidgetsField = proDefSetAuthService.getProWidgetsField(widgetGroupField, proDefSet);
                for (ProWidget proWidget : proWidgetsField) {
                    JSONObject fieldObject = new JSONObject();
                    // 字段权限设为只读
        	        fieldObject.put("permission", AuthorityParams.BPM_accessType_read.getDescription());
                    fieldObject.put("name", proWidget.getFormField().getBusField().getFieldName());
                    fieldObject.put("desc", proWidget.getFormField().getName());
                    fieldObject.put("order", proWidget.getFormField().getOrderCode());
                    // Unlike biz, each field also carries its control type name as fieldType, and
                    // every permission is the read mark set just above.
                    fieldObject.put("fieldType", proWidget.getFormField().getCtrlType().name());
                    // 判断流水号字段，查询是否生成流水号。
                    Object entityValue = entityFieldValues.get(fieldObject.get("name"));
                    String valueString = "";
                    if (null != entityValue){
                        valueString = String.valueOf(entityValue);
                    } else if (CtrlType.SN.equals(proWidget.getFormField().getCtrlType()) && null == entityValue) {
                        // An SN field without a stored value gets a newly generated code from the
                        // userID's staff name; this does not store it.
                        valueString = proDefParamsSetService.getInitBusCode(proDefID, ((Staff) baseDao.get(Staff.class,userID)).getName());
                    } else if (proWidget.getFormField().getBusField().getDefaultVal() != null) {
                        valueString = proWidget.getFormField().getBusField().getDefaultVal();
                    }                    
                    //设置字段值                    
                    fieldObject.put("val", valueString);
                    fieldObject.put("required", proWidget.getFormField().getBusField().isRequired() ? "1":"0");
                    bizEntityObject.put(fieldObject.getString("name"), fieldObject);   
                }
                jsonObject.put("bizEntity", bizEntityObject);
            }    
            // 设置业务表单信息
            jsonObject.put("id", hisProInst.getBusinessKey());
            // The table name comes from the first element of the form definition's
            // business-definition set; an empty set makes toArray()[0] throw, which the catch
            // turns into a 500.
            BusDefinition businessDefinition = (BusDefinition) proDefSet.getBusForm().getFormDef()
                    .getBusDefinitionSet().toArray()[0];
            BusEntity busEntity = businessDefinition.getBusEntity();
            // 业务表名
            String tableName = busEntity.getTableName();
            // The business key is returned as id next to the entity table name.
            jsonObject.put("tableName", tableName);
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得表单按钮信息数据出错", e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR)
                    .put("errorMessage", e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * 获取表单按钮跟列表数据详情信息数据(表单字段和按钮字段)
     *
     * @param proDefID 流程定义ID，（新建时使用 START状态），为0表示没有
     * @param userID   用户ID
     * @param taskID   任务ID, 为0表示没有
     * @param response http请求返回 
     */
    @RequestMapping(value = "biz/list/{proDefID}/{userID}/{taskID}/{userIdentity}", method = RequestMethod.GET)
    public ResponseEntity<String> bizList(@PathVariable("proDefID") String proDefID,
            @PathVariable("userID") String userID,
            @PathVariable("taskID") String taskID,
            @PathVariable("userIdentity") String userIdentity, HttpServletResponse response) {
        response.setHeader("Access-Control-Allow-Origin", "*");
        try {
        	//获取发起人名称
        	Staff staff =  (Staff) baseDao.get(Staff.class, userID);
        	String staffName = staff.getName();
        	// Same normalization as biz: "0" or empty taskID means a new record and is turned into
        	// null.
        	if("0".equals(taskID) || StringUtil.isEmpty(taskID)){
        		taskID = null;
        	}       	
        	//给用户隐藏域赋值用
        	JSONObject fieldObjectUser = new JSONObject();
        	JSONObject fieldObjectDept = new JSONObject();
            // json格式解析
            JSONObject jsonObject = new JSONObject();
            Map<String, Object> entityFieldValues = new ListOrderedMap();
            String taskDefKey = "";
            String busCode = "";
            String busTitle = "";
            String businessKey = "0";
            if (StringUtil.isNotEmpty(taskID)) {
                // 非起始节点获取业务实体字段值
                String taskProDefID = "";
                String proInstID = "";
                if (UserIdentity.ASSIGNEE.name().equals(userIdentity)) {
                    Task task = bpTaskService.getTask(taskID);
                    taskProDefID = task.getProcessDefinitionId();
                    proInstID = task.getProcessInstanceId();
                    taskDefKey = task.getTaskDefinitionKey();
                }
                // As in biz, a completed user's view moves to the instance's first active task
                // when one exists.
                if (UserIdentity.COMPLETEUSER.name().equals(userIdentity)) {
                    HistoricTaskInstance hisTaskInst = bpTaskService
                            .getHisTaskInst(taskID);
                    List<Task> tasks = bpTaskService.getTasksByProInstId(hisTaskInst.getProcessInstanceId());
                    if (tasks.isEmpty()) {
                        // 流程已结束，使用已办任务信息
                        taskProDefID = hisTaskInst.getProcessDefinitionId();
                        proInstID = hisTaskInst.getProcessInstanceId();
                        taskDefKey = hisTaskInst.getTaskDefinitionKey();
                    } else {
                        taskProDefID = tasks.get(0).getProcessDefinitionId();
                        proInstID = tasks.get(0).getProcessInstanceId();
                        taskDefKey = tasks.get(0).getTaskDefinitionKey();
                        // 查出审批人所在节点id
                        taskID = tasks.get(0).getId();
                    }
                }
                HistoricProcessInstance proInst = bpInstanceService.getHisProInstByProInstId(proInstID);
                businessKey = proInst.getBusinessKey();
                // 获取业务实体表数据
                entityFieldValues = BPSingleton.getBPMFormBusService().getEntityTableFieldValues(taskProDefID, taskDefKey, ProRunState.TASK.name(),
                        proInst.getBusinessKey());
                // 业务记录编码
                HistoricVariableInstanceEntity textValue =
                        bpInstanceService.getHisProInstVar(proInstID,
                                ProRun.BUSENTITYFIELDVALUECODE.getDescription());
                busCode = textValue == null ? "" : textValue.getTextValue();
                // 业务记录标题
                textValue = bpInstanceService.getHisProInstVar(proInstID,
                        ProRun.BUSENTITYTITLE.getDescription());
                if (textValue == null) {
                    textValue = bpInstanceService.getHisProInstVar(proInstID,
                            ProInfo.PROINSTDESC.getDescription());
                }
                busTitle = textValue == null ? "" : textValue.getTextValue();
            } else {
                // 获取没开始的第一个业务表单数据
                taskDefKey = bpDefinitionService.getFirstTaskDefKeyByProDefId(proDefID);
                //获取系统参数编码规则，生成业务编码
                busCode = proDefParamsSetService.getInitBusCode(proDefID, staffName);
            }
            
            // 表单业务实体字段值 json
            JSONArray jsonArrayObject = new JSONArray();
            // Unlike biz, bizEntity is an array in widget order, so fields sharing a column name
            // all stay, and hidden "_id" entries are appended last.
            jsonObject.put("bizEntity", jsonArrayObject);
            
            // 获取业务表单地址URL
            String formUrl = BPSingleton.getBPMFormBusService().getFormUrl(proDefID, taskDefKey, ProRunState.TASK.name());
            // 将URL地址中的id 替换为真实的 id
            formUrl = formUrl.replaceFirst("\\{id\\}", ("".equals(businessKey)) ? "0" : businessKey);
            jsonObject.put("formUrl", formUrl);
            jsonObject.put("businessKey", businessKey);
            jsonObject.put("busCode", busCode);
            jsonObject.put("busTitle", busTitle);
            
            ProDefSet proDefSet = proDefSetService.getProDefSet(proDefID);
            ProTaskSet proTaskSet = proDefSetService.getProTaskSet(proDefID, taskDefKey);
            //自定义表单添加字段
            if(FormType.ONLINE.equals(proDefSet.getFormType())){
                WidgetGroup  widgetGroupField= proDefSetAuthService.getWidgetGroup(proDefID, "field", 
                        String.valueOf(UserIdentity.ASSIGNEE.getOrdinal()), proTaskSet.getId());
                proDefSetAuthService.getWidgetsField(widgetGroupField, proDefSet); // 确保已经生成了字段的widget
                List<ProWidget> proWidgetsField = proDefSetAuthService.getProWidgetsField(widgetGroupField, proDefSet);
                for (ProWidget proWidget : proWidgetsField) {
                    JSONObject fieldObject = new JSONObject();
                    // 获取字段权限控制                    
                    String widgetRightMark = proDefSetAuthService.getWidgetRightMark(proDefID, UserIdentity.ASSIGNEE.getOrdinal(), 
                            "field", proWidget.getFormField().getId(), 
                            proDefID, "field", 
                            String.valueOf(UserIdentity.ASSIGNEE.getOrdinal()), proTaskSet.getId());
                    fieldObject.put("permission", widgetRightMark);
                    fieldObject.put("name", proWidget.getFormField().getBusField().getFieldName());
                    fieldObject.put("desc", proWidget.getFormField().getName());
                    fieldObject.put("order", proWidget.getFormField().getOrderCode());
                    // 判断流水号字段，查询是否生成流水号。
                    Object entityValue = entityFieldValues.get(fieldObject.get("name"));
                    String valueString = "";
                    if (null != entityValue){
                        valueString = String.valueOf(entityValue);
                    } else if (CtrlType.SN.equals(proWidget.getFormField().getCtrlType()) && null == entityValue) {
                        valueString = proDefParamsSetService.getInitBusCode(proDefID, ((Staff) baseDao.get(Staff.class,userID)).getName());
                    } else if (proWidget.getFormField().getBusField().getDefaultVal() != null) {
                        valueString = proWidget.getFormField().getBusField().getDefaultVal();
                    }                    
                    //设置字段值                    
                    fieldObject.put("val", valueString);
                    fieldObject.put("required", proWidget.getFormField().getBusField().isRequired() ? "1":"0");
                    // The "2" mark again enables the current-user, current-date and
                    // current-department values, with the same hidden-entry handling as biz.
                    if("2".equals(widgetRightMark)){
                        //如果是当前用户
                        if(CtrlType.CURUSER.equals(proWidget.getFormField().getCtrlType())){
                            fieldObject.put("val", AuthInfoUtil.getStaffName());
                            //添加隐藏域字段id_
                            if(StringUtil.isEmpty(taskID)){
                                //判断taskID为空的情况下，添加隐藏域字段id
                                fieldObjectUser.put("permission", "1");
                                fieldObjectUser.put("name", proWidget.getFormField().getBusField().getFieldName()+"_id");
                                fieldObjectUser.put("desc", proWidget.getFormField().getName()+"ID");
                                fieldObjectUser.put("order", "0");
                                fieldObjectUser.put("val", userID);
                                fieldObjectUser.put("required", "0");
                                fieldObject.put("val", ((Staff) baseDao.get(Staff.class,userID)).getName());
                            }                           
                        }
                        //如果是当前日期
                        if(CtrlType.CURDATE.equals(proWidget.getFormField().getCtrlType())){
                            //设置当前日期
                            fieldObject.put("val", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString());
                        }
                        //如果是当前部门
                        if(CtrlType.CURDEPT.equals(proWidget.getFormField().getCtrlType())){
                            fieldObject.put("val", bpmBaseService.getDepartmentByCurrentUserId(AuthInfoUtil.getStaffID()).getName());
                            //设置值
                            fieldObject.put("options", bpmBaseService.getCurrentDepts(AuthInfoUtil.getStaffID()));
                            //添加隐藏域字段id_
                            if(StringUtil.isEmpty(taskID)){
                                //判断taskID为空的情况下，添加隐藏域字段id
                                fieldObjectDept.put("permission", "1");
                                fieldObjectDept.put("name", proWidget.getFormField().getBusField().getFieldName()+"_id");
                                fieldObjectDept.put("desc", proWidget.getFormField().getName()+"ID");
                                fieldObjectDept.put("order", "0");
                                String departmentId = ((Staff) baseDao.get(Staff.class,userID)).getDepartmentId();
                                fieldObjectDept.put("val", departmentId);
                                fieldObjectDept.put("required", "0");
                                fieldObject.put("val", ((Department) baseDao.get(Department.class,departmentId)).getName());
                            }                           
                        }
                    }
                    // Appended rather than keyed, so the client receives fields in proWidgetsField
                    // order.
                    jsonArrayObject.put(fieldObject);   
                }
                //添加隐藏域字段
                if(StringUtil.isEmpty(taskID)){
                    // Both hidden entries are appended together after all fields, and only when
                    // each was filled.
                    if(fieldObjectUser.length() != 0 && fieldObjectDept.length() != 0){
                        jsonArrayObject.put(fieldObjectUser);
                        jsonArrayObject.put(fieldObjectDept);                           
                    }
                }
                jsonObject.put("bizEntity", jsonArrayObject);
            }               
            //获取流程按钮
            WidgetGroup  widgetGroupButton= proDefSetAuthService.getWidgetGroup(proDefID, "button", 
                    String.valueOf(UserIdentity.valueOf(userIdentity).getOrdinal()), proTaskSet.getId());
            // Buttons follow the path identity as in biz, with the same ordinal-plus-100 access
            // lookup.
            AccessWidgetForm accessWidgetForm = widgetPermissionOuterService.getAccessWidgetForm(UserIdentity.valueOf(userIdentity)
                    .getOrdinal() + 100, widgetGroupButton.getId());
            List<String> fieldList = accessWidgetForm.getEditIdList();
            JSONArray buttonArray = new JSONArray();
            for(String widgetId : fieldList){
                JSONObject buttonObject = new JSONObject();
                buttonObject.put("ID",((Widget) baseDao.get(Widget.class,widgetId)).getWidgetName());
                buttonObject.put("name",((Widget) baseDao.get(Widget.class,widgetId)).getName());
                buttonArray.put(buttonObject);
            }      
            jsonObject.put("buttonList", buttonArray);
            return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获得表单按钮信息数据出错", e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode",
                    HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage",
                    e.getMessage());
            return new ResponseEntity<String>(jsonObject.toString(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
	 * 提交表单数据，进入下一流程
	 * @param bizEntity 实体json字符串
	 * @param flowVars 流程变量json字符串
	 * @param userID 用户ID  
	 * @param proDefID 流程定义ID（可选，可为空）
	 * @param proDefKey 流程定义key（可选，可为空）
	 * @param taskID 任务ID（可选，可为空）
	 * @param buttonID 按钮ID
	 * @param response http请求返回
	 * @throws JSONException 异常
	 */
	@RequestMapping(value = "submit", method=RequestMethod.PUT)
	public ResponseEntity<String> submit( 
			@RequestParam(value="bizEntity", required=false) String bizEntity, 
			@RequestParam(value="flowVars", required=false) String flowVars, 
			@RequestParam(value="userID", required=false) String userID, 
			@RequestParam(value="proDefID", required=false) String proDefID, 
			@RequestParam(value="proDefKey", required=false) String proDefKey, 
			@RequestParam(value="taskID", required=false) String taskID,
			@RequestParam(value="buttonID", required=false) String buttonID,
			HttpServletResponse response) throws JSONException {
		 response.setHeader("Access-Control-Allow-Origin", "*");
		try {
			//如果流程定义id为空，根据key查询流程定义id
			if("0".equals(proDefID) || StringUtil.isEmpty(proDefID)){
				// When proDefID is "0" or empty, proDefKey is needed to resolve the definition and
				// its ID is taken from getProDefByKey.
				proDefID = bpDefinitionService.getProDefByKey(proDefKey).getId();
			}
			//将bizEntity数据解析为json对象
			JSONObject bizObject = new JSONObject(bizEntity);
			JSONObject jsonObjectReturn = new JSONObject();
			String businessKey= "";
	        String busEntityFieldValueCode= "";
	        String busId = "";
	        String taskDefKey = "";
	        // With no task the record is new: busId "0" makes putTable generate a key. Otherwise
	        // busId is the business key of the task's running instance and taskDefKey the task's
	        // node.
	        if("0".equals(taskID) || StringUtil.isEmpty(taskID)){
	        	busId = "0";
           }else{
	        	Task task = bpTaskService.getTask(taskID);
                busId = bpInstanceService.getProInstByProInstId(task.getProcessInstanceId()).getBusinessKey();
                taskDefKey = task.getTaskDefinitionKey();
	        }
			// The form type decides where the business key, title and code come from.
			ProDefSet proDefSet = proDefSetService.getProDefSet(proDefID);
			JSONObject putTableReturnJsonObject = new JSONObject();
			//自定义表单
			if(FormType.ONLINE.equals(proDefSet.getFormType())){
				//执行保存表单数据操作
				ResponseEntity<String>  responseEntity = putTable(bizEntity, userID, proDefID, taskID, busId);
				//获取返回json值
		        putTableReturnJsonObject = new JSONObject(responseEntity.getBody());
			}else{
				//其他表单类型，直接使用提交的业务信息
				putTableReturnJsonObject.put("businessKey", bizObject.getString("id"));
				// Non-online forms must send id, busTitle and busCode inside bizEntity; getString
				// throws JSONException when one is missing, which gives a 500.
				putTableReturnJsonObject.put("busEntityTitle", bizObject.getString("busTitle"));
				putTableReturnJsonObject.put("busEntityFieldValueCode", bizObject.getString("busCode"));
			}
			// For online forms putTable is called as a plain method; when it returns its error
			// body (for example 400 after failed validation) there is no businessKey, so get
			// throws and the request ends in the catch with a 500.
			businessKey = putTableReturnJsonObject.get("businessKey").toString();
			// The workflow is started only for a new record; for an existing task nothing is
			// completed here and only the task details and next-node list are returned.
			if(StringUtil.isEmpty(taskID) || "0".equals(taskID)){
				//开始工作流
				JSONObject startWorkFlowReturnJsonObject = wfProRunRESTService.startWorkFlow(proDefID, userID, 
						putTableReturnJsonObject.get("busEntityTitle").toString(), 
						putTableReturnJsonObject.get("busEntityFieldValueCode").toString(), businessKey, flowVars);
				// taskID now names the task created by startWorkFlow, so the task lookup below
				// works the same for new and existing records.
				taskID = startWorkFlowReturnJsonObject.get("task_id").toString();
	            // The code returned by startWorkFlow is written back into the saved row so its
	            // serial-number columns hold that value.
	            busEntityFieldValueCode = startWorkFlowReturnJsonObject.get("busEntityFieldValueCode").toString();
	            List<FormField> formFields = null;
	         	formFields = proDefSetService.getFormFields(proDefSet, CtrlType.SN);
	    		// Every SN field gets the same code; taskDefKey is still "" here because it is
	    		// only set when a task was supplied.
	    		for (FormField formField : formFields) {
	    			//更新流水号
	    			BPSingleton.getBPMFormBusService().setEntityTableFieldValue(proDefID, taskDefKey,ProRunState.TASK.name(), 
	    					businessKey, formField.getBusField().getFieldName(),busEntityFieldValueCode);
	    		}
			}
			//返回信息存入json字符串中
			Task task = bpTaskService.getTask(taskID);
			// The response describes the current task by ID, node key and name, followed by the
			// definition ID.
			JSONObject taskObject = new JSONObject();
			taskObject.put("taskID", taskID);	
			taskObject.put("taskDefID", task.getTaskDefinitionKey());
			taskObject.put("name", task.getName());			
			jsonObjectReturn.put("task", taskObject);
			jsonObjectReturn.put("proDefID", proDefID);
			//获取提交后 任务列表
			JSONObject jsonObject = wfProRunRESTNodeUserService.getNextTaskDefList(proDefID, taskID, businessKey, userID, buttonID);
			// nextTaskDefList and nextTaskShowType come from the node-user service for this task
			// and button; getJSONArray throws when the list is absent.
			jsonObjectReturn.put("nextTaskDefList", jsonObject.getJSONArray("nextTaskDefList"));
			jsonObjectReturn.put("nextTaskShowType", jsonObject.getString("nextTaskShowType"));
			return new ResponseEntity<String>(jsonObjectReturn.toString(), HttpStatus.OK);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("修改表单数据出现错误", e);
			HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
			// A Hibernate ObjectNotFoundException as the cause maps to 404, anything else to 500;
			// errorMessage holds e.toString(), which includes the exception class name.
			if (e.getCause() instanceof ObjectNotFoundException) {
				status = HttpStatus.NOT_FOUND;
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode", status)
					.put("errorMessage", e.toString());
			return new ResponseEntity<String>(jsonObject.toString(), status);
		}
	}
	
	 /**
     * 提交表单数据，回退进入下一级流程
     * @param bizEntity 实体json字符串
     * @param flowVars 流程变量json字符串
     * @param userID 用户ID
     * @param taskID 任务ID（可选，可为空）
     * @param opinion 意见（可选，可为空）
     * @param buttonID 按钮ID (可选，可为空)
     * @param destination 回退节点名称(可选，可为空)
     * @param response http请求返回
     * @throws JSONException 异常
     */
    @RequestMapping(value = "submitBack", method=RequestMethod.PUT)
    public ResponseEntity<String> submitBack( 
            @RequestParam(value="bizEntity", required=false) String bizEntity, 
            @RequestParam(value="flowVars", required=false) String flowVars, 
            @RequestParam(value="userID", required=false) String userID,             
            @RequestParam(value="taskID", required=false) String taskID,
            @RequestParam(value="opinion", required=false) String opinion,
            @RequestParam(value="buttonID", required=false) String buttonID,
            @RequestParam(value="destination", required=false) String destination,
            HttpServletResponse response) throws JSONException {
         response.setHeader("Access-Control-Allow-Origin", "*");
        try {
            //返回给页面的json值
            JSONObject jsonObjectReturn = new JSONObject();
            //按钮为空或者等于再次处理按钮时才执行
            if(ProBaseOpera.ReturnAgainHandle.name().equals(buttonID) || StringUtil.isEmpty(buttonID)){
                // Runs only for an empty buttonID or ReturnAgainHandle; any other button returns
                // 200 with an empty JSON object and changes nothing.
                Task task = bpTaskService.getTask(taskID);
                //获取流程定义对象
                ProcessDefinition proDef = bpDefinitionService.getProDefByProDefId(task.getProcessDefinitionId());
                //按钮设置为再次处理
                buttonID = ProBaseOpera.ReturnAgainHandle.name();
                //初始化变量
                JSONObject submitReturnJsonObject = new JSONObject();
                // Saving and the next-node lookup are delegated to submit, using the task's own
                // definition ID and key and buttonID forced to ReturnAgainHandle. When submit
                // returns its error body there is no nextTaskDefList, so getJSONArray throws and
                // this request answers 500.
                ResponseEntity<String>  responseEntity = submit(bizEntity, flowVars, userID, 
                        task.getProcessDefinitionId(), proDef.getKey(), taskID, buttonID, response);
                //获取提交表单后，返回的下一节点json值
                submitReturnJsonObject = new JSONObject(responseEntity.getBody());
                //获取下一节点列表
                JSONArray jsonArrayNextTaskDefList = submitReturnJsonObject.getJSONArray("nextTaskDefList");
                //获取第一个节点
                JSONObject jsonObject = jsonArrayNextTaskDefList.getJSONObject(0);
                //选择 destination节点
                if(!StringUtil.isEmpty(destination)){
                    // destination is compared with each node's name; with no match, or no
                    // destination, the first node stays selected, and an empty list already failed
                    // at getJSONObject(0). Example: nodes Draft and Review with destination
                    // "Review" pick Review, "Archive" keeps Draft. The chosen node's first listed
                    // user becomes the assignee passed to complete together with flowVars and
                    // opinion.
                    for (int i = 0; i < jsonArrayNextTaskDefList.length(); i++) {
                        if(destination.equals(jsonArrayNextTaskDefList.getJSONObject(i).getString("name"))){
                            // break keeps the first match when several nodes share the same name.
                            jsonObject = jsonArrayNextTaskDefList.getJSONObject(i);
                            break;
                        }
                    }
                }                    
                //获取node下的人员，可能会有多个，取第一个
                JSONObject taskUserList = wfProRunRESTNodeUserService.getTaskUserList(userID, taskID, jsonObject.getString("taskDefID"), buttonID);
                //获取执行人
                String assignee = taskUserList.getJSONArray("userList").getJSONObject(0).getString("ID");
                //完成工作流操作，回退到对应节点
                jsonObjectReturn = wfProRunRESTService.complete(userID, taskID, buttonID, jsonObject.getString("taskDefID"), assignee, flowVars, opinion);
            }            
            //返回回退动作后的结果
            return new ResponseEntity<String>(jsonObjectReturn.toString(), HttpStatus.OK);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("修改表单数据出现错误", e);
            HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
            if (e.getCause() instanceof ObjectNotFoundException) {
                status = HttpStatus.NOT_FOUND;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("statusCode", status)
                    .put("errorMessage", e.toString());
            return new ResponseEntity<String>(jsonObject.toString(), status);
        }
    }
    
	/**
	 * 保存表单数据
	 * @param tableFieldValues 保存字段值json字符串
	 * @param userId 用户ID
	 * @param proDefId 流程定义ID
	 * @param taskId 任务ID
	 * @param busId 业务ID
	 * @return 保存结果json（流程标题、业务编码、业务主键）
	 * @throws JSONException 异常
	 */
	@RequestMapping(value = "update", method=RequestMethod.PUT)
	public ResponseEntity<String> putTable(
			@RequestParam(value="tableFieldValues", required=false) String tableFieldValues, 
			@RequestParam(value="userId", required=false) String userId, 
			@RequestParam(value="proDefId", required=false) String proDefId, 
			@RequestParam(value="taskId", required=false) String taskId, 
			@RequestParam(value="busId", required=false) String busId) throws JSONException {
		try {
			// Set when a new key is generated; it selects INSERT rather than UPDATE further down.
			Boolean busIdIsNull = false;
			// tableFieldValues must be a JSON object keyed by column names; null or unparsable
			// text throws and yields a 500.
			JSONObject jsonObject = new JSONObject(tableFieldValues);
			//获取流程定义对象
			String curProRunState = ProRunState.TASK.name();
			String taskDefKey = "";
            List<FormField> formFields = null;
            String proDefKey = "";
			if(StringUtil.isEmpty(taskId) || "0".equals(taskId)){
				//流程未启动
				curProRunState = ProRunState.START.name();
				//获取起始的第一个业务表单定义Key
	            taskDefKey = bpDefinitionService.getFirstTaskDefKeyByProDefId(proDefId);
	            // Without a task the first node and the definition's key are used; the key goes
	            // into userDataMap for validation.
	            proDefKey = bpDefinitionService.getProDefByProDefId(proDefId).getKey();
			}else{
				//流程已启动，根据任务ID获得任务
	            Task task = bpTaskService.getTask(taskId);
	            taskDefKey = task.getTaskDefinitionKey();
	            proDefKey = bpDefinitionService.getProDefByProDefId(task.getProcessDefinitionId()).getKey();
			}
			// A "0" or empty busId gets a new 32-character key: a random UUID with its four
			// hyphens removed, e.g. 123e4567-e89b-12d3-a456-426614174000 becomes
			// 123e4567e89b12d3a456426614174000.
			if("0".equals(busId) || StringUtil.isEmpty(busId)){
			   busId = StringUtils.remove(UUID.randomUUID().toString(), '-');
			   busIdIsNull = true;
		    }
            //保存表单操作
            ProDefSet proDefSet = proDefSetService.getProDefSet(proDefId);
            // The target table is the entity of the first business definition of the bound form
            // definition; an empty set throws and returns 500.
            BusDefinition bd = (BusDefinition) proDefSet.getBusForm().getFormDef()
                    .getBusDefinitionSet()
                    .toArray()[0];
            BusEntity busEntity = bd.getBusEntity();
            String tableName = busEntity.getTableName();
            // All form fields of the definition are walked; fields missing from the submission are
            // skipped, except BUSLINK fields, which are always written.
            formFields = proDefSetService.getFormFields(proDefSet);
            StringBuilder fieldNames = new StringBuilder();
            // fieldNames builds the column list "(col1,col2,...," and is closed later with
            // "busEntityID,id)".
            fieldNames.append("(");
            Object[] fieldValues = ArrayUtils.EMPTY_OBJECT_ARRAY;
            StringBuffer paramsWen = new StringBuffer();
            // Placeholders start with two "?" for busEntityID and id, one more is added per
            // written field, and the trailing comma is cut before the INSERT. Example: two fields
            // give "?,?,?,?" for columns (f1,f2,busEntityID,id), matched positionally by values
            // f1, f2, entity ID, busId.
            paramsWen.append("?,?,");
            // userDataMap collects proDefKey and every written value; it is used for validation
            // and later for reading back title and code.
            Map<String, Object> userDataMap = new ListOrderedMap();
            // 流程定义key
            userDataMap.put("proDefKey", proDefKey);
            //声明字段列表
            List<String> fieldNameList = new ArrayList<String>();
            for (FormField formField : formFields) {
                String name = formField.getBusField().getFieldName();
                FieldDataType type = formField.getType();
                Object value = null;
                // BUSLINK fields ignore any submitted value and store an HTML anchor whose link is
                // the field default plus id, tableName and fieldName parameters. Example: default
                // "view.do", busId "ab", table T, field pic give
                // view.do?id=ab&tableName=T&fieldName=pic.
                if (CtrlType.BUSLINK.equals(formField.getCtrlType())) {
                    value = formField.getBusField().getDefaultVal()
                            + "?id=" + busId
                            + "&tableName=" + tableName
                            + "&fieldName=" + name;
                    value = "<a href=\"javascript:void(0);\" onclick=\"viewPicture('" + value
                            + "')\" title=\"点击查看\">点击查看</a>";
                }else{
                	//未提交的字段跳过
                	if (jsonObject.opt(name) == null) {
                		// opt returns null for a missing key, so only columns present in the
                		// submission are written and the rest keep their current values on UPDATE.
                		continue;
                	}
                	// The value is split on ";" and rejoined with "," for string, date and other
                	// types, e.g. "a;b" becomes "a,b"; numeric fields use only the first part.
                	String[] paraValue = String.valueOf(jsonObject.get(name)).split(";");
	                if (FieldDataType.STRING.equals(type)) {
	                    value = StringUtils.join(paraValue,",");
	                }else if(FieldDataType.INT.equals(type) && ArrayUtils.isNotEmpty(paraValue)){
	                	// INT fields read digitalFormat.decimalValue from the field's config JSON.
	                	// With "0" the first part is parsed as an int (empty gives 0, non-numeric
	                	// text throws and returns 500). Otherwise it is parsed as a double, with
	                	// 0.0 for empty or unparsable input, e.g. "12.5;x" gives 12.5.
	                	JSONObject configObject = new JSONObject(formField.getConfigJSON());
			        	JSONObject jObject = configObject.getJSONObject("digitalFormat");
	                    if (jObject.getString("decimalValue").equals("0")) {
	                        value = StringUtil.isNotEmpty(paraValue[0]) ? Integer.parseInt(paraValue[0]) : 0;
	        			}else{
	        				if(StringUtil.isEmpty(paraValue[0])){
	        					value = 0d;
	        				}else{
	        					try {
		        					value = Double.parseDouble(paraValue[0]);
	        					} catch(Exception e){
	        						value = 0d;
	        					}
	        				}
	        			}
	                }else if (FieldDataType.DATE.equals(type)) {
	                    value = StringUtils.join(paraValue,",");
	                    // An empty joined date becomes null so the column receives SQL NULL
	                    // instead of an empty string.
	                    if(StringUtil.isEmpty(String.valueOf(value))){
	                        value = null;
	                    }
	                }else {
	                    value = StringUtils.join(paraValue,",");
	                }
                }
                // Column, value and placeholder are appended in the same step so their positions
                // stay aligned.
                fieldNames.append(name).append(",");
                fieldValues = ArrayUtils.add(fieldValues, value);
                paramsWen = paramsWen.append("?").append(",");
                //存入userDataMap用于校验
                userDataMap.put(name, value);
                // fieldNameList supplies the SET clause of the UPDATE in the same order as
                // fieldValues.
                fieldNameList.add(name);
            }
            // When validation rejects the data nothing is written and a 400 with "Data errors." is
            // returned.
            boolean isRight = bpmBusinessService.validationUserFormData(userDataMap);
            if (isRight){
				String startBpmRun = "0";
                if ("0".equals(startBpmRun)) {
                    //保存business表数据
                    fieldNames.append("busEntityID,id)");
                    // Removes the trailing comma so the placeholder count equals the written
                    // columns plus busEntityID and id.
                    paramsWen = paramsWen.deleteCharAt(paramsWen.length()-1);
                    JdbcTemplate jdbcTemplate = BPSingleton.getJdbcTemplateInstance();
                    StringBuffer sqlString = new StringBuffer();
                    // A generated key means INSERT: the entity ID and busId are appended last to
                    // match the column list, then a second statement sets CREATEUSER and
                    // CREATETIME on that id.
                    if(busIdIsNull){
                        // 给SQL语句添加业务主键标识
                        fieldValues =
                                ArrayUtils.add(fieldValues, busEntity.getId());
                        fieldValues = ArrayUtils.add(fieldValues, busId);
                        sqlString = sqlString.append("insert into " + tableName + " "
                                + fieldNames + " values(" + paramsWen + ")");
                        //插入业务数据
                        jdbcTemplate.update(sqlString.toString(), fieldValues);
                        //修改创建人和创建时间
                        String sql = "update "+tableName+" set CREATEUSER=?,CREATETIME=? where id=?";
                        // Timestamps are stored as "yyyy-MM-dd HH:mm:ss" strings formatted in the
                        // server's default time zone.
                        jdbcTemplate.update(sql, new Object[]{userId, 
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString(),busId});
                    }else{
                        //更新
                        sqlString = sqlString.append("update "+tableName+" set ");  
                        // An existing key means UPDATE of only the submitted columns, e.g. "update
                        // T set a=?,b=? where id=?", with busId appended as the last parameter;
                        // busEntityID is left as it is.
                        for(String fieldName : fieldNameList){
                            sqlString.append(fieldName + "=?,");                          
                        }
                        // Drops the comma after the last assignment before the WHERE clause is
                        // added.
                        sqlString = sqlString.deleteCharAt(sqlString.length() - 1);
                        sqlString.append(" where id=?");
                        fieldValues =
                                ArrayUtils.add(fieldValues, busId);
                        jdbcTemplate.update(sqlString.toString(), fieldValues);
                       //修改人和修改时间
                        String sql = "update "+tableName+" set UPDATEUSER=?,UPDATETIME=? where id=?";
                        // UPDATEUSER and UPDATETIME are written by a separate statement after the
                        // data update, keyed by the same id.
                        jdbcTemplate.update(sql, new Object[]{userId, 
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString(),busId});
                    }                    
                }
                //返回流程标题和业务编码所用
				JSONObject jsonObjectReturn = new JSONObject();
				// Title and code are read from userDataMap under the column of the first TITLE and
				// the first SN form field; when either control type has no field, get(0) throws
				// after the row was already written and the catch answers 500.
				jsonObjectReturn.put("busEntityTitle", userDataMap.get(proDefSetService.getFormFields(proDefSet, CtrlType.TITLE).get(0).getBusField().getFieldName()));
				jsonObjectReturn.put("busEntityFieldValueCode", userDataMap.get(proDefSetService.getFormFields(proDefSet, CtrlType.SN).get(0).getBusField().getFieldName()));
				// businessKey is the existing or newly generated busId; submit reads it to start
				// the process and to update serial-number columns.
				jsonObjectReturn.put("businessKey", busId);
				return new ResponseEntity<String>(jsonObjectReturn.toString(), HttpStatus.OK);
            }
            JSONObject errorObject = new JSONObject();
	        errorObject.put("statusCode", HttpStatus.BAD_REQUEST)
	                .put("errorMessage", "Data errors.");
	        return new ResponseEntity<String>(errorObject.toString(), HttpStatus.BAD_REQUEST);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("修改表单数据出现错误", e);
			HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
			if (e.getCause() instanceof ObjectNotFoundException) {
				status = HttpStatus.NOT_FOUND;
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode", status)
					.put("errorMessage", e.toString());
			return new ResponseEntity<String>(jsonObject.toString(), status);
		}
	}

	
}
