/*
 * Builds a scrolling page of text rows entirely from intent extras, with no layout resource. Rows
 * are read as "row0", "row1" and so on until the first missing key, each with optional "size",
 * "padding", "textcolor" and "alignment" extras, and are stacked in a RelativeLayout by placing
 * each row below the previous one. An optional button, enabled by the "show_website_link" extra,
 * opens a fixed web address.
 */
package com.telrerel.cti;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class TextPreviewBlowup extends Activity
{
    public static final String TAG = "TextMessageBlowup";

    private Button btnOpenWebsite;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RelativeLayout layout = new RelativeLayout(this);
        ScrollView scroll = new ScrollView(this);

        // Wraps the whole RelativeLayout so long text can scroll vertically.
        ViewGroup.LayoutParams scrollparams
        = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                     ViewGroup.LayoutParams.FILL_PARENT);

        Bundle b = this.getIntent().getExtras();

        String title = b.getString("title");

        // Without a title extra the activity keeps its default title.
        if (title != null)
            setTitle(title);

        String rowPrefix = "row";
        String rowN = "";

        int rowNumber = 0;

        // -1 means no row has been placed yet, so the first row pins to the top instead of going
        // below a sibling.
        int lastId = -1;

        TextView tv;
        float size;
        int padding, textcolor, alignment;

        // Stops at the first gap: with row0, row1 and row3 set, row3 is never read because row2 is
        // missing.
        while (rowN != null)
        {
            rowN = b.getString(rowPrefix + rowNumber);

            if (rowN != null)
            {
                tv = new TextView(this);

                RelativeLayout.LayoutParams pm =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                // Defaults: 15 dip text, 5 px padding on every side, white text and left
                // alignment.
                size = b.getFloat(rowPrefix + rowNumber + " size", 15);
                padding = b.getInt(rowPrefix + rowNumber + " padding", 5);
                textcolor = b.getInt(rowPrefix + rowNumber + " textcolor", Color.WHITE);
                alignment = b.getInt(rowPrefix + rowNumber + " alignment", RelativeLayout.ALIGN_PARENT_LEFT);

                tv.setText(rowN);
                tv.setPadding(padding, padding, padding, padding);
                tv.setTextColor(textcolor);
                // Size is given in dip, so it scales with screen density; the padding above is in
                // raw pixels.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);

                if (lastId != -1)
                {
                    pm.addRule(RelativeLayout.BELOW, lastId);
                }
                else
                {
                    pm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }

                // alignment is used as a RelativeLayout rule verb, so callers pass a constant such
                // as ALIGN_PARENT_RIGHT.
                pm.addRule(alignment);

                // Ids start at 1 because the BELOW rule needs a real view id while -1 marks "none
                // yet"; row0 gets 1, row1 gets 2.
                tv.setId(rowNumber + 1);
                layout.addView(tv, pm);

                lastId = tv.getId();
                {
                    // Logs each row's text, id, size, colour and alignment at error level.
                    Log.e("TextMessageBlowup.onCreate()",
                            rowN + " " + lastId + " "
                                    + size + " " + textcolor + " " + alignment);
                }
            }//if

            rowNumber++;
        }//while

        boolean showWebLink = b.getBoolean("show_website_link", false);

        // Off unless the caller sets the flag.
        if (showWebLink)
        {
            btnOpenWebsite = new Button(this);

            btnOpenWebsite.setText("Visit us at vendor.example!");
            btnOpenWebsite.setOnClickListener(new OpenWebRunnable());
            btnOpenWebsite.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            btnOpenWebsite.setPadding(5, 0, 0, 5);

            RelativeLayout.LayoutParams p =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);

            // Placed like a row: below the last row, or at the top when there were no rows.
            if (lastId != -1)
            {
                p.addRule(RelativeLayout.BELOW, lastId);
            }
            else
            {
                p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }

            p.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.addView(btnOpenWebsite, p);
        }//if
        
        scroll.addView(layout, scrollparams);

        setContentView(scroll);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        boolean retval = false;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            retval = true;
        }
        else
        {
            retval = super.onKeyDown(keyCode, event);
        }//else

        return retval;
    }//onKeyDown()


    private class OpenWebRunnable implements View.OnClickListener
    {
        /**
         * Fixed address opened by the button.
         */
        private String website = "http://www.vendor.example/product.html";

        @Override
        public void onClick(View v)
        {

            // An ACTION_VIEW intent with an http URI goes to whichever app handles web links,
            // usually a browser.
            Intent browserIntent
            = new Intent("android.intent.action.VIEW",
                         Uri.parse(website));

            startActivity(browserIntent);
        }
    }//OpenWebRunnable
}//TextPreviewBlowup
