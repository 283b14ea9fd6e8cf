-- Platform stand-in: the organisation that the host would hold. Loaded at every start; existing rows are kept.
INSERT IGNORE INTO SYS_DEPARTMENT (ID, DEPARTMENTNAME, PARENTID, LEVELNUM) VALUES
 ('402881e836e72cd70136e72d96f50001', '总部', NULL, '1'),
 ('dept-sales', '销售部', '402881e836e72cd70136e72d96f50001', '1.1'),
 ('dept-finance', '财务部', '402881e836e72cd70136e72d96f50001', '1.2');
INSERT IGNORE INTO SYS_STAFF (ID, LOGINNAME, NAME, DEPARTMENTID, DELETED) VALUES
 ('402881f7347e754501347e9d325c0003', 'admin', '管理员', '402881e836e72cd70136e72d96f50001', 0),
 ('staff-zhangsan', 'zhangsan', '张三', 'dept-sales', 0),
 ('staff-lisi', 'lisi', '李四', 'dept-sales', 0),
 ('staff-wangwu', 'wangwu', '王五', 'dept-finance', 0),
 ('staff-zhaoliu', 'zhaoliu', '赵六', 'dept-finance', 0);
INSERT IGNORE INTO SYS_ROLE (ID, NAME, DEPTID) VALUES
 ('role-manager', '部门经理', 'dept-sales'),
 ('role-finance', '财务', 'dept-finance'),
 ('role-staff', '员工', '402881e836e72cd70136e72d96f50001');
INSERT IGNORE INTO SYS_STAFF_ROLE (STAFFID, ROLEID) VALUES
 ('staff-lisi', 'role-manager'),
 ('staff-wangwu', 'role-finance'),
 ('staff-zhaoliu', 'role-finance'),
 ('staff-zhangsan', 'role-staff'),
 ('staff-lisi', 'role-staff');
