/*
 * Reads and writes a process definition's form settings and entity-table values by delegating to
 * BPMFormService. Each method taking proDefId, taskDefKey and curProRunState first resolves a
 * ProDefSet through getBpmFormSet, then calls the overload that takes that ProDefSet. Before each
 * delegated call, the form service is fetched from SpringContextHolder if the injected field is
 * still null. The form use type is derived locally from the ProDefSet without a service call.
 */
package bap.plugins.bpm.prorun.service.impl;

import bap.core.config.util.spring.SpringContextHolder;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.domain.enums.FormUseType;
import bap.plugins.bpm.prodefset.service.ProDefSetService;
import bap.plugins.bpm.prorun.service.BPMFormBusService;
import bap.plugins.bpm.prorun.service.BPMFormService;

import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BPMFormBusServiceImpl implements BPMFormBusService {
	/**
	 * Filled by injection, or lazily from SpringContextHolder by each method that uses it.
	 */
	@Autowired
	private BPMFormService bpmFormService;
	@Autowired
	private ProDefSetService proDefSetService;

	@Override
	public String getFormUrl(String proDefId, String taskDefKey,
			String curProRunState) {
		// Only proDefId selects the settings; the task key and run state are not passed on.
		return getFormUrl(proDefSetService.getProDefSet(proDefId));
	}
	@Override
	public String getFormUrl(ProDefSet proDefSet) {
		if (bpmFormService == null) {
			bpmFormService = SpringContextHolder.getBean(BPMFormService.class);
		}
		String formUrl = bpmFormService.getFormUrl(proDefSet);
		return formUrl;
	}

	@Override
	public ProDefSet getBpmFormSet(String proDefId, String taskDefKey,
			String curProRunState) {
		// The result depends only on proDefId, so every task and run state of one definition gets
		// the same ProDefSet.
		return proDefSetService.getProDefSet(proDefId);
	}
	@Override
	public ProDefSet getBpmFormSet(ProDefSet proDefSet) {
		// Returns the given set unchanged, null included.
		return proDefSet;
	}

	@Override
	public Map<String, Object> getEntityTableFieldValues(String proDefId, String taskDefKey,
			String curProRunState, String businessKey) throws SQLException {
		return getEntityTableFieldValues(getBpmFormSet(proDefId, taskDefKey, curProRunState), businessKey);
	}
	@Override
	public Map<String, Object> getEntityTableFieldValues(ProDefSet proDefSet, String businessKey) throws SQLException {
		Map<String, Object> variables = new ListOrderedMap();
		if (bpmFormService == null) {
			bpmFormService = SpringContextHolder.getBean(BPMFormService.class);
		}
		// The ordered map created above is replaced by whatever the form service returns.
		variables = bpmFormService.getEntityTableFieldValues(proDefSet, businessKey);
		return variables;
	}

	@Override
	public String saveEntityTableFieldValue(String proDefId, String taskDefKey,
			String curProRunState,  Map<String,String> receiveBusEntityMap) throws SQLException  {
		return saveEntityTableFieldValue(getBpmFormSet(proDefId, taskDefKey, curProRunState), receiveBusEntityMap);
	}
	@Override
	public String saveEntityTableFieldValue(ProDefSet proDefSet, Map<String,String> receiveBusEntityMap) throws SQLException {
		String businessKey="";
		if (bpmFormService == null) {
			bpmFormService = SpringContextHolder.getBean(BPMFormService.class);
		}
		// The business key comes from the form service, replacing the empty starting value.
		businessKey = bpmFormService.saveEntityTableFieldValues(proDefSet, receiveBusEntityMap);
		return businessKey;
	}

	@Override
	public void setEntityTableFieldValue(String proDefId, String taskDefKey,
			String curProRunState, String businessKey,String fieldName, Object fieldValue) throws SQLException {
		// fieldValue is typed Object here, so this call resolves to the Object overload.
		setEntityTableFieldValue(getBpmFormSet(proDefId, taskDefKey, curProRunState), businessKey, fieldName, fieldValue);
	}
	@Override
	public void setEntityTableFieldValue(ProDefSet proDefSet,String businessKey,String fieldName, Object fieldValue) throws SQLException {
		if (bpmFormService == null) {
			bpmFormService = SpringContextHolder.getBean(BPMFormService.class);
		}
		bpmFormService.setEntityTableFieldValue(proDefSet, businessKey, fieldName, fieldValue);
	}

    @Override
    public void setEntityTableFieldValue(String proDefId, String taskDefKey, String curProRunState, String businessKey, String fieldName, String fieldValue) throws SQLException {
        // fieldValue is a String here, so overload resolution picks the String overload rather
        // than the Object one.
        setEntityTableFieldValue(getBpmFormSet(proDefId, taskDefKey, curProRunState), businessKey, fieldName, fieldValue);
    }

    @Override
    public void setEntityTableFieldValue(ProDefSet proDefSet, String businessKey, String fieldName, String fieldValue) throws SQLException {
        if (bpmFormService == null) {
            bpmFormService = SpringContextHolder.getBean(BPMFormService.class);
        }
        bpmFormService.setEntityTableFieldValue(proDefSet, businessKey, fieldName, fieldValue);
    }
    @Override
	public String getBpFormUseType(String proDefId, String taskDefKey, String curProRunState) {
		return getBpFormUseType(getBpmFormSet(proDefId, taskDefKey, curProRunState));
	}
	@Override
	public String getBpFormUseType(ProDefSet proDefSet) {
		// A missing ProDefSet yields an empty string. A set without a form use type falls back to
		// the regularTable name.
		String bpFormUseType = proDefSet!=null ?(proDefSet.getFormUseType()!=null?proDefSet.getFormUseType().getName():FormUseType.regularTable.getName()):"";
		return bpFormUseType;
	}

}
