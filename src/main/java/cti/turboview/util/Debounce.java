package cti.turboview.util;

import android.os.Handler;

/**
 * Debounces an input state. While the state is entered, no callback is pending; once the
 * state is left, the callback is run after the debounce time unless the state is entered
 * again before then. This is used to act on, say, slider or media states in a preferences
 * pane only after change events have stopped for some time.
 */
public class Debounce {
	
	private static final String TAG = "Debounce";
	// this is the current state of the call
	private boolean currentState;
	
	// this is true while the callback is posted and waiting for the timeout
	private boolean isHandlerCallbackActive = false;
	
	// user callback for when the timer finishes
	private final Runnable callback;
	
	// debounce / timeout period
	private final long debounceTime;
	
	// handler for this thread
	private final Handler handler;
	
	/**
	 * Leaves the state and runs the user callback once the debounce time has passed.
	 */
	private final Runnable checkState = new Runnable() {
		@Override
		public void run() {
			DebugLog.e(TAG, "Debounce complete, invoking callback");
			// State and flag are cleared before the callback, so the callback sees getState()
			// false, and a leave made from inside it posts again.
			currentState = false;
			isHandlerCallbackActive = false;
			callback.run();
		}
	};
	
	/**
	 * Creates the debounce with a callback, a debounce time and a start state. The callback
	 * is run on the handler of the creating thread.
	 * 
	 * @param onFinish the callback to run when the debounce time has passed
	 * @param debounceTime in milliseconds
	 * @param startState the initial state
	 */
	public Debounce(Runnable onFinish, long debounceTime, boolean startState) {
		if(onFinish == null) throw new NullPointerException("Finish callback cannot be null");
		if(debounceTime < 0) throw new IllegalArgumentException("Debounce time cannot be negative.");			
		callback = onFinish;
		currentState = startState;
		this.debounceTime = debounceTime;
		// The no-argument Handler binds to the Looper of the constructing thread, so the debounce
		// must be created on a thread that has one. The callback runs there.
		handler = new Handler();
		isHandlerCallbackActive = false;
	}
	
	/**
	 * Sets default state for debounce to false.
	 * 
	 * @param onFinish the callback to run when the debounce time has passed
	 * @param debounceTime in milliseconds
	 */
	public Debounce(Runnable onFinish, long debounceTime) {
		this(onFinish, debounceTime, false);
	}
	
	/**
	 * Gets the current state of the debounce callback.  If true, the component is 
	 * still in the midst of whatever action state it was busy.
	 */
	public boolean getState() {
		return currentState;
	}
	
	/**
	 * Posts the callback to run after the debounce time, unless it is already pending.
	 */
	private void postHandlerRunnable() {
		// Repeated leaves do not restart the timer, so the delay counts from the first leave after
		// the last enter.
		if(!isHandlerCallbackActive) {
			handler.postDelayed(checkState, debounceTime);
			isHandlerCallbackActive = true;
		}
		// else don't do anything, the pending callback will take care of responding
	}
	
	// entering the state cancels a pending callback; leaving it posts one
	public void enterState(boolean state) {
		if(state) {
			currentState = true;
			// Clearing the flag together with the removal lets the next leave post a fresh
			// callback.
			handler.removeCallbacks(checkState);
			isHandlerCallbackActive = false;
		} else {
			postHandlerRunnable();
		}
	}
}
