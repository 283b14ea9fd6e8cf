package bap.core.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Platform stand-in: the host's named loggers. */
public final class LoggerBox {

	public static final Recorder EXCEPTION_LOGGER = new Recorder("bap.exception");

	private LoggerBox() {
	}

	public static final class Recorder {
		private final Logger logger;

		Recorder(String name) {
			this.logger = LoggerFactory.getLogger(name);
		}

		public void record(String message, Throwable e) {
			logger.error(message, e);
		}
	}
}
