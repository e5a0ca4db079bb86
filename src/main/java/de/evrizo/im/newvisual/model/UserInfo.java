/*
 * Holds a user key together with a table of string parameters about that user.
 */
package de.evrizo.im.newvisual.model;

import java.util.Hashtable;

public class UserInfo {
    private String key;

    private final Hashtable<String,String> hashtable;

    public UserInfo(String userKey) {
        hashtable = new Hashtable<String, String>();
        key = userKey;
    }


    /**
     * A null key is replaced by an empty string on first read and kept from then on.
     */
    public String getKey() {
        if (key == null) {
            key = "";
        }
        return key;
    }

    public Hashtable<String, String> getHashtable() {
        return hashtable;
    }

    /**
     * Adds or replaces the entry; Hashtable throws NullPointerException for a null param or data.
     */
    public void putData(String param, String data){
        hashtable.put(param, data);
    }

}
