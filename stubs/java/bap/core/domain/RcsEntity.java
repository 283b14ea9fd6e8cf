package bap.core.domain;

/** Platform stand-in: an entity that the host shows in reference lists (key field, key and label). */
public interface RcsEntity {
	String getRcsField();

	Object getRcsKey();

	Object getRcsValue();
}
