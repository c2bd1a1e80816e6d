/*
 * Renders INameable items into a generic row showing an icon, a name and a description, and acts
 * as the base that ChatBubbleAdapter extends by overriding createView. The list and drop-down
 * views both go through createView. The list field is the same list handed to ArrayAdapter, so
 * changes made through getList change what the adapter shows.
 */
package cti.turboview.gui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrerel.cti.R;

import cti.turboview.data.INameable;

import java.util.ArrayList;
import java.util.List;

public class DefaultListItemAdapter extends ArrayAdapter<INameable>
	{
	protected List<INameable> list;
	
    public DefaultListItemAdapter(Context context, int contactRow, int ContactColumn)
    	{
    	// Starts with a new empty ArrayList that callers can fill through getList.
    	this(context, contactRow, ContactColumn, new ArrayList<INameable>());
    	}
    
    public DefaultListItemAdapter(Context context, int contactRow, int ContactColumn, List<INameable> list)
    	{
        super(context, contactRow, ContactColumn, list);
        this.list = list;
    	}
    
    public List<INameable> getList()
    	{
    	return list;
    	}
    
    
    protected View createView(int position, View v)
    	{

    	// Any recycled view is reused without checking its layout, so every row from this adapter
    	// must share the generic layout.
    	if (v == null)
            {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            v = vi.inflate(R.drawable.generic_list_item, null);
            }
        
    	INameable item = list.get(position);
    	
        ImageView icon = (ImageView)v.findViewById(R.id.defaultListItemIcon);
        // Only DefaultListItem carries a bitmap. Every other item, and a DefaultListItem without
        // one, clears the icon so a recycled row does not keep the previous row's image.
        if (item instanceof DefaultListItem)
	        {
	        DefaultListItem defaultItem = (DefaultListItem) list.get(position); 
			if (icon != null)
				{
				if (defaultItem.getBitmap() != null)
					{
					icon.setImageBitmap(defaultItem.getBitmap());
				} else {
					Log.e("DefaultListItemAdapter", "" + icon);
					icon.setImageBitmap(null);
				}
				}
	        }
        else
        	{
        	icon.setImageBitmap(null);
        	}
        

                        
        TextView tt = (TextView)v.findViewById(R.id.defaultListItemName);

        // The null checks let layouts that lack a name or description view still render.
        if (tt != null)
        	{
            tt.setText(item.getName());
        	}
                    
        TextView bt = (TextView)v.findViewById(R.id.defaultListItemDescription);

        if (bt != null)
        	{
            bt.setText(item.getDescription());
        	}
        
        return v;
    	}

    
    @Override
    public View getDropDownView(int position, View cv, ViewGroup parent)
		{
    	return createView(position, cv);
    	}
    
    
    @Override
    public View getView(int position, View cv, ViewGroup parent)
		{
		return createView(position, cv);
		}
    	
    }
