package bap.ct;

/** Platform stand-in: the marker class of the platform's code-template module; templates load relative to its package. */
public final class CTVersion {

	private CTVersion() {
	}
}
