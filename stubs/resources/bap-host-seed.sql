-- Platform stand-in: the organisation that the host would hold. Loaded at every start; existing rows are kept.
-- LEVELNUM is a department's depth (1 for the root); ORGANIZATION marks the departments that are organisations.
INSERT IGNORE INTO SYS_DEPARTMENT (ID, DEPARTMENTNAME, PARENTID, LEVELNUM, ORDERID, DELETED, ORGANIZATION) VALUES
 ('402881e836e72cd70136e72d96f50001', '总部', NULL, '1', 1, 0, 1),
 ('dept-sales', '销售部', '402881e836e72cd70136e72d96f50001', '2', 1, 0, 0),
 ('dept-finance', '财务部', '402881e836e72cd70136e72d96f50001', '2', 2, 0, 0);
-- Rows seeded before LEVELNUM held the depth ('1.1', '1.2') get their depth.
UPDATE SYS_DEPARTMENT SET LEVELNUM = '2' WHERE ID IN ('dept-sales', 'dept-finance') AND LEVELNUM LIKE '1.%';
INSERT IGNORE INTO SYS_STAFF (ID, LOGINNAME, NAME, DEPARTMENTID, DELETED, ORDERID) VALUES
 ('402881f7347e754501347e9d325c0003', 'admin', '管理员', '402881e836e72cd70136e72d96f50001', 0, 1),
 ('staff-zhangsan', 'zhangsan', '张三', 'dept-sales', 0, 1),
 ('staff-lisi', 'lisi', '李四', 'dept-sales', 0, 2),
 ('staff-wangwu', 'wangwu', '王五', 'dept-finance', 0, 1),
 ('staff-zhaoliu', 'zhaoliu', '赵六', 'dept-finance', 0, 2);
INSERT IGNORE INTO SYS_ROLE (ID, NAME, DEPTID, DELETED, ORDERID) VALUES
 ('role-manager', '部门经理', 'dept-sales', 0, 1),
 ('role-finance', '财务', 'dept-finance', 0, 1),
 ('role-staff', '员工', '402881e836e72cd70136e72d96f50001', 0, 1);
INSERT IGNORE INTO SYS_STAFF_ROLE (STAFFID, ROLEID) VALUES
 ('staff-lisi', 'role-manager'),
 ('staff-wangwu', 'role-finance'),
 ('staff-zhaoliu', 'role-finance'),
 ('staff-zhangsan', 'role-staff'),
 ('staff-lisi', 'role-staff');
