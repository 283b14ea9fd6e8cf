/*
 * Seeds the default per-node user settings of a process definition and builds business codes from
 * its serial-number rule. initProDefUserSet reads the user-task, sub-process and call-activity
 * nodes from BPDefinitionService. It builds parallel arrays with one slot per node and hands them
 * to ProDefSetService.saveTaskUserSet with the init flag set. getInitBusCode fills the {F} and {U}
 * placeholders of the rule. getNumberBusCode takes a code string, such as the one getInitBusCode
 * returns, and fills the time, running-count and dictionary placeholders, taking counts from
 * started-instance history through BPInstanceService.
 */
package bap.plugins.bpm.prodefset.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.catagory.domain.Catagory;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.formdefinition.domain.FormField;
import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;
import bap.plugins.bpm.prodefset.domain.enums.TaskUserType;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProDefParamsSetService extends BaseService {
    @Autowired
    private BPDefinitionService bpDefinitionService;

    @Autowired
    private ProDefSetService proDefSetService;

    @Autowired
    private BPInstanceService bpInstanceService;

    /**
     * 初始化流程定义各节点的办理人设置
     * @param proDefId 流程定义id
     */
    @Transactional
    public void initProDefUserSet(String proDefId) {
        //SubProcess/callActivity 类型节点
        Map<String, String> subProcessMaps = bpDefinitionService.getNodeMapByProDefId(proDefId, NodeType.SUBPROCESS);
        // getNodeMapByProDefId may return null; it is replaced with an empty ListOrderedMap so the
        // putAll below and the sub-process loop still run, and insertion order is kept.
        if(subProcessMaps==null)
            subProcessMaps = new ListOrderedMap();
        Map<String, String> callActivityProcessMaps = bpDefinitionService.getNodeMapByProDefId(proDefId, NodeType.callActivity);
        if(callActivityProcessMaps == null)
            callActivityProcessMaps = new ListOrderedMap();
        // Call-activity nodes are merged into the sub-process map, so both kinds get the same
        // defaults in the second loop, after all user tasks.
        subProcessMaps.putAll(callActivityProcessMaps);

        //userTask类型节点
        Map<String, String> taskMaps = bpDefinitionService.getNodeMapByProDefId(proDefId, NodeType.USERTASK);

        //第一个任务节点
        String firstTaskDefKey = bpDefinitionService.getFirstTaskDefKeyByProDefId(proDefId);

        //所有需要初始化的节点
        Map<String, String> nodeMaps = new ListOrderedMap();
        nodeMaps.putAll(taskMaps);

        // Four parallel arrays: index i in each describes the same node, with user tasks first in
        // map order, then sub-process and call-activity nodes; saveTaskUserSet reads them by
        // position.
        String[] bpTaskUserType= ArrayUtils.EMPTY_STRING_ARRAY;
        String[] bpmTaskUserSetTaskKeys= ArrayUtils.EMPTY_STRING_ARRAY;
        String[] ids= ArrayUtils.EMPTY_STRING_ARRAY;
        String[] bpNodeCrossDomainYesOrNos= ArrayUtils.EMPTY_STRING_ARRAY;

        for (Map.Entry<String, String> taskMap : taskMaps.entrySet()) {
            // The definition's first user task gets START and every other user task defaults to
            // SAMEASSIGNEE; for tasks A (first), B and C the type array becomes [START,
            // SAMEASSIGNEE, SAMEASSIGNEE].
            if(firstTaskDefKey.equals(taskMap.getKey())) {
                bpTaskUserType = ArrayUtils.add(bpTaskUserType, TaskUserType.START.name());
            }else {
                bpTaskUserType = ArrayUtils.add(bpTaskUserType, TaskUserType.SAMEASSIGNEE.name());//默认为相同办理人
            }
            bpmTaskUserSetTaskKeys = ArrayUtils.add(bpmTaskUserSetTaskKeys, firstTaskDefKey);
            ActivityImpl activityImpl = bpDefinitionService.getProDefEntityByProDefId(proDefId).findActivity(taskMap.getKey());
            // A node whose activity has no multiInstance property gets the id "1"; a
            // multi-instance node gets its own node key instead, so a node "approve" yields
            // "approve".
            String multiInstanceType = (String) activityImpl.getProperty("multiInstance");
            if(multiInstanceType == null)
                ids = ArrayUtils.add(ids,"1");
            else
                ids = ArrayUtils.add(ids,taskMap.getKey());

            // Every node is given the cross-domain value "1".
            bpNodeCrossDomainYesOrNos = ArrayUtils.add(bpNodeCrossDomainYesOrNos,"1");
        }

        //配置子流程 或 call Activity的办理人默认用第一个节点
        for (Iterator<Map.Entry<String, String>> iterator = subProcessMaps.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> subProcessMap = iterator.next();
            // Sub-process and call-activity nodes get the USETASK type, paired with the first task
            // key.
            bpTaskUserType = ArrayUtils.add(bpTaskUserType,TaskUserType.USETASK.name());
            bpmTaskUserSetTaskKeys = ArrayUtils.add(bpmTaskUserSetTaskKeys, firstTaskDefKey);
            ActivityImpl activityImpl = bpDefinitionService.getProDefEntityByProDefId(proDefId).findActivity(subProcessMap.getKey());
            String multiInstanceType = (String) activityImpl.getProperty("multiInstance");
            if(multiInstanceType == null)
                ids = ArrayUtils.add(ids,"1");
            else
                ids = ArrayUtils.add(ids,subProcessMap.getKey());

            bpNodeCrossDomainYesOrNos = ArrayUtils.add(bpNodeCrossDomainYesOrNos,"1");
        }
        // Positional call: the type array fills bpTaskUserType, the task-key array fills
        // bpmTaskUserSetTaskKeys, the id array fills ids and the cross-domain array fills
        // bpNodeCrossDomainYesOrNo; the assignee, candidate, dynamic, role and prompt arrays are
        // null.
        proDefSetService.saveTaskUserSet(true, proDefId, bpTaskUserType, null, null, null, null, null, null, null, null, null, null, bpmTaskUserSetTaskKeys, null,
                null, ids, null, bpNodeCrossDomainYesOrNos);
    }

    /**
     * Passes the three gateway arrays unchanged to ProDefSetService.saveGateWayFlowCondSet within
     * one transaction.
     */
    @Transactional
    public void initGateWayFlowCondSet(String proDefId,String[] gateWayTranModes,String[] agreeOrNos,String[] flowConds){
        proDefSetService.saveGateWayFlowCondSet(proDefId, gateWayTranModes, agreeOrNos, flowConds);
    }

    /**
     * @Description:初始化业务标示
     * @param proDefId 流程定义id
     */
    @Transactional
    public String getInitBusCode(String proDefId,String longinUserName) {
        //初始化表达式
        ProDefSet proDefSet = proDefSetService.getProDefSet(proDefId);
        // replaceFirst fills only the first {F} with the definition name and the first {U} with
        // the given user name, leaving other placeholders for getNumberBusCode; "{F}-{U}-{Y}{NNN}"
        // with name "Leave" and user "li" becomes "Leave-li-{Y}{NNN}".
        String busCode = proDefSet.getSerialNumber().getRegulation();
        busCode=busCode.replaceFirst("\\{F\\}",proDefSet.getProDefinition().getName());
        busCode=busCode.replaceFirst("\\{U\\}",longinUserName);
        return busCode;
    }

    /**
     * @Description:编号用数字
     */
    @Transactional
    public String getNumberBusCode(String proDefId, String businessKey, String busCode) throws SQLException {
        // Fills the current date and time. {Y} is the full year; {M}, {D}, {H}, {I} and {S} are
        // two digits, with the month raised by 1 because Calendar.MONTH counts from 0. {L} pads
        // milliseconds to six digits, so 7 ms gives "000007". Only the first occurrence of each
        // placeholder is replaced.
        Calendar cal = Calendar.getInstance();
        DecimalFormat mFormat = new DecimalFormat("00");
        DecimalFormat miFormat = new DecimalFormat("000000");
        busCode = busCode.replaceFirst("\\{Y\\}", String.valueOf(cal.get(Calendar.YEAR)));
        busCode = busCode.replaceFirst("\\{M\\}", mFormat.format((cal.get(Calendar.MONTH) + 1)));
        busCode = busCode.replaceFirst("\\{D\\}", mFormat.format(cal.get(Calendar.DATE)));
        busCode = busCode.replaceFirst("\\{H\\}", mFormat.format(cal.get(Calendar.HOUR_OF_DAY)));
        busCode = busCode.replaceFirst("\\{I\\}", mFormat.format(cal.get(Calendar.MINUTE)));
        busCode = busCode.replaceFirst("\\{S\\}", mFormat.format(cal.get(Calendar.SECOND)));
        busCode = busCode.replaceFirst("\\{L\\}", miFormat.format(cal.get(Calendar.MILLISECOND)));
        //N的规则设置
        int index = busCode.indexOf("{N");
        // lastIndex points at the character just before "N}", so count equals the number of N
        // letters; for "{NNNN}" at position 0, "N}" is at 4, lastIndex is 3 and count is 4.
        int lastIndex = busCode.indexOf("N}", index) - 1;
        if (index != -1 && lastIndex != -1) {
            Long count = Long.valueOf(lastIndex - index + 1);
            //匹配的字符串
            String mString = "";
            // Rebuilds the run of N letters so replaceFirst can match the whole "{NNNN}" token.
            for (int i = 0; i <= lastIndex - index; i++)
                mString = mString + "N";

            //获取该流程定义下的流程实例个数
            Long hisLong = bpInstanceService.getHisProInstSizeByProDefId(proDefId);
            Long newNo = hisLong + 1L;
            //长度差值
            Long aLong = count - java.lang.Long.valueOf(String.valueOf(newNo).length());
            //替换的N值
            String replaceNo = "";
            if (aLong > 0) {
                while (aLong-- > 0)
                    replaceNo += "0";
                replaceNo += String.valueOf(newNo);
            } else
                replaceNo = String.valueOf(newNo);

            busCode = busCode.replaceFirst("\\{" + mString + "\\}", replaceNo);
        }
        //B规则设置
        index = busCode.indexOf("{B");
        // Same width rule as {N...N}, but only instances started in the current year are counted.
        lastIndex = busCode.indexOf("B}", index) - 1;
        if (index != -1 && lastIndex != -1) {
            Long count = Long.valueOf(lastIndex - index + 1);
            //匹配的字符串
            String mString = "";
            for (int i = 0; i <= lastIndex - index; i++)
                mString = mString + "B";
            //查询使用了该流程，且创建时间在该年的数据
            //获取今年的的第一天0:0:0
            Calendar calendar = Calendar.getInstance();
            // Builds the start of the current year at 00:00:00, with month 0 being January; with
            // calendar.getTime() as the upper bound, the first instance of a year with "{BBB}"
            // gets "001".
            GregorianCalendar gC = new GregorianCalendar(calendar.get(Calendar.YEAR), 0, 1, 0, 0, 0);

            Long hisLong = bpInstanceService.getHisProInstQuery().processDefinitionId(proDefId).startedAfter(gC.getTime())
                    .startedBefore(calendar.getTime()).count();
            Long newNo = hisLong + 1L;
            //长度差值
            Long aLong = count - java.lang.Long.valueOf(String.valueOf(newNo).length());
            //替换的B值
            String replaceNo = "";
            if (aLong > 0) {
                while (aLong-- > 0)
                    replaceNo += "0";
                replaceNo += String.valueOf(newNo);
            } else
                replaceNo = String.valueOf(newNo);

            busCode = busCode.replaceFirst("\\{" + mString + "\\}", replaceNo);
        }
        //用第一个任务节点表单中字典字段的值替换对应的字典编码
        String firstTaskDefKey = bpDefinitionService.getFirstTaskDefKeyByProDefId(proDefId);
        // Field values come from the business entity bound to the first task's form for this
        // businessKey.
        Map<String, Object> entityFieldValues = BPSingleton.getBPMFormBusService().getEntityTableFieldValues(proDefId, firstTaskDefKey, ProRunState.TASK.name(), businessKey);
        ProDefSet proDefSet = proDefSetService.getProDefSet(proDefId);
        List<FormField> formFields = proDefSetService.getFormFields(proDefSet, CtrlType.DICT);
        // Each dictionary-type form field names a category through the "dic" key of the "dict"
        // object in its config JSON. Fields whose category or code is missing are skipped. When
        // the code appears in the string, the first "{code}" is replaced with the field's value,
        // and String.valueOf writes a missing value as "null".
        for (FormField formField : formFields) {
            JSONObject configJSON = new JSONObject(formField.getConfigJSON());
            JSONObject dictObject = configJSON.getJSONObject("dict");
            Catagory catagory = (Catagory)baseDao.get(Catagory.class, dictObject.getString("dic"));
            if(catagory==null)
                continue;
            String bpmParamsCode = catagory.getCode();
            if(bpmParamsCode==null)
                continue;
            if(busCode.contains(bpmParamsCode))
                busCode = busCode.replaceFirst("\\{" + bpmParamsCode + "\\}", String.valueOf(entityFieldValues.get(formField.getBusField().getFieldName())));
        }
        return busCode;
    }
}
