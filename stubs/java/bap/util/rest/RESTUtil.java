package bap.util.rest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/** Platform stand-in: builds the JSON answers of the REST controllers. */
public final class RESTUtil {

	public static final Answer GET = new Answer(HttpStatus.OK);
	public static final Answer POST = new Answer(HttpStatus.OK);
	public static final Answer PUT = new Answer(HttpStatus.OK);
	public static final Answer DELETE = new Answer(HttpStatus.OK);

	private RESTUtil() {
	}

	public static JSONObject newObject() {
		return new JSONObject();
	}

	public static final class Answer {
		private final HttpStatus okStatus;

		Answer(HttpStatus okStatus) {
			this.okStatus = okStatus;
		}

		public ResponseEntity<String> ok() {
			return json(new JSONObject().put("success", true).toString(), okStatus);
		}

		public ResponseEntity<String> ok(Object body) {
			return json(String.valueOf(body), okStatus);
		}

		public ResponseEntity<String> error() {
			return json(new JSONObject().put("success", false).toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}

		public ResponseEntity<String> error(String message) {
			return json(new JSONObject().put("success", false).put("message", message).toString(),
					HttpStatus.INTERNAL_SERVER_ERROR);
		}

		public ResponseEntity<String> error(Exception e) {
			return error(String.valueOf(e));
		}

		private static ResponseEntity<String> json(String body, HttpStatus status) {
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(new MediaType("application", "json", java.nio.charset.StandardCharsets.UTF_8));
			return new ResponseEntity<>(body, headers, status);
		}
	}
}
