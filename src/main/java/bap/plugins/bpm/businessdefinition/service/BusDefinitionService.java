/*
 * Backs both controllers: it reads business definitions as a filtered, paged list or by id,
 * creates and updates them, marks them deleted, releases them, and builds the JSON node lists for
 * the category and definition trees. All queries go through the inherited baseDao as HQL with
 * positional parameters, and its HQL list queries start from a deleted = 0 filter so logically
 * deleted rows drop out. The tree builders read the request context path from CurrentInfo for icon
 * URLs, so they need a current web request. When no root BUS_DEF category exists, the first-level
 * lazy-tree builders save one before answering.
 */
package bap.plugins.bpm.businessdefinition.service;

import bap.core.config.util.web.CurrentInfo;
import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
import bap.core.service.BaseService;
import bap.plugins.bpm.businessdefinition.domain.BusDefinition;
import bap.plugins.bpm.catagory.domain.Catagory;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.util.StringUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * Description : 用于业务定义功能模块的业务响应
 * </p> 
 */
@Service
public class BusDefinitionService extends BaseService {
    
    /**
     * Base filter for paging; a category id extends it with " and catagory.id = ?", and
     * CTProcesser merges the result with the page's own search condition.
     */
    private String initialWhereStr = " deleted = 0 ";
    /**
     * Empty default order, passed to CTProcesser.rewriteOrderStr together with the order the page
     * requests.
     */
    private String initialOrderStr = "";
    
    /**
     * <p>
     * Description : 取得分页数据的业务方法
     * </p>
     *
     * @param page ：必要的参数：总记录数赋值为0，页号，页大小，查询字符串
     * @param catagoryId ：父节点标志，业务定义分类_id。
     * @return ：带回值的page对象
     */
    @Transactional(readOnly = true)
    public Page get(Page page, String catagoryId) {
        
        // CT为业务定义树，两种模式，1：存在父节点号，2：在平面数据表中显示
        WhereStatementWrapper wsw = null;
        // With a category id it becomes the first positional parameter; without one the parameter
        // array starts empty.
        if (StringUtil.isNotEmpty(catagoryId)) {
            wsw = CTProcesser.parseWhere2Wrapper(page.searchCondition, initialWhereStr +" and catagory.id = ?", new Object[]{catagoryId});
        }
        else {
            wsw = CTProcesser.parseWhere2Wrapper(page.searchCondition, initialWhereStr, new Object[] {});
        }
        // The page's searchCondition is overwritten with the merged where clause, so the count and
        // data queries below use the same text and parameters.
        page.searchCondition = wsw.getStatement();
        Object[] paraArray = wsw.getParams();
        
        page.total = baseDao.getCountByHql("select count(*) from BusDefinition" + page.searchCondition, paraArray);
        // When the count is zero the data query is skipped and page.data keeps whatever it held on
        // entry.
        if (page.total > 0) {
            page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
            page.data = baseDao.pageByHql("from BusDefinition" + page.searchCondition + page.orderCondition,
                            page.page, page.pageSize, paraArray);
        }
        return page;
    }

    /**
     * <p>
     * Description : 取得分页数据的业务方法，转json
     * </p>
     *
     * @param page ：必要的参数：总记录数赋值为0，页号，页大小，查询字符串
     * @return ：带回值的page对象转为json对象
     */
    @Transactional(readOnly = true)
    public String get2JSON(Page page, String catagoryId) {
        return get(page, catagoryId).toJSONString();
    }
    
    /**
     * <p>
     * Description : 取得单个实体数据的业务方法
     * </p>
     *
     * @param id ：实体的主键
     * @return ：以实体LOG的方式返回
     */
    @Transactional(readOnly = true)
    public BusDefinition get(String id) {
        return (BusDefinition) baseDao.get(BusDefinition.class, id);
    }

    /**
     * <p>
     * Description : 取得单个实体数据的业务方法，转json
     * </p>
     *
     * @param id ：实体的主键
     * @return ：以实体LOG转为json对象
     */
    @Transactional(readOnly = true)
    public String get2JSON(String id) {
        return get(id).toJSONString();
    }

    /**
     * <p>
     * Description : 更新指定实体数据的业务方法
     * </p>
     *
     * @return ：返回修改过实体的LOG
     */
    @Transactional
    public BusDefinition put(BusDefinition busDefinition) {
        // load returns the stored row for the bound id; only validity, name, description, category
        // and business entity are copied from the request object, plus the two no-argument audit
        // setters, so isReleased, deleted and the creation fields keep their stored values.
        BusDefinition updateBusDefinition = (BusDefinition) baseDao.load(BusDefinition.class, busDefinition.getId());
        
        updateBusDefinition.setXiuGR();
        updateBusDefinition.setXiuGShJ();
        updateBusDefinition.setIsValid(busDefinition.getIsValid());
        updateBusDefinition.setName(busDefinition.getName());
        updateBusDefinition.setDescription(busDefinition.getDescription());
        // An empty category id from the form means no category, so the link is cleared instead of
        // pointing at a Catagory whose id is empty; the business entity below follows the same
        // rule.
        if(StringUtil.isEmpty(busDefinition.getCatagory().getId())){
            updateBusDefinition.setCatagory(null);
        }else{
            updateBusDefinition.setCatagory(busDefinition.getCatagory());
        }
        if(StringUtil.isEmpty(busDefinition.getBusEntity().getId())){
            updateBusDefinition.setBusEntity(null);
        }else{
            updateBusDefinition.setBusEntity(busDefinition.getBusEntity());
        }
        
        baseDao.update(updateBusDefinition);
        return updateBusDefinition;
    }
    
    /**
     * <p>
     * Description : 更新指定实体数据的业务方法，转json
     * </p>
     *
     * @param busDefinition
     * @return ：返回修改过实体的LOG转为json对象
     */
    @Transactional
    public String put2JSON(BusDefinition busDefinition) {
        return put(busDefinition).toJSONString();
    }

    /**
     * <p>
     * Description : 增加新实体数据的业务方法
     * </p>
     *
     * @return ：返回新增的实体
     */
    @Transactional
    public BusDefinition post(BusDefinition busDefinition) {
        // Same empty-id clearing as put, done before save so no link with an empty id is stored.
        if(StringUtil.isEmpty(busDefinition.getCatagory().getId())){
            busDefinition.setCatagory(null);
        }
        if(StringUtil.isEmpty(busDefinition.getBusEntity().getId())){
            busDefinition.setBusEntity(null);
        }
        baseDao.save(busDefinition);
        return busDefinition;
    }
    
    /**
     * <p>
     * Description : 增加新实体数据的业务方法，转json
     * </p>
     *
     * @param busDefinition
     * @return ：返回新增的实体转为json对象
     */
    @Transactional
    public String post2JSON(BusDefinition busDefinition) {
        return post(busDefinition).toJSONString();
    }

    /**
     * <p>
     * Description : 删除指定实体数据的业务方法（逻辑删除，置deleted = 1）
     * </p>
     *
     * @return : 返回true
     */
    @Transactional
    public boolean delete(String[] ck_ids) {
        // Logical delete: each id gets its own UPDATE setting deleted = 1; a duplicate id repeats
        // the same update, and an id with no row changes nothing.
        for (String id : ck_ids) {
            baseDao.execNoResultHql("update BusDefinition set deleted = 1 where id = ?", new Object[] {id});
        }
        // The result does not depend on how many rows changed.
        return true;
    }
    
    /**
     * <p>
     * Description : 业务定义树
     * </p>
     *
     * @return : 返回JSON业务定义树
     */
    @Transactional
    public JSONArray getCatagorys(String id) {
        // The context path prefixes each icon URL; an application at /bap gives
        // /bap/base/plugins/zTree_v3/metroStyle/img/division.png.
        String contextPath = CurrentInfo.getRequest().getContextPath();
        JSONArray jsonArray = new JSONArray();
        
        List<Catagory> catagories = null;
        // A null id asks for the first tree level: root BUS_DEF categories that are not deleted.
        if(id==null){
        	
            catagories = baseDao.findByHql("from Catagory where type=? and parent is null and deleted=0", new Object[]{CatagoryType.BUS_DEF});
            // With no root present one is created and saved, then added to the list so it appears
            // in this same response.
            if(catagories.isEmpty()){
                Catagory catagory = new Catagory();
                catagory.setDeleted(0);
                catagory.setIsValid(true);
                catagory.setName(CatagoryType.BUS_DEF.getDescription());
                catagory.setOrderCode(0);
                catagory.setParent(null);
                catagory.setType(CatagoryType.BUS_DEF);
                baseDao.save(catagory);
                
                catagories.add(catagory);
            }
        }else{
            // For a given id the children come from the loaded category's own child list.
            Catagory catagory = (Catagory) baseDao.get(Catagory.class, id);
            catagories = catagory.getCatagoryList();
        }

        for ( Catagory catagory : catagories ) {
            JSONObject jo = new JSONObject();
            jo.put("id", catagory.getId());
            // pid echoes the requested id; for first-level nodes it is null, so org.json leaves
            // the key out.
            jo.put("pid", id);
            List<Catagory> catagoryList = catagory.getCatagoryList();
            // isParent tells the tree whether the node can be expanded; a null child list counts
            // as having no children.
            jo.put("isParent", catagoryList != null ? catagoryList.size() > 0 : false);
            jo.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
            jo.put("name", catagory.getName());
            // nodeType is the enum constant name, for example BUS_DEF.
            jo.put("nodeType", catagory.getType().name());
            jsonArray.put(jo);
        }
        return jsonArray;
    }
    
    /**
     * <p>
     * Description : 业务定义树
     * </p>
     *
     * @return : 返回JSON业务定义树
     */
    @Transactional
    public JSONArray getBusDefsLazyTree(String id) {
        String contextPath = CurrentInfo.getRequest().getContextPath();
        JSONArray jsonArray = new JSONArray();
        
        // cc holds the category whose contents are listed, so its business definitions can be
        // appended after its child categories.
        Catagory cc = null;
        List<Catagory> catagories = null;
        if(id==null){
            catagories = baseDao.findByHql("from Catagory where type=? and parent is null and deleted=0", new Object[]{CatagoryType.BUS_DEF});
            if(catagories.isEmpty()){
                cc = new Catagory();
                cc.setDeleted(0);
                cc.setIsValid(true);
                cc.setName(CatagoryType.BUS_DEF.getDescription());
                cc.setOrderCode(0);
                cc.setParent(null);
                cc.setType(CatagoryType.BUS_DEF);
                baseDao.save(cc);
                
                catagories.add(cc);
            }
        }else{
            cc = (Catagory) baseDao.get(Catagory.class, id);
            catagories = cc.getCatagoryList();
        }

        for ( Catagory catagory : catagories ) {
            JSONObject jo = new JSONObject();
            jo.put("id", catagory.getId());
            jo.put("pid", id);
            // A category can be expanded when it has child categories or business definitions, a
            // null list counting as empty.
            jo.put("isParent", ((catagory.getCatagoryList() != null ? catagory.getCatagoryList().size() > 0 : false) || (catagory.getBusDefinitionList() != null ? catagory.getBusDefinitionList().size() > 0 : false)));
            jo.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
            jo.put("name", catagory.getName());
            jo.put("nodeType", catagory.getType().name());
            jsonArray.put(jo);
        }

        // At the first level cc stays null unless a root was just created, so definitions are
        // appended only for an opened category or a fresh root.
        if(cc!=null && cc.getBusDefinitionList()!=null){
            for ( BusDefinition busDefinition : cc.getBusDefinitionList() ) {
                JSONObject jo = new JSONObject();
                jo.put("id", busDefinition.getId());
                jo.put("pid", id);
                jo.put("isParent", false);
                jo.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/user.png");
                jo.put("name", busDefinition.getName());
                // Leaves are tagged busDef, which sets them apart from category nodes carrying
                // their enum name.
                jo.put("nodeType", "busDef");
                jsonArray.put(jo);
            }
        }
        
        return jsonArray;
    }
    
    /**
     * <p>Description : 业务定义搜索树</p>
     * @param serachStr
     * @return
     */
    @Transactional
    public JSONArray getBusDefsSearchTree1(String serachStr) {
        String contextPath = CurrentInfo.getRequest().getContextPath();
        JSONArray jsonArray = new JSONArray();
        
        Catagory cc = null;
        List<Catagory> catagories = null;
        String id = null;
        // Same first-level query as the lazy tree; id stays null here, so no node in this result
        // carries a pid.
        catagories = baseDao.findByHql("from Catagory where type=? and parent is null and deleted=0", new Object[]{CatagoryType.BUS_DEF});
        if(catagories.isEmpty()){
            cc = new Catagory();
            cc.setDeleted(0);
            cc.setIsValid(true);
            cc.setName(CatagoryType.BUS_DEF.getDescription());
            cc.setOrderCode(0);
            cc.setParent(null);
            cc.setType(CatagoryType.BUS_DEF);
            baseDao.save(cc);
            
            catagories.add(cc);
        }

        for ( Catagory catagory : catagories ) {
            JSONObject jo = new JSONObject();
            jo.put("id", catagory.getId());
            jo.put("pid", id);
            jo.put("isParent", ((catagory.getCatagoryList() != null ? catagory.getCatagoryList().size() > 0 : false) || (catagory.getBusDefinitionList() != null ? catagory.getBusDefinitionList().size() > 0 : false)));
            jo.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
            jo.put("name", catagory.getName());
            jo.put("nodeType", catagory.getType().name());
            jsonArray.put(jo);
        }

        // cc is set only when a root was just created, so only then are definitions matched
        // against serachStr and added.
        if(cc!=null){
            for ( BusDefinition busDefinition : cc.getBusDefinitionList() ) {
                // contains is a case-sensitive substring test; an empty search string matches
                // every name.
                if(!busDefinition.getName().contains(serachStr)){
                    continue;
                }
                JSONObject jo = new JSONObject();
                jo.put("id", busDefinition.getId());
                jo.put("pid", id);
                jo.put("isParent", false);
                jo.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/user.png");
                jo.put("name", busDefinition.getName());
                jo.put("nodeType", "busDef");
                jsonArray.put(jo);
            }
        }
        
        return jsonArray;
    }
    
    /**
     * <p>Description : 业务定义搜索树</p>
     * @param serachStr
     * @return
     */
    public Object getBusDefsSearchTree(String serachStr) {
        String contextPath = CurrentInfo.getRequest().getContextPath();
        JSONArray jsonArray = new JSONArray();
        
        // Searches valid, non-deleted definitions whose category is of type BUS_DEF; the release
        // flag is not filtered, and name matching happens in Java rather than in HQL.
        List<BusDefinition> busDefinitions = baseDao.findByHql("from BusDefinition where catagory.type=? and deleted=0 and isValid=1", new Object[]{CatagoryType.BUS_DEF});
        for ( BusDefinition busDefinition : busDefinitions ) {
            // Case-sensitive substring match: serachStr "ord" keeps "Word order" but not "ORDER".
            if(!busDefinition.getName().contains(serachStr)){
                continue;
            }
            // Each category is emitted once, before its first matching definition; hasData scans
            // the whole array on every check.
            if(!hasData(jsonArray, busDefinition.getCatagory().getId())){
                JSONObject jo = new JSONObject();
                jo.put("id", busDefinition.getCatagory().getId());
                // a top-level catagory has no parent
                Catagory parent = busDefinition.getCatagory().getParent();
                // A null pid is omitted from the JSON by org.json.
                jo.put("pid", parent == null ? null : parent.getId());
                jo.put("isParent", busDefinition.getCatagory().getCatagoryList().size() > 0 || busDefinition.getCatagory().getBusDefinitionList().size() > 0);
                jo.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
                jo.put("name", busDefinition.getCatagory().getName());
                jo.put("nodeType", busDefinition.getCatagory().getType().name());
                jsonArray.put(jo);
            }
            
            JSONObject jo = new JSONObject();
            jo.put("id", busDefinition.getId());
            // The leaf's pid is its category id, linking it to the category node added above.
            jo.put("pid", busDefinition.getCatagory().getId());
            jo.put("isParent", false);
            jo.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/user.png");
            jo.put("name", busDefinition.getName());
            jo.put("nodeType", "busDef");
            jsonArray.put(jo);
        }
        
        return jsonArray;
    }
    
    /**
     * Returns true when any object already in the array has an id string equal to the given id;
     * category and definition nodes share the array, so both kinds are compared.
     */
    private boolean hasData(JSONArray jsonArray,String id){
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            if(id.equals(jo.getString("id"))){
                return true;
            }
        }
        return false;
    }
    
    
    @Transactional
    public List<Catagory> getCatagorys() {
        // Every valid, non-deleted BUS_DEF category regardless of depth; the JSP controller uses
        // it to fill its category lists.
        return baseDao.findByHql("from Catagory where deleted = 0 and isValid=1 and type=?",new Object[]{CatagoryType.BUS_DEF});
    }

    @Transactional
    public List<BusDefinition> getBusDefinitions() {
        // Definitions that are released, valid and not deleted, with both booleans bound as
        // parameters.
        return baseDao.findByHql("from BusDefinition where deleted = 0  and isReleased=? and isValid=?", new Object[]{true,true});
    }

    @Transactional
    public String release(String id) {
        // Loads by id, sets the flag and updates; releasing an already released definition writes
        // true again and still returns its JSON.
        BusDefinition busDefinition = (BusDefinition) baseDao.get(BusDefinition.class, id);
        
        busDefinition.setReleased(true);
        
        baseDao.update(busDefinition);
        return busDefinition.toJSONString();
    }
}
