package cti.turboview.gui;

import android.graphics.Bitmap;

import cti.turboview.data.INameable;

/** A list row with a name, a description and an optional icon. */
public class DefaultListItem implements INameable {
	private String name;
	private String description;
	private Bitmap bitmap;

	public DefaultListItem(String name, String description, Bitmap bitmap) {
		this.name = name;
		this.description = description;
		this.bitmap = bitmap;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Whether the item shows "On". */
	public boolean getState() {
		return "On".equals(description);
	}
}
