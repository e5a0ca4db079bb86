package de.evrizo.im.beep;

import de.evrizo.im.util.URLEncoderDecoder;

public class BeepConferenceParser extends BeepInformationParser<BeepConference> {

    public BeepConferenceParser(char tr, String lgn) {
        super(tr, lgn);
    }


    @Override
    protected BeepConference createObjectFromString(String roomAsString) {
        // Each element is URL-decoded, then split on "|". The first field is the dialog id and the
        // second the topic; missing fields become "". An empty record (an empty list) gives none.
        String[] strings = URLEncoderDecoder.decode(roomAsString).split("\\|");
        if (getFirstProperty(strings).length() == 0) {
            return null;
        }
        return new BeepConference(trID, mLogin, getFirstProperty(strings), getSecondProperty(strings));
    }


}
