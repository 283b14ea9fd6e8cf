/*
 * Builds a JSON array of zTree nodes for a task's dynamic candidates. Each listed user becomes a
 * staff node. Each candidate group adds its members, placed either under one Role node for the
 * group or under their own Department nodes. Records are loaded through baseDao and turned into
 * node maps by ZTreeMapHelper.
 */
package bap.plugins.bpm.prorun.service.impl;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.prorun.service.BPMStaffService;
import bap.pp.core.department.domain.Department;
import bap.pp.core.role.domain.Role;
import bap.pp.core.staff.domain.Staff;
import bap.pp.util.ztreehelp.ZTreeMap;
import bap.pp.util.ztreehelp.ZTreeMapHelper;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.identity.User;
import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BPMStaffServiceImpl extends BaseService implements BPMStaffService {
	@Resource
	public ZTreeMapHelper<Staff> ztreeStaffHelp;
	@Autowired
	private BPIdentityService bpIdentityService;

	@Override
	public String staffTreeService(String access, Staff staff, String bp, HashSet<String> deptNotContain,
								   HashSet<String> staffNotContain, String dynamicUserIds, String dynamicGroupIds) {
		String[] userIds = ArrayUtils.EMPTY_STRING_ARRAY;
		if(StringUtil.isNotEmpty(dynamicUserIds)){
			userIds = dynamicUserIds.split(",");
		}
		//查询所有候选人
		List<Map<String, Object>> staffTreeListContainDynamic = new ArrayList<Map<String, Object>>();
		// Each staff id is switched to "staff_"+id only while its node map is built, so the node
		// id carries that prefix. The id is then set back on the loaded entity.
		for(String userId:userIds){
			Staff staffDynamic = (Staff)baseDao.get(Staff.class,userId);
			String tempStaffId = "staff_" + userId;
			staffDynamic.setId(tempStaffId);
			Map<String, Object> parseObjToMap = ztreeStaffHelp.parseObjToMap(staffDynamic,bp);
			staffTreeListContainDynamic.add(parseObjToMap);
			staffDynamic.setId(userId);
		}
		//查询候选组
		String[] groupIds = ArrayUtils.EMPTY_STRING_ARRAY;
		if(StringUtil.isNotEmpty(dynamicGroupIds)){
			groupIds = dynamicGroupIds.split(",");
		}
		for(String groupId:groupIds){
			List<User> users = bpIdentityService.getUsersByGroupId(groupId);
			for(User user:users){
				if(ArrayUtils.contains(userIds, user.getId())){
					continue;
				}else{
					userIds = (String[])ArrayUtils.add(userIds, user.getId());
				}
			}
		}
		//校验部门设置
		for(String groupId:groupIds){
			String departmentId="";
			boolean isSame = true;
			List<User> users = bpIdentityService.getUsersByGroupId(groupId);
			for(User user:users){
				Staff staffDynamic = (Staff)baseDao.get(Staff.class,user.getId());
				if("".equals(departmentId)){
					departmentId = staffDynamic.getDepartmentId();
				}else if(!departmentId.equals(staffDynamic.getDepartmentId())){
					isSame = false;
					break;
				}
			}
			// Users already listed directly are not skipped here, so such a user gets a second
			// node with the same staff_ id.
			for(User user:users){
				Staff staffDynamic = (Staff)baseDao.get(Staff.class,user.getId());
				String tempStaffId = "staff_" + user.getId();
				staffDynamic.setId(tempStaffId);
				Map<String, Object> parseObjToMap = ztreeStaffHelp.parseObjToMap(staffDynamic,bp);
				// Same department: each member node gets pid set to the group id, and one Role
				// node for the group follows them. For example, group g with u1 and u2 in d1 gives
				// staff_u1, staff_u2 (both pid g), then role g.
				if(isSame){
					parseObjToMap.put("pid",groupId);
				}else{
					// Mixed departments: each member is preceded by its own Department node, so a
					// shared department is repeated. For example, u1 in d1, u2 in d2 and u3 in d1
					// give d1, staff_u1, d2, staff_u2, d1, staff_u3.
					staffTreeListContainDynamic.add(ztreeStaffHelp.parseObjToMap(((ZTreeMap)baseDao.get(Department.class,staffDynamic.getDepartmentId())),bp));
				}
				staffTreeListContainDynamic.add(parseObjToMap);
				staffDynamic.setId(user.getId());
			}
			// A group with no members keeps isSame true, so it adds only its Role node.
			if(isSame){
				staffTreeListContainDynamic.add(ztreeStaffHelp.parseObjToMap(((ZTreeMap)baseDao.get(Role.class,groupId)),bp));
			}
		}
		String json  = new JSONArray(staffTreeListContainDynamic).toString();
		return json;
	}

}
