package bap.core.config.util.persistence;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Platform stand-in: tells which database driver the host runs on. */
@Component
public class DataBaseInfo {

	@Value("${jdbc.driver}")
	private String driver;

	public String getDBDriver() {
		return driver;
	}
}
