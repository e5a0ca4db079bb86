package de.evrizo.im.model.listeners;

/**
 *  Listens to global preferences changing.
 */
public class PreferencesListener {

    /**
     * Empty by default; subclasses override it and get the changed preference's name.
     */
    public void settingsChanged(final String prefName) {}
}
