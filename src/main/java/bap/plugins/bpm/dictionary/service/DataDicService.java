/*
 * Spring service that reads and writes DataDict entries through the inherited baseDao and supplies
 * the category tree that groups them. Queries start from a base condition that hides soft-deleted
 * rows (deleted = 0), and paged results default to ordering by orderCode. Deletion only sets
 * deleted = 1, so rows stay in the table. Each *2JSON method runs the matching entity method in
 * the same transaction and serialises its result with toJSONString. Category lookups are limited
 * to CatagoryType.DATA_DIC.
 */
package bap.plugins.bpm.dictionary.service;

import bap.core.config.util.web.CurrentInfo;
import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
import bap.core.service.BaseService;
import bap.plugins.bpm.catagory.domain.Catagory;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.plugins.bpm.dictionary.domain.DataDict;
import bap.util.StringUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 数据字典服务接口
 *
 */
@Service
public class DataDicService extends BaseService {

    // 初始查询条件语句
    private String initialWhereStr = " deleted = 0 ";
    // 初始排序语句
    private String initialOrderStr = " orderCode";

    /**
     * 数据字典分页查询
     * <p>该方法将条件重新改写，与初始条件保持一致</p>
     *
     * @param page       分页实体
     * @param catagoryId 目录实体的id
     * @return 分页实体
     */
    @Transactional(readOnly = true)
    public Page get(Page page, String catagoryId) {
        WhereStatementWrapper statementWrapper;
        if (StringUtil.isNotEmpty(catagoryId)) {
            // With a category id, the extra placeholder is bound through the params array rather
            // than concatenated into the HQL.
            statementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, initialWhereStr + " and catagory.id = ?", new Object[]{catagoryId});
        } else {
            statementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, initialWhereStr);
        }
        // The merged condition replaces page.searchCondition, so the count and the page query use
        // the same text and parameters. The condition is appended right after the entity name, so
        // it carries its own where keyword.
        page.searchCondition = statementWrapper.getStatement();
        Object[] params = statementWrapper.getParams();
        page.total = baseDao.getCountByHql("select count(*) from DataDict" + page.searchCondition, params);
        // The order rewrite and the data query run only when the count is positive; with zero
        // matches page.data is left as it was.
        if (page.total > 0) {
            page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
            page.data = baseDao.pageByHql("from DataDict" + page.searchCondition + page.orderCondition, page.page, page.pageSize, params);
        }
        return page;
    }

    @Transactional(readOnly = true)
    public String get2JSON(Page page, String catagoryId) {
        return this.get(page, catagoryId).toJSONString();
    }

    /**
     * 查询单个数据字典
     *
     * @param id 待查询的实体的id
     * @return 查询到的实体
     */
    @Transactional(readOnly = true)
    public DataDict get(String id) {
        return baseDao.get(DataDict.class, id);
    }

    @Transactional(readOnly = true)
    public String get2JSON(String id) {
        return this.get(id).toJSONString();
    }

    /**
     * 更新单个数据字典
     *
     * @param dataDict 待更新的实体数据
     * @return 更新后的实体
     */
    @Transactional
    public DataDict put(DataDict dataDict) {
        // Only isValid, name, catagory and orderCode are copied from the request onto the stored
        // row. The modifier fields are set by their no-argument setters, so id, deleted and
        // creator fields keep their stored values.
        DataDict updateDataDict = baseDao.load(DataDict.class, dataDict.getId());
        updateDataDict.setXiuGR();
        updateDataDict.setXiuGShJ();
        updateDataDict.setIsValid(dataDict.getIsValid());
        updateDataDict.setName(dataDict.getName());
        // An incoming category with an empty id means "no category" and is stored as null. The
        // incoming catagory object itself must not be null, since getId is called on it.
        if (StringUtil.isEmpty(dataDict.getCatagory().getId())) {
            updateDataDict.setCatagory(null);
        } else {
            updateDataDict.setCatagory(dataDict.getCatagory());
        }
        updateDataDict.setOrderCode(dataDict.getOrderCode());
        baseDao.update(updateDataDict);
        return updateDataDict;
    }

    @Transactional
    public String put2JSON(DataDict dataDict) {
        return this.put(dataDict).toJSONString();
    }

    /**
     * 新增单个数据字典
     *
     * @param dataDict 待新增的实体数据
     * @return 新增后的实体
     */
    @Transactional
    public DataDict post(DataDict dataDict) {
        // The new entry goes last: orderCode becomes the count of live entries in its scope plus
        // one, e.g. 4 live entries in category X give 5. Without a category, the count covers all
        // live entries in the table, not only uncategorised ones. Any orderCode sent by the client
        // is replaced.
        if (StringUtil.isEmpty(dataDict.getCatagory().getId())) {
            dataDict.setCatagory(null);
            dataDict.setOrderCode(baseDao.getCountByHql("select count(*) from DataDict where deleted = 0 ") + 1);
        } else {
            dataDict.setOrderCode(baseDao.getCountByHql("select count(*) from DataDict where deleted = 0 and catagory.id=?", dataDict.getCatagory().getId()) + 1);
        }
        baseDao.save(dataDict);
        return dataDict;
    }

    @Transactional
    public String post2JSON(DataDict dataDict) {
        return this.post(dataDict).toJSONString();
    }

    /**
     * 删除数据字典
     *
     * @param ck_ids 待删除的多个数据字典id
     * @return 成功：true，失败：false
     */
    @Transactional
    public boolean delete(String[] ck_ids) {
        // One HQL update per id; an id matching no row changes nothing, and the method returns
        // true whenever no exception is thrown.
        for (String id : ck_ids) {
            baseDao.execNoResultHql("update DataDict set deleted = 1 where id = ?", id);
        }
        return true;
    }


    /**
     * 获取目录
     *
     * @param id 传id为获取子目录，不传为获取第一级目录
     */
    @Transactional
    public JSONArray getCatagorys(String id) {
        String contextPath = CurrentInfo.getRequest().getContextPath();
        JSONArray jsonArray = new JSONArray();
        List<Catagory> catagories;
        // A null id requests first-level DATA_DIC categories; a non-null id requests the children
        // of that category.
        if (id == null) {
            catagories = baseDao.findByHql("from Catagory where type=? and parent is null and deleted=0", CatagoryType.DATA_DIC);
            // When no root exists yet, one is saved, named after the DATA_DIC type's description.
            // It is added to the result list so it appears in this same response.
            if (catagories.isEmpty()) {
                Catagory catagory = new Catagory();
                catagory.setDeleted(0);
                catagory.setIsValid(true);
                catagory.setName(CatagoryType.DATA_DIC.getDescription());
                catagory.setOrderCode(0);
                catagory.setParent(null);
                catagory.setType(CatagoryType.DATA_DIC);
                baseDao.save(catagory);
                catagories.add(catagory);
            }
        } else {
            // The id must name an existing category; its child list is used as loaded, with no
            // deleted filter.
            Catagory catagory = baseDao.get(Catagory.class, id);
            catagories = catagory.getCatagoryList();
        }
        for (Catagory catagory : catagories) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", catagory.getId());

            List<Catagory> catagoryList = catagory.getCatagoryList();
            // isParent tells the lazy tree whether a node can be expanded; a null child list
            // counts as no children.
            jsonObject.put("isParent", catagoryList != null ? catagoryList.size() > 0 : false);
            // The context path is prefixed so the icon URL resolves under the path the application
            // is deployed at.
            jsonObject.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
            jsonObject.put("name", catagory.getName());
            jsonObject.put("nodeType", catagory.getType().name());
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * 获取目录(告诉直接获取)
     *
     * @return 数据字典目录集合
     */
    @Transactional
    public List<Catagory> getCatagorys() {
        // Flat list of every non-deleted DATA_DIC category at any depth, root included, with no
        // tree structure.
        return baseDao.findByHql("from Catagory where deleted = 0 and type=?", CatagoryType.DATA_DIC);
    }
}
