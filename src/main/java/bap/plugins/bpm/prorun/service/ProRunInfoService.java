package bap.plugins.bpm.prorun.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.prorun.domain.ProRunInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Title: ProRunInfoService.java<br>
 * Description: 流程执行信息Service<br>
 */
@Service
public class ProRunInfoService extends BaseService {

  /** 流程运行信息Service */
  @Autowired
  private bap.plugins.bpm.strongbox.prorun.service.ProRunInfoService bpmProRunInfoService;

  /**
   * Title: addProRunInfo<br>
   * Description: 设置流程执行信息
   * 
   * @param currentUserId                      当前用户ID
   * @param currentTaskDefKey                  当前任务Key
   * @param currentTaskName                    当前任务名称
   * @param currentNeedCompleteTaskDefKey      当前必须完成的任务
   * @param proDefId                    流程定义ID
   * @param proDefKey                 流程定义Key
   * @param proInstId                      流程执行ID
   * @param executionId                        执行Id
   * @param taskId                             任务Id
   * @param currentThreadLocalUUID             当前线程UUID
   * @param businessKey                        业务ID
   * @param gateWayTranMode                    网关流转方式
   * @param curProRunState                 当前流程执行状态
   * @param BPM_commentType_approve            审批信息
   * @param BPM_flowCondVar_                   流程变量
   * @param isTran                             是否任务转发
   * @param selectUser                         是否选择用户
   * @param startUserId                        任务转发前的用户
   * @param userType                           用户类型
   * @param nextProDefId                       下一个流程定义ID数组
   * @param nextNodeType                       下一个流程节点类型数组
   * @param nextTaskDefKey                     下一个任务定义Key数组
   * @param nextTaskName                       下一个任务名称数组
   * @param userIds                            选择用户ID数组
   * @param userNames                          选择用户名称数组
   * @param groupIds                           选择用户组ID数组
   * @param groupNames                         选择用户组名称数组
   * @return 流程执行信息
   */
  @Transactional
  public ProRunInfo addProRunInfo(String currentUserId,
                                  String currentTaskDefKey,
                                  String currentTaskName,
                                  String currentNeedCompleteTaskDefKey,
                                  String proDefId,
                                  String proDefKey,
                                  String proInstId,
                                  String executionId,
                                  String taskId,
                                  String currentThreadLocalUUID,
                                  String businessKey,
                                  String gateWayTranMode,
                                  String curProRunState,
                                  String BPM_commentType_approve,
                                  String BPM_flowCondVar_,
                                  String isTran,
                                  Boolean selectUser,
                                  String startUserId,
                                  String[] userType,
                                  String[] nextProDefId,
                                  String[] nextNodeType,
                                  String[] nextTaskDefKey,
                                  String[] nextTaskName,
                                  String[] userIds,
                                  String[] userNames,
                                  String[] groupIds,
                                  String[] groupNames) {

    // Pure pass-through to the strongbox service. Nearly every parameter is a String or String[],
    // so a swapped argument still compiles; keep this order identical to the delegate's signature.
    return bpmProRunInfoService.addProRunInfo(currentUserId,
            currentTaskDefKey,
            currentTaskName,
            currentNeedCompleteTaskDefKey,
            proDefId,
            proDefKey,
            proInstId,
            executionId,
            taskId,
            currentThreadLocalUUID,
            businessKey,
            gateWayTranMode,
            curProRunState,
            BPM_commentType_approve,
            BPM_flowCondVar_,
            isTran,
            selectUser,
            startUserId,
            userType,
            nextProDefId,
            nextNodeType,
            nextTaskDefKey,
            nextTaskName,
            userIds,
            userNames,
            groupIds,
            groupNames);
  }

  /**
   * Title: addProRunInfo<br>
   * Description: 流程执行信息
   * 
   * @param bpmProRunInfo 流程执行信息
   * @return 流程执行信息
   */
  @Transactional
  public ProRunInfo addProRunInfo(ProRunInfo bpmProRunInfo) {

    // Delegates unchanged. With Spring's default propagation, the delegate's work runs inside the
    // transaction opened here, so a runtime exception there rolls back the whole call.
    return bpmProRunInfoService.addProRunInfo(bpmProRunInfo);
  }
}
