/*
 * Builds and shows a non-cancelable alert dialog with up to three buttons whenever run() is
 * called, so the dialog can be queued like any Runnable. The constructors chain down to the
 * nine-argument one, which rejects a callback given for a button that has no text. run() adds only
 * the buttons that have text and routes every press through one listener, which runs the matching
 * callback and then dismisses the dialog.
 */
package com.telrerel.cti;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/*
 * Shows an alert dialog.
 */
public class ShowAlertDialog implements Runnable
{
	private final Context context;
	private final String title;
	private final String message;
	private final String positiveText;
	private final Runnable positiveCallback;
	private final String negativeText;
	private final Runnable negativeCallback;
	private final String neutralText;
	private final Runnable neutralCallback;
	
	public ShowAlertDialog(final Context context,final String title,final String message,
		final String positiveButtonText, final Runnable callback)
	{
		this(context,title,message,null,null,positiveButtonText,callback);
	}
	
	public ShowAlertDialog(final Context context,final String title,final String message,
		final String positiveButtonText, final Runnable positiveCallback,
		final String neutralButtonText, final Runnable neutralCallback)
	{
		// This is the three-button form with the negative button left out.
		this(context,title,message,positiveButtonText,positiveCallback,neutralButtonText,
			neutralCallback,null,null);
	}
	
	public ShowAlertDialog(final Context context,final String title,final String message,
		final String positiveButtonText, final Runnable positiveCallback,
		final String neutralButtonText, final Runnable neutralCallback,
		final String negativeButtonText, final Runnable negativeCallback)
	{
		// A callback without button text could never fire, so the pair is rejected when the object
		// is built. Text without a callback is allowed, and that button just closes the dialog.
		if(positiveButtonText == null && positiveCallback != null)
			throw new IllegalArgumentException("Will never recieve a positive button callback "
				+ "for " + positiveCallback + " as the button text was null.");
		
		if(neutralButtonText == null && neutralCallback != null)
			throw new IllegalArgumentException("Will never recieve a neutral callback for " +
				neutralCallback + " as the button text was null.");
		
		if(negativeButtonText == null && negativeCallback != null)
			throw new IllegalArgumentException("Will never recieve a negative button callback "
				+ "for " + negativeCallback + " as the button text was null.");
		
		this.context = context;
		this.title = title;
		this.message = message;
		this.positiveText = positiveButtonText;
		this.positiveCallback = positiveCallback;
		this.negativeText = negativeButtonText;
		this.negativeCallback = negativeCallback;
		this.neutralText = neutralButtonText;
		this.neutralCallback = neutralCallback;
	}
	
	public void run()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(this.title);
		builder.setMessage(this.message);
		// Because the dialog is not cancelable, neither Back nor a touch outside closes it; only a
		// button press does.
		builder.setCancelable(false);
		
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog,final int id)
			{
				// Callbacks are optional even for buttons that are shown. The dialog is dismissed
				// after whichever callback runs, and also for an id that is none of the three
				// buttons.
				switch(id)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						if(ShowAlertDialog.this.positiveCallback != null)
							ShowAlertDialog.this.positiveCallback.run();
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						if(ShowAlertDialog.this.negativeCallback != null)
							ShowAlertDialog.this.negativeCallback.run();
						break;
					}
					case DialogInterface.BUTTON_NEUTRAL:
					{
						if(ShowAlertDialog.this.neutralCallback != null)
							ShowAlertDialog.this.neutralCallback.run();
						break;
					}
				}
				dialog.dismiss();
			}
		};
		
		// A button whose text is null is left off; the constructor checks guarantee it has no
		// callback that would be lost.
		if(this.positiveText != null)
			builder.setPositiveButton(this.positiveText,listener);
		
		if(this.neutralText != null)
			builder.setNeutralButton(this.neutralText,listener);
		
		if(this.negativeText != null)
			builder.setNegativeButton(this.negativeText,listener);
		
		final AlertDialog alertDialog = builder.create();
		// show() can throw, for example when the context is an activity that has finished and its
		// window is no longer valid.
		try
		{
			alertDialog.show();
		}
		catch(Exception e)
		{
			// Ignored; the dialog is simply not shown.
		}
	}
}
