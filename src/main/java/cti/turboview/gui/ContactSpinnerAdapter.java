/*
 * Adapts a mutable list of Contact for spinners and lists, sorted either by name or by ID. A
 * contact flagged fakeContact renders as a sort row whose button toggles the order, sorts the
 * shared list and refreshes. Every other contact renders a status icon plus alias and ID text, and
 * the selected contact is drawn gray with larger text. notifyDataSetChanged sorts the backing list
 * both before and after the base refresh. In spinner mode, the closed view's background is made
 * transparent.
 */
package cti.turboview.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrerel.cti.R;

import cti.turboview.data.ContactAlphabeticalComparator;
import cti.turboview.data.ContactIDComparator;
import cti.turboview.messaging.Contact;
import cti.turboview.util.ImageCache;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactSpinnerAdapter extends ArrayAdapter<Contact>
    {
    public static final String TAG = "ContactSpinnerAdapter";
    private List<Contact> list;
	private Resources res;
	private boolean isSpinnerAdapter;
	/**
	 * ARGB light gray used as the background of every unselected contact row until
	 * setBackgroundColor changes it.
	 */
	private int bgColor = 0xffEEEEEE;
	/**
	 * Zero means not yet captured. The first contact row records its text size here as the base
	 * for all rows.
	 */
	private float textSize = 0;
	// this member is necessary because the 'selected' item
	// in the 'view' is dispayed differently
	private Contact selectedContact;
	
	public enum SortType
		{
		ID,
		NAME	
		};
		
	/**
	 * Package-visible and starting at NAME, and getComparator reads it every time a sort runs.
	 */
	SortType sortType = SortType.NAME;
	private Comparator<Contact> nameComparator = new ContactAlphabeticalComparator();
	private Comparator<Contact> idComparator = new ContactIDComparator();
	
	public Comparator<Contact> getComparator()
		{
		return (sortType == SortType.ID ? idComparator : nameComparator);
		}
	
	
    public ContactSpinnerAdapter(Context context, int contactRow,
                                 int ContactColumn, List<Contact> list, boolean isSpinnerAdapter)
    	{
        super(context, contactRow, ContactColumn, list);
        this.list = list;
        this.res = context.getResources();
        this.isSpinnerAdapter = isSpinnerAdapter;
    	}
    
    
    public void setSelectedContact(Contact c)
    	{
    	selectedContact = c;
    	}
    
    
    public void setBackgroundColor(int color)
    	{
    	this.bgColor = color;
    	}
    
	private View createView(int position, View v)
    	{
    	Contact contact = list.get(position); 
    	if (contact.fakeContact)
    		{
	    	// The sort row is inflated and wired only once. Tagging it with the layout id lets
	    	// later calls recognise and reuse it, and while it is reused the listener keeps its
	    	// button text current.
	    	if (v == null || v.getId() != R.layout.sort_contacts_row)
	            {
	            LayoutInflater vi = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	            v = vi.inflate(R.layout.sort_contacts_row, null);
	            v.setId(R.layout.sort_contacts_row);
	    		final Button btnSort = (Button)v.findViewById(R.id.btnSort);
	    		// The button shows the order it will switch to: while sorted by name it reads "1 -
	    		// 9".
	    		if (sortType == SortType.NAME)
	    			{
	    			btnSort.setText("1 - 9");
	    			}
	    		else
	    			{
	    			btnSort.setText("a - z");
	    			}
	    		btnSort.setOnClickListener(new View.OnClickListener()
					{
					public void onClick(View v)
						{
						if (sortType == SortType.NAME)
							{
							sortType = SortType.ID;
							btnSort.setText("a - z");
							}
						else
							{
							sortType = SortType.NAME;
							btnSort.setText("1 - 9");
							}	
						
						Comparator<Contact> comp = getComparator();
						// Sorts the very list given to the base adapter, so the new order is what
						// the adapter displays. The following notifyDataSetChanged sorts it again
						// with the same comparator.
						Collections.sort(list, comp);
						notifyDataSetChanged();
						}
					
					});
	            }
    		}
    	else
    		{    
    		// Contact rows are tagged with their own layout id so that a sort-row view is never
    		// reused for a contact, and the reverse.
    		if (v == null || v.getId() != R.layout.contact_row)
	            {
	            LayoutInflater vi = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	            v = vi.inflate(R.layout.contact_row, null);
	            v.setId(R.layout.contact_row);
	            }
	        
	        boolean isAvailable = contact.isAvailable();
	
	        ImageView statusIcon = (ImageView)v.findViewById(R.id.imgContactStatus);
	        TextView bt = (TextView)v.findViewById(R.id.bottomtext);
	        // A group always shows the group icon, whatever its availability.
	        if (contact.getUser().isGroup)
	        	{
	        	Bitmap groupImg = ImageCache.getImage(res, R.drawable.radio_group);
				statusIcon.setImageBitmap(groupImg);
	        	}
	        else if (isAvailable)
		        {
				Bitmap availableImg = ImageCache.getImage(res, R.drawable.radio_user_available);
		        statusIcon.setImageBitmap(availableImg);
		        }
	        else
		        {
				Bitmap unavailableImg = ImageCache.getImage(res, R.drawable.radio_user_unavailable);
		        statusIcon.setImageBitmap(unavailableImg);
		        }
	        
	        String text = null;
	        //if there is no alias, fall back to the contact's string form
	        
	        if (contact.getAlias() == null || contact.getAlias().equals(""))
		        {
		        text = contact.toString();
		        }
	        else 
		        {
	        	// An alias of "Bob" with ID 12 gives "Bob : (12)". An ID of 0 drops the suffix and
	        	// gives just "Bob".
	        	text = contact.getAlias() + (contact.getID() == 0 ? "" : " : (" + contact.getID() + ")");
		        }
	        bt.setText(text);
	        
	        // The base size is captured only once, so the enlargement below does not compound.
	        // With a 20 px base, the selected row shows 24 px and every other row shows 20 px.
	        if (textSize <= 0)
		        {
	        	textSize = bt.getTextSize();
		        }
	        
	        if (selectedContact != null && contact.equals(selectedContact))
		        {
	        	v.setBackgroundColor(Color.GRAY);
	        	bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 4.0f);
		        }
	        else
		        {
	    		v.setBackgroundColor(bgColor);
	    		bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		        }
    		}

        return v;
    	}

	@Override
    public void notifyDataSetChanged()
    	{
    	// Sort failures are swallowed so the base refresh still happens.
    	try
	    	{
			Collections.sort(list, getComparator());
		}
		catch (Exception e)
			{
			}
		super.notifyDataSetChanged();
		// sort again after the base adapter has been notified
    	try
	    	{
			Collections.sort(list, getComparator());
		}
		catch (Exception e)
			{
			}
    	}
    
	@Override
    public View getDropDownView(int position, View v, ViewGroup parent)
		{
    	return createView(position, v);
		}
    
	@Override
	public View getView(int position, View cv, ViewGroup parent)
		{
		View v = createView(position, cv);
		// Only the closed spinner view loses its background; drop-down rows from getDropDownView
		// keep their colors.
		if (isSpinnerAdapter)
			{
			v.setBackgroundColor(Color.TRANSPARENT);
			}
		return v;
		}
    	
    }
