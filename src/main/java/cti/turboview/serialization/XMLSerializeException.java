package cti.turboview.serialization;

/** Thrown when a settings document cannot be read back into an object. */
public class XMLSerializeException extends Exception {
	public XMLSerializeException(String message) {
		super(message);
	}
}
