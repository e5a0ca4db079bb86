/*
 * Lets the user pick a connected account whose transport supports XMPP conferences and create a
 * chat room on it. onCreate fills a spinner with the qualifying TransportDescriptor objects
 * through TransportSpinnerAdapater. The selection listener records selectedPosition and shows or
 * hides the private, persistent and room-name fields by transport ID. The create button and the
 * options menu item both call createRoom, which looks up the selected descriptor again by
 * transport ID and login, passes the form values to the transport manager and closes the screen.
 * The adapter's drop-down rows read selectedPosition from this activity to tick the current
 * choice.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.KeyboardManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.sicher.R;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class CreateRoomActivivty extends IMplusActivity {

    /**
     * Menu item id for the create action, matched by onOptionsItemSelected.
     */
    private static final int CREATE_ROOM = 0;
    private CheckBox privateBox;
    private CheckBox persistentBox;
    private EditText name;
    private Spinner transports;
    /**
     * Index of the chosen spinner row; it starts at 0, so the first qualifying account is
     * preselected, and the adapter's getDropDownView reads it to tick that row.
     */
    private int selectedPosition;

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        ThemeUtils.onActivityCreateSetTheme(this);
        if (IMplusApp.isTabletUI()) {
            setContentView(R.layout.ver6_xmpp_room_wizard);
        } else {
            setContentView(R.layout.ver6_xmpp_room_wizard);
        }

        privateBox = (CheckBox)findViewById(R.id.xmpp_private);
        persistentBox = (CheckBox)findViewById(R.id.xmpp_persistent);
        persistentBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        transports = (Spinner)findViewById(R.id.transports);
        name = (EditText)findViewById(R.id.xmpp_name);
        // Only descriptors that are connected and whose transport ID passes
        // isServiceSupportXMPPConference are offered; if none qualify the spinner stays empty, no
        // item is ever selected and createRoom finds no descriptor.
        final List<TransportDescriptor> spinnerContent = new LinkedList<TransportDescriptor>();
        Enumeration<TransportDescriptor> it = IMplusApp.getTransport().getDescriptors().elements();
        while (it.hasMoreElements()) {
            TransportDescriptor td = it.nextElement();
            if (td.isConnected()) {
                if (TransportDescriptor.isServiceSupportXMPPConference(td.getTrID())) {
                    spinnerContent.add(td);
                }
            }
        }
        TransportSpinnerAdapater adapter = new TransportSpinnerAdapater(spinnerContent, this);
        transports.setAdapter(adapter);
        transports.setSelection(selectedPosition);
        transports.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView< ? > parent, final View v, final int position, final long id) {
                // Stored before the visibility switch so the drop-down list ticks the newly chosen
                // row the next time it opens.
                selectedPosition = position;
                final TransportDescriptor descriptor = (TransportDescriptor)transports.getAdapter().getItem(
                        selectedPosition);
                // Transport 'G' unchecks and hides both boxes and hides the label and name field,
                // so createRoom then sends persistent=false, the inverse of an unchecked private
                // box, and whatever text the hidden name field still holds.
                if (descriptor.getTrID() == 'G') {
                    persistentBox.setChecked(false);
                    persistentBox.setVisibility(View.GONE);
                    privateBox.setChecked(false);
                    privateBox.setVisibility(View.GONE);
                    findViewById(R.id.xmpp_room_label).setVisibility(View.GONE);
                    name.setVisibility(View.GONE);
                } else if (descriptor.getTrID() == 'X') {
                    persistentBox.setChecked(false);
                    persistentBox.setVisibility(View.GONE);
                    privateBox.setVisibility(View.VISIBLE);
                    findViewById(R.id.xmpp_room_label).setVisibility(View.VISIBLE);
                    name.setVisibility(View.VISIBLE);
                } else {
                    persistentBox.setVisibility(View.VISIBLE);
                    privateBox.setVisibility(View.VISIBLE);
                    findViewById(R.id.xmpp_room_label).setVisibility(View.VISIBLE);
                    name.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView< ? > parent) {

            }
        });
        findViewById(R.id.create_room_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                createRoom();
            }
        });
    }

    /**
     * With nothing selected the lookup receives '?' and a null login. If getDescriptor finds no
     * match the method returns and the screen stays open; otherwise the room is created from the
     * descriptor's own ID, login and name plus the form values, and the activity finishes. The
     * last argument is the inverse of privateBox.
     */
    public void createRoom() {
        Logger.d("Create room");
        final char tr = getSelectedTransportID();
        final String login = getSelectedAccount();
        final TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(tr, login);
        if (null == trDesc) return;
        IMplusApp.getTransport().createXMPPConferenceRoom(trDesc.getTrID(), trDesc.getLogin(),
                trDesc.getTransportDescriptorName(), name.getText().toString(), persistentBox.isChecked(),
                !privateBox.isChecked());

        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen pauses, including right after createRoom
        // calls finish.
        KeyboardManager.hideKeyboardForActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, CREATE_ROOM, Menu.NONE, R.string.xmpp_create_room).setIcon(R.drawable.invite_to_group_chat_btn);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case CREATE_ROOM:
                createRoom();
                break;
            // The home button closes the screen without creating a room.
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Returns '?' when the spinner has no selection; createRoom passes that value straight to the
     * descriptor lookup.
     */
    private char getSelectedTransportID() {
        final Object trObj = transports.getSelectedItem();
        char tr = '?';

        // sanity check
        if (null == trObj) return tr;
        tr = ((TransportDescriptor)trObj).getTrID();

        return tr;
    }

    /**
     * Returns null under the same condition. Both helpers read the same selected item, so ID and
     * login always belong to one descriptor.
     */
    private String getSelectedAccount() {
        final Object selAcc = transports.getSelectedItem();
        String acc = null;

        // sanity check
        if (null == selAcc) return acc;
        acc = ((TransportDescriptor)selAcc).getLogin();

        return acc;
    }

    /**
     * Spinner adapter over the filtered descriptor list, with row id equal to position. It is an
     * inner, non-static class so getDropDownView can read the activity's selectedPosition.
     */
    public class TransportSpinnerAdapater extends BaseAdapter implements SpinnerAdapter {

        private final List<TransportDescriptor> content;
        private final Activity activity;

        public TransportSpinnerAdapater(List<TransportDescriptor> content, Activity activity) {
            super();
            this.content = content;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return content.size();
        }

        @Override
        public TransportDescriptor getItem(int position) {
            return content.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Inflates a fresh row on every call and does not reuse convertView. The bounds check
            // leaves a row blank for a position outside the list. The icon comes from
            // ResourceManager for the transport ID, with a fixed status argument of 1.
            View spinnerEntry = activity.getLayoutInflater().inflate(R.layout.ver4_spinner_item_witn_icon, null);
            TextView contactName = (TextView)spinnerEntry.findViewById(R.id.spinnerEntryItemText);
            ImageView contactImage = (ImageView)spinnerEntry.findViewById(R.id.spinnerEntryItemIcon);

            if (position >= 0 && position < content.size()) {
                TransportDescriptor currentEntry = content.get(position);
                contactName.setText(currentEntry.getTransportDescriptorName());
                contactImage.setImageResource(ResourceManager.getTransportIconByStatus(currentEntry.getTrID(), 1));
            }

            return spinnerEntry;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View spinnerEntry = activity.getLayoutInflater().inflate(R.layout.ver4_spinner_dropdown_item_witn_icon,
                    null);
            CheckedTextView contactName = (CheckedTextView)spinnerEntry.findViewById(R.id.spinnerEntryItemText);
            // Only the row equal to selectedPosition is checked; for example, after the third
            // account (position 2) is chosen, the drop-down shows row 2 ticked.
            if (position == selectedPosition) {
                contactName.setChecked(true);
            }
            ImageView contactImage = (ImageView)spinnerEntry.findViewById(R.id.spinnerEntryItemIcon);

            if (position >= 0 && position < content.size()) {
                TransportDescriptor currentEntry = content.get(position);
                contactName.setText(currentEntry.getTransportDescriptorName());
                contactImage.setImageResource(ResourceManager.getTransportIconByStatus(currentEntry.getTrID(), 1));
            }

            return spinnerEntry;
        }

    }

}
