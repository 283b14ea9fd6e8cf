/*
 * Declares one method that builds a staff tree, returned as a String, from the user, department,
 * id sets and node.
 */
package bap.plugins.bpm.prorun.service;

import bap.pp.core.staff.domain.Staff;

import java.util.HashSet;

public interface BPMStaffService {

	String staffTreeService(String currentUserId, Staff staff, String departmentId, HashSet<String> staffIds,
			HashSet<String> roleIds, String treeType, String nodeId);

}
