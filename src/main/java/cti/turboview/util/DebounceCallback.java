package cti.turboview.util;

// this is the callback for when the debounce period finishes
// it gives them the current state
public interface DebounceCallback {
	/**
	 * The state arrives as an int, while Debounce keeps a boolean.
	 */
	public void debounceCallback(int currentState);
}
