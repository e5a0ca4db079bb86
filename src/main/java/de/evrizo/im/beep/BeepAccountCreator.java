/*
 * Collects the parameters of one beep account in a shared static table while a registration wizard
 * runs, and turns the server's answers into listener callbacks. createNewBeepAccount or
 * loadExistingAccount fill the table, and the setters adjust single keys. The accountCreated,
 * accountAlreadyRegistered and accountRegistered callbacks store the table through saveAccount
 * before notifying each WizardListener. generateKeyPair and syncContactList each send their
 * request once, until clearState resets the table and both flags. The table is static, so every
 * instance sees the same values.
 */
package de.evrizo.im.beep;

import android.content.ContentValues;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.util.managers.TransportSettings;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BeepAccountCreator {
    public final static String DEFAULT_SCREEN_NAME = "";
    /**
     * Hashtable rejects null keys and values, so passing null to any setter throws
     * NullPointerException. Every value is stored as a string, e.g. setState((byte) 3) stores "3"
     * and setAutoConnect(true) stores "true".
     */
    protected final static Hashtable<String, String> trParams = new Hashtable<String, String>();

    private boolean keyPairCreated;
    private boolean contactsSynchronized;

    private Vector<WizardListener> listeners = new Vector<WizardListener>();

    public static final BeepAccountCreator instance = new BeepAccountCreator();

    public static BeepAccountCreator getInstance() {
        return instance;
    }

    public void setLogin(String login) {
        trParams.put("login", login);
    }

    public void setAutoConnect(boolean value) {
        trParams.put("autoconn", value + "");
    }

    public void setState(byte state) {
        trParams.put("beepstate", state + "");
    }

    public void setPhone(String phone) {
        trParams.put("reallogin", phone);
    }

    public void setBeepInfo(String name) {
        trParams.put("screen", name);
    }

    public char getTransport() {
        // Throws NullPointerException while no "tr" entry exists; only the first character is used
        // as the transport id.
        return trParams.get("tr").charAt(0);
    }

    public byte getState() {
        // Byte.parseByte throws NumberFormatException when "beepstate" is absent or not a number.
        return Byte.parseByte(trParams.get("beepstate"));
    }

    public boolean keyWasCreated() {
        return keyPairCreated;
    }

    public boolean contactsSyncronized() {
        return contactsSynchronized;
    }

    public String getLogin() {
        // A "login" entry, set by setLogin or loadExistingAccount, wins over the phone number in
        // "reallogin".
        return trParams.containsKey("login") ? trParams.get("login") : trParams.get("reallogin");
    }

    public String getCountryCode() {
        return trParams.get("countrycode");
    }

    public String getBeepInfo() {
        return trParams.get("screen");
    }

    /**
     * Overwrites only these keys and drops a "login" left from an earlier account (getLogin would
     * prefer it to the new phone, and the wizard would not hear the gate's answers for this number).
     * A "beepstate" left from earlier stays unless clearState ran first.
     */
    public void createNewBeepAccount(char tr, String phone, String countryCode, boolean storeHistory) {
        trParams.remove("login");
        trParams.put("tr", tr + "");
        trParams.put("reallogin", phone);
        trParams.put("countrycode", countryCode);
        trParams.put("password", "");
        trParams.put("autoconn", "false");
        trParams.put("screen", DEFAULT_SCREEN_NAME);
        trParams.put("savehistory", storeHistory + "");
    }

    public void addWizardListener(WizardListener listener) {
        // Null listeners and listeners already registered (by equals) are ignored, so each
        // listener is notified once per event, in registration order.
        if (!listeners.contains(listener) && listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removeWizardListener(WizardListener listener) {
        listeners.removeElement(listener);
    }

    public void accountCreationFailed(int code, String reason) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).accountCreationFailed(code, reason);
        }
    }

    public void accountCreated() {
        // The table is handed to saveAccount before any listener is told.
        saveAccount();
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).accountCreated();
        }
    }

    public void accountAlreadyRegistered() {
        saveAccount();
        // Saves first, then uses the stored transport id and login to start connecting and to
        // request the account's own user info, and only then tells the listeners.
        IMplusApp.getTransport().startConnecting(getTransport(), getLogin());
        TransportManager.getUserInfo(getTransport(), getLogin(), getLogin(), true);

        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).accountAlreadyRegistered();
        }
    }

    public void accountRegistered() {
        saveAccount();
        TransportManager.getUserInfo(getTransport(), getLogin(), getLogin(), true);

        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).accountRegistered();
        }
    }

    public void publicKeyWasAccepted() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).publicKeyAccepted();
        }
    }

    public void contactsWereSyncronized() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).contactsSynchronized();
        }
    }

    public void userInfoWasAccepted() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).userInfoAccepted();
        }
    }

    public void saveAccount() {
        ContentValues contValues = new ContentValues();

        Enumeration<String> en = trParams.keys();
        String key;
        String value;
        while (en.hasMoreElements()) {
            key = en.nextElement();
            value = trParams.get(key);
            contValues.put(key, value);
        }

        // The entire table goes to the settings store; the transport manager receives the same
        // table only when that store reports success.
        boolean save = TransportSettings.getInstance().addOrUpdateAccount(contValues, null);

        if (save) IMplusApp.getTransport().addNewTransport(trParams);
    }

    public void generateKeyPair() {
        if (!keyWasCreated()) {
            // The flag is set before sending, so later calls send nothing until clearState. Here
            // the current public key from the key manager is sent; no key is generated.
            keyPairCreated = true;
            IMplusApp.getTransport().sendBeepClientCurrentPublicKey(getTransport(), getLogin(), IMplusApp.getBeepKeyManager().getCurrentPublicKeyAsString());
        }
    }

    public void syncContactList() {
        if (!contactsSyncronized()) {
            // Sent once per wizard run; clearState allows it again.
            contactsSynchronized = true;
            IMplusApp.getTransport().sendBeepContactList(getTransport(), getLogin(), false, "registration");
        }
    }

    /* loads the parameters of the already created beep account from its descriptor */
    public void loadExistingAccount() {
        TransportManager transportManager = IMplusApp.getTransport();
        // Does nothing unless the transport manager reports a created account. Otherwise the first
        // beep descriptor fills the table, including "login", which getLogin prefers. Keys it does
        // not set, such as "savehistory", keep their earlier values.
        if (transportManager.isNewBeepAccountCreated()) {
            TransportDescriptor transportDescriptor = transportManager.getBeepDescriptors().get(0);
            trParams.put("tr", transportDescriptor.getTrID() + "");
            trParams.put("reallogin", transportDescriptor.getBeepPhone());
            trParams.put("countrycode", transportDescriptor.getBeepCountryCode());
            trParams.put("password", "");
            trParams.put("autoconn", transportDescriptor.getBool("autoconn") + "");
            trParams.put("screen", DEFAULT_SCREEN_NAME);
            trParams.put("beepstate", transportDescriptor.getBeepState() + "");
            trParams.put("login", transportDescriptor.getLogin());
        }
    }

    public void setAccountInfo(UserInfo userInfo) {
        if (userInfo != null) {
            Hashtable<String, String> hashtable = userInfo.getHashtable();
            // The name is built as first name, a space, then last name. With only a last name "B"
            // the result is " B", with a leading space; with neither, the screen name is left
            // unchanged.
            StringBuilder name = new StringBuilder();

            if (hashtable.containsKey("firstname")) {
                name.append(hashtable.get("firstname"));
            }

            if (hashtable.containsKey("lastname")) {
                name.append(" ").append(hashtable.get("lastname"));
            }

            if (name.length() > 0) {
                trParams.put("screen", name.toString());
            }
        }
    }

    public void clearState() {
        // Empties the shared table, so getTransport and getState fail until the table is filled
        // again.
        trParams.clear();
        keyPairCreated = false;
        contactsSynchronized = false;
    }

}
