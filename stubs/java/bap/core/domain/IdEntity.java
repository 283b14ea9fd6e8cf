package bap.core.domain;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;

/** Platform stand-in: the host's base entity with a generated 32-character hex id. */
@MappedSuperclass
public abstract class IdEntity implements Idable {

	@Id
	@GeneratedValue(generator = "bap-uuid")
	@GenericGenerator(name = "bap-uuid", strategy = "uuid")
	@Column(name = "id", length = 50)
	protected String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
