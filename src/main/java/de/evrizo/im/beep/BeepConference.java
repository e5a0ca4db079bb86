/*
 * Holds one Beep conference: its transport id, the owning login, the gateway dialog id and its
 * topic, as produced by BeepConferenceParser.
 */
package de.evrizo.im.beep;

public class BeepConference {
    private char tr;
    private String login;
    private String topic;
    private String dlgid;

    public BeepConference(char trID, String mLogin, String gateDlgId, String mTopic) {
        tr = trID;
        login = mLogin;
        dlgid = gateDlgId;
        topic = mTopic;
    }

    public String getGateDlgId() {
        return dlgid;
    }

    public char getTr() {
        return tr;
    }

    public String getLogin() {
        return login;
    }

    public String getTopic() {
        return topic;
    }


}
