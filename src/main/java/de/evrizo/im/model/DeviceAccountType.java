package de.evrizo.im.model;

import android.graphics.drawable.Drawable;

/** A device account not yet added to the app: its transport ('K', 'Y', 'I'), name and icon. */
public class DeviceAccountType {

	private final char transport;
	private final String accountName;
	private final Drawable icon;

	public DeviceAccountType(char transport, String accountName, Drawable icon) {
		this.transport = transport;
		this.accountName = accountName;
		this.icon = icon;
	}
}
