package cti.turboview.exception;

/** Thrown when a byte array ends before the value being decoded. */
public class InsufficientDataException extends Exception {
	public InsufficientDataException(String message) {
		super(message);
	}
}
