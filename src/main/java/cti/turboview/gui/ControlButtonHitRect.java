/*
 * A HitRect that also carries the bitmap to draw for a control button. The Rect constructor
 * unpacks left, top, right and bottom, and reorders data ahead of the scales for the coordinate
 * constructor.
 */
package cti.turboview.gui;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class ControlButtonHitRect extends HitRect
	{
	private Bitmap img;
	
	public ControlButtonHitRect(Bitmap img, int widthScale, int heightScale, Object data, Rect r)
		{
		this(img, data, widthScale, heightScale, r.left, r.top, r.right, r.bottom);
		}
	
	public ControlButtonHitRect(Bitmap img, Object data, int widthScale, int heightScale, int x1, int y1, int x2, int y2)
		{
		super(data, widthScale, heightScale, x1, y1, x2, y2);
		this.img = img;
		}

	public Bitmap getImage()
		{
		return img;
		}

	}
