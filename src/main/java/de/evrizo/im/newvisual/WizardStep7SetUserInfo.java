/*
 * Final profile step: the user enters a name and email and can manage the avatar through a context
 * menu. Send trims both values and saves the name on the account. It then builds a form-encoded
 * string and sends it for the first beep account, after which the wizard moves to the lifetime
 * screen. Between onResume and onPause a NetListener is registered, and it redraws the avatar on
 * the app's main handler whenever the transport reports an avatar update. Avatar and sending both
 * use the first beep descriptor when a beep account exists.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

public class WizardStep7SetUserInfo extends WizardBaseFragment {
	private EditText userName;
	private EditText userMail;

	/**
	 * The callback's trId and login are not checked, so any avatar update redraws the first beep
	 * account's avatar. Errors are logged instead of propagating from the handler.
	 */
	private NetListener netListener = new NetListener() {

		@Override
		public void transportAvatarUpdated(final char trId, String login) {
			IMplusApp.mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						updateAvatar();
					} catch (Throwable e) {
						Logger.d("Avatar update in wizard failed with exception ", e);
					}
				}
			});
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.beep_ver1_beep_wizard_user_info,
				container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// continue button
		view.findViewById(R.id.buttonSend).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Any exception from hiding the keyboard or from sending is ignored, and
						// the button then has no visible effect.
						try {
							hideKeyboard(userName);
							sendUserInfoToGate();
						} catch (Exception e) {
						}
					}
				});
		// set user info fields
		userName = (EditText) view.findViewById(R.id.beep_name);
		userMail = (EditText) view.findViewById(R.id.beep_mail);
		userName.setHint(getString(R.string.beep_name_cap, IMplusApp.APP_NAME));
		// Pre-fills the stored beep info. The selection that follows puts the cursor at the end of
		// it.
		userName.setText(creator.getBeepInfo());
		userName.setSelection(creator.getBeepInfo().length());
		
		// set user avatar
		View avatarView = view.findViewById(R.id.accountAvatarHitZone);
		// Registering the view lets a long press open the avatar menu. The click listener below
		// opens the same menu on a plain tap.
		registerForContextMenu(avatarView);
		avatarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				view.showContextMenu();

			}
		});
		// First draw of the avatar. Failures are ignored here, and the listener redraws it on
		// later updates.
		try {
			updateAvatar();
		} catch (Exception e) {
		}
	}
	

	@Override
	public void onPause() {
		super.onPause();
		IMplusApp.getTransport().removeNetListener(netListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Added here and removed in onPause, so updates are handled only while the screen is
		// resumed.
		IMplusApp.getTransport().addNetListener(netListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// context menu for avatar
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.avatar_manage, menu);

		menu.setHeaderTitle(IMplusApp.getInstance().getResources()
				.getString(R.string.manageAccountAvatar));

		TransportDescriptor t = getBeepDescriptor();
		// Remove is offered only when an avatar is already stored for the beep account.
		menu.findItem(R.id.menuContextManageAvatar_Remove).setVisible(
				AvatarManager.existAvatarForAccount(t.getLogin(), t.getTrID()));
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {

		// All three items go to manageAvatarClick with the chosen item, and it receives the login
		// URL-encoded as UTF-8. The super result is returned for every item.
		switch (item.getItemId()) {
		case R.id.menuContextManageAvatar_Gallery:
		case R.id.menuContextManageAvatar_Camera:
		case R.id.menuContextManageAvatar_Remove:
			try {
				TransportDescriptor t = getBeepDescriptor();
				if (t != null) {
					AvatarManager.getInstance().manageAvatarClick(
							getActivity(),
							item,
							t.getTrID(),
							URLEncoder.encode(t.getLogin(), "UTF-8"),
							false, "beep-user-info-activity");
				}
			} catch (Exception e) {
			}
			break;

		}
		return super.onContextItemSelected(item);
	}

	public void sendUserInfoToGate() throws UnsupportedEncodingException {
		String name = userName.getText().toString().trim();
		String mail = userMail.getText().toString().trim();

		// update account
		creator.setBeepInfo(name);
		// The name is saved on the account before the beep account is looked up, so it is kept
		// even if nothing is sent.
		creator.saveAccount();
		String[] nameInfo;
		// An empty name produces "firstname=&lastname=".
		if (StringUtils.isEmpty(name)) {
			nameInfo = new String[] { "", "" };
		} else {
			// Splits at the first run of whitespace. "Ann Lee Smith" sends Ann as firstname and
			// "Lee Smith" as lastname.
			nameInfo = name.split("\\s+", 2);
		}

		StringBuffer userInfo = new StringBuffer("firstname=");
		userInfo.append(URLEncoder.encode(nameInfo[0], "UTF-8"));
		if (nameInfo.length > 1) {
			userInfo.append("&");
			userInfo.append("lastname=").append(
					URLEncoder.encode(nameInfo[1], "UTF-8"));
		}
		if (StringUtils.isNotEmpty(mail)) {
			userInfo.append("&");
			userInfo.append("email=").append(
					URLEncoder.encode(mail, "UTF-8"));
		}
		TransportManager transport = IMplusApp.getTransport();
		TransportDescriptor beepAccount = null;
		// Without a beep account nothing is sent and the wizard does not advance.
		if (transport.isBeepAccountExist()) {
			beepAccount = transport.getBeepDescriptors().firstElement();
		}
		if (beepAccount != null) {
			char tr = beepAccount.getTrID();
			String login = beepAccount.getLogin();
			transport.sendBeepUserInfo(tr, login, userInfo.toString());
			callback.goToLifeTimeScreen();
		}
	}

	private void updateAvatar() throws UnsupportedEncodingException {
		TransportDescriptor t = getBeepDescriptor();
		CircleImageView avatar = (CircleImageView) getView().findViewById(
				R.id.accountAvatar);
		avatar.setCornerRadius(SettingsManager.gerAvatarRadiusBig());

		// Forces the big avatar size for both width and height before loading the image for the
		// beep account.
		if (avatar != null && t != null) {

			ViewGroup.LayoutParams p = avatar.getLayoutParams();
			p.width = AvatarManager.AVATAR_W_H_BIG;
			p.height = AvatarManager.AVATAR_W_H_BIG;
			avatar.setLayoutParams(p);
			avatar.destroyDrawingCache();
			AvatarManager.displayAvatarForAccount(t.getLogin(), t.getTrID(),
					avatar, null);
			avatar.setImageDrawable(AvatarManager.getAvatarForAccount(
					t.getLogin(), t.getTrID()));
		}
	}

	/**
	 * Returns null when no beep account exists.
	 */
	private TransportDescriptor getBeepDescriptor() {
		return IMplusApp.getTransport().isBeepAccountExist() ? IMplusApp
				.getTransport().getBeepDescriptors().firstElement() : null;
	}
	
	@Override
	protected void stopRegistrationProcess(int code, String reason) {
	}

	@Override
	protected void continueRegistrationProcess() {

	}

}
