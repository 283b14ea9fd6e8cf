/*
 * Implements serial-number data access with HQL through BaseService's baseDao. It covers paged
 * listing, single fetch, update, create, soft delete, and a list of live valid rows. Deletion sets
 * deleted = 1 instead of removing rows; the paged listing and the live-row list filter on deleted
 * = 0. Each 2JSON variant runs the plain method inside its transaction and serializes the result
 * with toJSONString.
 */
package bap.plugins.bpm.serialnumber.service;

import bap.core.ct.CTProcesser;
import bap.core.ct.WhereStatementWrapper;
import bap.core.formbean.Page;
import bap.core.service.BaseService;
import bap.plugins.bpm.serialnumber.domain.SerialNumber;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Bpm流水号服务层
 */
@Service
public class SerialNumberService extends BaseService {
	// 初始WHERE语句
	private String initialWhereStr = " deleted = 0 ";
	// 初始ORDER语句
	private String initialOrderStr = "";

	/***
	 * 取得分页数据
	 * 
	 * @param page
	 *            分页数据
	 * @return 分页数据
	 */
	@Transactional(readOnly = true)
	public Page get(Page page) {
		// 在初始化WHERE语句后面追加WHERE查询条件。
		WhereStatementWrapper statementWrapper = CTProcesser.parseWhere2Wrapper(page.searchCondition, initialWhereStr,
				new Object[0]);
		// The search condition is replaced by the merged WHERE text with placeholders, and params
		// holds their values in order; the returned page carries the rewritten condition.
		page.searchCondition = statementWrapper.getStatement();
		Object[] params = statementWrapper.getParams();
		// Counting first lets an empty result skip the data query.
		page.total = baseDao.getCountByHql("select count(*) from SerialNumber" + page.searchCondition, params);
		// When total is 0, data and orderCondition stay as the request supplied them.
		if (page.total > 0) {
			page.orderCondition = CTProcesser.rewriteOrderStr(page.orderCondition, initialOrderStr);
			page.data = baseDao.pageByHql("from SerialNumber" + page.searchCondition + page.orderCondition, page.page,
					page.pageSize, params);
		}
		return page;
	}

	@Transactional(readOnly = true)
	public String get2JSON(Page page) {
		return get(page).toJSONString();
	}

	/***
	 * 取得单个实体数据
	 * 
	 * @param id
	 *            实体ID
	 * @return 实体数据
	 */
	@Transactional(readOnly = true)
	public SerialNumber get(String id) {
		return (SerialNumber) baseDao.get(SerialNumber.class, id);
	}

	@Transactional(readOnly = true)
	public String get2JSON(String id) {
		return get(id).toJSONString();
	}

	/**
	 * 该实体的更新操作
	 * 
	 * @param serialNumber
	 *            实体数据
	 * @return 实体
	 */
	@Transactional
	public SerialNumber put(SerialNumber serialNumber) {
		// Only the editable fields are copied; curDate, curValue, isValid, deleted and creation
		// data keep their stored values.
		SerialNumber updateSerialNumber = (SerialNumber) baseDao.load(SerialNumber.class, serialNumber.getId());
		updateSerialNumber.setName(serialNumber.getName());
		updateSerialNumber.setCode(serialNumber.getCode());
		updateSerialNumber.setRegulation(serialNumber.getRegulation());
		updateSerialNumber.setBuildType(serialNumber.getBuildType());
		updateSerialNumber.setNoLength(serialNumber.getNoLength());
		updateSerialNumber.setInitValue(serialNumber.getInitValue());
		updateSerialNumber.setStep(serialNumber.getStep());
		updateSerialNumber.setXiuGR();
		updateSerialNumber.setXiuGShJ();
		baseDao.update(updateSerialNumber);
		return updateSerialNumber;
	}

	@Transactional
	public String put2JSON(SerialNumber serialNumber) {
		return put(serialNumber).toJSONString();
	}

	/**
	 * 该实体的增加操作
	 * 
	 * @param serialNumber
	 *            实体数据
	 * @return 实体
	 */
	@Transactional
	public SerialNumber post(SerialNumber serialNumber) {
		// New rows always start valid, whatever isValid was posted.
		serialNumber.setIsValid(true);
		baseDao.save(serialNumber);
		return serialNumber;
	}

	@Transactional
	public String post2JSON(SerialNumber serialNumber) {
		return post(serialNumber).toJSONString();
	}

	/***
	 * 该实体的删除操作
	 * 
	 * @param ck_ids
	 *            数组(单个)
	 * @return 删除结果
	 */
	@Transactional
	public boolean delete(String[] ck_ids) {
		// Issues one update per id; an empty array changes nothing and still returns true.
		for (String id : ck_ids) {
			baseDao.execNoResultHql("update SerialNumber set deleted = 1 where id = ?", new Object[] { id });
		}
		// Returns true whenever the loop finishes; failures surface only as exceptions.
		return true;
	}

	/**
	 * 获得一个未删除、有效的实体列表
	 * 
	 * @return 列表实体
	 */
	@Transactional
	public List<SerialNumber> getSerialNumbers() {
		// Valid means isValid bound to true; deleted rows are excluded.
		return baseDao.findByHql("from SerialNumber where deleted = 0 and isValid=?", new Object[] { true });
	}
}
