package cti.turboview.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.telrerel.cti.R;

/** Toggles visibility on and off when blink() is called */
public class LEDIndicator extends TextView {


	private boolean blinking; //blinking when called while true
	
	public LEDIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
		blinking = false;
	}
	public LEDIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.MenuButton);
		a.recycle();
	}
	
	/** @param value if true, will toggle on and off when blink is called.
	 *  if value is false will leave LED visibility as-is */
	public void setBlinking(boolean value) {
		blinking = value;
	}
	
	/** turn off blinking */
	public void reset() {
		blinking = false;
		super.setVisibility(View.INVISIBLE);
	}
	
	/** Toggles LED visibility */
	public void blink() {
		if (blinking) {
			// Uses super.setVisibility so toggling does not go through the override below and stop
			// the blinking.
			if (getVisibility() == View.VISIBLE)
				super.setVisibility(View.INVISIBLE);
			else
				super.setVisibility(View.VISIBLE);
		}
	}

	/** Explicitly set visibility. Disables blinking. */
	@Override
	public void setVisibility(int value) {
		// Any visibility set from outside stops blinking. reset() and blink() call super to avoid
		// this.
		super.setVisibility(value);
		blinking=false;
	}
	
	
}
