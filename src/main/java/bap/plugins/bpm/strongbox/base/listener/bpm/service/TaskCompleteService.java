/*
 * Records the outcome of a completed task onto its ProTask. It reads check person, date, status,
 * selected transition and approval text from process variables, then passes them with the
 * thread-local UUID to updateProTask. While the run state is START, it flips the state to TASK and
 * reads the submit-time ProInfo variables. Otherwise it reads the OptionType variables set during
 * approval. If a flow variable name and value were supplied, that variable is also set on the
 * execution.
 */
package bap.plugins.bpm.strongbox.base.listener.bpm.service;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.service.BaseService;
import bap.plugins.bpm.prorun.domain.ProTask;
import bap.plugins.bpm.prorun.domain.enums.OptionType;
import bap.plugins.bpm.prorun.domain.enums.ProInfo;
import bap.plugins.bpm.prorun.domain.enums.ProRun;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.plugins.bpm.prorun.service.task.ProTaskService;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 关于Task在ProRun（流程实例）中由运行状态到完成状态及相关操作的Service
 * </p>
 */
@Service
public class TaskCompleteService extends BaseService {

    @Autowired
    private ProTaskService bpmProTaskService;

    /**
     * <p>
     * 完成当前的ProTask
     * </p>
     * 
     * @param delegateTask       谁做
     * @param proDefId           流程定义Id
     * @param proInstId          流程实例Id
     * @param executionId        某个Execution的Id
     * @param taskDefKey         节点Id
     */
    public void execute(DelegateTask delegateTask, String proDefId, String proInstId,
            String executionId, String taskDefKey) {
        DelegateExecution execution = delegateTask.getExecution();
        // 配置默认数据
        String checkPerson = "";
        String checkDate = "";
        // Both branches overwrite checkPerson, checkDate, checkStatusNo and checkStatusName,
        // possibly with null. Only selectTran and approve keep these empty defaults when their
        // variables are absent.
        Short checkStatusNo = ProTask.STATUS_AGREE;
        String checkStatusName = (String) ProTask.getStatusMap().get(ProTask.STATUS_AGREE);
        String selectTran = "";
        String approve = "";
        // This UUID is passed unchanged as the last argument of updateProTask.
        String currentThreadLocalUUID = (String) execution.getVariable(
            ProRun.CURRENTTHREADLOCALUUID.getDescription());

        // 前台提交流程时，初始化了流程实例时定义的变量值，这里处理这些变量值
        if (ProRunState.START.name().equals(
            (String) execution.getVariable(ProRun.PRORUNSTATE.getDescription()))) {
            // 设置已经提交过了
            execution.setVariable(ProRun.PRORUNSTATE.getDescription(), ProRunState.TASK.name());
            // The state was switched to TASK just above, so the next completion in this execution
            // takes the else branch. These casts throw ClassCastException if a variable was stored
            // with another type, for example a non-Short status number.
            checkPerson = (String) execution.getVariable(ProInfo.SUBMITPERSON.getDescription());
            checkDate = (String) execution.getVariable(ProInfo.SUBMITDATE.getDescription());
            checkStatusNo = (Short) execution.getVariable(ProInfo.CHECKSTATUSNO.getDescription());
            checkStatusName = (String) execution.getVariable(ProInfo.CHECKSTATUSNAME
                .getDescription());

            if (execution.hasVariable(ProInfo.SELECTTRAN.getDescription())) {
                selectTran = (String) execution.getVariable(ProInfo.SELECTTRAN.getDescription());
            }
            if (execution.hasVariable(ProInfo.PROINSTDESC.getDescription())) {
                approve = (String) execution.getVariable(ProInfo.PROINSTDESC.getDescription());
            }
        } else {
            // 审批过程、重启流程等其它操作时
            checkPerson = (String) delegateTask.getVariable(OptionType.CHECKPERSON.name());
            checkDate = (String) delegateTask.getVariable(OptionType.CHECKDATE.name());
            checkStatusNo = (Short) delegateTask.getVariable(OptionType.CHECKSTATUSNO.name());
            checkStatusName = (String) delegateTask.getVariable(OptionType.CHECKSTATUSNAME.name());

            // Presence is tested on the execution, but the value is read through the task.
            // Activiti's task lookup falls back to the enclosing execution scope, so a variable
            // set on the execution is still found.
            if (execution.hasVariable(OptionType.SELECTTRAN.name())) {
                selectTran = (String) delegateTask.getVariable(OptionType.SELECTTRAN.name());
            }
            if (execution.hasVariable(OptionType.APPROVE.name())) {
                approve = (String) delegateTask.getVariable(OptionType.APPROVE.name());
            }
        }
        // 操作任务
        if (bpmProTaskService == null) {
            bpmProTaskService = (ProTaskService) SpringContextHolder
                .getBean(ProTaskService.class);
        }

        // 设置流程变量
        if (execution.hasVariable(ProRun.FLOWVARNAME.getDescription())
            && execution.hasVariable(ProRun.FLOWVARVALUE.getDescription())) {
            // This is an indirect assignment: the value of FLOWVARNAME names the target variable.
            // For example, FLOWVARNAME "pass" and FLOWVARVALUE "yes" set execution variable pass
            // to "yes". Both are cast to String, so they must be stored as strings.
            execution.setVariable(
                (String) execution.getVariable(ProRun.FLOWVARNAME.getDescription()),
                (String) execution.getVariable(ProRun.FLOWVARVALUE.getDescription()));
        }

        // The ProTask is located by instance, execution and task id and receives the collected
        // values.
        bpmProTaskService.updateProTask(proInstId, executionId, delegateTask.getId(), checkPerson,
            checkDate, checkStatusNo, checkStatusName, selectTran, approve, currentThreadLocalUUID);
    }
}
