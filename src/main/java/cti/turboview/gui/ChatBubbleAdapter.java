/*
 * Draws chat messages as speech bubbles. Every item must be a TextMessageContact, and any other
 * type throws. Messages whose user equals selectedUser use the left-hand layout and all others use
 * the right-hand one. The body comes from the item's description and the heading from its title.
 */
package cti.turboview.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telrerel.cti.R;

import cti.turboview.data.INameable;
import cti.turboview.protocol.data.User;

import java.util.List;

public class ChatBubbleAdapter extends DefaultListItemAdapter
	{
	/**
	 * Starts as null, so until a user is set the left layout depends on how User.equals treats
	 * null.
	 */
	private User selectedUser = null;
	
    public ChatBubbleAdapter(Context context, int contactRow,
                                int ContactColumn, List<INameable> list)
    	{
        super(context, contactRow, ContactColumn, list);
    	}
    
    public void setSelectedUser(User user)
    	{
    	selectedUser = user;
    	}
    
    public User getSelectedUser()
    	{
    	return selectedUser;
    	}
    
    @Override
    protected View createView(int position, View v)
    	{
		INameable item = list.get(position); 
    	if (item instanceof TextMessageContact)
	    	{
	    	TextMessageContact textMessage = (TextMessageContact) item;
	    	int id = R.layout.list_row_layout_right;
	    	if (textMessage.getUser().equals(selectedUser))
	    		{		    		
	    		id = R.layout.list_row_layout_left;
	    		}
	    	
	    	// A recycled view is kept only when its id equals the chosen layout id; otherwise a
	    	// fresh view is inflated for this row.
	    	if (v == null || v.getId() != id)
	            {
	            LayoutInflater vi = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	            v = vi.inflate(id, null);
	            }
	        
	    	TextView tt = null;
	        TextView bt = null;
	        // The view lookups differ per layout because each layout names its title and body
	        // views differently.
	        if (id == R.layout.list_row_layout_left)
		        {
	    		tt = (TextView)v.findViewById(R.id.txt_textbubble_left_title);
	    		bt = (TextView)v.findViewById(R.id.txt_textbubble_left);
		        }
	    	else if (id == R.layout.list_row_layout_right)
		        {
	    		tt = (TextView)v.findViewById(R.id.txt_textbubble_right_title);
	    		bt = (TextView)v.findViewById(R.id.txt_textbubble_right);
		        } 

            if (bt != null)
            	{
                bt.setText(item.getDescription());
            	}
	                       
            if (tt != null)
            	{
                tt.setText(textMessage.getTitle());
            	}
	        } 
    	else
    		{
    		throw new RuntimeException("Unrecognized contact, not a TextMessageContact");
    		}
    	
        return v;
    	}

    }
