/*
 * Reads and saves business entity data tied to workflow processes. getBusFieldsValue fetches the
 * entity's field values through the form business service and picks the fields to show. When query
 * values are given, it also filters, returning null for entities that do not match. The history
 * overload takes its arguments from a historic process instance. saveBusEntity merges an incoming
 * entity into the stored row with the same id.
 */
package bap.plugins.bpm.prorun.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPInstanceService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.prorun.domain.enums.ProRunState;
import bap.plugins.bpm.util.workflow.BPMEntityUtil;
import bap.util.StringUtil;

import java.util.Map;
import java.util.Set;

import org.activiti.engine.history.HistoricProcessInstance;
import org.apache.commons.collections.map.ListOrderedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BPMBusEntityService extends BaseService{
    @Autowired
    private BPInstanceService bpInstanceService;

    @Transactional
    public Map<String, Object> getBusFieldsValue(String proDefId, String taskDefKey, String curProRunState, String businessKey, String showBusFields, Map<String, Object> queryBusFields) {
        Map<String, Object> busFieldsValue = new ListOrderedMap();
        Map<String, Object> filedsMap = new ListOrderedMap();
        Map<String, Object> entityFieldValues = new ListOrderedMap();
        // A lookup failure is printed and leaves the map empty, so every shown field then maps to
        // null.
        try {
            entityFieldValues = BPSingleton.getBPMFormBusService().getEntityTableFieldValues(proDefId, taskDefKey, curProRunState, businessKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (StringUtil.isNotEmpty(showBusFields)) {
            // showBusFields is a comma list whose items may name fallbacks joined by "||"; e.g.
            // "title||name,amount" with only name set gives {name=value, amount=null}, keyed by
            // the alternative that had a value, or by the first alternative when none did.
            String[] fieldNames = showBusFields.split(",");
            for (String fieldNames2 : fieldNames) {
                boolean setFieldValue = false;
                for (String fieldName : fieldNames2.split("\\|\\|")) {
                    if (entityFieldValues.get(fieldName) != null) {
                        busFieldsValue.put(fieldName, entityFieldValues.get(fieldName));
                        setFieldValue = true;
                        break;
                    }
                }
                if (setFieldValue == false) {
                    busFieldsValue.put(fieldNames2.split("\\|\\|")[0], null);
                }
            }
        }
        // With query values the method acts as a filter: it returns the field map as soon as one
        // query value equals, contains or is contained in the entity value as strings, and returns
        // null when none match, so callers must handle null.
        if (queryBusFields != null && queryBusFields.size() != 0) {//做查询关键相关准备
            Set<Map.Entry<String, Object>> queryFields = queryBusFields.entrySet();
            for (Map.Entry<String, Object> queryField : queryFields) {
                Object queryValue=queryField.getValue();
                Object fieldValue=entityFieldValues.get(queryField.getKey());
                if (queryValue != null && fieldValue != null && (fieldValue.equals(queryValue) || queryValue.toString().contains(fieldValue.toString()) || fieldValue.toString().contains(queryValue.toString()))) {//模糊查询用
                    return busFieldsValue;//查询条件相同
                }
            }
            return null;//查询条件不相同
        }
        return busFieldsValue;
    }

    @Transactional
    public Map<String, Object> getBusFieldsValue(String hisProInstId, String showBusFields) {
        Map<String, Object> busFieldsValue = new ListOrderedMap();
        HistoricProcessInstance hisProInst = bpInstanceService.getHisProInstByProInstId(hisProInstId);
        // Passes no task key, the FINISH state and no query fields, so the filtering branch is
        // never taken.
        busFieldsValue = this.getBusFieldsValue(hisProInst.getProcessDefinitionId(), null, ProRunState.FINISH.name(), hisProInst.getBusinessKey(), showBusFields, null);
        return busFieldsValue;
    }

    @Transactional
    public Object saveBusEntity(Object object) {
        // Only non-null incoming values overwrite the stored copy, so a null field cannot clear a
        // stored value; when no stored row has the object's id, nothing is saved and null is
        // returned.
        Class<? extends Object> clazz = object.getClass();
        Object objectDB = baseDao.get(clazz, BPMEntityUtil.getColumnValue(object, "id").toString());
        if (objectDB != null) {
            Map<String, Object> variables = BPMEntityUtil.getBusEntityMap(object, BPMEntityUtil.getColumnValue(object, "id").toString());
            for (Map.Entry<String, Object> fieldNameValue : variables.entrySet()) {
                if (fieldNameValue.getValue() != null) {
                    BPMEntityUtil.setColumnValue(objectDB, fieldNameValue.getKey(), fieldNameValue.getValue());
                }
            }
            baseDao.save(objectDB);
        }
        return objectDB;
    }


}
