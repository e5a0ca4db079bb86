/*
 * Lists the places a DeviceContact can have been found, one constant for each.
 */
package de.evrizo.im.model;

public enum DeviceContactSource {
    SMS_INBOX, SMS_OUTBOX, STARRED, PICTURE, EMAIL, WHATSAPP
}
