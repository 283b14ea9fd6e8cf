package bap.core.config.host;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

import bap.core.dao.BaseDao;
import bap.pp.core.staff.domain.Staff;
import bap.util.AuthInfoUtil;

/** Platform stand-in for the host's sign-in: POST /login?loginName=... puts that staff in the session; nothing else is checked. */
@Controller
public class SignInController {

	@Autowired
	private BaseDao baseDao;

	@PostMapping("login")
	@Transactional(readOnly = true)
	public ResponseEntity<String> login(@RequestParam("loginName") String loginName, HttpSession session) {
		Staff staff = baseDao.getUniqueResultByHql("from Staff where loginName = ? and deleted = 0", loginName);
		if (staff == null) {
			return new ResponseEntity<>(new JSONObject().put("success", false).toString(), HttpStatus.UNAUTHORIZED);
		}
		session.setAttribute(AuthInfoUtil.SESSION_STAFF, staff);
		return new ResponseEntity<>(new JSONObject().put("success", true).put("id", staff.getId())
				.put("name", staff.getName()).toString(), HttpStatus.OK);
	}
}
