/*
 * Lists every contact from TurboViewHelper in ContactAlphabeticalComparator order, each shown with
 * its latest text, and opens TextMessageConversationActivity for the one tapped. onCreate builds
 * the adapter in initGUI, registers two listeners with the helper and fills the list through
 * buildForm. A user status change rebuilds the whole list, while a text history event only
 * refreshes the latest message on the matching row; both updates run on the UI thread through
 * post. The listeners are removed in finish() and onDestroy().
 */
package com.telrerel.cti;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cti.turboview.data.ContactAlphabeticalComparator;
import cti.turboview.data.INameable;
import cti.turboview.gui.TextMessageContact;
import cti.turboview.gui.TextMessageContactListAdapter;
import cti.turboview.messaging.Contact;
import cti.turboview.messaging.RecentTextHistory;
import cti.turboview.packet.UserStatusChangeMsg;
import cti.turboview.protocol.data.TextHistoryEvent;
import cti.turboview.protocol.data.User;
import cti.turboview.protocol.listeners.PacketEvent;
import cti.turboview.protocol.listeners.PacketListener;

import java.util.Iterator;
import java.util.List;

public class TextMessagingActivity extends ListActivity
{
    private ListView userView;

    private TextMessageContactListAdapter listAdapter;

    /**
     * Passed to getContacts so the iterator yields contacts in the order this comparator defines.
     */
    private ContactAlphabeticalComparator nameComp;

    private TextHistoryListener textListener;

    private UserStatusChangeListener userStatusListener;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textmessage_layout);

        nameComp = new ContactAlphabeticalComparator();

        initGUI();

        // Kept in fields so the same instances can be handed to removeListener later.
        textListener = new TextHistoryListener();

        userStatusListener = new UserStatusChangeListener();

        TurboViewHelper helper = TurboViewHelper.getHandle();

        // Logs the helper reference at error level on each creation.
        Log.e("TextMessagingActivity", "Called activity: " + helper);
        // Without a helper there is no contact source, so the screen closes before registering
        // anything.
        if (helper == null)
        {
            finish();
        }
        else
        {
            helper.addListener(TextHistoryEvent.class, textListener);

            helper.addListener(UserStatusChangeMsg.class, userStatusListener);

            buildForm();

            // buildForm only edits the backing list, so the adapter must be told to redraw
            // afterwards.
            listAdapter.notifyDataSetChanged();
        }//if
    }//onCreate()

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.text_msg_options, menu);
        return true;
    }//onCreateOptionsMenu()

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retval = true;

        item.getItemId();

        return retval;
    }//onOptionsItemSelected()

    /**
     * Clears and refills the adapter's list in comparator order; each row is built from the
     * contact's user and then given the contact's own data through set. If the helper is gone the
     * list is left as it was.
     */
    private void buildForm()
    {
        final TurboViewHelper helper = TurboViewHelper.getHandle();

        if (helper != null)
        {
            List<TextMessageContact> list = listAdapter.getList();

            list.clear();

            Iterator<Contact> contactIT = helper.getContacts(nameComp);
            Contact contact;
            TextMessageContact textContact;

            while (contactIT.hasNext())
            {
                contact = contactIT.next();

                textContact = new TextMessageContact(contact.getUser());

                textContact.set(contact);

                list.add(textContact);
            }
        }//if
    }//buildForm()


    @Override
    public void finish()
    {
        TurboViewHelper helper = TurboViewHelper.getHandle();

        // textListener is checked for both removals, since both listeners are created together in
        // onCreate.
        if (helper != null && textListener != null)
        {
            helper.removeListener(TextHistoryEvent.class, textListener);
            helper.removeListener(UserStatusChangeMsg.class, userStatusListener);
        }//if

        super.finish();
    }//finish()

    /** Also destroyed without finish(), as on a configuration change: the listeners go then too. */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        TurboViewHelper helper = TurboViewHelper.getHandle();
        if (helper != null && textListener != null)
        {
            helper.removeListener(TextHistoryEvent.class, textListener);
            helper.removeListener(UserStatusChangeMsg.class, userStatusListener);
        }//if
    }//onDestroy()

    /**
     * buildForm reads listAdapter, so this must run first; onCreate calls it once before
     * registering anything.
     */
    public void initGUI()
    {
        userView = getListView();

        listAdapter
        = new TextMessageContactListAdapter(this,
                                            R.drawable.generic_list_item,
                                            R.id.defaultListItemName);

        userView.setAdapter(listAdapter);

        userView.setOnItemClickListener(new ContactClickListener());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        boolean retval = false;

        // Back goes through the overridden finish() so both listeners are removed; returning true
        // consumes the key.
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

    private final class UserStatusChangeListener implements PacketListener
    {
        public void receivedPacket(final PacketEvent event)
        {
            // Any unconsumed status change triggers a full rebuild; the packet's contents are not
            // inspected.
            if (!event.isConsumed())
            {
                userView.post(new Runnable(){
                    public void run()
                    {
                        // Runs on the list view's UI thread through post, where the adapter's data
                        // may be changed and redrawn.
                        buildForm();

                        listAdapter.notifyDataSetChanged();
                    }});
            }
        }
    }//UserStatusChangeListener


    private final class TextHistoryListener implements PacketListener
    {
        public void receivedPacket(final PacketEvent packet)
        {
            if (!packet.isConsumed())
            {
                // The cast and the history lookup happen on the delivering thread; only the list
                // update is posted.
                final TextHistoryEvent event = (TextHistoryEvent)packet.getPacket();

                final RecentTextHistory history = RecentTextHistory.getHandle();

                userView.post(new Runnable(){public void run(){

                    List<TextMessageContact> list = listAdapter.getList();

                    for (INameable nameable : list)
                    {
                        TextMessageContact c = (TextMessageContact)nameable;

                        // Only the row whose user is the event's recipient is updated: a text sent
                        // to user 7 refreshes row 7, while a row whose user only sent the text
                        // keeps its old message.
                        if (c.getUser().id == event.toUser.id)
                        {
                            c.setTextMessage(history.getMostRecentText(event.toUser));
                        }//if
                    }//for

                    listAdapter.notifyDataSetChanged();

                }});
            }//if
        }//receivedPacket()
    }//TextHistoryListener


    private class ContactClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(final AdapterView<?> parent,
                                final View view,
                                final int position, final long id)
        {
            final TextMessageContact itm = (TextMessageContact)listAdapter.getList().get(position);

            Intent intent = new Intent(TextMessagingActivity.this, TextMessageConversationActivity.class);

            Bundle bundle = new Bundle();

            final User u = itm.getUser();

            // These keys must match the ones TextMessageConversationActivity.onCreate reads;
            // without "user" it closes at once.
            bundle.putLong("user", u.id);
            bundle.putBoolean("isMDC", u.isMDC);
            bundle.putBoolean("isMototrboRadio", u.isMototrboRadio);
            bundle.putBoolean("isClient", u.isClient);
            bundle.putBoolean("isBase", u.isBase);
            bundle.putBoolean("isAdmin", u.isAdmin);
            bundle.putBoolean("isGateway", u.isGateway);
            bundle.putString("name", u.name);

            intent.putExtras(bundle);

            // The user id doubles as the request code; the int cast keeps only its low 32 bits.
            startActivityForResult(intent, (int)itm.getUser().id);

        }//onItemClick()
    }//ContactClickListener
}//TextMessagingActivity
