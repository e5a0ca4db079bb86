/*
 * Pairs a SmileyItem with the code string SmileysManager.getString builds from it and the given
 * char, both fixed at construction.
 */
package de.evrizo.im.newvisual.model;

import de.evrizo.im.model.SmileyItem;
import de.evrizo.im.util.managers.SmileysManager;

public class SmileExtendedItem {

    private final SmileyItem mSmileItem;

    private final String mCodeString;

    public SmileExtendedItem(char trID, SmileyItem smileyItem) {
        mSmileItem = smileyItem;
        mCodeString = SmileysManager.getString(trID, smileyItem);
    }

    public SmileyItem getSmileItem() {
        return mSmileItem;
    }

    public String getCodeString() {
        return mCodeString;
    }

}
