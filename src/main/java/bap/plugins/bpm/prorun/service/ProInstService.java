/*
 * Stores and looks up ProInst process-instance records through the inherited baseDao, found by the
 * calling thread's UUID, by business key or by the engine's process-instance id. Both addProInst
 * overloads first search by thread UUID and reuse any record found, so repeated calls from one
 * thread keep updating one record. They then attach the ProDefSet read from ProDefSetService and
 * call saveOrUpdate. updateProInst searches by process-instance id instead and falls back to
 * addProInst(ProRunInfo) when nothing matches.
 */
package bap.plugins.bpm.prorun.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.domain.ProInst;
import bap.plugins.bpm.prorun.domain.ProRunInfo;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.plugins.bpm.prorun.domain.enums.VarPre;
import bap.plugins.bpm.util.workflow.BPMEntityUtil;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Title: ProInstService.java<br>
 * Description: 流程实例信息Service<br>
 */
@Service
public class ProInstService extends BaseService {

  /** 流程定义Service */
  @Autowired
  private ProDefSetService bpmProdefSetService;

  /**
   * Title: getProInst<br>
   * Description: 根据currentThreadLocalUUID查询流程实例
   * 
   * @param currentThreadLocalUUID 当前线程UUID
   */
  @Transactional
  public ProInst getProInst(String currentThreadLocalUUID) {

    // The UUID is bound to the single positional parameter; callers in this class treat a null
    // result as meaning this thread has no instance yet.
    ProInst proInst = (ProInst) baseDao.getUniqueResultByHql(
            "from ProInst where CURRENTTHREADLOCALUUID = ? ",
            new Object[] { currentThreadLocalUUID });
    return proInst;

  }

  /**
   * Title: getProInstIdByBusinessKey<br>
   * Description: 根据业务Key查询流程实例ID
   * 
   * @param businessKey 业务Key
   */
  @Transactional
  public String getProInstIdByBusinessKey(String businessKey) {

    ProInst proInst = (ProInst) baseDao.getUniqueResultByHql(
            "from ProInst where businessKey = ? ",
            new Object[] { businessKey });
    // Returns null instead of an id when no record has this business key.
    return proInst == null ? null : proInst.getProInstId();

  }

  /**
   * Title: getProInstByProInstId<br>
   * Description: 根据流程实例Id查询流程实例
   * 
   * @param proInstId 流程实例Id
   */
  @Transactional
  public ProInst getProInstByProInstId(String proInstId) {

    ProInst proInst = (ProInst) baseDao.getUniqueResultByHql(
            "from ProInst where proInstId = ? ", new Object[] { proInstId });
    return proInst;

  }

  /**
   * Only the thread UUID and process definition are written here; a record already saved for this
   * thread is reused rather than duplicated.
   */
  @Transactional
  public ProInst addProInst(String proDefId,
                            String currentThreadLocalUUID,
                            String reportDeptIds,
                            String reportDeptNames) {

    ProInst proInst = getProInst(currentThreadLocalUUID);

    if (proInst == null) {
      proInst = new ProInst();
    }

    proInst.setCurrentThreadLocalUUID(currentThreadLocalUUID);

    ProDefSet bpmProDefSet = bpmProdefSetService.getProDefSet(proDefId);

    proInst.setProDefSet(bpmProDefSet);


    // saveOrUpdate covers both the newly built object and a reused one.
    baseDao.saveOrUpdate(proInst);

    return proInst;
  }

  @Transactional
  public ProInst addProInst(ProRunInfo bpmProRunInfo) {

    // 参数初始化
    ProInst proInst = null;

    // 查询流程实例
    proInst = getProInst(bpmProRunInfo.getCurrentThreadLocalUUID());

    // 如果流程实例为空的话，则创建新的流程实例
    if (proInst == null) {
      proInst = new ProInst();
    }

    // 设置流程信息变量（去掉变量前缀后作为字段名）
    Map<String, Object> proInfoMap = bpmProRunInfo.getProInfoMap();
    // Each key carries the VarPre.BPM_PROINFOVAR_ prefix, which is cut off by its length to give
    // the field name, e.g. BPM_PROINFOVAR_title becomes title; a key shorter than the prefix makes
    // substring throw.
    if(proInfoMap.size() > 0){
      Set<Map.Entry<String, Object>> proInfos = proInfoMap.entrySet();
      for(Map.Entry<String, Object> proInfo : proInfos) {
        BPMEntityUtil.setColumnValue(proInst, proInfo.getKey().substring(VarPre.BPM_PROINFOVAR_.name().length()), proInfo.getValue());
      }
    }
    // Set after the info-map loop, so these fields win over any map entry naming the same field.
    proInst.setCurrentThreadLocalUUID(bpmProRunInfo.getCurrentThreadLocalUUID());

    ProDefSet bpmProDefSet = bpmProdefSetService.getProDefSet(bpmProRunInfo.getPro_id());
    proInst.setProDefSet(bpmProDefSet);
    proInst.setBusinessKey(bpmProRunInfo.getBusinessKey());
    proInst.setBusEntityTitle(bpmProRunInfo.getBusEntityTitle());
    proInst.setBusEntityFieldNameCode(bpmProRunInfo
            .getBusEntityFieldNameCode());
    proInst.setBusEntityFieldValueCode(bpmProRunInfo
            .getBusEntityFieldValueCode());

    ProRunState bpProRunState;
    // A START state is stored as DRAFT; anything else must be a ProRunState constant name, since
    // valueOf throws for an unknown name and for null.
    if (ProRunState.START.name().equals(bpmProRunInfo.getCurProRunState())) {
      bpProRunState = ProRunState.DRAFT;
    } else {
      bpProRunState = ProRunState.valueOf(bpmProRunInfo.getCurProRunState());
    }
    proInst.setProRunState(bpProRunState);

    // 保存流程实例信息
    baseDao.saveOrUpdate(proInst);

    return proInst;
  }



  /**
   * The lookup here is by process-instance id; when it fails, addProInst searches by thread UUID,
   * so an existing record can still be reused. The existing-record path refreshes only business
   * fields and state, leaving proInfoMap values and the process definition untouched.
   */
  @Transactional
  public ProInst updateProInst(String businessKey,
                               ProRunInfo bpmProRunInfo) {

    // 参数初始化
    ProInst proInst = null;

    // 查询流程实例
    proInst = getProInstByProInstId(bpmProRunInfo.getProInst_id());

    // 如果流程实例为空的话，则创建新的流程实例
    if (proInst == null) {
      proInst = addProInst(bpmProRunInfo);
    } else {

      // 设置业务数据参数
      proInst.setBusinessKey(bpmProRunInfo.getBusinessKey());
      proInst.setBusEntityTitle(bpmProRunInfo.getBusEntityTitle());
      proInst.setBusEntityFieldNameCode(bpmProRunInfo
              .getBusEntityFieldNameCode());
      proInst.setBusEntityFieldValueCode(bpmProRunInfo
              .getBusEntityFieldValueCode());

      ProRunState bpProRunState;
      if (ProRunState.START.name().equals(bpmProRunInfo.getCurProRunState())) {
        bpProRunState = ProRunState.DRAFT;
      } else {
        bpProRunState = ProRunState.valueOf(bpmProRunInfo.getCurProRunState());
      }
      proInst.setProRunState(bpProRunState);

      // 保存流程实例信息
      baseDao.update(proInst);
    }

    return proInst;
  }

  /**
   * Title: deleteReportDept<br>
   * 更新当前线程对应的流程实例
   * 
   * @param currentUUID 当前线程UUID
   */
  @Transactional
  public void deleteReportDept(String currentUUID) {

    // 参数初始化
    ProInst ProInst = null;

    // 读取流程实例对象
    ProInst = getProInst(currentUUID);

    // The loaded record goes to baseDao.update unchanged; with no record for the thread nothing
    // happens.
    if (ProInst != null) {
      baseDao.update(ProInst);
    }
  }

}
