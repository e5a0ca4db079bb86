/*
 * Shows a list of invitation channels (SMS, email, share) and starts the matching invitation flow
 * when a row is tapped. On tablet UI, show() opens BeepInvitationFragment as a dialog; on phones
 * it starts this activity, whose onCreate hosts the same fragment. The fragment builds its rows in
 * createOptionsList and maps a tapped row to a channel in initControls. The SMS row exists only on
 * devices with telephony, so the click handler shifts positions to keep the two methods in step.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.InvitationManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeepInvitationActivity extends BaseFragmentActivity {
    private BeepInvitationFragment fragment;

    /**
     * Callers use this instead of starting the activity directly. Tablet UI gets a titleless
     * dialog attached to the caller under BEEP_INVITATION_FRAGMENT_TAG; other devices get a full
     * screen.
     */
    public static void show(FragmentActivity activity) {
        if (IMplusApp.isTabletUI()) {
            BeepInvitationFragment fragment = new BeepInvitationFragment();
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            fragment.show(activity.getSupportFragmentManager(), BeepInvitationFragment.BEEP_INVITATION_FRAGMENT_TAG);
        } else {
            Intent intent = new Intent(activity, BeepInvitationActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.ver6_beep_invitation_activity);
        fragment = new BeepInvitationFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace, not add, so that after recreation a fragment restored into this container is
        // swapped for the new one instead of being stacked under it.
        ft.replace(R.id.beepInvitationFragment, fragment);
        ft.commit();

        // Set title
        getSupportActionBar().setTitle(getString(R.string.beep_invite_friends_to_implus, IMplusApp.APP_NAME));
    }

    /**
     * Fragment to show type of invitation
     **/
    public static class BeepInvitationFragment extends BaseInviteDialogFragment {
        public static final String BEEP_INVITATION_FRAGMENT_TAG = "beep_invitation_fragment";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Only inflates here. The list is wired in onActivityCreated and the form title is
            // hidden in onViewCreated, both after this view exists.
            View v = inflater.inflate(R.layout.ver6_beep_invite, container, false);
            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // view is created, so we can init the controls
            initControls();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // And hide the form title
            getView().findViewById(R.id.form_title).setVisibility(View.GONE);
        }

        private void initControls() {
            ListView listView = (ListView)  BaseFragmentActivity.findViewById(this, R.id.lstOptions);
            // Each row map supplies a drawable id under "image" and a label under "name", which
            // the adapter binds to R.id.image and R.id.name.
            SimpleAdapter adapter = new SimpleAdapter(getActivity(), createOptionsList(),
                    R.layout.ver6_beep_invite_option, new String[]{"image", "name", "menuImage"},
                    new int[]{R.id.image, R.id.name});

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // without telephony the list has no SMS row
                    if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        // Without telephony the rows are email (0) and share (1). Tapping email
                        // gives position 0, which is shifted to 1 and reaches the email branch;
                        // share goes from 1 to 2.
                        position++;
                    }
                    if (position == 0) {
                        FlurryManager.logAction("beep-invite-sms-selected", "beep-invitation-activity");
                        BeepSMSInvitationActivity.show(getActivity());
                    } else if (position == 1) {
                        FlurryManager.logAction("beep-invite-email-selected", "beep-invitation-activity");
                        BeepEmailInvitationActivity.show(getActivity());
                    } else if (position == 2) {
                        FlurryManager.logAction("beep-invite-share-selected", "beep-invitation-activity");
                        InvitationManager.nativeAndroidInvite(getActivity());
                    }
                }
            });
        }

        /**
         * Rows are added in the fixed order SMS, email, share. The click handler relies on this
         * order, so inserting or reordering rows means changing its position numbers too.
         */
        private List<Map<String, ?>> createOptionsList() {
            List<Map<String, ?>> items = new ArrayList<Map<String, ?>>();
            Map<String, Object> option;

            PackageManager pm = getActivity().getPackageManager();
            // This must use the same feature test as onItemClick; if the two disagree, every tap
            // opens the wrong channel.
            if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                // SMS option
                option = new HashMap<String, Object>();
                option.put("image", R.drawable.sms);
                option.put("name", getString(R.string.beep_invite_by_sms));
                items.add(option);
            }

            // Email option
            option = new HashMap<String, Object>();
            option.put("image", R.drawable.email);
            option.put("name", getString(R.string.beep_invite_by_mail));
            items.add(option);

            // Share option
            option = new HashMap<String, Object>();
            option.put("image", R.drawable.share);
            option.put("name", getString(R.string.beep_invite_share));
            items.add(option);

            return items;
        }
    }
}
