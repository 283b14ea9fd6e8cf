/*
 * Reads and writes the per-definition settings (ProDefSet) that hold task, gateway and
 * flow-condition configuration. Several methods walk from a ProModel id to its first ProDefinition
 * and that definition's ProDefSet, then serialize lists with org.json. Others run HQL queries
 * keyed by the engine's process definition id (actProDefID), and the rest delegate to the
 * strongbox ProDefSetService. Methods taking a ProModel id and methods taking a process definition
 * id therefore expect different kinds of id.
 */
package bap.plugins.bpm.prodefset.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.formdefinition.domain.FormField;
import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;
import bap.plugins.bpm.prodefinition.domain.ProDefinition;
import bap.plugins.bpm.prodefinition.domain.ProModel;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.domain.ProFlowCondSet;
import bap.plugins.bpm.prodefset.domain.ProGateWaySet;
import bap.plugins.bpm.prodefset.domain.ProTaskSet;
import bap.plugins.bpm.prodefset.domain.enums.FormType;
import bap.plugins.bpm.prodefset.domain.enums.GateWayTranMode;
import bap.util.StringUtil;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProDefSetService extends BaseService{
    @Autowired
    private bap.plugins.bpm.strongbox.prodefset.service.ProDefSetService proDefSetService;

	@Transactional(readOnly = true)
    public ProDefSet get(String id) {
		// The id is a ProModel id, and the settings of the first definition in its list are
		// returned; an empty list makes get(0) throw IndexOutOfBoundsException.
		return ((ProDefinition)((ProModel)baseDao.get(ProModel.class, id)).
				getProDefinitionList().get(0)).getProDefSet();
    }
    @Transactional(readOnly = true)
    public String get2JSON(String id){
    	return get(id).toJSONString();
    }
    /**
	 * 通过流程定义ID获取流程定义配置
	 * @param proDefID 流程定义ID
	 */
    @Transactional(readOnly = true)
	public ProDefSet getProDefSet(String proDefID){
		return proDefSetService.getProDefSet(proDefID);
	}
    
    @Transactional
	public ProDefSet put(ProDefSet proDefSet) throws JsonProcessingException, IOException {
		// Only the url, business form and form type are copied onto the loaded entity, along with
		// the stamps set by setXiuGR and setXiuGShJ; other fields of the incoming object are
		// ignored.
		ProDefSet updateProDefSet = (ProDefSet) baseDao.load(ProDefSet.class, proDefSet.getId());
		updateProDefSet.setXiuGR();
		updateProDefSet.setXiuGShJ();
		updateProDefSet.setUrl(proDefSet.getUrl());//update form url
		// A business form with an empty id removes the link instead of pointing at a blank form.
		if(StringUtil.isEmpty(proDefSet.getBusForm().getId()))
			updateProDefSet.setBusForm(null);
		else
			updateProDefSet.setBusForm(proDefSet.getBusForm());
		// The form type is resolved by using its getOrdinal value as an index into
		// FormType.values(), so that value must lie within the enum's range.
		updateProDefSet.setFormType(FormType.values()[proDefSet.getFormType().getOrdinal()]);
		baseDao.update(updateProDefSet);
        return updateProDefSet;
	}
    
    @Transactional
    public String put2JSON(ProDefSet proDefSet) throws JsonProcessingException, IOException{
    	return put(proDefSet).toJSONString();
    }
    /**
     * 保存流程集合.
     * @param proDefSetString 序列化的流程设置集合
     */
    @Transactional
    public String saveProDefSet(String proDefSetString){
		return proDefSetService.saveProDefSet(proDefSetString);
    }
    @Transactional(readOnly = true)
    public String getProTaskUserSets2JSON(String id){
		List<ProTaskSet> proTaskSetList = ((ProDefinition)((ProModel)baseDao.get(ProModel.class, id)).
				getProDefinitionList().get(0)).getProDefSet().getProTaskSetList();
		// org.json builds each element of the array from the getters of the task-set objects.
		JSONArray jsonArray = new JSONArray(proTaskSetList);
		String string = jsonArray.toString();
        return string;
    }
    /**
     * 获取流程定义的任务参数设置
     * @param proDefId
     * @param taskKey 任务节点ID
     */
    @Transactional
	public ProTaskSet getProTaskSet(String proDefId, String taskKey){
		return proDefSetService.getProTaskSet(proDefId, taskKey);
	}
    /**
     * 获取流程定义的任务参数设置
     * @param proDefId
     * @param taskName 任务节点名称
     */
    @Transactional
	public ProTaskSet getProTaskSetByName(String proDefId, String taskName){
		return proDefSetService.getProTaskSetByName(proDefId, taskName);
	}
    /**
     * 保存流程任务节点的用户设置.
     */
	@Transactional
	public void saveTaskUserSet(
	        Boolean init,
			String pdId,
			String[] bpTaskUserType,
			String[] assigneeName, 
			String[] assigneeId,
			String[] candidateUserNames, 
			String[] candidateUserIds,
			String[] candidateGroupNames,
			String[] candidateGroupIds,
			String[] dynamicUserNames,
			String[] dynamicUserIds,
			String[] dynamicGroupNames, 
			String[] dynamicGroupIds, 
			String[] bpmTaskUserSetTaskKeys,
			String[] roleNames, 
			String[] roleIds,
			String[] ids,
            String[] waitHandlePrompt,
            String[] bpNodeCrossDomainYesOrNo) {
		// Passes all nineteen arguments through in the same order, including any null arrays.
		proDefSetService.saveTaskUserSet(
                init,
				pdId,
				bpTaskUserType,
				assigneeName,
				assigneeId,
				candidateUserNames,
				candidateUserIds,
				candidateGroupNames,
				candidateGroupIds,
				dynamicUserNames,
				dynamicUserIds,
				dynamicGroupNames,
				dynamicGroupIds,
				bpmTaskUserSetTaskKeys,
				roleNames,
				roleIds,			
                ids,
                waitHandlePrompt,
                bpNodeCrossDomainYesOrNo);
	}

	@Transactional
	public void saveGateWayFlowCondSet(String proDefId,String[] gateWayTranModes, String[] agreeOrNos,
                                       String[] flowConds) {
	     proDefSetService.saveGateWayFlowCondSet(proDefId,gateWayTranModes,agreeOrNos,flowConds);
	}

	@Transactional
	public String getProGateWaySets(String ProModelID){
		List<ProGateWaySet> proGateWaySetList = ((ProDefinition)((ProModel)baseDao.get(ProModel.class, ProModelID))
				.getProDefinitionList().get(0)).getProDefSet().getProGateWaySetList();
		return (new JSONArray(proGateWaySetList)).toString();
	}

	@Transactional
	public String getProFlowCondSets(String ProModelID) {
		// Gathers the flow-condition sets of every gateway of the definition, in gateway order,
		// into one JSON array.
		List<ProGateWaySet> proGateWaySetList = ((ProDefinition)((ProModel)baseDao.get(ProModel.class, ProModelID))
				.getProDefinitionList().get(0)).getProDefSet().getProGateWaySetList();
		List<ProFlowCondSet> proFlowCondSetList=new ArrayList<>();
		for (ProGateWaySet proGateWaySet : proGateWaySetList) {
			proFlowCondSetList.addAll(proGateWaySet.getProFlowCondSetList());
		}
		String string=new JSONArray(proFlowCondSetList).toString();
		return string;
	}

	@Transactional
	public ProGateWaySet getProGateWaySetByTaskDefKey(String proDefID, String beforeTaskKey) {
		// Matches on the engine definition id and the key of the task before the gateway, with
		// positional parameters bound in array order.
		String hql = "from ProGateWaySet where proDefSet.proDefinition.actProDefID=? and beforeTaskKey=?";
		ProGateWaySet proGateWaySet=(ProGateWaySet)baseDao.getUniquePropertyByHql(hql, new Object[]{proDefID, beforeTaskKey});
		return proGateWaySet;
	}

    public ProFlowCondSet getBpmFlowCondSet(String proDefId, String gateWayKey,String flowKey,GateWayTranMode gateWayTranMode) {
		String hql="from ProFlowCondSet where proGateWaySet.proDefSet.proDefinition.actProDefID=? and proGateWaySet.gateWayKey=? and flowKey=? and proGateWaySet.gateWayTranMode=?";
        ProFlowCondSet bpmProDefFlowCondSet=(ProFlowCondSet) baseDao.getUniquePropertyByHql(hql,new Object[]{proDefId,gateWayKey,flowKey,gateWayTranMode});
        return bpmProDefFlowCondSet;
    }

    public List<ProFlowCondSet> getBPMFlowCondSetList(String proDefId, String beforeTaskDefKey, GateWayTranMode gateWayTranMode) {
		// Ordering by agreeOrNo descending puts rows with the larger agreeOrNo first; a null
		// result becomes an empty list, so callers can iterate without a null check.
		String hql="from ProFlowCondSet where proGateWaySet.proDefSet.proDefinition.actProDefID=? and proGateWaySet.beforeTaskKey=? and proGateWaySet.gateWayTranMode=? order by agreeOrNo desc";
		List<ProFlowCondSet> bpmProDefFlowCondSets=baseDao.findByHql(hql,new Object[]{proDefId,beforeTaskDefKey,gateWayTranMode});
		if(bpmProDefFlowCondSets==null)
			bpmProDefFlowCondSets=new ArrayList<>();
		return bpmProDefFlowCondSets;
	}
    /**
     * @Description: 获取表单中所有字段
     * @param proDefSet 流程定义参数设置对象
     * @return 表单字段列表
     */
    @Transactional
    public List<FormField> getFormFields(ProDefSet proDefSet){
    	// Overload without a type filter; the varargs version below limits the fields to the given
    	// control types, such as CtrlType.DICT used when building business codes.
    	return proDefSetService.getFormFields(proDefSet);
    }
    /**
    * @Description: 获取表单中指定控件类型的字段
    * @param  proDefSet 流程定义参数设置对象
    * @return 表单字段列表
    */
    @Transactional
    public List<FormField> getFormFields(ProDefSet proDefSet, CtrlType... ctrlType) {
    	return proDefSetService.getFormFields(proDefSet, ctrlType);
    }

}
