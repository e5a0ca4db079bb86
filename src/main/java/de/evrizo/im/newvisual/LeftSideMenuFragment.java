/*
 * Side-menu fragment that shows the first beep account's number, name, avatar, status text, map
 * position and last sync time, and lets the user change the avatar through a context menu. The
 * NetListener is added in onCreate and removed in onDestroy, so it outlives the view; each
 * callback that touches views therefore checks for a live view. onResume rebuilds every field
 * through startBeepEntity, which stores the descriptor later used by the avatar menu. The static
 * startEntity fills the gate address and version text of any root view it is given and does not
 * touch fragment state.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

public class LeftSideMenuFragment extends Fragment {

	private static final String STATISTIC_SOURCE_ID = "LeftSideMenuFragment";
	/**
	 * Shared by every call to startEntity; it is filled only while empty, so the version label is
	 * built once per process and reused afterwards.
	 */
	private static final StringBuffer buffer = new StringBuffer();

	private TransportDescriptor transport;

	/**
	 * Avatar-change events are posted to the app handler so the view work runs there. A successful
	 * connection requests the avatar for the login, which then arrives through
	 * transportAvatarUpdated.
	 */
	private NetListener netListener = new de.evrizo.im.net.NetListener() {
		@Override
		public void transportAvatarUpdated(final char trID, final String uid) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					updateAvatar();
				}
			});
		}

		@Override
		public void connectionSuccessful(char trID, String sclogin, byte attemptsCount) {
			TransportManager tpManager = IMplusApp.getTransport();
			// The login is passed both as the account and as the uid whose avatar is wanted.
			tpManager.requestAvatar(trID, sclogin, sclogin);
		}
	};

	public LeftSideMenuFragment() {
		super();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IMplusApp.getTransport().addNetListener(netListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.beep_ver1_left_side_menu, container, false);

		return res;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		IMplusApp.getTransport().removeNetListener(netListener);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so number, name, avatar, status and sync time are re-read each
		// time the menu comes back into view.
		startBeepEntity(getView(), getActivity());
	}

	private void startBeepEntity(View v, FragmentActivity activity) {
		this.transport = getBeepDescriptor();
		// With no beep account, the number and name fields keep whatever text they already had.
		if (null != transport) {
			fillCurrentNumber(transport.getLogin());
			String name = transport.getScreen();
			if (StringUtils.isEmpty(name)) {
				name = TransportManager.getTransportName('S');
			}
			fillUserName(name);
		}

		View avatarHitZone = v.findViewById(R.id.accountAvatarHitZone);
		// Registering alone only opens the menu on long press. The click listener below makes a
		// plain tap open it too.
		registerForContextMenu(avatarHitZone);
		avatarHitZone.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				v.showContextMenu();
			}
		});

		updateAvatar();

		TextView userPsm = (TextView) getActivity().findViewById(R.id.account_own_status);
		TextView userLocation = (TextView) getActivity().findViewById(R.id.account_own_position_on_map);
		if (userPsm != null) {
			// With an account, the status message and the icon for the current global status are
			// shown. Without one, the offline string and the icon for code 6 are shown instead.
			if (IMplusApp.getTransport().isBeepAccountExist()) {
				userPsm.setText(composeStatusPsmString());
				userPsm.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getImageByGlobalStatus(IMplusApp.getTransport().getGlobalStatus()),
				        null, null, null);
			} else {
				userPsm.setText(IMplusApp.getInstance().getString(R.string.st_offline));
				userPsm.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getImageByGlobalStatus(6), null, null, null);
			}
		}
		updateUserPositionOnMap(userLocation);
		fillLastSyncField();
	}

	public static void startEntity(View rootView, Activity activity) {

		// A CONNECT_VIA value of 0 hides the gate line; any other value shows the connect URL and,
		// if a poster exists, its base URL (otherwise "null").
		int connectVia = SettingsManager.getIntProperty("CONNECT_VIA", 0);
		if (connectVia != 0) {

			String actIP = null;
			if (IMplusApp.getTransport() != null && IMplusApp.getTransport().getPoster() != null) {
				actIP = IMplusApp.getTransport().getPoster().getBaseUrl();
			}
			((TextView) rootView.findViewById(R.id.gate_address)).setText("Using Gate: " + URLProvider.getConnectUrl() + "\n" + "actual IP: "
			        + " " + actIP);
			rootView.findViewById(R.id.gate_address).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.gate_address).setVisibility(View.GONE);
		}

		if (buffer.length() == 0) {
			buffer.append(activity.getString(R.string.about_app_version));
			buffer.append(" ").append(Utils.getApplicationVersion());
		}
		((TextView) rootView.findViewById(R.id.version_text)).setText(buffer);

	}

	private void fillLastSyncField() {

		// Any value of 0 or below is shown as "-". A positive one is formatted with the device's
		// long date and time formats, for example "<date>, <time>".
		long lastSync = SettingsManager.getLastBeepSyncCL();
		Logger.d("getLastBeepSyncCL = " + lastSync);
		String lastSyncString = "-";
		if (lastSync > 0) {
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(getActivity().getApplicationContext());
			java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity().getApplicationContext());
			lastSyncString = dateFormat.format(lastSync) + ", " + timeFormat.format(lastSync);
		}
		((TextView) getView().findViewById(R.id.last_sync)).setText(getString(R.string.beep_last_sync_drawer, lastSyncString));
	}

	private void fillCurrentNumber(String number) {
		((TextView) getView().findViewById(R.id.phone_number)).setText(number);
	}

	private void fillUserName(String screenName) {
		((TextView) getView().findViewById(R.id.nickname)).setText(screenName);
	}

	private void updateAvatar() {
		TransportDescriptor descriptor = getBeepDescriptor();

		View view = getView();
		// The listener can fire after onDestroyView and before onDestroy, when there is no view to
		// update.
		if (view == null) {
			return;
		}
		final CircleImageView MAH_avatarImageView = (CircleImageView) view.findViewById(R.id.avatarimage);
		if (MAH_avatarImageView != null) {
			MAH_avatarImageView.setCornerRadius(SettingsManager.gerAvatarRadiusBig());
		}

		// The view is sized to the big avatar size and reset to the placeholder first. The later
		// setImageDrawable call replaces whatever image the earlier calls set.
		if (MAH_avatarImageView != null && descriptor != null) {
			android.view.ViewGroup.LayoutParams MAH_LP = MAH_avatarImageView.getLayoutParams();
			MAH_LP.width = AvatarManager.AVATAR_W_H_BIG;
			MAH_LP.height = AvatarManager.AVATAR_W_H_BIG;
			MAH_avatarImageView.setLayoutParams(MAH_LP);
			MAH_avatarImageView.destroyDrawingCache();

			MAH_avatarImageView.setImageResource(R.drawable.beep_no_avatar_big);

			AvatarManager.displayAvatarForAccount(descriptor.getLogin(), descriptor.getTrID(), MAH_avatarImageView, null);

			MAH_avatarImageView.setImageDrawable(AvatarManager.getAvatarForAccount(descriptor.getLogin(), descriptor.getTrID()));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.avatar_manage, menu);

		menu.setHeaderTitle(IMplusApp.getInstance().getResources().getString(R.string.manageAccountAvatar));

		TransportDescriptor descriptor = getBeepDescriptor();
		// The Remove entry is shown only when a beep account exists and an avatar is already
		// stored for it.
		menu.findItem(R.id.menuContextManageAvatar_Remove).setVisible(
		        descriptor != null && AvatarManager.existAvatarForAccount(descriptor.getLogin(), descriptor.getTrID()));
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuContextManageAvatar_Gallery:
			case R.id.menuContextManageAvatar_Camera:
			case R.id.menuContextManageAvatar_Remove:
				try {
					// The login is URL-encoded before it is handed on. Any exception is logged,
					// and the item always goes on to super.
					AvatarManager.getInstance().manageAvatarClick(getActivity(), item, transport.getTrID(), URLEncoder.encode(transport.getLogin()),
					        false, "transport-conf-activity");
				} catch (Exception ex) {
					Logger.d("manageAvatarClick failed: " + ex);
				}
				break;
		}

		return super.onContextItemSelected(item);
	}

	public static String composeStatusPsmString() {
		return IMplusApp.getTransport().getStatusMessage();
	}

	private void updateUserPositionOnMap(TextView userLocation) {
		if (userLocation != null) {
			// The position text is shown only while the global status equals 7. Any other status
			// clears the field.
			if (IMplusApp.getTransport().getGlobalStatus() == 7) {
				userLocation.setText(IMplusApp.getTransport().getPositionOnMap());
			} else {
				userLocation.setText("");
			}
		}
	}

	private TransportDescriptor getBeepDescriptor() {
		// Returns null when no beep account exists; otherwise the first descriptor in the list.
		return IMplusApp.getTransport().isBeepAccountExist() ? IMplusApp.getTransport().getBeepDescriptors().firstElement() : null;
	}
}
