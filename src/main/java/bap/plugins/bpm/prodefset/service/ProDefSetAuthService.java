/*
 * A Spring service facade for process-definition access rights and widget permissions. Each method
 * passes its arguments unchanged to the same-named method of the strongbox ProDefSetAuthService
 * and returns its result. Every method except getWidgetRightMark is annotated @Transactional, so
 * the delegated work runs inside a Spring transaction; getWidgetRightMark carries
 * javax.transaction.TransactionScoped instead.
 */
package bap.plugins.bpm.prodefset.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.domain.ProWidget;
import bap.pp.core.widget.domain.Widget;
import bap.pp.core.widget.domain.WidgetGroup;

import java.util.List;

import javax.transaction.TransactionScoped;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProDefSetAuthService extends BaseService {
    /**
     * The delegate has the same simple name as this class, so it is referenced by its fully
     * qualified name.
     */
    @Autowired
    private bap.plugins.bpm.strongbox.prodefset.service.ProDefSetAuthService proDefSetAuthService;

    @Transactional
	public ProDefSet saveOrUpdate(String proDefId, String userIds, String userNames, String roleIds,
								  String roleNames, String departmentIds, String departmentNames) {
        // Stores the user, role and department ids, each paired with its display names, for a
        // definition and returns the resulting ProDefSet.
        return proDefSetAuthService.saveOrUpdate(proDefId, userIds, userNames, roleIds, roleNames, departmentIds, departmentNames);
    }
	/**
	 * 返回该流程定义可见的部门/人员
	 * @param pdId
	 * @return
	 */
    @Transactional
	public List<String> getProDefAccess(String pdId) {
		return proDefSetAuthService.getProDefAccess(pdId);
	}
    @Transactional
	public void saveProDefAccess(String pdId,String staffIds,String roleIds,String departmentIds,
								 String staffNames,String roleNames,String departmentNames) {
        // The argument order differs from saveOrUpdate: all three id strings come first, then the
        // three name strings, and they are passed on in that order.
        proDefSetAuthService.saveProDefAccess(pdId,staffIds,roleIds,departmentIds,staffNames,roleNames,departmentNames);

	}
	
	/**
	 * 获取组件组
	 */
    @Transactional
	public WidgetGroup getWidgetGroup(String name, String uniqueCode) {
        // Java picks this two-String overload for a call with exactly one code, because
        // fixed-arity methods are chosen before varargs; calls with zero or several codes go to
        // the varargs version below.
        return proDefSetAuthService.getWidgetGroup(name,uniqueCode);
	}
	/**
	 * 获取组件组
	 */
    @Transactional
	public WidgetGroup getWidgetGroup(String name, String... uniqueCode) {
        return proDefSetAuthService.getWidgetGroup(name, uniqueCode);
	}
	/**
	 * 查找组件的权限标识
	 */
	@TransactionScoped
	public String getWidgetRightMark(String proDefID,int userIdentity, String widgetType, String widgetObjectID, String name,
                                     String... uniqueCode) {
        // userIdentity is an int here, whereas getAuthField and getAuthButton take the identity as
        // a String id.
        return proDefSetAuthService.getWidgetRightMark(proDefID,userIdentity,widgetType,widgetObjectID,name,uniqueCode);
	}
	/**
	 * 获取组件在表单中定义的字段
	 */
    @Transactional
	public List<Widget> getWidgetsField(WidgetGroup widgetGroup, ProDefSet proDefSet) {
        return proDefSetAuthService.getWidgetsField(widgetGroup, proDefSet);
	}
    @Transactional
	public List<ProWidget> getProWidgetsField(WidgetGroup widgetGroup, ProDefSet proDefSet) {
        return proDefSetAuthService.getProWidgetsField(widgetGroup, proDefSet);
	}
	/**
	 * 获取组件在表单中定义的单个字段
	 */
    @Transactional
	public Widget getWidgetField(WidgetGroup widgetGroup, ProDefSet proDefSet, String formFieldID) {
        return proDefSetAuthService.getWidgetField(widgetGroup, proDefSet, formFieldID);
	}
	/**
	 * 获取组件的按钮
	 */
    @Transactional
	public List<Widget> getWidgetsButton(WidgetGroup widgetGroup, ProDefSet proDefSet) {
        return proDefSetAuthService.getWidgetsButton(widgetGroup, proDefSet);
	}
	/**
	 * 获取组件的单个按钮
	 */
    @Transactional
	public Widget getWidgetButton(WidgetGroup widgetGroup, ProDefSet proDefSet, String proBaseOperaID) {
        return proDefSetAuthService.getWidgetButton(widgetGroup, proDefSet, proBaseOperaID);
	}
	
	/**
	 * 查找字段的权限标识
	 */
    @Transactional
	public String getAuthField(String id, String userIdentityID, String proTaskSetID, String formFieldID,
			String rightMark) {
       return proDefSetAuthService.getAuthField(id,userIdentityID,proTaskSetID,formFieldID,rightMark);
	}
    /**
	 * 查找按钮的权限标识
	 */
    @Transactional
	public String getAuthButton(String id, String userIdentityID, String proTaskSetID,String proBaseOperaID,
			String rightMark) {
        return proDefSetAuthService.getAuthButton(id,userIdentityID,proTaskSetID,proBaseOperaID,rightMark);
	}
	/*
	 * 保存字段权限
	 */
    @Transactional
	public String saveAuth(String id, String authFields) {
        // authFields is handed over as one unparsed string, and the delegate's return value is
        // returned as is.
        return proDefSetAuthService.saveAuth(id,authFields);
	}
	
}
