package cti.turboview.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.telrerel.cti.R;

import cti.turboview.data.Constants;

/**
 * Button that can report long and short presses to a
 * MotoTurboRadioButtonListener.
 */
public class MenuButton extends Button {

	private short id; 
	
	/* time of the last touch down */
	private long timeStartTouch = 0;
	
	/* long press listener? null if none */
	private MotoTurboRadioButtonListener listener; 

	/** 
	 * XML Constructor.<br>
	 * Grabs an ID value from the xml, and stores it with this control.
	 */
	public MenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	/** 
	 * Style Constructor
	 * Grabs an ID value from the xml, and stores it with this control.
	 */
	public MenuButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/* reads the id value from the XML attributes */
	private void init(AttributeSet attrs) {
		
		/* Update id value from XML */		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MenuButton);
		// It is -1 when the attribute is absent, and values outside the short range wrap when
		// narrowed.
		id = (short) a.getInt(R.styleable.MenuButton_menuID, -1);
		
		/* set listener null by default (no event subscribers) */
		listener = null;

		// The TypedArray must not be read after it is recycled.
		a.recycle();
	}
	
	/** Subscribe to long-press events with a listener. (Pass null to remove) */
	public void setLongPressListener(MotoTurboRadioButtonListener listener) {
		this.listener = listener;
	}
	
	
	/**
	 * Epoch milliseconds of the last ACTION_DOWN seen while a listener was set, or 0 if there has
	 * been none.
	 */
	public long getTimeStartTouch() {
		return this.timeStartTouch;
	}
	
	/**
	 * The event always reaches super, so normal click handling runs alongside the listener.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		/* If user doesn't care about long presses, we don't have to bother
		 * doing anything here.
		 */
		if (listener != null) {
			// Touches are timed only while a listener is set. If one is attached between down and
			// up, the elapsed time is measured from an older start or from 0, giving a long press.
			switch (e.getAction()) { //get touch type
			
			/* Setup for later: record click time */
			case MotionEvent.ACTION_DOWN:
				timeStartTouch = System.currentTimeMillis();
				break;
				
			/* fire: check elapsed time and actually throw event */
			case MotionEvent.ACTION_UP:
				// A press held 1000 ms or more is reported as 1, a shorter one as 0. Wall-clock
				// time is used, so a clock change alters the result.
				if (System.currentTimeMillis() - timeStartTouch >= Constants.LONG_PRESS) {
					//Long button press
					listener.radioButtonPressed(1, this);
				} else { //Short button press
					listener.radioButtonPressed(0, this);
				}
				break;
			}//switch
		}//if
		
		/* pass the event on to the default handling */
		return super.onTouchEvent(e);
	}
	
	public void setID(short id) {
		this.id = id;
	}
	
	public short getID() {
		return this.id;
	}

}
