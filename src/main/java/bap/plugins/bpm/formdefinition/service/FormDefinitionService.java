/*
 * Spring service for form definitions: paged listing, lookup, create, update, soft delete, linking
 * a form to business definitions, keeping its form fields in step with a JSON layout, building
 * category and field tree nodes as JSON, storing opinion options, and release. Each *2JSON method
 * calls the method of the same shape and serializes the returned entity with toJSONString. All
 * queries go through the inherited baseDao as HQL with positional parameters, so each parameter
 * array must match its "?" marks in order. Deletion sets the deleted flag, so every read filters
 * on deleted = 0 itself.
 */
package bap.plugins.bpm.formdefinition.service;

import bap.core.config.util.web.CurrentInfo;
import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
import bap.core.service.BaseService;
import bap.plugins.bpm.businessdefinition.domain.BusDefinition;
import bap.plugins.bpm.businessentity.domain.BusEntity;
import bap.plugins.bpm.businessentity.domain.BusField;
import bap.plugins.bpm.businessentity.domain.enums.FieldDataType;
import bap.plugins.bpm.catagory.domain.Catagory;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.plugins.bpm.formdefinition.domain.FormDefinition;
import bap.plugins.bpm.formdefinition.domain.FormField;
import bap.plugins.bpm.formdefinition.domain.enums.CtrlType;
import bap.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * This is service for table
 * <p>
 * <b>description：</b> 表单定义<br>
 */
@Service
public class FormDefinitionService extends BaseService {

    /**
     * Base filter for the paged list; it hides soft-deleted forms, and its surrounding spaces let
     * it be joined to other HQL text.
     */
    private String initialWhereStr = " deleted = 0 ";
    /**
     * Default ordering handed to CTProcesser.rewriteOrderStr; empty means only the page's own
     * order, if any, is used.
     */
    private String initialOrderStr = "";

    /**
     * Counts matching forms first and fetches a page only when the count is above zero, so on an
     * empty result page.data is left as it came in.
     */
    @Transactional(readOnly = true)
    public Page get(Page page, String catagoryId) {
        WhereStatementWrapper statementWrapper = null;
        if (StringUtil.isNotEmpty(catagoryId)) {
            // The category id fills the single "?" added here, so the params array holds exactly
            // one element in this branch and none in the other.
            statementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, initialWhereStr + " and catagory.id = ?", new Object[]{catagoryId});
        } else {
            statementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, initialWhereStr, new Object[]{});
        }
        // The page keeps the merged statement, which is then appended straight after the entity
        // name in both the count and the data query.
        page.searchCondition = statementWrapper.getStatement();
        Object[] params = statementWrapper.getParams();
        page.total = baseDao.getCountByHql("select count(*) from FormDefinition" + page.searchCondition, params);
        if (page.total > 0) {
            page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
            page.data = baseDao.pageByHql("from FormDefinition" + page.searchCondition + page.orderCondition, page.page, page.pageSize, params);
        }
        return page;
    }

    @Transactional(readOnly = true)
    public String get2JSON(Page page, String catagoryId) {
        return get(page, catagoryId).toJSONString();
    }


    /**
     * query formDefinition by id
     *
     * @param id
     * @return formDefinition
     */
    @Transactional(readOnly = true)
    public FormDefinition get(String id) {
        return baseDao.get(FormDefinition.class, id);
    }

    /**
     * query formDefinition by id, transform to json format data
     *
     * @param id
     * @return formDefinition (json format)
     */
    @Transactional(readOnly = true)
    public String get2JSON(String id) {
        return get(id).toJSONString();
    }

    /**
     * query formDefinition fields table list
     *
     * @param id
     * @return formDefinition fields table list
     */
    @Transactional(readOnly = true)
    public String getFieldsConfigJSON(String id) {
        // Builds the saved field layout as an array of groups, one per linked business definition,
        // each holding its entity id, name and the live form fields in the entity's field order.
        FormDefinition formDefinition = baseDao.get(FormDefinition.class, id);
        JSONArray jsonArray = new JSONArray();
        // With no live form fields for this form, the method returns an empty JSON array without
        // reading the form's business definitions.
        if (baseDao.getCountByHql("select count(*) from FormField where formDefinition.id = ? and deleted = 0 ", new Object[]{id}) == 0) {
            return jsonArray.toString();
        }
        Set<BusDefinition> busDefinitionSet = formDefinition.getBusDefinitionSet();
        for (BusDefinition busDefinition : busDefinitionSet) {
            if (baseDao.getCountByHql("select count(*) from FormField where formDefinition.id = ?  and busDefinition.id = ?  and deleted = 0 ", new Object[]{id, busDefinition.getId()}) == 0) {
                continue;
            }
            // A group is emitted only if at least one live field matches this definition and its
            // entity, so empty groups never appear.
            if (baseDao.getCountByHql("select count(*) from FormField where formDefinition.id = ?  and busDefinition.id = ?  and busEntity.id = ?  and deleted = 0 ", new Object[]{id, busDefinition.getId(), busDefinition.getBusEntity().getId()}) == 0) {
                continue;
            }
            JSONObject jsonObjectBusEntity = new JSONObject();
            jsonObjectBusEntity.put("id", busDefinition.getBusEntity().getId());
            jsonObjectBusEntity.put("busDefinitionID", busDefinition.getId());
            jsonObjectBusEntity.put("name", busDefinition.getBusEntity().getName());
            JSONArray jsonArrayFields = new JSONArray();
            List<BusField> busFieldList = busDefinition.getBusEntity().getBusFieldList();
            for (BusField busField : busFieldList) {
                // Entity fields that were never put on the form are skipped; the count guards the
                // unique lookup below so it is only run when a row exists.
                if (baseDao.getCountByHql("select count(*) from FormField where formDefinition.id = ?  and busDefinition.id = ?  and busEntity.id = ?  and busField.id = ?  and deleted = 0 ", new Object[]{id, busDefinition.getId(), busDefinition.getBusEntity().getId(), busField.getId()}) == 0) {
                    continue;
                }
                // getUniqueResultByHql expects at most one live form field for each form,
                // definition, entity and field combination.
                FormField formField = baseDao.getUniqueResultByHql("from FormField where formDefinition.id = ?  and busDefinition.id = ?  and busEntity.id = ?  and busField.id = ?  and deleted = 0 ", new Object[]{id, busDefinition.getId(), busDefinition.getBusEntity().getId(), busField.getId()});
                JSONObject jsonObjectField = new JSONObject();
                jsonObjectField.put("name", formField.getName());
                // Control type and data type are sent as numbers; put(FormDefinition, String)
                // turns such numbers back into enums by indexing values().
                jsonObjectField.put("ctrlType", formField.getCtrlType().getOrdinal());
                jsonObjectField.put("fieldDataType", formField.getType().getOrdinal());
                jsonObjectField.put("formDefinitionID", id);
                jsonObjectField.put("busDefinitionID", busDefinition.getId());
                jsonObjectField.put("busEntityID", busDefinition.getBusEntity().getId());
                jsonObjectField.put("busFieldID", busField.getId());
                jsonObjectField.put("formFieldID", formField.getId());
                // The stored validRule and configJSON texts must each hold a JSON object, or the
                // JSONObject constructor throws and the whole call fails.
                jsonObjectField.put("validRule", new JSONObject(formField.getValidRule()));
                jsonObjectField.put("configJSON", new JSONObject(formField.getConfigJSON()));
                jsonArrayFields.put(jsonObjectField);
            }
            jsonObjectBusEntity.put("fields", jsonArrayFields);
            jsonArray.put(jsonObjectBusEntity);
        }
        return jsonArray.toString();
    }

    /**
     * update formDefinition path
     *
     * @param formDefinition
     * @return
     */
    @Transactional
    public FormDefinition put(FormDefinition formDefinition) {
        // Updates only the name, description, key, validity and category of the loaded form; the
        // business definition links and fields are left as they were.
        FormDefinition updateFormDefinition = baseDao.load(FormDefinition.class, formDefinition.getId());
        // setXiuGR and setXiuGShJ take no arguments here and are called on every update path in
        // this service before other fields are changed.
        updateFormDefinition.setXiuGR();
        updateFormDefinition.setXiuGShJ();
        updateFormDefinition.setIsValid(formDefinition.getIsValid());
        updateFormDefinition.setName(formDefinition.getName());
        updateFormDefinition.setDescription(formDefinition.getDescription());
        updateFormDefinition.setKey(formDefinition.getKey());
        // The incoming category must not be null; an empty category id clears the form's category
        // instead of linking a blank one.
        if (StringUtil.isEmpty(formDefinition.getCatagory().getId())) {
            updateFormDefinition.setCatagory(null);
        } else {
            updateFormDefinition.setCatagory(formDefinition.getCatagory());
        }
        baseDao.update(updateFormDefinition);
        return updateFormDefinition;
    }

    /**
     * update formDefinition path (json format)
     *
     * @param formDefinition
     * @return
     */
    @Transactional
    public String put2JSON(FormDefinition formDefinition) {
        return put(formDefinition).toJSONString();
    }

    @Transactional
    public FormDefinition put(FormDefinition formDefinition, String[] busDefIds) {
        FormDefinition updateFormDefinition = baseDao.load(FormDefinition.class, formDefinition.getId());
        updateFormDefinition.setXiuGR();
        updateFormDefinition.setXiuGShJ();
        updateFormDefinition.setIsValid(formDefinition.getIsValid());
        updateFormDefinition.setName(formDefinition.getName());
        updateFormDefinition.setDescription(formDefinition.getDescription());
        updateFormDefinition.setKey(formDefinition.getKey());
        if (StringUtil.isEmpty(formDefinition.getCatagory().getId())) {
            updateFormDefinition.setCatagory(null);
        } else {
            updateFormDefinition.setCatagory(formDefinition.getCatagory());
        }
        Set<BusDefinition> busDefinitionSet = new HashSet<BusDefinition>();
        for (String busDefId : busDefIds) {
            BusDefinition busDefinition = baseDao.get(BusDefinition.class, busDefId);
            busDefinitionSet.add(busDefinition);
        }
        updateFormDefinition.setBusDefinitionSet(busDefinitionSet);
        baseDao.update(updateFormDefinition);
        return updateFormDefinition;
    }

    @Transactional
    public String put2JSON(FormDefinition formDefinition, String[] busDefIds) {
        return put(formDefinition, busDefIds).toJSONString();
    }

    /**
     * update formDefinition and sync its form fields from the given bus/fields JSON config
     *
     * @param formDefinition
     * @param buss
     * @return
     */
    @Transactional
    public FormDefinition put(FormDefinition formDefinition, String buss) {
        // Saves the form's scalar fields and then makes its form fields match the posted layout in
        // three steps. It soft-deletes fields of groups that are no longer listed, then
        // soft-deletes fields dropped from each listed group, then updates or creates each listed
        // field with its group and order position. The category is not touched here.
        FormDefinition updateFormDefinition = baseDao.load(FormDefinition.class, formDefinition.getId());
        updateFormDefinition.setXiuGR();
        updateFormDefinition.setXiuGShJ();
        updateFormDefinition.setIsValid(formDefinition.getIsValid());
        updateFormDefinition.setName(formDefinition.getName());
        updateFormDefinition.setDescription(formDefinition.getDescription());
        updateFormDefinition.setKey(formDefinition.getKey());
        baseDao.update(updateFormDefinition);

        // buss must be a JSON array whose items carry busDefinitionID, busEntityID and a fields
        // array; a missing key makes getString or getJSONArray throw.
        JSONArray jsonArray = new JSONArray(buss);
        StringBuilder paramsWen_bus = new StringBuilder();
        Object[] ParamsArrayBus = ArrayUtils.EMPTY_OBJECT_ARRAY;
        // Parameters start with 1 for "deleted = ?" and the form id, followed by one definition
        // and entity pair per group.
        ParamsArrayBus = ArrayUtils.add(ParamsArrayBus, 1);
        ParamsArrayBus = ArrayUtils.add(ParamsArrayBus, formDefinition.getId());
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each group adds one clause. For groups A/E1 and B/E2 the filter becomes
            // "(busDefinition.id != ? or busEntity.id != ?)" twice with params [1, formId, A, E1,
            // B, E2]. This deletes every field whose pair matches neither group.
            paramsWen_bus = paramsWen_bus.append(" and (busDefinition.id != ? or busEntity.id != ?) ");
            JSONObject busObject = jsonArray.getJSONObject(i);
            String busDefinitionID = busObject.getString("busDefinitionID");
            String busEntityID = busObject.getString("busEntityID");
            ParamsArrayBus = ArrayUtils.add(ParamsArrayBus, busDefinitionID);
            ParamsArrayBus = ArrayUtils.add(ParamsArrayBus, busEntityID);
        }
        // An empty layout soft-deletes every form field of this form.
        if (jsonArray.length() == 0) {
            baseDao.execNoResultHql("update FormField set deleted = ? where formDefinition.id = ? ", new Object[]{1, formDefinition.getId()});
        } else {
            baseDao.execNoResultHql("update FormField set deleted = ? where formDefinition.id = ? " + paramsWen_bus, ParamsArrayBus);
        }
        // groupIndex is the group's position in the posted array and is stored on each of its
        // fields.
        int groupIndex = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject busObject = jsonArray.getJSONObject(i);
            String busDefinitionID = busObject.getString("busDefinitionID");
            String busEntityID = busObject.getString("busEntityID");
            JSONArray fieldsArray = busObject.getJSONArray("fields");
            StringBuilder paramsWen = new StringBuilder();
            Object[] ParamsArray = ArrayUtils.EMPTY_OBJECT_ARRAY;
            // Parameter order is 1, form id, definition id and entity id, followed by one id per
            // kept field to fill the "not in" list.
            ParamsArray = ArrayUtils.add(ParamsArray, 1);
            ParamsArray = ArrayUtils.add(ParamsArray, formDefinition.getId());
            ParamsArray = ArrayUtils.add(ParamsArray, busDefinitionID);
            ParamsArray = ArrayUtils.add(ParamsArray, busEntityID);
            for (int j = 0; j < fieldsArray.length(); j++) {
                JSONObject fieldObject = fieldsArray.getJSONObject(j);
                String formFieldId = fieldObject.getString("formFieldID");
                // Fields with an empty formFieldID are new and have no row yet, so they are left
                // out of the keep list.
                if (StringUtil.isNotEmpty(formFieldId)) {
                    paramsWen = paramsWen.append("?").append(",");
                    ParamsArray = ArrayUtils.add(ParamsArray, formFieldId);
                }
            }
            if (paramsWen.length() > 0) {
                // Drops the trailing comma, so three kept ids turn "?,?,?," into "?,?,?".
                paramsWen = paramsWen.deleteCharAt(paramsWen.length() - 1);
                baseDao.execNoResultHql("update FormField set deleted = ? where formDefinition.id = ? and busDefinition.id = ? and busEntity.id = ? and id not in(" + paramsWen + ")", ParamsArray);
            } else {
                // When no field in the group has an id, every existing field of the group is
                // soft-deleted; the listed fields are then saved as new rows below.
                baseDao.execNoResultHql("update FormField set deleted = ? where formDefinition.id = ? and busDefinition.id = ? and busEntity.id = ?", new Object[]{1, formDefinition.getId(), busDefinitionID, busEntityID});
            }

            // orderCode restarts at 0 in each group and counts fields in posted order, new and
            // existing alike.
            int orderCode = 0;
            for (int k = 0; k < fieldsArray.length(); k++) {
                JSONObject fieldObject = fieldsArray.getJSONObject(k);
                BusField busField = baseDao.get(BusField.class, fieldObject.getString("busFieldID"));
                FormField formField = null;

                // An existing field is loaded by id and its deleted flag reset to 0, which also
                // restores a row soft-deleted earlier if its id is sent again.
                if (StringUtil.isNotEmpty(fieldObject.getString("formFieldID"))) {
                    formField = baseDao.load(FormField.class, fieldObject.getString("formFieldID"));
                    formField.setXiuGR();
                    formField.setXiuGShJ();
                    formField.setDeleted(0);
                } else {
                    formField = new FormField();
                }

                formField.setName(fieldObject.getString("name"));
                formField.setDescription(busField.getDescription());
                formField.setFormDefinition(baseDao.get(FormDefinition.class, formDefinition.getId()));
                // The definition comes from the field object's own busDefinitionID, while the
                // entity comes from the group's busEntityID.
                formField.setBusDefinition(baseDao.get(BusDefinition.class, fieldObject.getString("busDefinitionID")));
                formField.setBusEntity(baseDao.get(BusEntity.class, busEntityID));
                formField.setBusField(busField);
                formField.setGroupIndex(groupIndex);
                formField.setOrderCode(orderCode++);
                // The posted number indexes CtrlType.values() directly. A number outside the
                // enum's range throws ArrayIndexOutOfBoundsException, and this unchecked exception
                // rolls back the transaction.
                formField.setCtrlType(CtrlType.values()[fieldObject.getInt("ctrlType")]);
                // The plugin type is looked up from the control type through CtrlType.typeMap.
                formField.setPluginType(CtrlType.typeMap.get(formField.getCtrlType()));
                formField.setType(FieldDataType.values()[fieldObject.getInt("fieldDataType")]);
                // validRule and configJSON must be JSON objects in the posted field; they are
                // stored back as strings.
                formField.setValidRule(fieldObject.getJSONObject("validRule").toString());
                formField.setConfigJSON(fieldObject.getJSONObject("configJSON").toString());

                // The same formFieldID test chooses update for loaded rows and save for newly
                // created ones.
                if (StringUtil.isNotEmpty(fieldObject.getString("formFieldID"))) {
                    baseDao.update(formField);
                } else {
                    baseDao.save(formField);
                }
            }
            groupIndex++;
        }

        // Returns the form loaded at the start, which holds the scalar changes but was not
        // reloaded after the field changes.
        return updateFormDefinition;
    }

    @Transactional
    public String put2JSON(FormDefinition formDefinition, String buss) {
        return put(formDefinition, buss).toJSONString();
    }


    /**
     * save formDefinition
     *
     * @param formDefinition
     * @return formDefinition
     */
    @Transactional
    public FormDefinition post(FormDefinition formDefinition) {
        // The new form must carry a category object; if its id is empty, the category is set to
        // null before saving.
        if (StringUtil.isEmpty(formDefinition.getCatagory().getId())) {
            formDefinition.setCatagory(null);
        }
        baseDao.save(formDefinition);
        return formDefinition;
    }

    /**
     * save formDefinition (json format)
     *
     * @param formDefinition
     * @return formDefinition
     */
    @Transactional
    public String post2JSON(FormDefinition formDefinition) {
        return post(formDefinition).toJSONString();
    }

    @Transactional
    public FormDefinition post(FormDefinition formDefinition, String[] busDefIds) {
        if (StringUtil.isEmpty(formDefinition.getCatagory().getId())) {
            formDefinition.setCatagory(null);
        }
        Set<BusDefinition> busDefinitionSet = new HashSet<BusDefinition>();
        for (String busDefId : busDefIds) {
            BusDefinition busDefinition = baseDao.get(BusDefinition.class, busDefId);
            busDefinitionSet.add(busDefinition);
        }
        formDefinition.setBusDefinitionSet(busDefinitionSet);
        baseDao.save(formDefinition);
        return formDefinition;
    }

    @Transactional
    public String post2JSON(FormDefinition formDefinition, String[] busDefIds) {
        return post(formDefinition, busDefIds).toJSONString();
    }


    /**
     * mark formDefinitions as deleted by ids
     *
     * @param ck_ids
     * @return status
     */
    @Transactional
    public boolean delete(String[] ck_ids) {
        // Runs one soft-delete update per id and always returns true; ids with no row change
        // nothing, and the form's fields are left as they are.
        for (String id : ck_ids) {
            baseDao.execNoResultHql("update FormDefinition set deleted = 1 where id = ?", new Object[]{id});
        }
        return true;
    }

    /**
     * query form catagory tree nodes (root nodes when id is null)
     *
     * @param id
     * @return catagory nodes
     */
    @Transactional
    public JSONArray getCatagorys(String id) {
        // Reads the context path from the current request, so it can only be called while a
        // request is being handled.
        String contextPath = CurrentInfo.getRequest().getContextPath();
        JSONArray jsonArray = new JSONArray();
        List<Catagory> catagories;
        // A null id asks for the root form categories; if none exist, a default root named from
        // CatagoryType.FORM's description is saved, so the first call seeds the tree.
        if (id == null) {
            catagories = baseDao.findByHql("from Catagory where type=? and parent is null and deleted=0",
                    new Object[]{CatagoryType.FORM});
            if (catagories.isEmpty()) {
                Catagory catagory = new Catagory();
                catagory.setDeleted(0);
                catagory.setIsValid(true);
                catagory.setName(CatagoryType.FORM.getDescription());
                catagory.setOrderCode(0);
                catagory.setParent(null);
                catagory.setType(CatagoryType.FORM);
                baseDao.save(catagory);
                catagories.add(catagory);
            }
        } else {
            Catagory catagory = baseDao.get(Catagory.class, id);
            // For a given id, returns that category's child list as stored, without the deleted
            // and type filters used for roots.
            catagories = catagory.getCatagoryList();
        }
        for (Catagory catagory : catagories) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", catagory.getId());
            List<Catagory> catagoryList = catagory.getCatagoryList();
            // A node is shown as expandable only when its child list is non-null and not empty.
            jsonObject.put("isParent", catagoryList != null ? catagoryList.size() > 0 : false);
            jsonObject.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
            jsonObject.put("name", catagory.getName());
            jsonObject.put("nodeType", catagory.getType().name());
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * query valid form catagorys
     *
     * @return catagory list
     */
    @Transactional
    public List<Catagory> getCatagorys() {
        // Returns every valid, non-deleted form category as a flat list, with no parent filter.
        return baseDao.findByHql("from Catagory where deleted = 0 and isValid=1 and type=?", new Object[]{CatagoryType.FORM});
    }

    /**
     * 懒加载树，代表表单的字段树
     *
     * @param id
     * @return
     */
    @Transactional
    public JSONArray getBusDefsLazyTree(String id) {
        // Returns the whole three-level tree in one flat array linked by pid: the form node has
        // pid "", entity nodes point to the form id, and field nodes point to their entity id.
        String contextPath = CurrentInfo.getRequest().getContextPath();
        JSONArray jsonArray = new JSONArray();
        FormDefinition formDefinition = baseDao.get(FormDefinition.class, id);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("pid", "");
        // Marks the form node as expandable only when it has at least one linked business
        // definition.
        jsonObject.put("isParent", formDefinition.getBusDefinitionSet().size() > 0 ? true : false);
        jsonObject.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
        jsonObject.put("name", formDefinition.getName());
        jsonObject.put("nodeType", CatagoryType.FORM.name());
        jsonObject.put("open", true);
        jsonArray.put(jsonObject);

        Set<BusDefinition> busDefinitionSet = formDefinition.getBusDefinitionSet();
        // 业务实体节点
        for (BusDefinition busDefinition : busDefinitionSet) {
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("id", busDefinition.getBusEntity().getId());
            jsonObject1.put("busDefinitionID", busDefinition.getId());
            jsonObject1.put("pid", id);
            jsonObject1.put("isParent", busDefinition.getBusEntity().getBusFieldList().size() > 0 ? true : false);
            jsonObject1.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
            jsonObject1.put("name", busDefinition.getBusEntity().getName());
            jsonObject1.put("nodeType", CatagoryType.BUS_ENT.name());
            jsonObject1.put("open", true);
            jsonArray.put(jsonObject1);

            // 业务实体字段节点
            List<BusField> busFieldList = busDefinition.getBusEntity().getBusFieldList();
            for (BusField busField : busFieldList) {
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("id", busField.getId());
                jsonObject2.put("pid", busDefinition.getBusEntity().getId());
                jsonObject2.put("isParent", false);
                jsonObject2.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/user.png");
                jsonObject2.put("name", busField.getName());
                jsonObject2.put("nodeType", "BUS_FIELD");
                jsonObject2.put("open", false);
                jsonObject2.put("fieldDataType", busField.getType().getOrdinal());
                // Field nodes start with the TEXT control type and an empty formFieldID, so
                // put(FormDefinition, String) treats a field taken from this tree as new and saves
                // a fresh row.
                jsonObject2.put("ctrlType", CtrlType.TEXT.getOrdinal());
                jsonObject2.put("formDefinitionID", id);
                jsonObject2.put("busDefinitionID", busDefinition.getId());
                jsonObject2.put("busEntityID", busDefinition.getBusEntity().getId());
                jsonObject2.put("formFieldID", "");
                jsonArray.put(jsonObject2);
            }
        }
        return jsonArray;
    }

    /**
     * 获得属性中配置的意见选项
     *
     * @param id
     * @return
     */
    @Transactional(readOnly = true)
    public String getOpinions(String id) {
        FormDefinition formDefinition = baseDao.get(FormDefinition.class, id);
        JSONArray jsonArray = null;
        // A null or empty optionJSON gives "[]"; otherwise the stored text is parsed and
        // re-serialized, so it must be a JSON array.
        if (StringUtil.isEmpty(formDefinition.getOptionJSON())) {
            jsonArray = new JSONArray();
        } else {
            jsonArray = new JSONArray(formDefinition.getOptionJSON());
        }
        return jsonArray.toString();
    }

    @Transactional
    public FormDefinition put(String id, String opinions) {
        // Stores the opinions text as given without parsing it; getOpinions throws later if it is
        // not a JSON array.
        FormDefinition formDefinition = baseDao.get(FormDefinition.class, id);
        formDefinition.setOptionJSON(opinions);
        baseDao.update(formDefinition);

        return formDefinition;
    }

    @Transactional
    public String put2JSON(String id, String opinions) {
        return put(id, opinions).toJSONString();
    }

    /**
     * 获得已发布且有效的表单定义
     *
     * @return
     */
    @Transactional
    public List<FormDefinition> getFormDefinitions() {
        // Lists forms that are not deleted, released and valid, for use where only usable forms
        // may be offered.
        return baseDao.findByHql("from FormDefinition where deleted = 0  and isReleased=? and isValid=?", new Object[]{true,true});
    }

    /**
     * 发布表单
     *
     * @param id
     * @return
     */
    @Transactional
    public String release(String id) {
        // Sets the released flag without checking the deleted or valid flags and returns the
        // updated form as JSON.
        FormDefinition formDefinition = baseDao.get(FormDefinition.class, id);
        formDefinition.setReleased(true);
        baseDao.update(formDefinition);
        return formDefinition.toJSONString();
    }

}
