package bap.core.domain;

/** Platform stand-in: anything with a string identifier. */
public interface Idable {
	String getId();
}
