package cti.turboview.exception;

/** Thrown when a packet header does not start with the protocol's magic number. */
public class MagicNumberIncorrectException extends RuntimeException {
	public MagicNumberIncorrectException(String message) {
		super(message);
	}
}
