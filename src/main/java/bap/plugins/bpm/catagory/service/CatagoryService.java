/*
 * Provides paged and single reads, create, update and soft delete for Catagory records through the
 * inherited baseDao, with JSON variants that serialize each result and a builder of tree nodes for
 * a zTree view. The list queries filter on deleted = 0, and delete only sets that flag. Ordinal
 * strings pick a CatagoryType by position in values(). On insert, a category's order code is the
 * count of existing categories plus one.
 */
package bap.plugins.bpm.catagory.service;

import bap.core.config.util.web.CurrentInfo;
import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
import bap.core.service.BaseService;
import bap.plugins.bpm.catagory.domain.Catagory;
import bap.plugins.bpm.catagory.domain.enums.CatagoryType;
import bap.util.StringUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * @action	类别Service类
 */
@Service
public class CatagoryService extends BaseService {

	/**查询初始化条件**/
	private String initialWhereStr = " deleted = 0 ";
	
	/**排序初始化条件**/
	private String initialOrderStr = " orderCode";
	
	/**
	 * @action	分页查询
	 * @param page
	 * @param parentId
	 */
	@Transactional(readOnly = true)
	public Page get(Page page, String parentId) {
		//将查询条件解析成查询语句
		WhereStatementWrapper statementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, initialWhereStr + " and parent.id = ?", new Object[]{parentId});
		// The parsed statement replaces the raw condition on the page and is appended right after
		// the entity name, so it carries its own where keyword; params supply its placeholder
		// values, including parentId.
		page.searchCondition = statementWrapper.getStatement();
		Object[] params = statementWrapper.getParams();
				
		//查询总数
		page.total = baseDao.getCountByHql("select count(*) from Catagory" + page.searchCondition, params);
		
		//查询数据
		if(page.total > 0) {
			//重新整理排序条件
			page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
			
			// page.data is only set when the count is positive, so with zero matches it keeps
			// whatever the caller passed in.
			page.data = baseDao.pageByHql("from Catagory" + page.searchCondition + page.orderCondition, page.page, page.pageSize, params);
		}
		
		return page;
	}
	
	/**
	 * @action 	分页查询，返回json数据
	 * @param page
	 * @return
	 */
	@Transactional(readOnly = true)
	public String get2JSON(Page page, String parentId){
		return get(page, parentId).toJSONString();
	}
	
	
	/**
	 * @action 根据ID获取类别
	 * @param id
	 * @return Catagory
	 */
	@Transactional(readOnly = true)
	public Catagory get(String id){
		return (Catagory) baseDao.get(Catagory.class, id);
	}
	
	/**
	 * @action	根据ID获取类别，以Json方式返回
	 * @param id
	 * @return
	 */
	@Transactional(readOnly = true)
	public String get2JSON(String id){
		return get(id).toJSONString();
	}
	
	
	/**
	 * @action 更新类别
	 * @param catagory
	 * @return Catagory
	 */
	@Transactional
	public Catagory put(Catagory catagory){
		//获取历史数据
		Catagory updateCatagory = (Catagory) baseDao.load(Catagory.class, catagory.getId());
		
		//修改不可更改的字段
		updateCatagory.setXiuGR();
		// The two no-argument setters stamp the loaded record; fields not copied below, such as
		// deleted, keep their stored values, so put cannot undelete a record.
		updateCatagory.setXiuGShJ();
		
		//修改可更改的字段
		updateCatagory.setIsValid(catagory.getIsValid());
		updateCatagory.setType(catagory.getType());
		updateCatagory.setName(catagory.getName());
		
		// An empty parent id from the form means top level, so the parent is cleared rather than
		// pointing at a blank reference; getParent() must not be null here or this line throws.
		if(StringUtil.isEmpty(catagory.getParent().getId())){
			updateCatagory.setParent(null);
		}else{
			updateCatagory.setParent(catagory.getParent());
		}
		
		updateCatagory.setOrderCode(catagory.getOrderCode());
		
		//更新
		baseDao.update(updateCatagory);
		return updateCatagory;
	}
	
	/**
	 * @action	更新类别，以Json方式返回
	 * @param catagory
	 * @return
	 */
	@Transactional
	public String put2JSON(Catagory catagory){
		return put(catagory).toJSONString();
	}
	
	/**
	 * @action 新增类别
	 * @param catagory
	 * @return Catagory
	 */
	@Transactional
	public Catagory post(Catagory catagory){
		//设置序号
		if(StringUtil.isEmpty(catagory.getParent().getId())){
			//如果是顶级类别
			catagory.setParent(null);
			// A top-level order code counts every undeleted category of the same type, not only
			// roots, plus one: three existing FORM categories give 4.
			catagory.setOrderCode(baseDao.getCountByHql("select count(*) from Catagory where deleted = 0 and type=? ", new Object[]{catagory.getType()}) + 1); //排序号
		}else{
			//如果不是顶级，获取父域下现有子域数量
			catagory.setOrderCode(baseDao.getCountByHql("select count(*) from Catagory where deleted = 0 and type=? and parent=?", new Object[]{catagory.getType(), catagory.getParent()}) + 1); //排序号
		}
		
		//新增
		baseDao.save(catagory);
		
		//返回
		return catagory;
	}
	
	/**
	 * @action	新增类别，以Json方式返回
	 * @param catagory
	 * @return
	 */
	@Transactional
	public String post2JSON(Catagory catagory){
		return post(catagory).toJSONString();
	}
	
	/**
	 * @action 删除类别
	 * @param ck_ids
	 * @return boolean
	 */
	@Transactional
	public boolean delete(String[] ck_ids){
		for(String id : ck_ids){
			// Soft delete, one update per id; ids that match no row are skipped, child categories
			// are not flagged, and an empty array still returns true.
			baseDao.execNoResultHql("update Catagory set deleted = 1 where id = ?", new Object[]{id});
		}
		return true;
	}
	
	/**
	 * @action	获取树形目录
	 * @param id
	 * @return
	 */
	@Transactional
	public JSONArray getCatagorys(String id, String catagoryOrdinal){
		
		// Needs a current HTTP request; its context path prefixes each node's icon URL.
		String contextPath = CurrentInfo.getRequest().getContextPath();	
		JSONArray jsonArray = new JSONArray();
		
		//获取下级类别，有两种情况：
		List<Catagory> catagories = null;
		// A null id loads the roots for the type chosen by catagoryOrdinal; otherwise the direct
		// children of the category with that id are listed.
		if(id == null){
			//获取根域
			catagories = baseDao.findByHql("from Catagory where type=? and parent is null and deleted=0", new Object[]{CatagoryType.values()[Integer.valueOf(catagoryOrdinal)]});
			
			//如果根域为空，那么创建一个域
			if(catagories.isEmpty()){
				// A type with no root gets one on first request, named after the type's
				// description with order code 0, so on this path the returned array is never
				// empty.
				Catagory catagory = new Catagory();
				catagory.setDeleted(0);
				catagory.setIsValid(true);
				catagory.setName(CatagoryType.values()[Integer.valueOf(catagoryOrdinal)].getDescription());
				catagory.setOrderCode(0);
				catagory.setParent(null);
				catagory.setType(CatagoryType.values()[Integer.valueOf(catagoryOrdinal)]);
				
				baseDao.save(catagory);
				
				catagories.add(catagory);
			}
		}else{
			//获取指定类别下的目录
			Catagory catagory = (Catagory) baseDao.get(Catagory.class, id);
			// Children come straight from the entity's list without a deleted filter, so flagged
			// children are listed too.
			catagories = catagory.getCatagoryList();
		}
		
		//迭代，生成jsonArray
		for(Catagory catagory : catagories){
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("id", catagory.getId());
			List<Catagory> catagoryList = catagory.getCatagoryList();
			// isParent tells the tree whether to offer expansion; a null child list counts as
			// having no children.
			jsonObject.put("isParent",  catagoryList!=null?catagoryList.size()>0:false);
			jsonObject.put("icon", contextPath + "/base/plugins/zTree_v3/metroStyle/img/division.png");
			jsonObject.put("name", catagory.getName());
			// nodeType is the enum constant name, for example "PRO_TYPE".
			jsonObject.put("nodeType", catagory.getType().name());
			
			jsonArray.put(jsonObject);
		}
		
		return jsonArray;
	}

	/**
	 * @action	获取所有类别
	 * @return
	 */
	@Transactional
	public List<Catagory> getCatagorys(){
		List<Catagory> catagories = baseDao.findByHql("from Catagory where deleted = 0", new Object[0]);
		return catagories;
	}
	
	/**
	 * 
	 * @action	获取类别集合
	 * @param catagoryOrdinal
	 * @return
	 */
	@Transactional
	public List<Catagory> getCatagorys(String catagoryOrdinal){
		// The ordinal string picks the type by position, so "4" selects DATA_DIC; non-numeric or
		// out-of-range text throws.
		List<Catagory> catagories = baseDao.findByHql("from Catagory where type=? and deleted = 0", new Object[]{CatagoryType.values()[Integer.valueOf(catagoryOrdinal)]});
		return catagories;
	}
}
