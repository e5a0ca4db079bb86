/*
 * Turns an "&"-separated list into objects. parse hands each element to the subclass's
 * createObjectFromString and drops null results, and the two helpers read the first and second "|"
 * fields, giving "" when a field is absent.
 */
package de.evrizo.im.beep;

import java.util.ArrayList;
import java.util.List;

public abstract class BeepInformationParser<T> {

    protected char trID;
    protected String mLogin;

    public BeepInformationParser(char tr, String lgn) {
        trID = tr;
        mLogin = lgn;
    }

    public List<T> parse(String ids) {
        List<T> objectList = new ArrayList<T>();
        String[] elements = ids.split("&");

        for(String element : elements) {
            T object = createObjectFromString(element);
            if(object != null) {
                objectList.add(object);
            }
        }

        return objectList;
    }

    protected abstract T createObjectFromString(String objectAsString);

    protected String getFirstProperty(String[] array) {
        // An array that is too short or null yields "" instead of an exception, so subclasses can
        // treat missing fields as empty.
        String firstProperty = "";

        try {
            firstProperty = array[0];
        } catch (Exception e) {
        }

        return firstProperty;
    }

    protected String getSecondProperty(String[] array) {
        String secondProperty = "";

        try {
            secondProperty = array[1];
        } catch (Exception e) {
        }

        return secondProperty;
    }

}
