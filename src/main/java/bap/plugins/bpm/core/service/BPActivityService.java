package bap.plugins.bpm.core.service;

import java.util.List;

import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricActivityInstanceQuery;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.runtime.ProcessInstance;

/**
 * Activiti模块：活动Activity Service接口
 */
public interface BPActivityService {

    /******************* 历史活动 ********************/
    HistoricActivityInstanceQuery getHisActivityInstQuery();
    /**
     * Keyed by the historic activity instance's own id; getHisActivityInst below takes a task id,
     * so the two lookups are not interchangeable.
     */
    HistoricActivityInstance getHisActivityInstance(String id);
    List<HistoricActivityInstance> getHisActivityInstances( String proInstId);

    /**
     * 通过指定任务获取任务实例所在的流程图中所在节点名称
     * @param task
     * @return
     */
    String findProInstActivityName(ProcessInstance task);

    /**
     * 通过指定任务获取多实例任务实例所在的流程图中所在节点名称列表
     * @param task
     * @return
     */
    List<String> findProInstActivityNameList(ProcessInstance task);

    /**
     * Takes a task id, unlike getHisActivityInstance above, which needs the activity instance's
     * own id.
     */
    HistoricActivityInstance getHisActivityInst(String taskId);

    /**
     * 获取任务的父活动,经测使用子任务所在的活动的父活动
     * 经测该父活动为第一个多实例任务所在的父活动
     * @param activity
     * @return
     */
    ActivityImpl getMultiInstanceActivityImpl(ActivityImpl activity);

    /**
     * 由流程定义ID和活动ID来获取活动的名称
     * @param proDefId  proDefId
     * @param actId actId
     * @return String
     */
    String getActNameByProDefIdActId(String proDefId, String actId);


    /**
     * 由流程定义ID和活动ID来获取活动实例
     * @param proDefId  proDefId
     * @param actId actId
     * @return ActivityImpl
     */
    ActivityImpl getActivityImpl(String proDefId, String actId);

}
