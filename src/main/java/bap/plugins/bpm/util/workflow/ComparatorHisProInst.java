/*
 * Orders Activiti records by time as a raw Comparator: historic process instances by start time
 * and runtime tasks by create time, both newest first, and historic task instances by start time,
 * oldest first. Both arguments are cast to the type of o1.
 */
package bap.plugins.bpm.util.workflow;

import java.util.Comparator;

import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.task.Task;
import org.springframework.transaction.annotation.Transactional;

/**
 * 基础服务-流程历史实例按时间排列类
 */
public class ComparatorHisProInst implements Comparator {
    @Override
    @Transactional
    public int compare(Object o1, Object o2) {
        // Arguments of any other type compare as equal.
        int flag = 0;
        if (o1 instanceof HistoricProcessInstance) {
            HistoricProcessInstance hInstance1 = (HistoricProcessInstance) o1;
            HistoricProcessInstance hInstance2 = (HistoricProcessInstance) o2;
            // Negating the Date comparison reverses it, so the later start sorts first.
            flag = -hInstance1.getStartTime().compareTo(hInstance2.getStartTime());
        }
        if (o1 instanceof Task) {
            Task task1 = (Task) o1;
            Task task2 = (Task) o2;
            flag = -task1.getCreateTime().compareTo(task2.getCreateTime());
        }
        if (o1 instanceof HistoricTaskInstance) {
            HistoricTaskInstance historicTaskInstance1 = (HistoricTaskInstance) o1;
            HistoricTaskInstance historicTaskInstance2 = (HistoricTaskInstance) o2;
            // Not negated, so historic tasks sort in ascending start time.
            flag = historicTaskInstance1.getStartTime().compareTo(historicTaskInstance2.getStartTime());
        }

        return flag;
    }
}
