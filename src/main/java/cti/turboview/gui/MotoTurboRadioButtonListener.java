package cti.turboview.gui;

/**
 * Fires event when button press done on MenuButton 
 *
 */
public interface MotoTurboRadioButtonListener {

	/** 
	 * Called by the MenuButton class when button is pressed...
	 * @param longPress 1 if long button press<br> 0 if short button press
	 */
	public void radioButtonPressed(int longPress, MenuButton button);
}
