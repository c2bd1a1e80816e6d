/*
 * Shows the message thread with one user and lets the user send new texts to them. onCreate
 * rebuilds the selected User from the launching intent's extras, fills the ChatBubbleAdapter list
 * from RecentTextHistory, and only then registers a TextHistoryEvent listener with
 * TurboViewHelper. Each matching history event reloads the whole thread on the UI thread, and
 * tapping a bubble opens TextPreviewBlowup with that message enlarged. initGUI must run before the
 * adapter is touched because it creates it, and the listener is removed in finish() and
 * onDestroy().
 */
package com.telrerel.cti;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cti.turboview.data.Constants;
import cti.turboview.data.INameable;
import cti.turboview.gui.ChatBubbleAdapter;
import cti.turboview.gui.TextMessageContact;
import cti.turboview.messaging.RecentTextHistory;
import cti.turboview.messaging.TextMessage;
import cti.turboview.protocol.data.TextHistoryEvent;
import cti.turboview.protocol.data.User;
import cti.turboview.protocol.listeners.PacketEvent;
import cti.turboview.protocol.listeners.PacketListener;

import java.util.ArrayList;
import java.util.List;

public class TextMessageConversationActivity extends Activity
{
    /**
     * Upper bound checked by validateTextMsg, and the denominator shown by the
     * remaining-characters counter.
     */
    public static final int MAX_CHARS = Constants.TEXT_MSG_LIMIT;

    private final static String TAG = "TextMessageConversation";

    /**
     * The counter label appears once the remaining characters drop to this value or below: at 10
     * left it shows "10 / MAX_CHARS", at 11 left it is hidden.
     */
    private final static int CHARS_TO_WARN_AT = 10;

    private EditText txtMsg;

    private Button btnSend;

    private ListView listview;

    private ChatBubbleAdapter adapter;

    /**
     * Held so the same instance can be unregistered later; it stays null when onCreate closes
     * early, which finish() and onDestroy() check for.
     */
    private TextMessageHistoryListener historyListener;

    private TextView charCount;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textmessageconversation_layout);

        Bundle b = this.getIntent().getExtras();

        // -1 marks a missing user id and triggers the early finish below.
        long userId = b.getLong("user", -1);

        // These flags and the name mirror the extras TextMessagingActivity puts in its bundle, so
        // the keys must stay in step with that sender.
        boolean isMDC = b.getBoolean("isMDC");
        boolean isMototrboRadio = b.getBoolean("isMototrboRadio");
        boolean isClient = b.getBoolean("isClient");
        boolean isBase = b.getBoolean("isBase");
        boolean isAdmin = b.getBoolean("isAdmin");
        boolean isGateway = b.getBoolean("isGateway");

        String name = b.getString("name");

        // Set before the validity check, so the title is applied even when the activity closes
        // straight away.
        calculateTitle(name, userId);

        TurboViewHelper helper = TurboViewHelper.getHandle();

        // Without a user id or a helper there is nothing to show, so the activity closes before
        // building any views.
        if (userId == -1 || helper == null)
        {
            finish();
        }
        else
        {
            initGUI();

            // selected User
            User selectedUser = new User();

            // The User is rebuilt field by field from the extras; getConversation looks the thread
            // up with it, and its id is what the history listener later compares against.
            selectedUser.id = userId;
            selectedUser.isMDC = isMDC;
            selectedUser.isMototrboRadio = isMototrboRadio;
            selectedUser.isClient = isClient;
            selectedUser.isBase = isBase;
            selectedUser.isAdmin = isAdmin;
            selectedUser.isGateway = isGateway;

            selectedUser.name = name;

            RecentTextHistory textHistory = RecentTextHistory.getHandle();

            // May be null when no thread exists yet, in which case the list starts empty.
            List<TextMessage> usertexts = textHistory.getConversation(selectedUser);

            adapter.setSelectedUser(selectedUser);

            List<INameable> messages = adapter.getList();

            if (usertexts != null)
            {
                for (final TextMessage msg : usertexts)
                {
                    TextMessageContact c = new TextMessageContact(msg);

                    messages.add(c);
                }
            }

            // Registered after the initial load; every later matching event replaces the whole
            // list with a fresh copy from RecentTextHistory.
            historyListener = new TextMessageHistoryListener();

            helper.addListener(TextHistoryEvent.class, historyListener);

            adapter.notifyDataSetChanged();
        }//if
    }//onCreate()

    /**
     * A null or empty name falls back to the id: name null and userId 42 give the title "Messaging
     * for : 42".
     */
    private void calculateTitle(String name, long userId)
    {
        if (name == null || name.equals(""))
            name = Long.toString(userId);

        setTitle("Messaging for : " + name);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean retval = false;

        // Back goes through the overridden finish() so the listener is removed, and returning true
        // stops the default back handling from also running.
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

    /**
     * Must run before anything uses adapter, charCount or txtMsg; onCreate calls it first in the
     * valid branch.
     */
    private void initGUI()
    {
        charCount = (TextView) findViewById(R.id.lblTextMsgCharCount);
        txtMsg = (EditText) findViewById(R.id.txtTextMsg);
        txtMsg.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, true)
        {
            @Override
            public boolean onKeyDown(View view, Editable content,
                    int keyCode, KeyEvent event)
            {
                // The superclass applies the key first, so txtMsg.length() below already includes
                // this edit.
                boolean retval = super.onKeyDown(view, content, keyCode, event);

                // Goes negative when the text is longer than MAX_CHARS, and the label then shows a
                // negative count such as "-3 / MAX_CHARS".
                int charsLeft = MAX_CHARS - txtMsg.length();

                if (charsLeft <= CHARS_TO_WARN_AT)
                {
                    charCount.setText(charsLeft
                            + " / " + MAX_CHARS);
                    charCount.setVisibility(TextView.VISIBLE);
                }//if
                else
                {
                    charCount.setVisibility(TextView.GONE);
                }

                return retval;
            };
        });

        btnSend = (Button)findViewById(R.id.btnSendText);
        listview = (ListView)findViewById(R.id.textconvo_list);

        listview.setOnItemClickListener(new ContactClickListener());

        btnSend.setOnClickListener(new TextMessageClickListener());


        // Starts with an empty list, which onCreate and the history listener fill through
        // getList().
        adapter = new ChatBubbleAdapter(this,
                R.layout.list_row_layout_left,
                R.id.txt_textbubble_left_title,
                new ArrayList<INameable>());

        listview.setAdapter(adapter);
    }//initGUI()

    @Override
    public void finish()
    {
        TurboViewHelper helper = TurboViewHelper.getHandle();

        // historyListener is null if onCreate ended early, so there may be nothing to remove.
        if (helper != null && historyListener != null)
        {
            helper.removeListener(TextHistoryEvent.class, historyListener);
        }//if

        super.finish();
    }//finish()

    /** Also destroyed without finish(), as on a configuration change: the listener goes then too. */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        TurboViewHelper helper = TurboViewHelper.getHandle();
        if (helper != null && historyListener != null)
        {
            helper.removeListener(TextHistoryEvent.class, historyListener);
        }//if
    }//onDestroy()

    /**
     * Returns false for null, empty or whitespace-only text and for text longer than MAX_CHARS;
     * the length is measured before trimming, so "  hi  " passes on six characters and is sent as
     * "hi".
     */
    public boolean validateTextMsg(final String txt)
    {
        boolean retval = true;

        if (txt == null || txt.trim().equals(""))
            retval = false;
        else if (txt.length() > MAX_CHARS)
            retval = false;

        return retval;
    }

    /**
     * Sends to the user stored in the adapter; when the helper is gone nothing is sent and the
     * caller is not told.
     */
    private void sendText(final String text)
    {
        TurboViewHelper helper = TurboViewHelper.getHandle();

        if (helper != null)
        {
            helper.sendTextMessage(adapter.getSelectedUser(), text);
        }//if
    }//sendText()

    private final class TextMessageClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View v)
        {
            String text = txtMsg.getText().toString();

            if (validateTextMsg(text))
            {
                sendText(text.trim());
            }//if

            // The input is cleared and the counter hidden whether or not the text passed
            // validation.
            charCount.setVisibility(TextView.GONE);

            txtMsg.setText("");
        }//onClick()
    }//TextMessageClickListener

    private final class TextMessageHistoryListener implements PacketListener
    {
        @Override
        public void receivedPacket(final PacketEvent packet)
        {
            // Packets already consumed by another listener are ignored.
            if (!packet.isConsumed())
            {
                final TextHistoryEvent msg = (TextHistoryEvent)packet.getPacket();

                if (adapter != null)
                {
                    User selected = adapter.getSelectedUser();

                    // A thread holds texts in both directions, so an event counts when the
                    // selected user is either its recipient or its sender.
                    if (selected.id == msg.toUser.id || selected.id == msg.user.id)
                    {
                        // post runs the refresh on the list view's UI thread, whichever thread
                        // delivered the packet, since adapter contents are changed and redrawn
                        // there.
                        listview.post(new Runnable(){public void run(){

                            RecentTextHistory textHistory = RecentTextHistory.getHandle();

                            // The event's own message is not appended; the whole thread is read
                            // again from RecentTextHistory, so the list keeps that store's order.
                            List<TextMessage> usertexts = textHistory.getConversation(adapter.getSelectedUser());

                            List<INameable> messages = adapter.getList();

                            messages.clear();

                            for (final TextMessage msg : usertexts)
                            {
                                TextMessageContact c = new TextMessageContact(msg);

                                messages.add(c);
                            }

                            adapter.notifyDataSetChanged();


                        }});
                    }

                }//if

            }//if
        }//receivedPacket()
    }


    private class ContactClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(final AdapterView<?> parent,
                                final View view,
                                final int position, final long id)
        {
            // The list holds only TextMessageContact items, built in onCreate and in the history
            // refresh, so the cast holds.
            TextMessageContact itm = (TextMessageContact)adapter.getList().get(position);

            Intent i = new Intent(TextMessageConversationActivity.this, TextPreviewBlowup.class);

            Bundle b = new Bundle();

            // Keys follow the "rowN", "rowN size" and "rowN alignment" scheme TextPreviewBlowup
            // reads: row0 is the message at 29 dip, row1 the item title at 20 dip against the
            // right edge.
            b.putString("title", "Sent to : " + itm.getTextMessage().getReceiver().getFilteredName());

            String text = itm.getTextMessage().getText();

            b.putString("row0", text);
            b.putFloat("row0 size", 29f);

            b.putString("row1", itm.getTitle());
            b.putFloat("row1 size", 20f);
            b.putInt("row1 alignment", RelativeLayout.ALIGN_PARENT_RIGHT);

            i.putExtras(b);

            startActivityForResult(i, 0);
        }//onItemClick()
    }//ContactClickListener


}//TextMessageConversationActivity
