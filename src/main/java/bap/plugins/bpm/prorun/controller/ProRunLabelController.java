/*
 * Spring MVC controller that builds the tabbed workflow page for a process definition or running
 * instance, and serves the tracking-report views. showBPMLabelDetail and showBPMLabelCompleteUser
 * look up the historic instance and its active tasks, resolve a form URL with the business id
 * substituted, and pass a URL-encoded query on to showBPMLabel or to /prorun/main/main.
 * showBPMLabel fills the model with tab descriptors, editable field metadata resolved through
 * widget permissions, the form use type and, when a finish URL is present, business table values.
 * The tracking tab's URL points at bpmWorkFlowTrack_list_show, while the count, data and no-data
 * endpoints serve tracking data, the last two through one list fragment. Returned view names are
 * prefixed with jspPath, except the forward in showBPMLabelCompleteUser.
 */
package bap.plugins.bpm.prorun.controller;

import bap.core.controller.BaseController;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.FormViewType;
import bap.plugins.bpm.prodefset.domain.enums.UserIdentity;
import bap.plugins.bpm.prodefset.service.ProDefSetAuthService;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.plugins.bpm.prorun.service.BPMFormService;
import bap.plugins.bpm.prorun.service.ProRunLabelService;
import bap.pp.core.widget.domain.Widget;
import bap.pp.core.widget.domain.WidgetGroup;
import bap.pp.core.widget.service.WidgetPermissionOuterService;
import bap.pp.dict.form.AccessWidgetForm;
import bap.util.AuthInfoUtil;
import bap.util.StringUtil;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.map.ListOrderedMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 标签控制器
 */
@Controller
@RequestMapping(value = "/prorun/label")
public class ProRunLabelController extends BaseController {

    @Autowired
    private BPDefinitionService bpDefinitionService;
    @Autowired
    private BPInstanceService bpInstanceService;
    @Autowired
    private BPTaskService bpTaskService;
    @Autowired
    private BPMFormService bpmFormService;
    @Autowired
    private ProDefSetService proDefSetService;
    @Autowired
    private ProDefSetAuthService proDefSetAuthService;
    @Autowired
    private WidgetPermissionOuterService widgetPermissionOuterService;
    @Autowired
    private ProRunLabelService proRunLabelService;
    /**
     * Prefix prepended to every JSP view name this controller returns, so the views resolve under
     * the bpm/prorun/workflow/ folder.
     */
    private String jspPath = "bpm/prorun/workflow/";
    private String requestMapping = "prorun/label";

    /**
     * 显示BPM标签页
     *
     * @param map                           map
     * @param proDefId                      流程定义标识:创建流程时需要
     * @param proInstId                     流程实例标识
     * @param executionId                   执行标识
     * @param taskId                        任务标识
     * @param bpmProDefUserIdentitySetId    流程身份设置标识
     * @param bpmTaskSetId                  流程任务设置标识
     * @param bpmProDefFormSetFinishUrl     流程表单设置完成URL
     * @param returnMenu                    是否含有返回按钮
     * @param curProRunState                当前流程运行的状态
     * @param businessKey                   实体标识
     * @return java.lang.String
     */
    @RequestMapping(value = "showBPMLabel")
    public String showBPMLabel(Map<String, Object> map,
                               @RequestParam(value = "proDefId", required = false) String proDefId,
                               @RequestParam(value = "proInstId", required = false) String proInstId,
                               @RequestParam(value = "executionId", required = false) String executionId,
                               @RequestParam(value = "taskId", required = false) String taskId,
                               @RequestParam(value = "bpmProDefUserIdentitySetId", required = false) String bpmProDefUserIdentitySetId,
                               @RequestParam(value = "bpmTaskSetId", required = false) String bpmTaskSetId,
                               @RequestParam(value = "bpmProDefFormSetFinishUrl", required = false) String bpmProDefFormSetFinishUrl,
                               @RequestParam(value = "returnMenu", required = false) String returnMenu,
                               @RequestParam(value = "bpUserIdentity", required = false) String bpUserIdentity,
                               @RequestParam(value = "curProRunState", required = false) String curProRunState,
                               @RequestParam(value = "businessKey", required = false) String businessKey) {
        proDefSetService.getProDefSet(proDefId);
        map.put("proDefId", proDefId);
        map.put("bpmProDefUserIdentitySetId", bpmProDefUserIdentitySetId);
        map.put("bpmTaskSetId", bpmTaskSetId);
        // 获取workFLowForm相关的参数
        map.put("proDefWorkFlowFormWidgetId", FormViewType.WorkFLowForm.ordinal());
        map.put("proDefWorkFlowFormWidgetName", FormViewType.WorkFLowForm.name());
        map.put("proDefWorkFlowFormName", FormViewType.WorkFLowForm.getDescription());
        map.put("proDefWorkFlowFormFormViewSetId", FormViewType.WorkFLowForm.ordinal());

        map.put("proInstId", proInstId);
        map.put("executionId", executionId);
        map.put("taskId", taskId);
        map.put("businessKey", businessKey);

        // This list is put into the model without any entries being added, so the template-office
        // tab receives an empty list.
        List<String[]> bpmTemplateOfficeLabelList = new ArrayList<String[]>();
        List<String[]> bpmGraphicMonitoringLabelList = new ArrayList<String[]>();
        List<String[]> bpmWorkFLowTrackLabelList = new ArrayList<String[]>();
        //未发起时显示流程图
        String graphicMonitoringURL = (proInstId != null) && !proInstId.isEmpty() ? "/pro_play/show_diagram?proInsId=" + proInstId + "&templateJPG=1"
                : "/rest/prodef/resource/read?proDefID=" + proDefId + "&resourceType=image";//获取流程资源
        // The graphic tab descriptor has six slots: ordinal, enum name, description, URL,
        // proInstId, ordinal again; the page reads tabs by these positions.
        bpmGraphicMonitoringLabelList.add(new String[]{String.valueOf(FormViewType.GraphicMonitoring.ordinal()), FormViewType.GraphicMonitoring.name(),
                FormViewType.GraphicMonitoring.getDescription(), graphicMonitoringURL, proInstId, String.valueOf(FormViewType.GraphicMonitoring.ordinal())});
        //流程跟踪
        String workFlowTrackURL = "/prorun/label/bpmWorkFlowTrack_list_show?proInstId=" + proInstId;
        // The track tab descriptor has five slots, without the proInstId slot, so its trailing
        // ordinal sits at index 4 rather than 5.
        bpmWorkFLowTrackLabelList.add(new String[]{String.valueOf(FormViewType.WorkFlowTrack.ordinal()), FormViewType.WorkFlowTrack.name(), FormViewType.WorkFlowTrack.getDescription(), workFlowTrackURL, String.valueOf(FormViewType.WorkFlowTrack.ordinal())});
        map.put("bpmTemplateOfficeLabelList", bpmTemplateOfficeLabelList);
        map.put("bpmGraphicMonitoringLabelList", bpmGraphicMonitoringLabelList);
        map.put("bpmWorkFLowTrackLabelList", bpmWorkFLowTrackLabelList);
        map.put("bpUserIdentity", bpUserIdentity);


        // 以窗口打开
        map.put("windowShowMode", "open");

        if (StringUtil.isNotEmpty(bpmProDefFormSetFinishUrl)) {
            // The incoming finish URL is expected to end with "?" or "&", as showBPMLabelDetail
            // prepares it; for example "form?x=1&" becomes
            // "form?x=1&proDefId=P&proInstId=I&executionId=I&taskId=" when taskId is null.
            bpmProDefFormSetFinishUrl = bpmProDefFormSetFinishUrl + "proDefId=" + proDefId + "&" + "proInstId=" + proInstId + "&" + "executionId=" + executionId +
                    "&" + "taskId=" + (taskId == null ? "" : taskId);
        }
        map.put("bpmProDefFormSetFinishUrl", bpmProDefFormSetFinishUrl);
        map.put("returnMenu", returnMenu);
        // The operation bar is loaded only when no returnMenu parameter was sent; any value, even
        // empty, disables it.
        map.put("isLoadBpmOpera", returnMenu == null ? true : false);

        // Only the ASSIGNEE identity may save office files; the comparison against a constant
        // means a null bpUserIdentity simply yields false.
        map.put("saveOfficeFile", UserIdentity.ASSIGNEE.name().equals(bpUserIdentity));

        // When no task set id is passed in, it is derived here because the field permissions and
        // the form type below both need one.
        if (StringUtil.isEmpty(bpmTaskSetId)) {
            if ((proInstId != null) && !proInstId.isEmpty()) {
                //如果已经发起则使用当前节点去截取字段
                List<Task> tasks = bpTaskService.getTasksByProInstId(proInstId);
                // equals on an empty list matches any empty list, and the null check catches a
                // missing result; either way the instance has no active task and the definition's
                // first task node is used instead.
                if (Collections.EMPTY_LIST.equals(tasks) || tasks == null) {
                    bpmTaskSetId = proDefSetService.getProTaskSet(proDefId, bpDefinitionService.getFirstTaskDefKeyByProDefId(proDefId)).getId();
                } else {
                    // With several active tasks, only the first returned task's node decides the
                    // task set.
                    bpmTaskSetId = proDefSetService.getProTaskSet(proDefId, tasks.get(0).getTaskDefinitionKey()).getId();
                }
            } else {
                //如果没有发起则使用开始节点去截取字段
                bpmTaskSetId = proDefSetService.getProTaskSet(proDefId, bpDefinitionService.getFirstTaskDefKeyByProDefId(proDefId)).getId();
            }
        }
        // UserIdentity.valueOf requires bpUserIdentity to be the exact name of a constant; a null
        // or unknown value throws before any permission lookup, so callers must always send it.
        WidgetGroup widgetGroupField = proDefSetAuthService.getWidgetGroup(proDefId, "field", "" + UserIdentity.valueOf(bpUserIdentity).getOrdinal(), bpmTaskSetId);
        // The owner type is the identity ordinal plus 100, the same offset showBPMLabelDetail
        // sends as ownerType, so both paths address the same permission owner.
        AccessWidgetForm accessWidgetForm = widgetPermissionOuterService.getAccessWidgetForm(UserIdentity.valueOf(bpUserIdentity).getOrdinal() + 100, widgetGroupField.getId());
        // Only widgets the identity may edit are collected here; read-only and hidden fields are
        // not sent to the page.
        List<String> fieldList = accessWidgetForm.getEditIdList();

        JSONArray jsonArray  = new JSONArray();

        // Each editable widget becomes {fieldName: widget name, fieldDesc: display name}; an empty
        // edit list gives an empty JSON array.
        for (String widgetId : fieldList) {
            JSONObject jsonObject =  new JSONObject();
            jsonObject.put("fieldName",((Widget)baseDao.get(Widget.class,widgetId)).getWidgetName());
            jsonObject.put("fieldDesc",((Widget)baseDao.get(Widget.class,widgetId)).getName());
            jsonArray.put(jsonObject);
        }
        map.put("editFieldJson", jsonArray);

        //获取节点的表单类型
        String taskKey = ((ProTaskSet) baseDao.get(ProTaskSet.class, bpmTaskSetId)).getTaskKey();
        map.put("bpFormUseType", BPSingleton.getBPMFormBusService().getBpFormUseType(proDefId, taskKey, curProRunState));

        //完成表单，如果配置的是web自定义表单，本地无法取到busOnlineTableDataFinish数据；取数语句写在如果出现异常时，程序不会中断
        map.put("busOnlineTableDataFinish", new JSONObject(new ListOrderedMap()));
        boolean isExistsBusOnlineTableDataFinish = false;
        map.put("isExistsBusOnlineTableDataFinish", isExistsBusOnlineTableDataFinish);
        // Business table values are fetched only when a finish URL exists; any exception leaves
        // the empty default and a false flag rather than failing the page.
        if (StringUtil.isNotEmpty(bpmProDefFormSetFinishUrl)) {
            try {
                Map<String, Object> busTableData = BPSingleton.getBPMFormBusService().getEntityTableFieldValues(proDefId, taskKey, curProRunState, businessKey);
                map.put("busOnlineTableDataFinish", new JSONObject(busTableData));
                isExistsBusOnlineTableDataFinish = true;
            } catch (Exception e) {
                //无法取到，BusOnline前端代码做处理
                isExistsBusOnlineTableDataFinish = false;
            }
            map.put("isExistsBusOnlineTableDataFinish", isExistsBusOnlineTableDataFinish);
        }

        //WEBOFFICE加载模式：宏文本,默认从后台添加
        map.put("macrosDatas", bpmFormService.getMacrosDatas(AuthInfoUtil.getStaffID()));

        // Renders bpm/prorun/workflow/bpmLabel with the model assembled above.
        return jspPath + "bpmLabel";
    }


    /**
     * "跟踪报告"对应的数据
     *
     * @param session
     * @param request
     * @param response
     * @param proInstId
     * @param visitID
     * @param map
     * @return
     */
    @RequestMapping(value = "bpmWorkFlowTrack_list_show")
    public String bpmWorkFlowTrack_list_show(HttpSession session, HttpServletRequest request, HttpServletResponse response,
                                             @RequestParam(value = "proInstId", required = false) String proInstId,
                                             @RequestParam(value = "visitID", required = false) String visitID,
                                             Map<String, Object> map) {

        map.put("proInstId", proInstId);

        // Only the instance id reaches the view.
        return jspPath + "bpmWorkFlowTrack_list_show";
    }

    /**
     * "跟踪报告"-允许跨域访问的方法
     *
     * @param session
     * @param request
     * @param response
     * @param proInstId
     * @param visitID
     * @param map
     * @return
     */
    @RequestMapping(value = "bpmWorkFlowTrack_list_show1", method = RequestMethod.GET)
    public String bpmWorkFlowTrack_list_show1(HttpSession session, HttpServletRequest request, HttpServletResponse response,
                                              @RequestParam(value = "proInstId", required = false) String proInstId,
                                              @RequestParam(value = "visitID", required = false) String visitID,
                                              Map<String, Object> map) {
        response.setHeader("Access-Control-Allow-Origin", "*");// 此处是允许任意域名跨域。不加则不能实现
        map.put("proInstId", proInstId);
        return jspPath + "bpmWorkFlowTrack_list_show";
    }

    /**
     * Writes the number of historic tasks of the instance straight to the response body as plain
     * text; no view is rendered because the method returns void.
     */
    @RequestMapping(value = "bpmWorkFlowTrack_show_count")
    public void bpmWorkFlowTrack_show_count(PrintWriter out,
                                            @RequestParam(value = "proInstId", required = false) String proInstId) {

        List<HistoricTaskInstance> historicTaskInstanceList = bpTaskService.getHisTaskInstsByProInstId(proInstId);

        out.print(historicTaskInstanceList.size());
    }

    /**
     * bpmWorkFlowTrack_list_show页面的list页面显示
     *
     * @param map
     * @param page
     * @param proInstId
     * @return
     */
    @RequestMapping(value = "bpmWorkFlowTrack_show_data")
    public String bpmWorkFlowTrack_show_data(Map<String, Object> map,
                                             @RequestParam(value = "page", required = false) Integer page,
                                             @RequestParam(value = "proInstId", required = false) String proInstId) {

        // The full track list is returned.
        map.put("bpmWorkFlowTrackList", proRunLabelService.getProInstTrack(proInstId));

        return jspPath + "bpmWorkFlowTrack_ajax_list_show";
    }

    /**
     * bpmWorkFlowTrack_list_show 相对应的"暂无数据"页面
     *
     * @param map
     * @return
     */
    @RequestMapping(value = "bpmWorkFlowTrack_no_data")
    public String bpmWorkFlowTrack_no_data(Map<String, Object> map) {

        // Shares the data endpoint's list view but always with an empty list.
        map.put("bpmWorkFlowTrackList", Collections.EMPTY_LIST);

        return jspPath + "bpmWorkFlowTrack_ajax_list_show";
    }


    @RequestMapping("showBPMLabelDetail/{proInstId}/{id}")
    public String showBPMLabelDetail(Map<String, Object> map,
                                     @PathVariable("id") String id,
                                     @PathVariable("proInstId") String proInstId,
                                     @RequestParam(value = "returnMenu", required = false) String returnMenu,
                                     @RequestParam(value = "bpUserIdentity", required = false) String bpUserIdentity) {

        String proDefId = "";
        String proTaskSetId = "";
        String bpmProDefFormSetFinishUrl = null;
        String curProRunState = "";

        HistoricProcessInstance hisProInst = bpInstanceService.getHisProInstByProInstId(proInstId);
        // The historic instance is used so that finished instances, which have no runtime record,
        // still resolve their definition id.
        proDefId = hisProInst.getProcessDefinitionId();

        List<Task> tasks = bpTaskService.getTasksByProInstId(proInstId);
        // No active task means the instance is finished; its form is then resolved with a null
        // task key and the task set falls back to the first task node.
        if (Collections.EMPTY_LIST.equals(tasks) || tasks == null) {
            //说明已经处于完成状态
            curProRunState = ProRunState.FINISH.name();
            //获取流程的第一个节点
            proTaskSetId = proDefSetService.getProTaskSet(proDefId, bpDefinitionService.getFirstTaskDefKeyByProDefId(proDefId)).getId();
            //返回FormService设置的表单URL，供finish调用
            bpmProDefFormSetFinishUrl = BPSingleton.getBPMFormBusService().getFormUrl(hisProInst.getProcessDefinitionId(), null, ProRunState.TASK.name()).replaceFirst("\\{id\\}", id);
        } else {
            //说明任务还在运行中
            curProRunState = ProRunState.TASK.name();
            // A running instance takes its task set and form URL from the first active task's
            // node.
            proTaskSetId = proDefSetService.getProTaskSet(proDefId, tasks.get(0).getTaskDefinitionKey()).getId();
            //当前节点的从表单设置的formkey
            String formUrl = BPSingleton.getBPMFormBusService().getFormUrl(hisProInst.getProcessDefinitionId(), tasks.get(0).getTaskDefinitionKey(), ProRunState.TASK.name());
            // replaceFirst substitutes only the first {id} placeholder with the business id; later
            // placeholders stay unchanged.
            bpmProDefFormSetFinishUrl = formUrl.replaceFirst("\\{id\\}", id);
        }

        // Appends "?" or "&" so showBPMLabel can append its own parameters directly; "form?a=1"
        // becomes "form?a=1&", "form" becomes "form?".
        if (bpmProDefFormSetFinishUrl.contains("?")) {
            bpmProDefFormSetFinishUrl = bpmProDefFormSetFinishUrl + "&";
        } else {
            bpmProDefFormSetFinishUrl = bpmProDefFormSetFinishUrl + "?";
        }

        // Unlike showBPMLabel, this looks up the "button" widget group, and its unique code is
        // passed on as accessWidgetGroupId.
        WidgetGroup widgetGroupField = proDefSetAuthService.getWidgetGroup(proDefId, "button", ""+ UserIdentity.valueOf(bpUserIdentity).getOrdinal(), proTaskSetId);
        // executionId is filled with the instance id, and the finish URL is UTF-8 encoded so its
        // own "?" and "&" do not split the outer query string.
        String forwardParams = "?proDefId=" + proDefId + "&" + "proInstId=" + hisProInst.getId() + "&" + "executionId=" + hisProInst.getId() + "&" + "businessKey=" + id +
                "&" + "bpmProDefFormSetFinishUrl=" + URLEncoder.encode(bpmProDefFormSetFinishUrl, StandardCharsets.UTF_8) + "&" + "bpUserIdentity=" + bpUserIdentity +
                "&" + "curProRunState=" + curProRunState + "&" + "returnMenu=" + returnMenu + "&"+"accessWidgetGroupId" +"="+ widgetGroupField.getUniqueCode() +
                "&"+"ownerType" +"="+ (UserIdentity.valueOf(bpUserIdentity).getOrdinal() + 100);

        // The main view receives this path with its query, rather than rendering the label page
        // itself.
        map.put("requestPath", "prorun/label/showBPMLabel" + forwardParams);
        return jspPath + "main";
    }

    @RequestMapping("showBPMLabelCompleteUser/{id}/{proInstId}")
    public String showBPMLabelCompleteUser(Map<String, Object> map,
                                           @PathVariable("id") String id,
                                           @PathVariable("proInstId") String proInstId,
                                           @RequestParam(value = "returnMenu", required = false) String returnMenu,
                                           @RequestParam(value = "bpUserIdentity", required = false) String bpUserIdentity) {
        // The instance must have at least one active task, because tasks.get(0) is read below
        // without a check and an empty list throws.
        HistoricProcessInstance hisProInst = bpInstanceService.getHisProInstByProInstId(proInstId);
        List<Task> tasks = bpTaskService.getTasksByProInstId(hisProInst.getId());
        // The definition is loaded only to supply its key to the forwarded request.
        ProcessDefinition proDef = bpDefinitionService.getProDefByProDefId(hisProInst.getProcessDefinitionId());
        //当前节点的从表单设置的formkey
        String formUrl = BPSingleton.getBPMFormBusService().getFormUrl(hisProInst.getProcessDefinitionId(), tasks.get(0).getTaskDefinitionKey(), ProRunState.TASK.name());
        // Same placeholder substitution and separator handling as in showBPMLabelDetail, so the
        // completion URL can take further parameters.
        String bpmProDefFormSetFinishUrl = formUrl.replaceFirst("\\{id\\}", id);
        if (bpmProDefFormSetFinishUrl.contains("?")) {
            bpmProDefFormSetFinishUrl = bpmProDefFormSetFinishUrl + "&";
        } else {
            bpmProDefFormSetFinishUrl = bpmProDefFormSetFinishUrl + "?";
        }
        // The last two segments are the raw bpUserIdentity and returnMenu values, appended without
        // parameter names.
        String forwardParams = "?pro_id=" + hisProInst.getProcessDefinitionId() + "&" + "pro_defKey=" + proDef.getKey() + "&task_defKey=" + tasks.get(0).getTaskDefinitionKey() +
                "&" + "proInst_id=" + hisProInst.getId() + "&" + "execution_id=" + hisProInst.getId() + "&" + "task_id=" + tasks.get(0).getId() +
                "&" + "id=" + id + "&" + "businessKey=" + id + "&" + "completeTaskRequestURL=" + URLEncoder.encode(bpmProDefFormSetFinishUrl, StandardCharsets.UTF_8) + "&" + bpUserIdentity + "&" + returnMenu;
        // A server-side forward keeps the same request, so the query above reaches
        // /prorun/main/main without a client redirect.
        return "forward:/prorun/main/main" + forwardParams;
    }
}
