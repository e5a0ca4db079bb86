/*
 * Names three contact details, matching DeviceContact's phone number, email and account name.
 */
package de.evrizo.im.model;

public enum DeviceContactView {
    PHONE, EMAIL, ACCOUNT_NAME
}
