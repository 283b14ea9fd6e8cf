package bap.core.config.host;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.activiti.engine.IdentityService;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Component;

/**
 * Platform stand-in: loads the organisation (departments, staff, roles, memberships) from bap-host-seed.sql at
 * start, and gives Activiti's identity tables the same staff (users) and roles (groups).
 */
@Component
public class OrganisationSeeder {

	@Autowired
	private DataSource dataSource;

	@Autowired
	private IdentityService identityService;

	@EventListener(ContextRefreshedEvent.class)
	public void seed() {
		new ResourceDatabasePopulator(new ClassPathResource("bap-host-seed.sql")).execute(dataSource);
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		for (Map<String, Object> row : jdbc.queryForList("select ID, LOGINNAME, NAME from SYS_STAFF where DELETED = 0")) {
			String id = (String) row.get("ID");
			User user = identityService.createUserQuery().userId(id).singleResult();
			if (user == null) {
				user = identityService.newUser(id);
			}
			user.setFirstName((String) row.get("NAME"));
			user.setLastName("");
			user.setEmail(row.get("LOGINNAME") + "@bap.local");
			identityService.saveUser(user);
		}
		for (Map<String, Object> row : jdbc.queryForList("select ID, NAME from SYS_ROLE")) {
			String id = (String) row.get("ID");
			Group group = identityService.createGroupQuery().groupId(id).singleResult();
			if (group == null) {
				group = identityService.newGroup(id);
			}
			group.setName((String) row.get("NAME"));
			group.setType("assignment");
			identityService.saveGroup(group);
		}
		List<Map<String, Object>> memberships = jdbc.queryForList("select STAFFID, ROLEID from SYS_STAFF_ROLE");
		for (Map<String, Object> row : memberships) {
			String staffId = (String) row.get("STAFFID");
			String roleId = (String) row.get("ROLEID");
			if (identityService.createUserQuery().userId(staffId).memberOfGroup(roleId).count() == 0) {
				identityService.createMembership(staffId, roleId);
			}
		}
	}
}
