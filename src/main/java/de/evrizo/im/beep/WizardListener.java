package de.evrizo.im.beep;

/**
 * Class for notifying observers in Beep Account Creator about different events
 */
public class WizardListener {

    /**
     * Every callback is an empty default, so observers override only the events they need.
     */
    public void accountCreated() {

    }

    public void accountRegistered() {

    }

    public void publicKeyAccepted() {

    }

    public void accountCreationFailed(int code, String Reason) {

    }

    public void contactsSynchronized() {

    }

    public void userInfoAccepted() {

    }

    public void accountAlreadyRegistered() {

    }
}
