/*
 * A section-header list entry with title text only, holding display settings for whoever draws it:
 * a dark blue background, white foreground and size 26 by default.
 */
package cti.turboview.gui;

public class HeaderItem extends DefaultListItem
	{
	private int bgColor = 0xff0000aa;
	private int fgColor = 0xffffffff;
	private float fontSize = 26;
	
	
	public HeaderItem(String headerText)
		{
		super(headerText, "", null);
		}
	
	
	public int getForegroundColor()
		{
		return this.fgColor;
		}
	
	
	public void setForegroundColor(int fgColor)
		{
		this.fgColor = fgColor;
		}
	
	public float getFontSize()
		{
		return this.fontSize;
		}
	
	public void setFontSize(float fontSize)
		{
		this.fontSize = fontSize;
		}
	
	
	public void setBackground(int bgColor)
		{
		this.bgColor = bgColor;
		}
	
	public int getBackground()
		{
		return this.bgColor;
		}
	
	}
