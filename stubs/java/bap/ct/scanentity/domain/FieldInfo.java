package bap.ct.scanentity.domain;

/** Platform stand-in: a scanned entity field (its name). */
public class FieldInfo {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
