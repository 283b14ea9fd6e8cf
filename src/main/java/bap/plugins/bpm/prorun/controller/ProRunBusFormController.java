/*
 * Renders an online business form for a process start or task step, and saves the submitted form
 * into the business entity's table. loadUserOnlineFormEdit works out the run state and task
 * definition key, then fills the model with the form HTML, the stored field values and the online
 * table data for the formUse view. update_action converts each request parameter to a typed value
 * per form field and validates the set. It then inserts or updates the row through JdbcTemplate,
 * stamping creator or updater, and prints a JSON result or "no". The tree endpoints only return
 * view names, and insertAndGetKey runs an insert and returns its generated key.
 */
package bap.plugins.bpm.prorun.controller;

import bap.core.config.util.web.CurrentInfo;
import bap.core.logger.LoggerBox;
import bap.core.service.BaseService;
import bap.plugins.bpm.businessdefinition.domain.BusDefinition;
import bap.plugins.bpm.businessentity.domain.BusEntity;
import bap.plugins.bpm.businessentity.domain.enums.FieldDataType;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.formdefinition.domain.FormField;
import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.ProRunInfo;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.plugins.bpm.prorun.service.BPMBusinessService;
import bap.plugins.bpm.prorun.service.ProRunBusFormService;
import bap.util.AuthInfoUtil;
import bap.util.StringUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 用户在线表格功能跳转
 */
@Controller
@RequestMapping("prorun/busform")
public class ProRunBusFormController extends BaseService {

    /**
     * Gives the first task definition key of a process definition, used when no task id is
     * supplied.
     */
    @Autowired
    private BPDefinitionService bpDefinitionService;

    /**
     * Looks up a running task so its task definition key can be read.
     */
    @Autowired
    private BPTaskService bpTaskService;

    /**
     * Supplies the process-definition settings, from which the form HTML, the business entity and
     * the form field lists are read.
     */
    @Autowired
    private ProDefSetService proDefSetService;

    /**
     * Builds the online table data passed to the edit view.
     */
    @Autowired
    private ProRunBusFormService proRunBusFormService;

    /**
     * Checks the submitted field map before anything is written.
     */
    @Autowired
    private BPMBusinessService bpmBusinessService;
    //默认的jsp路径
    private String jspPath = "bpm/prorun/onlinetable/ueditor/";
    //默认的requestMapping前缀
    private String requestMapping = "prorun/busform";

    /**
     * @param map
     * @param id 业务数据ID
     * @param proDefId 流程定义ID
     * @param proInstId 流程实例ID
     * @param executionId 执行ID
     * @param taskId 任务ID
     * @return
     * @Function 加载用户在线表格编辑界面
     */
    @RequestMapping(value = "loadUserOnlineFormEdit/{id}")
    public String loadUserOnlineFormEdit(Map<String, Object> map, @PathVariable("id") String id,
                                         @RequestParam(value = "proDefId", required = false) String proDefId,
                                         @RequestParam(value = "proInstId", required = false) String proInstId,
                                         @RequestParam(value = "executionId", required = false) String executionId,
                                         @RequestParam(value = "taskId", required = false) String taskId) {
        // The run state and task definition key together choose which fields and values the form
        // services return; a missing taskId means the process is being started.
        String curProRunState = ProRunState.TASK.name();
        String taskDefKey = null;
        if (StringUtil.isEmpty(taskId)) {
            curProRunState = ProRunState.START.name();
            taskDefKey = bpDefinitionService.getFirstTaskDefKeyByProDefId(proDefId);
        } else {
            taskDefKey = bpTaskService.getTask(taskId).getTaskDefinitionKey();
        }
        // The settings, business form and HTML are dereferenced with no catch, so proDefId must
        // name a definition that has a business form.
        String parseHtml = proDefSetService.getProDefSet(proDefId).getBusForm().getHtml();
        map.put("parseHtml", parseHtml);
        map.put("businessKey", id);
        map.put("proDefId", proDefId);
        map.put("proInstId", proInstId);
        map.put("executionId", executionId);
        map.put("taskId", taskId);
        // An empty ordered JSON object is put first so the view still gets fieldsValue when the
        // lookup below throws.
        map.put("fieldsValue", new JSONObject(new ListOrderedMap()));
        boolean isExists = true;
        try {
            // Any exception here, such as no stored record for the id, keeps the empty default and
            // sets isExists to false, so the view shows a blank form.
            Map<String, Object> fieldsValueData = BPSingleton.getBPMFormBusService()
                    .getEntityTableFieldValues(proDefId, taskDefKey, curProRunState, id);
            map.put("fieldsValue", new JSONObject(fieldsValueData));
        } catch (Exception e) {
            //获取不到业务数据时标记为不存在，按空数据加载表单
            isExists = false;
        }
        map.put("isExists", isExists);
        //加载在线表格数据
        JSONArray busTableData = proRunBusFormService.getBusTableData(proDefId, taskDefKey, curProRunState,
                id);
        map.put("busTableData", busTableData);
        // View names are built from the jspPath prefix.
        return jspPath + "formUse";
    }

    @RequestMapping(value = "update_action")
    public void update_action(PrintWriter out, @RequestParam(value = "busId", required = false) String busId, ProRunInfo bpmProRunInfo) {
        try {
            // Marks a new record; it decides insert versus update and whether blank parameters are
            // kept or skipped.
            Boolean busIdIsNull = false;
            String curProRunState = ProRunState.TASK.name();
            if (StringUtil.isEmpty(bpmProRunInfo.getTask_id())) {
                //如果任务id为空，则认为是启动流程
                curProRunState = ProRunState.START.name();
                bpDefinitionService.getFirstTaskDefKeyByProDefId(bpmProRunInfo.getPro_id());
            } else {
                bpTaskService.getTask(bpmProRunInfo.getTask_id()).getTaskDefinitionKey();
            }
            // A busId of "0" or empty means a new record, whose id is a UUID with its four dashes
            // removed, so 36 characters become 32 hex characters.
            if ("0".equals(busId) || StringUtil.isEmpty(busId)) {
                busId = StringUtils.remove(UUID.randomUUID().toString(), '-');
                busIdIsNull = true;
            }
            //【附件】
            StringBuilder stringBuilder = new StringBuilder();
            ProDefSet proDefSet = proDefSetService.getProDefSet(bpmProRunInfo.getPro_id());
            // The entity is taken from the first element of the form definition's business
            // definition set, and its table is the target of all SQL below.
            BusEntity busEntity = ((BusDefinition) proDefSet.getBusForm().getFormDef().getBusDefinitionSet()
                    .toArray()[0]).getBusEntity();
            String tableName = busEntity.getTableName();
            // BUSLINK field names are joined with trailing commas, such as "photo,doc,", for the
            // substring test that later decides which values become links.
            List<FormField> formFieldsBusLink = proDefSetService.getFormFields(proDefSet, CtrlType.BUSLINK);
            for (FormField formField : formFieldsBusLink) {
                stringBuilder.append(formField.getBusField().getFieldName()).append(",");
            }
            //所有控件
            List<FormField> formFields = proDefSetService.getFormFields(proDefSet);
            //插入语句的字段列表
            StringBuilder fieldNames = new StringBuilder();
            fieldNames.append("(");
            Object[] fieldValues = ArrayUtils.EMPTY_OBJECT_ARRAY;
            StringBuffer paramsWen = new StringBuffer();
            // Two placeholders are preloaded for the busEntityID and id columns added at the end
            // of an insert, so placeholders number the fields plus two.
            paramsWen.append("?,?,");
            //用于校验的表单数据
            Map<String, Object> userDataMap = new ListOrderedMap();
            userDataMap.put("proDefKey", bpmProRunInfo.getPro_defKey());
            //保存可更新的字段
            List<String> fieldNameList = new ArrayList<>();
            for (FormField formField : formFields) {
                String name = formField.getBusField().getFieldName();
                FieldDataType type = formField.getType();
                // Values are read by business field name from the current request; controls with
                // several values give several entries.
                String[] paraValue = CurrentInfo.getRequest().getParameterValues(name);
                // For an existing record, an absent or single empty value skips the field, leaving
                // its column untouched; for a new record it becomes an empty array so every column
                // is inserted.
                if (paraValue == null || (paraValue.length == 1 && "".equals(paraValue[0]))) {
                    //是否新建
                    if (busIdIsNull) {
                        paraValue = ArrayUtils.EMPTY_STRING_ARRAY;
                    } else {
                        continue;
                    }
                }
                Object value = null;
                // 根据类型转换值类型
                if (FieldDataType.STRING.equals(type)) {
                    // Several values are joined with commas, so ["a","b"] gives "a,b" and an empty
                    // array gives "".
                    value = StringUtils.join(paraValue, ",");
                } else if (FieldDataType.INT.equals(type) && ArrayUtils.isNotEmpty(paraValue)) {
                    JSONObject jsonObject = new JSONObject(formField.getConfigJSON());
                    JSONObject jObject = jsonObject.getJSONObject("digitalFormat");
                    // decimalValue in the field's digitalFormat config picks integer or double.
                    // With "0", "42" gives 42 and "" gives 0. With "2", "3.5" gives 3.5 and "abc"
                    // gives 0.0. Integer.parseInt has no local catch, so "3.5" with "0" reaches
                    // the outer catch and prints "no".
                    if (jObject.getString("decimalValue").equals("0")) {
                        value = StringUtil.isNotEmpty(paraValue[0]) ? Integer.parseInt(paraValue[0]) : 0;
                    } else {
                        //控制小数位数不等于0的做浮点转换
                        if (StringUtil.isEmpty(paraValue[0])) {
                            value = 0.0;
                        } else {
                            try {
                                value = Double.parseDouble(paraValue[0]);
                            } catch (Exception e) {
                                value = 0.0;
                            }
                        }
                    }
                } else if (FieldDataType.DATE.equals(type)) {
                    // Date values stay as joined text, and an empty result becomes null so the
                    // column gets SQL null instead of "".
                    value = StringUtils.join(paraValue, ",");
                    if (StringUtil.isEmpty(String.valueOf(value))) {
                        value = null;
                    }
                } else {
                    value = StringUtils.join(paraValue, ",");
                }
                // Only on new records, a BUSLINK value gets the new id, table and field appended
                // as a query string. For example "/f" becomes "/f?id=…&tableName=T&fieldName=n".
                // The result is escaped for JavaScript, then for HTML, and stored as a viewPicture
                // anchor.
                if (stringBuilder.toString().contains(name) && busIdIsNull) {
                    value = value + "?id=" + busId + "&tableName=" + tableName + "&fieldName=" + name;
                    String linkArg = StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeEcmaScript(String.valueOf(value)));
                    value = "<a href=\"javascript:void(0);\" onclick=\"viewPicture('" + linkArg + "')\" title=\"点击查看\">点击查看</a>";
                }
                // Names, values, placeholders and the validation map grow together, so the nth
                // name, value and "?" line up.
                fieldNames.append(name).append(",");
                fieldValues = ArrayUtils.add(fieldValues, value);
                paramsWen = paramsWen.append("?").append(",");
                userDataMap.put(name, value);
                fieldNameList.add(name);
            }
            // When validation fails nothing is written and the client receives "no".
            boolean isRight = bpmBusinessService.validationUserFormData(userDataMap);
            if (isRight) {
                // The row is written only when startBpmRun is "0"; any other value skips the SQL
                // but still returns the JSON below.
                if ("0".equals(bpmProRunInfo.getStartBpmRun())) {
                    fieldNames.append("busEntityID,id)");
                    // Removes the trailing comma, so two fields give "?,?,?,?" to match
                    // busEntityID and id.
                    paramsWen = paramsWen.deleteCharAt(paramsWen.length() - 1);
                    JdbcTemplate jdbcTemplate = BPSingleton.getJdbcTemplateInstance();
                    StringBuffer sqlString = new StringBuffer();
                    if (busIdIsNull) {
                        // The values follow the column order in fieldNames: the form fields first,
                        // then the entity id, then the new busId.
                        fieldValues = ArrayUtils.add(fieldValues, busEntity.getId());
                        fieldValues = ArrayUtils.add(fieldValues, busId);
                        sqlString = sqlString.append("insert into " + tableName + " " + fieldNames + " values(" +
                                paramsWen + ")");
                        jdbcTemplate.update(sqlString.toString(), fieldValues);
                        // The creator stamp is a second update keyed by the new id, using the
                        // staff id and the current time formatted as yyyy-MM-dd HH:mm:ss.
                        String sql = "update " + tableName + " set CREATEUSER=?,CREATETIME=? where id=?";
                        jdbcTemplate.update(sql, new Object[]{AuthInfoUtil.getStaffID(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString(), busId});
                    } else {
                        // Only the names in fieldNameList get "col=?", so blank fields skipped
                        // above keep their stored values; busId is appended last to bind "where
                        // id=?".
                        sqlString = sqlString.append("update " + tableName + " set ");
                        for (String fieldName : fieldNameList) {
                            sqlString.append(fieldName + "=?,");
                        }
                        sqlString = sqlString.deleteCharAt(sqlString.length() - 1);
                        sqlString.append(" where id=?");
                        fieldValues = ArrayUtils.add(fieldValues, busId);
                        jdbcTemplate.update(sqlString.toString(), fieldValues);
                        String sql = "update " + tableName + " set UPDATEUSER=?,UPDATETIME=? where id=?";
                        jdbcTemplate.update(sql, new Object[]{AuthInfoUtil.getStaffID(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString(), busId});
                    }

                }
                // The reply carries the id plus the values of the first SN and TITLE fields taken
                // from userDataMap; with org.json, a null value leaves that key out.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", busId);
                //获取编号值
                jsonObject.put("code", userDataMap.get(proDefSetService.getFormFields(proDefSet, CtrlType.SN).get(0).getBusField().getFieldName()));
                //获取标题值
                jsonObject.put("desc", userDataMap.get(proDefSetService.getFormFields(proDefSet, CtrlType.TITLE).get(0).getBusField().getFieldName()));
                out.print(jsonObject);
            } else {
                out.print("no");
            }
        } catch (Exception e) {
            out.print("no");
            LoggerBox.EXCEPTION_LOGGER.record("更新操作出现错误。", e);
        }
    }
    /**
     * Returns only a view name under jspPath; the model gets nothing added.
     */
    @GetMapping(value = "staffTree")
    public String staffTree(Map<String, Object> map) {
        return jspPath + "staffTree";
    }

    @GetMapping(value = "roleTree")
    public String roleTree(Map<String, Object> map) {
        return jspPath + "roleTree";
    }

    @GetMapping(value = "departmentTree")
    public String departmentTree(Map<String, Object> map) {
        return jspPath + "departmentTree";
    }

    /**
     * 插入记录并返回生成的主键
     * @param sql 要执行的插入sql语句
     * @param fieldValues 要执行的sql中，对应“？”的字段value的集合
     * @return 新插入记录的主键Id
     */
    public Long insertAndGetKey(final String sql, final Object[] fieldValues) {
        // 声明一个SpringJdbc提供的GeneratedKeyHolder，它用来保存新插入记录的主键Id
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // 执行添加SQL
        BPSingleton.getJdbcTemplateInstance().update(new PreparedStatementCreator() {
            // 先创建PreparedStatement对象
            public PreparedStatement createPreparedStatement(Connection con)
                    throws SQLException {
                // 设置返回Id的模式
                PreparedStatement ps = null;
                try {
                    // RETURN_GENERATED_KEYS makes the driver expose the new key, so the key holder
                    // can read it after the update.
                    ps = con.prepareStatement(sql,
                            PreparedStatement.RETURN_GENERATED_KEYS);
                    if (ps != null) {
                        // 依次设置每个"?"的参数
                        for (int i = 0; i < fieldValues.length; i++) {
                            // JDBC parameter indexes start at 1, so fieldValues[0] binds the first
                            // "?".
                            ps.setObject(i + 1, fieldValues[i]);
                        }

                    }
                } catch (Exception e) {
                }
                // 语句由JdbcTemplate执行后关闭
                return ps;
            }
        }, keyHolder);

        // Spring's getKey returns null when no key was generated, which makes longValue throw, and
        // it throws when more than one key column is returned.
        Long generatedId = keyHolder.getKey().longValue();
        return generatedId;
    }
}
