/*
 * Holds smiley tables and hands them out by a one-character transport code. initStorage must run
 * before any transport lookup. It fills allSmileysMaps with two maps, each with the same 21 set
 * keys: under true each key leads to a smile_desc_* array, and under false to a desc_smile_*
 * array. It also fills the rage-face code-to-URL table, and a flag turns later calls into no-ops.
 * getSmileToDescByTransport and getDescToSmileByTransport turn the character into a set key
 * through getSmileysSetKey and return the matching static String[][] table, whose rows are {
 * description, code } pairs. fillResources needs no loaded state: it builds a fresh table from
 * smiley descriptions and rage-face display names to int values read from R.drawable fields.
 */
package de.evrizo.im.util;

import de.evrizo.sicher.R;

import java.util.Hashtable;

/**
 * The instance state is the two hashtables and the loaded flag, but the String[][] tables are
 * static and so are shared by every instance. The getters return those very arrays rather than
 * copies, so a caller that changes a returned row changes it for every other caller and every
 * other instance.
 */
public class SmileysStorage {
    
    /**
     * Transport character that getSmileysSetKey maps to "ALL_SMILES", whose tables pool codes from
     * many sets. Being public, it can be passed to either getter like any other transport
     * character.
     */
    public static final char ALL_SMILES_KEY = '$';
    
    /**
     * Transport character that getSmileysSetKey maps to "RAGE_FACES". In both maps that key holds
     * the same ragefaces array, so either getter returns rows of { display name, code } for it.
     */
    public static final char RAGE_FACES_KEY = '#';
    
    /**
     * Leaves every table empty. The transport getters call get on the result of
     * allSmileysMaps.get, which is null until initStorage runs, so calling them first throws
     * NullPointerException.
     */
    public SmileysStorage() {
        // A boolean field starts false anyway; the explicit assignment marks the state that
        // initStorage tests.
        smilesLoaded = false;
    }
    
    /**
     * Loads both table families at most once per instance. The method is synchronized on the
     * instance, so if two threads call it together the second one waits, then sees the flag set
     * and returns, instead of filling the tables a second time.
     */
    public synchronized void initStorage() {
        // Guard: once loading has finished, every later call returns at once, so callers may
        // invoke initStorage before each lookup without cost beyond taking the lock.
        if(!smilesLoaded) {
             // The two loaders touch different fields, so their order does not matter. Both must
             // finish before the flag is set: if either throws, smilesLoaded stays false and a
             // later call runs both again, which only overwrites entries with equal values.
             loadSmileyMaps();
             loadRageFacesUrlMaping();
             // Set last, so the flag is true only when both tables are complete.
             smilesLoaded = true;
        }
    }
    
    /**
     * Builds two String-keyed maps from a set key to a static array and stores them in
     * allSmileysMaps under the Boolean keys true (SMILE_DESCR) and false (DESCR_SMILE). Each key
     * string written here must match, letter for letter, a string that getSmileysSetKey returns. A
     * key missing here would make the getters return null for that transport character. Hashtable
     * rejects null values, and the static arrays are initialised when the class loads, before any
     * instance method can run.
     */
    private void loadSmileyMaps() {
        // Map for the true key: every value put here is a smile_desc_* array, or the shared
        // ragefaces array.
        Hashtable<String, String[][]> smiles = new Hashtable<String, String[][]>();
        
        // Reached through transport character 'A'.
        smiles.put("AOL", smile_desc_AOL);
        // Reached through 'Y'.
        smiles.put("YAHOO", smile_desc_YAHOO);
        // Reached through 'I'.
        smiles.put("ICQ", smile_desc_ICQ);
        // Reached through 'P'.
        smiles.put("MYSPACE", smile_desc_MYSPACE);
        // Three characters, 'K', 'S' and 'B', all resolve to this one key.
        smiles.put("SKYPE", smile_desc_SKYPE);
        // Reached through 'F'.
        smiles.put("FACEBOOK", smile_desc_FACEBOOK);
        // Reached through 'G'.
        smiles.put("GOOGLE", smile_desc_GOOGLE);
        // Two characters, 'J' and 'M', share this key.
        smiles.put("MSN_JABBER", smile_desc_MSN_JABBER);
        // Both '4' and 'V' resolve here.
        smiles.put("VKONTAKTE", smile_desc_VKONTAKTE);
        // Reached through 'X'.
        smiles.put("YANDEX", smile_desc_YANDEX);
        // Fallback set: getSmileysSetKey returns "DEFAULT" for any character it does not test,
        // such as 'Z', '0' or a lower-case 'a'.
        smiles.put("DEFAULT", smile_desc_DEFAULT);
        // Reached through 'O'.
        smiles.put("ODN", smile_desc_ODN);
        // Reached through 'D'.
        smiles.put("RENREN", smile_desc_RENREN);
        // The key is "MIG33" while the array is named smile_desc_MIG. getSmileysSetKey returns
        // "MIG33" for '3', so the key string, not the array name, is what must match.
        smiles.put("MIG33", smile_desc_MIG);
        // Reached through '8'.
        smiles.put("MAMBA", smile_desc_MAMBA);
        // Reached through 'U'.
        smiles.put("WEIBO", smile_desc_WEIBO);
        // Reached through 'H'.
        smiles.put("FETION", smile_desc_FETION);
        // Reached through '9'.
        smiles.put("MEINVZ", smile_desc_MEINVZ);
        // Reached through '1'.
        smiles.put("GADUGADU", smile_desc_GADUGADU);
        // Reached through ALL_SMILES_KEY, the character '$'.
        smiles.put("ALL_SMILES", smile_desc_ALL);
        // The ragefaces array has no separate smiley-to-description form. The same object is
        // stored here and in smiles1, so both getters return one array for '#'.
        smiles.put("RAGE_FACES", ragefaces);
        // Autoboxing turns SMILE_DESCR into a Boolean equal to Boolean.TRUE. Boolean equality and
        // hashing make any true key, including the one getSmileToDescByTransport passes, find this
        // entry.
        allSmileysMaps.put(SMILE_DESCR, smiles);
        
        
        // Map for the false key: the values are desc_smile_* arrays under the same key strings as
        // above, so each transport character resolves in both maps.
        Hashtable<String, String[][]> smiles1 = new Hashtable<String, String[][]>();
        smiles1.put("AOL", desc_smile_AOL);
        smiles1.put("YAHOO", desc_smile_YAHOO);
        smiles1.put("ICQ", desc_smile_ICQ);
        smiles1.put("MYSPACE", desc_smile_MYSPACE);
        smiles1.put("SKYPE", desc_smile_SKYPE);
        smiles1.put("FACEBOOK", desc_smile_FACEBOOK);
        smiles1.put("GOOGLE", desc_smile_GOOGLE);
        smiles1.put("MSN_JABBER", desc_smile_MSN_JABBER);
        smiles1.put("VKONTAKTE", desc_smile_VKONTAKTE);
        smiles1.put("YANDEX", desc_smile_YANDEX);
        smiles1.put("DEFAULT", desc_smile_DEFAULT);
        smiles1.put("ODN", desc_smile_ODN);
        smiles1.put("RENREN", desc_smile_RENREN);
        smiles1.put("MIG33", desc_smile_MIG);
        smiles1.put("MAMBA", desc_smile_MAMBA);
        smiles1.put("WEIBO", desc_smile_WEIBO);
        smiles1.put("FETION", desc_smile_FETION);
        smiles1.put("MEINVZ", desc_smile_MEINVZ);
        smiles1.put("GADUGADU", desc_smile_GADUGADU);
        smiles1.put("ALL_SMILES", desc_smile_ALL);
        smiles1.put("RAGE_FACES", ragefaces);
        // Stored under false; getDescToSmileByTransport reads this map.
        allSmileysMaps.put(DESCR_SMILE, smiles1);
    }

    /**
     * Fills the instance table that maps a rage-face code, as found in the second column of
     * ragefaces, to an image URL string. Each code in ragefaces has a key here with the same case
     * and punctuation. Hashtable lookups compare exact strings, so "*y_u_no*" would not find the
     * "*Y_U_NO*" entry. A second run only overwrites entries with equal values.
     */
    private void loadRageFacesUrlMaping() {
        // Keys keep their surrounding asterisks; a lookup with the bare word true_story returns
        // null.
        rageFacesUrlMaping.put("*true_story*", "http://faces.example/true_story.png");
        rageFacesUrlMaping.put("*troll_face*", "http://faces.example/troll_face.png");
        rageFacesUrlMaping.put("*gasp*", "http://faces.example/gasp.png");
        rageFacesUrlMaping.put("*scared_yao*", "http://faces.example/scared.png");
        rageFacesUrlMaping.put("*cuteness_overload*", "http://faces.example/cuteness_overload.png");
        rageFacesUrlMaping.put("*lol*", "http://faces.example/lol.png");
        rageFacesUrlMaping.put("*smile*", "http://faces.example/smile.png");
        rageFacesUrlMaping.put("*jackie_chan*", "http://faces.example/jackie_chan.png");
        rageFacesUrlMaping.put("*trololol*", "http://faces.example/trololol.png");
        rageFacesUrlMaping.put("*are_you_kidding*", "http://faces.example/are_you_kidding.png");
        rageFacesUrlMaping.put("*not_bad*", "http://faces.example/not_bad.png");
        rageFacesUrlMaping.put("*epic_win*", "http://faces.example/epic_win.png");
        rageFacesUrlMaping.put("*f_ck_yeah*", "http://faces.example/f_ck_yeah.png");
        rageFacesUrlMaping.put("*dark_stare*", "http://faces.example/dark_stare.png");
        rageFacesUrlMaping.put("*forever_alone*", "http://faces.example/forever_alone.png");
        // Upper-case key, exactly as in the ragefaces row for the display name "Y U NO".
        rageFacesUrlMaping.put("*Y_U_NO*", "http://faces.example/y_u_no.png");
        rageFacesUrlMaping.put("*desk_flip*", "http://faces.example/desk_flip.png");
        // "*NO*" is upper-case here and in ragefaces, and it differs from a lower-case "*no*",
        // which has no entry.
        rageFacesUrlMaping.put("*NO*", "http://faces.example/no.png");
        rageFacesUrlMaping.put("*kitteh_smile*", "http://faces.example/kitteh_smile.png");
        rageFacesUrlMaping.put("*mother_of_god*", "http://faces.example/mother_of_god.png");
        rageFacesUrlMaping.put("*dude_come_on*", "http://faces.example/dude_come_on.png");
        // The question mark belongs to the key, as it does in the ragefaces row for "You Don't
        // Say?".
        rageFacesUrlMaping.put("*you_dont_say?*", "http://faces.example/you_dont_say.png");
        rageFacesUrlMaping.put("*GTFO*", "http://faces.example/gtfo.png");
        rageFacesUrlMaping.put("*poker_face*", "http://faces.example/poker_face.png");
        rageFacesUrlMaping.put("*sweet_jesus*", "http://faces.example/sweet_jesus.png");
        rageFacesUrlMaping.put("*sad*", "http://faces.example/sad.png");
        // The three dots are part of the key, matching the ragefaces row for "Hmm...".
        rageFacesUrlMaping.put("*hmm...*", "http://faces.example/hmm.png");
        rageFacesUrlMaping.put("*very_happy*", "http://faces.example/happy.png");
        rageFacesUrlMaping.put("*OMG*", "http://faces.example/omg.png");
        rageFacesUrlMaping.put("*freddie_mercury*", "http://faces.example/freddie_mercury.png");
        // Capital W, as in ragefaces.
        rageFacesUrlMaping.put("*Whyyyyy*", "http://faces.example/whyyy.png");
        rageFacesUrlMaping.put("*FFFFUUUU*", "http://faces.example/fffuuu.png");
        rageFacesUrlMaping.put("*Derpina*", "http://faces.example/derpina.png");
        rageFacesUrlMaping.put("*sad_crying*", "http://faces.example/crying.png");
        rageFacesUrlMaping.put("*all_the_things*", "http://faces.example/all_the_things.png");
        rageFacesUrlMaping.put("*questioning*", "http://faces.example/questioning.png");
        // Mixed case "*Okay*" matches ragefaces; fillResources keys the same face by its display
        // name "Okay".
        rageFacesUrlMaping.put("*Okay*", "http://faces.example/okay.png");
        rageFacesUrlMaping.put("*oh_god_why*", "http://faces.example/oh_god_why.png");
        rageFacesUrlMaping.put("*feel_like_a_sir*", "http://faces.example/feel_like_a_sir.png");
    }

    /**
     * Returns the live table, not a copy, and does not call initStorage. Before initStorage the
     * table is empty, and entries a caller adds or removes stay in this storage object for every
     * later caller.
     */
    public Hashtable<String, String> getRageFacesUrlMaping() {
        return rageFacesUrlMaping;
    }

    /**
     * Builds a new table on every call, mapping a name to an int read from an R.drawable field. It
     * reads no field of this object, so it can be called before initStorage, and the caller owns
     * the result. The first part keys smiley descriptions of the kind found in the first column of
     * the transport tables, such as "amused", "veryhappy" and "thinking". The second part keys the
     * rage-face display names from the first column of ragefaces. Several names share one value,
     * and a name put twice keeps the value of its later put.
     */
    public Hashtable<String, Integer> fillResources() {
        // A fresh Hashtable each time, so two calls return distinct objects, and changes to one
        // leave the other alone.
        Hashtable<String, Integer> ret = new Hashtable<String, Integer>();
        // "amuse", "amused" and, further down, "smile" all get smiley_amused. Lookups match exact
        // strings, so each spelling needs its own entry.
        ret.put("amuse", R.drawable.smiley_amused);
        ret.put("ablush", R.drawable.smiley_ablush);
        ret.put("amused", R.drawable.smiley_amused);
        ret.put("angel", R.drawable.smiley_angel);
        ret.put("angry", R.drawable.smiley_angry);
        ret.put("badill", R.drawable.smiley_badill);
        ret.put("beer", R.drawable.smiley_beer);
        // "broken_heart", and later "brokenheart" and "heartless", share one value, so every
        // spelling the tables use finds the same int.
        ret.put("broken_heart", R.drawable.smiley_broken_heart);
        ret.put("call", R.drawable.smiley_call);
        ret.put("clap", R.drawable.smiley_clap);
        ret.put("clever", R.drawable.smiley_clever);
        ret.put("clown", R.drawable.smiley_clown);
        ret.put("confused", R.drawable.smiley_confused);
        ret.put("cool", R.drawable.smiley_cool);
        ret.put("cowboy", R.drawable.smiley_cowboy);
        ret.put("crying", R.drawable.smiley_crying);
        ret.put("day_dreaming", R.drawable.smiley_day_dreaming);
        ret.put("devil", R.drawable.smiley_devil);
        ret.put("donotchat", R.drawable.smiley_donotchat);
        ret.put("dont_see", R.drawable.smiley_dont_see);
        ret.put("drooling", R.drawable.smiley_drooling);
        ret.put("dull", R.drawable.smiley_dull);
        ret.put("eyebrow", R.drawable.smiley_eyebrow);
        ret.put("eyelashes", R.drawable.smiley_eyelashes);
        ret.put("fingerdown", R.drawable.smiley_fingerdown);
        ret.put("fingerup", R.drawable.smiley_fingerup);
        ret.put("heart", R.drawable.smiley_heart);
        ret.put("hello", R.drawable.smiley_hello);
        ret.put("hug", R.drawable.smiley_hug);
        ret.put("hurry", R.drawable.smiley_hurry);
        ret.put("hypnotized", R.drawable.smiley_hypnotized);
        ret.put("inlove", R.drawable.smiley_inlove);
        ret.put("kiss", R.drawable.smiley_kiss);
        ret.put("laughing", R.drawable.smiley_laughing);
        ret.put("liar", R.drawable.smiley_liar);
        // "lips" and later "kisses" share smiley_lips.
        ret.put("lips", R.drawable.smiley_lips);
        ret.put("loser", R.drawable.smiley_loser);
        ret.put("nail_biting", R.drawable.smiley_nail_biting);
        ret.put("on_phone", R.drawable.smiley_on_phone);
        ret.put("party", R.drawable.smiley_party);
        ret.put("puke", R.drawable.smiley_puke);
        ret.put("rock_on", R.drawable.smiley_rock_on);
        ret.put("rofl", R.drawable.smiley_rofl);
        // The key must stay "rollig_eyes", letter for letter as the description in the 'Y' tables,
        // or those rows lose their match.
        ret.put("rollig_eyes", R.drawable.smiley_rollig_eyes);
        ret.put("rose", R.drawable.smiley_rose);
        ret.put("sad", R.drawable.smiley_sad);
        ret.put("sigh", R.drawable.smiley_sigh);
        ret.put("silent", R.drawable.smiley_silent);
        ret.put("sleepy", R.drawable.smiley_sleepy);
        ret.put("smug", R.drawable.smiley_smug);
        // "straight" and "straight-faced" (the description used in the '3' tables) share one
        // value; the field name smiley_stright is used as it stands.
        ret.put("straight", R.drawable.smiley_stright);
        ret.put("straight-faced", R.drawable.smiley_stright);
        ret.put("surprised", R.drawable.smiley_surprised);
        ret.put("talk_hand", R.drawable.smiley_talk_hand);
        ret.put("think", R.drawable.smiley_think);
        ret.put("timeout", R.drawable.smiley_timeout);
        ret.put("tongueout", R.drawable.smiley_tongueout);
        ret.put("waiting", R.drawable.smiley_waiting);
        ret.put("wasntme", R.drawable.smiley_wasntme);
        ret.put("whew", R.drawable.smiley_whew);
        ret.put("wink", R.drawable.smiley_wink);
        ret.put("wits_end", R.drawable.smiley_wits_end);
        ret.put("worried", R.drawable.smiley_worried);
        ret.put("yawn", R.drawable.smiley_yawn);
        ret.put("evil", R.drawable.smiley_evil);
        ret.put("annoyed", R.drawable.smiley_annoyed);
        ret.put("wondering", R.drawable.smiley_wondering);
        ret.put("happy", R.drawable.smiley_happy);
        ret.put("star", R.drawable.smiley_star);
        ret.put("cake", R.drawable.smiley_cake);
        ret.put("cocktail", R.drawable.smiley_cocktail);
        ret.put("coffee", R.drawable.smiley_coffee);
        ret.put("pizza", R.drawable.smiley_pizza);
        ret.put("money", R.drawable.smiley_money);
        ret.put("music", R.drawable.smiley_music);
        ret.put("email", R.drawable.smiley_email);
        ret.put("moon", R.drawable.smiley_moon);
        ret.put("disappointed", R.drawable.smiley_disappointed);
        ret.put("wait", R.drawable.smiley_wait);
        // "bayan" is a description found in the 'X' tables.
        ret.put("bayan", R.drawable.smiley_bayan);
        ret.put("sun", R.drawable.smiley_sun);
        ret.put("wet", R.drawable.smiley_wet);
        ret.put("rain", R.drawable.smiley_rain);
        ret.put("cold", R.drawable.smiley_cold);
        ret.put("bomb", R.drawable.smiley_bomb);
        ret.put("earth", R.drawable.smiley_earth);
        ret.put("lamp", R.drawable.smiley_lamp);
        ret.put("wince", R.drawable.smiley_wince);
        ret.put("alien", R.drawable.smiley_alien);
        ret.put("baring_teeth", R.drawable.smiley_baring_teeth);
        ret.put("envy", R.drawable.smiley_envy);
        ret.put("flirt_male", R.drawable.smiley_flirt_male);
        ret.put("freezing", R.drawable.smiley_freezing);
        ret.put("ghost", R.drawable.smiley_ghost);
        ret.put("groucho", R.drawable.smiley_groucho);
        ret.put("ninja", R.drawable.smiley_ninja);
        ret.put("princess", R.drawable.smiley_princess);
        ret.put("punch", R.drawable.smiley_punch);
        ret.put("secret", R.drawable.smiley_secret);
        ret.put("smirk", R.drawable.smiley_smirk);
        ret.put("vampire", R.drawable.smiley_vampire);
        ret.put("bandit", R.drawable.smiley_bandit);
        ret.put("bow", R.drawable.smiley_bow);
        ret.put("chuckle", R.drawable.smiley_chuckle);
        ret.put("clock", R.drawable.smiley_clock);
        ret.put("dance", R.drawable.smiley_dance);
        ret.put("doh", R.drawable.smiley_doh);
        ret.put("emo", R.drawable.smiley_emo);
        ret.put("facepalm", R.drawable.smiley_facepalm);
        ret.put("film", R.drawable.smiley_film);
        ret.put("fingerscrossed", R.drawable.smiley_fingerscrossed);
        ret.put("flex", R.drawable.smiley_flex);
        ret.put("handshake", R.drawable.smiley_handshake);
        ret.put("heidy", R.drawable.smiley_heidy);
        ret.put("highfive", R.drawable.smiley_highfive);
        ret.put("lalala", R.drawable.smiley_lalala);
        ret.put("makeup", R.drawable.smiley_makeup);
        ret.put("mm", R.drawable.smiley_mm);
        ret.put("nod", R.drawable.smiley_nod);
        ret.put("phone", R.drawable.smiley_phone);
        ret.put("shake", R.drawable.smiley_shake);
        ret.put("skype", R.drawable.smiley_skype);
        ret.put("talk", R.drawable.smiley_talk);
        ret.put("tmi", R.drawable.smiley_tmi);
        ret.put("tumbleweed", R.drawable.smiley_tumbleweed);
        ret.put("sick", R.drawable.smiley_sick);
        // From here on most entries are aliases that reuse an existing value, for descriptions
        // used by some sets only. For example, "veryhappy" from the '3' tables gets
        // smiley_laughing, the same int as "laughing", and "thinking" from the 'U', 'H' and '1'
        // tables gets smiley_think.
        ret.put("veryhappy", R.drawable.smiley_laughing);
        ret.put("blushing", R.drawable.smiley_ablush);
        ret.put("disgust", R.drawable.smiley_worried);
        ret.put("curious", R.drawable.smiley_smirk);
        ret.put("cheeky", R.drawable.smiley_tongueout);
        ret.put("nerd", R.drawable.smiley_clever);
        ret.put("flower", R.drawable.smiley_rose);
        ret.put("love", R.drawable.smiley_inlove);
        ret.put("loveyou", R.drawable.smiley_inlove);
        ret.put("bell", R.drawable.smiley_clock);
        ret.put("thinking", R.drawable.smiley_think);
        ret.put("tear", R.drawable.smiley_crying);
        ret.put("shutup", R.drawable.smiley_donotchat);
        ret.put("shy", R.drawable.smiley_ablush);
        ret.put("sleep", R.drawable.smiley_sleepy);
        ret.put("naughty", R.drawable.smiley_chuckle);
        ret.put("ok", R.drawable.smiley_nod);
        // "awarmsmile" is a description from the 'H' tables; it shares smiley_rofl with "rofl" and
        // "lol".
        ret.put("awarmsmile", R.drawable.smiley_rofl);
        ret.put("teeth", R.drawable.smiley_baring_teeth);
        ret.put("confidentiality", R.drawable.smiley_donotchat);
        ret.put("eyeroll", R.drawable.smiley_rollig_eyes);
        ret.put("brokenheart", R.drawable.smiley_broken_heart);
        ret.put("fool", R.drawable.smiley_dull);
        ret.put("smile", R.drawable.smiley_amused);
        ret.put("cry", R.drawable.smiley_crying);
        ret.put("great", R.drawable.smiley_fingerup);
        ret.put("blinking", R.drawable.smiley_wink);
        ret.put("fallingasleep", R.drawable.smiley_yawn);
        ret.put("gross", R.drawable.smiley_sick);
        ret.put("cantchat", R.drawable.smiley_donotchat);
        ret.put("listeningmusic", R.drawable.smiley_dance);
        ret.put("lol", R.drawable.smiley_rofl);
        ret.put("drinking", R.drawable.smiley_beer);
        ret.put("thumbsup", R.drawable.smiley_fingerup);
        ret.put("thumbsdown", R.drawable.smiley_fingerdown);
        // "nothingtosay" from the 'I' tables and "bored" below share the value of "straight".
        ret.put("nothingtosay", R.drawable.smiley_stright);
        ret.put("stop", R.drawable.smiley_tmi);
        ret.put("mad", R.drawable.smiley_annoyed);
        ret.put("bored", R.drawable.smiley_stright);
        ret.put("giggling", R.drawable.smiley_chuckle);
        // "emo" was already put above with the same value. This put replaces it with an equal int,
        // so the table is unchanged; the same holds for "hug" and "rose" below.
        ret.put("emo", R.drawable.smiley_emo);
        ret.put("sunglasses", R.drawable.smiley_cool);
        ret.put("heartless", R.drawable.smiley_broken_heart);
        ret.put("hug", R.drawable.smiley_hug);
        // "hmm" is lower-case and differs from the rage-face name "Hmm..." further down.
        ret.put("hmm", R.drawable.smiley_wondering);
        ret.put("stress", R.drawable.smiley_nail_biting);
        ret.put("doubtfull", R.drawable.smiley_rollig_eyes);
        ret.put("silence", R.drawable.smiley_donotchat);
        ret.put("frown", R.drawable.smiley_sad);
        ret.put("kisses", R.drawable.smiley_lips);
        ret.put("rose", R.drawable.smiley_rose);
        ret.put("scream", R.drawable.smiley_wits_end);
        
        // Rage-face section: the keys are the display names from the first column of ragefaces,
        // exact in case and punctuation, such as "Are You Kidding?" and "Hmm...". They share the
        // table with the smiley names, so only case keeps some apart: "Sad" here and "sad" above
        // map to different values, and so do "Smile" and "smile", and "Lol" and "lol".
        ret.put("True Story", R.drawable.rage_face_true_story);
        ret.put("Troll Face", R.drawable.rage_face_troll_face);
        // "gasp" is the one rage-face display name without a capital letter. No smiley key above
        // is "gasp", so it does not collide.
        ret.put("gasp", R.drawable.rage_face_gasp);
        ret.put("Scared Yao", R.drawable.rage_face_scared);
        ret.put("Cuteness Overload", R.drawable.rage_face_cuteness_overload);
        ret.put("Lol", R.drawable.rage_face_lol);
        ret.put("Smile", R.drawable.rage_face_smile);
        ret.put("Jackie Chan", R.drawable.rage_face_jackie_chan);
        ret.put("Trololol", R.drawable.rage_face_trololol);
        ret.put("Are You Kidding?", R.drawable.rage_face_are_you_kidding);
        ret.put("Not Bad", R.drawable.rage_face_not_bad);
        ret.put("Epic Win", R.drawable.rage_face_epic_win);
        // The underscore is part of the display name, matching the ragefaces row for "F_ck Yeah".
        ret.put("F_ck Yeah", R.drawable.rage_face_f_ck_yeah);
        ret.put("Dark Stare", R.drawable.rage_face_dark_stare);
        ret.put("Forever Alone", R.drawable.rage_face_forever_alone);
        ret.put("Y U NO", R.drawable.rage_face_y_u_no);
        ret.put("Desk Flip", R.drawable.rage_face_desk_flip);
        ret.put("No", R.drawable.rage_face_no);
        ret.put("Kitteh Smile", R.drawable.rage_face_kitteh_smile);
        ret.put("Dude Come On", R.drawable.rage_face_dude_come_on);
        ret.put("You Don't Say?", R.drawable.rage_face_you_dont_say);
        ret.put("GTFO", R.drawable.rage_face_gtfo);
        ret.put("Poker Face", R.drawable.rage_face_poker_face);
        ret.put("Sweet Jesus", R.drawable.rage_face_sweet_jesus);
        ret.put("Sad", R.drawable.rage_face_sad);
        ret.put("Hmm...", R.drawable.rage_face_hmm);
        ret.put("Very Happy", R.drawable.rage_face_happy);
        ret.put("OMG", R.drawable.rage_face_omg);
        ret.put("Freddie Mercury", R.drawable.rage_face_freddie_mercury);
        ret.put("Whyyyyy", R.drawable.rage_face_whyyy);
        ret.put("FFFFUUUU", R.drawable.rage_face_fffuuu);
        ret.put("Derpina", R.drawable.rage_face_derpina);
        ret.put("Sad Crying", R.drawable.rage_face_crying);
        ret.put("All The Things", R.drawable.rage_face_all_the_things);
        ret.put("Questioning", R.drawable.rage_face_questioning);
        ret.put("Okay", R.drawable.rage_face_okay);
        ret.put("Oh God Why", R.drawable.rage_face_oh_god_why);
        // "Mother Of God" sits near the end here but mid-list in ragefaces. Hashtable order has no
        // effect on lookups.
        ret.put("Mother Of God", R.drawable.rage_face_mother_of_god);
        ret.put("Feel Like A Sir", R.drawable.rage_face_feel_like_a_sir);
        
        // Returned directly; the caller may change it without affecting later calls.
        return ret;
    }

    /**
     * Returns the smile_desc_* array for transport character tr. allSmileysMaps.get(SMILE_DESCR)
     * gives the map stored under true, and the key from getSmileysSetKey picks the array. Every
     * key that getSmileysSetKey can return is present once initStorage has run, so the result is
     * then never null. Before that, the first get returns null and the second call throws
     * NullPointerException. Example: 'S' and 'B' resolve to the same key as 'K', so all three get
     * one array.
     */
    public String[][] getSmileToDescByTransport(char tr) {
        // Map of smile_desc_* arrays, which is null until initStorage has run.
        Hashtable<String, String[][]> transports = allSmileysMaps.get(SMILE_DESCR);
        // The returned array is the shared static table itself; the caller must not change its
        // rows.
        return transports.get(getSmileysSetKey(tr));
    }

    /**
     * Same path as getSmileToDescByTransport, but it reads the map stored under false, so the
     * result is a desc_smile_* array. For '#' both methods return the same ragefaces object. The
     * same NullPointerException occurs if initStorage has not run.
     */
    public String[][] getDescToSmileByTransport(char tr) {
        // Map of desc_smile_* arrays under the false key.
        Hashtable<String, String[][]> transports = allSmileysMaps.get(DESCR_SMILE);
        return transports.get(getSmileysSetKey(tr));
    }
    
    // Maps a transport id character to the key of its smiley set
    private String getSmileysSetKey(char tr) {
        // The tests run from top to bottom and the first match wins. A character that matches
        // none, including lower-case letters such as 'y', falls through to "DEFAULT". Several
        // characters share a key: 'J' and 'M', '4' and 'V', and 'K', 'S' and 'B'. Example: tr =
        // 'B' fails every earlier test, then passes the ('S' || 'B') test and gets the same key as
        // 'K'. The two constant tests come last, so '#' and '$' reach their keys only while no
        // earlier test uses those characters. Each string returned here must exist as a key in
        // both maps built by loadSmileyMaps.
        return tr == 'A' ? "AOL"
                : (tr == 'Y' ? "YAHOO"
                : (tr == 'I' ? "ICQ"
                : (tr == 'P' ? "MYSPACE"
                : (tr == 'K' ? "SKYPE"
                : (tr == 'F' ? "FACEBOOK"
                : (tr == 'J' ? "MSN_JABBER"
                : (tr == 'M' ? "MSN_JABBER" 
                : (((tr == '4') || (tr == 'V') ) ? "VKONTAKTE"
                : (tr == 'X' ? "YANDEX"
                : (tr == 'O' ? "ODN"
                : (tr == 'D' ? "RENREN"
                : (((tr == 'S') || (tr == 'B') ) ? "SKYPE"                                        
                : (tr == 'G' ? "GOOGLE"
                : (tr == '3' ? "MIG33" 
                : (tr == '8' ? "MAMBA" 
                : (tr == 'U' ? "WEIBO" 
                : (tr == 'H' ? "FETION" 
                : (tr == '9' ? "MEINVZ"
                : (tr == '1' ? "GADUGADU"
                : (tr == RAGE_FACES_KEY ? "RAGE_FACES"
                : (tr == ALL_SMILES_KEY ? "ALL_SMILES"
                :"DEFAULT" )))))))))))))))))))));
    }

    // --------------------------------------------------------------------
    // ------------------- PRIVATE VARIABLES ------------------------------
    // --------------------------------------------------------------------
    
    private final boolean SMILE_DESCR = true;
    /**
     * Boolean key under which the desc_smile_* map is stored. With SMILE_DESCR (true) it gives
     * allSmileysMaps exactly two entries. Both are constant but declared as instance fields.
     */
    private final boolean DESCR_SMILE = false;
    /**
     * Maps each rage-face code to a URL string. loadRageFacesUrlMaping fills it and
     * getRageFacesUrlMaping hands it out as it is; final fixes the reference, not the contents.
     */
    private final Hashtable<String, String> rageFacesUrlMaping = new Hashtable<String, String>();
    /**
     * The outer key selects the table kind (true for smile_desc_*, false for desc_smile_*), the
     * inner key is a set name such as "DEFAULT", and each value is a shared static array. Empty
     * until loadSmileyMaps runs.
     */
    private final Hashtable<Boolean, Hashtable<String, String[][]>> allSmileysMaps = new Hashtable<Boolean, Hashtable<String, String[][]>>();
    /**
     * Assigned only false in the constructor and true in initStorage, and never reset, so the
     * tables load at most once per instance.
     */
    private boolean smilesLoaded;
    
    // --------------------------------------------------------------------
    // ------------------- CONSTANTS --------------------------------------
    // --------------------------------------------------------------------
    
    /**
     * Per-transport tables of { description, smiley } pairs.
     * desc_smile_* tables are used for description -> smiley lookups,
     * smile_desc_* tables for smiley -> description lookups.
     */
    private static String[][] desc_smile_YAHOO =  {
        { "ablush" , ":$" }
        , { "ablush" , ":\\" }
        , { "amused" , ":)" }
        , { "amused" , ":-)" }
        , { "angel" , "(A)" }
        , { "angel" , "O:-)" }
        , { "angry" , "X(" }
        , { "angry","X-(" }
        , { "angry", "X-)" }
        , { "badill" , "(:|" }
        , { "badill" , "+O(" }
        , { "beer" , "*BEER*" }
        , { "broken_heart" , "=((" }
        , { "call" , ":-C" }
        , { "clap" , "=D>" }
        , { "clever" , ":-B" }
        , { "clown" , ":O)" }
        , { "confused" , ":-/" }
        , { "cool" , "B-)" }
        , { "cowboy" , 
            "<):)"
         }
        , { "crying" , ":((" }
        , { "day_dreaming" , "8->" }
        , { "devil" , "(6)" }
        , { "devil" , ">:)" }
        , { "donotchat" , "[-(" }
        , { "dont_see" , "X_X" }
        , { "drooling" , "=P~" }
        , { "dull" , "8-}" }
        , { "eyebrow" , "/:)" }
        , { "eyelashes" , ";;)" }
        , { "fingerdown" , ":-Q" }
        , { "fingerup" , ":-BD" }
        , { "heart" , "(L)" }
        , { "hello" , "(H)" }
        , { "hello" , ":-H" }
        , { "hug" , ">:D<" }
        , { "hurry" , ":!!" }
        , { "hypnotized" , "@-)" }
        , { "inlove" , ":X" }
        , { "kiss" , ":-*" }
        , { "laughing" , ":))" }
        , { "laughing" , ":-))" }
        , { "baring_teeth" , ":-D" }
        , { "baring_teeth" , ":D" }
        , { "liar" , ":^O" }
        , { "lips" , "(K)" }
        , { "loser" , "L-)" }
        , { "nail_biting" , ":-SS" }
        , { "on_phone" , ":)]" }
        , { "party" , "*DANCE*" }
        , { "party" , "<:-P" }
        , { "puke" , ":-&" }
        , { "rock_on" , "\\M/" }
        , { "rofl" , "=))" }
        , { "rollig_eyes" , "8-|" }
        , { "rose" , "@}->--" }
        , { "sad" , ":(" }
        , { "sigh" , ":-<" }
        , { "silent" , ":-$" }
        , { "sleepy" , "|-)" }
        , { "sleepy" , "I-)" }
        , { "smug" , ":->" }
        , { "straight" , ":|" }
        , { "surprised" , ":-O" }
        , { "talk_hand" , "=;" }
        , { "think" , ":-?" }
        , { "timeout" , ":-T" }
        , { "tongueout" , ":-P" }
        , { "tongueout" , ">:P" }
        , { "waiting" , ":-W" }
        , { "wasntme" , "^#(^" }
        , { "whew" , "#:-S" }
        , { "whew" , "#-O" }
        , { "wink" , ";)" }
        , { "wits_end" , "~X(" }
        , { "worried" , ":-S" }
        , { "worried" , ":-S" }
        , { "listeningmusic" , ":-\"" }
    };

    /**
     * Returned for 'Y' by getSmileToDescByTransport. It uses the same { description, code } layout
     * as desc_smile_YAHOO, but its rows run mostly from longer codes to shorter. "*DANCE*" leads
     * and the two-character codes such as ":)" come at the end, so ":-))" (laughing) stands before
     * ":-)" (amused) and ":))" before ":)". When adding a row, place it ahead of any shorter code
     * that its code begins with, to keep that pattern.
     */
    private static String[][] smile_desc_YAHOO = {
        { "party" , "*DANCE*" }
        , { "beer" , "*BEER*" }
        , { "rose" , "@}->--" }
        , { "angel" , "O:-)" }
        , { "cowboy" , "<):)" }
        , { "fingerup" , ":-BD" }
        , { "hug" , ">:D<" }
        , { "nail_biting" , ":-SS" }
        , { "party" , "<:-P" }
        , { "rock_on" , "\\M/" }
        , { "wasntme" , "^#(^" }
        , { "whew" , "#:-S" }
        , { "angel" , "(A)" }
        , { "angry" , "X-(" }
        , { "angry" , "X-)" }
        , { "badill" , "(:|" }
        , { "badill" , "+O(" }
        , { "broken_heart" , "=((" }
        , { "call" , ":-C" }
        , { "clap" , "=D>" }
        , { "clever" , ":-B" }
        , { "clown" , ":O)" }
        , { "confused" , ":-/" }
        , { "cool" , "B-)" }
        , { "crying" , ":((" }
        , { "day_dreaming" , "8->" }
        , { "devil" , "(6)" }
        , { "devil" , ">:)" }
        , { "donotchat" , "[-(" }
        , { "dont_see" , "X_X" }
        , { "drooling" , "=P~" }
        , { "dull" , "8-}" }
        , { "eyebrow" , "/:)" }
        , { "eyebrow" , "/:-)" }
        , { "eyelashes" , ";;)" }
        , { "fingerdown" , ":-Q" }
        , { "heart" , "(L)" }
        , { "hello" , "(H)" }
        , { "hello" , ":-H" }
        , { "hurry" , ":!!" }
        , { "hypnotized" , "@-)" }
        , { "kiss" , ":-*" }
        , { "laughing" , ":))" }
        , { "laughing" , ":-))" }
        , { "liar" , ":^O" }
        , { "lips" , "(K)" }
        , { "loser" , "L-)" }
        , { "on_phone" , ":)]" }
        , { "puke" , ":-&" }
        , { "rofl" , "=))" }
        , { "rollig_eyes" , "8-|" }
        , { "sigh" , ":-<" }
        , { "silent" , ":-$" }
        , { "sleepy" , "|-)" }
        , { "sleepy" , "I-)" }
        , { "smug" , ":->" }
        , { "surprised" , ":-O" }
        , { "think" , ":-?" }
        , { "timeout" , ":-T" }
        , { "tongueout" , ":-P" }
        , { "tongueout" , ">:P" }
        , { "waiting" , ":-W" }
        , { "whew" , "#-O" }
        , { "wits_end" , "~X(" }
        , { "worried" , ":-S" }
        , { "worried" , ":-S" }
        , { "ablush" , ":$" }
        , { "ablush" , ":\\" }
        , { "amused" , ":)" }
        , { "amused" , ":-)" }
        , { "angry" , "X(" }
        , { "inlove" , ":X" }
        , { "baring_teeth" , ":D" }
        , { "baring_teeth" , ":-D" }
        , { "sad" , ":(" }
        , { "straight" , ":|" }
        , { "talk_hand" , "=;" }
        , { "wink" , ";)" }
        , { "wink" , ";-)" }
        , { "hypnotized" , "-)" }
        , { "listeningmusic" , ":-\"" }
    };
    
    
    /**
     * Smile nicknames for ICQ
     */
    private static String[][]  desc_smile_ICQ = {
        { "surprised" , "=-O" }
        , { "angel" , "O:-)" }
        , { "nothingtosay" , ":-$" }
        , { "sad" , ":-(" }
        , { "smile" , ":-)" }
        , { "blinking" , ";-)" }
        , { "cool" , "8-)" }
        , { "tongueout" , ":-P" }
        , { "listeningmusic" , "[:-}" }
        , { "laughing" , "*JOKINGLY*" }
        , { "fallingasleep" , "*TIRED*" }
        , { "crying" , ":'-(" }
        , { "gross" , ":-!" }
        , { "kiss" , "*KISSING*" }
        , { "stop" , "*STOP*" }
        , { "kiss" , ":-{}" }
        , { "blushing" , ":-[" }
        , { "devil" , "]:->" }
        , { "rose" , "@}->--" }
        , { "cantchat" , ":-X" }
        , { "bomb" , "@=" }
        , { "mad" , ":-\\" }
        , { "thumbsup" , "*THUMBS UP*" } 
        , { "drinking" , "*DRINK*" }
        , { "lol" , ":-D" }
        , { "inlove" , "*IN LOVE*" }
    };

    /**
     * Returned for 'I' by getSmileToDescByTransport. Its rows equal those of desc_smile_ICQ in the
     * same order, so both lookup directions see one list; an edit to one of the pair does not
     * reach the other unless copied.
     */
    private static String[][]  smile_desc_ICQ = {
        { "surprised" , "=-O" }
        , { "angel" , "O:-)" }
        , { "nothingtosay" , ":-$" }
        , { "sad" , ":-(" }
        , { "smile" , ":-)" }
        , { "blinking" , ";-)" }
        , { "cool" , "8-)" }
        , { "tongueout" , ":-P" }
        , { "listeningmusic" , "[:-}" }
        , { "laughing" , "*JOKINGLY*" }
        , { "fallingasleep" , "*TIRED*" }
        , { "crying" , ":'-(" }
        , { "gross" , ":-!" }
        , { "kiss" , "*KISSING*" }
        , { "stop" , "*STOP*" }
        , { "kiss" , ":-{}" }
        , { "blushing" , ":-[" }
        , { "devil" , "]:->" }
        , { "rose" , "@}->--" }
        , { "cantchat" , ":-X" }
        , { "bomb" , "@=" }
        , { "mad" , ":-\\" }
        , { "thumbsup" , "*THUMBS UP*" } 
        , { "drinking" , "*DRINK*" }
        , { "lol" , ":-D" }
        , { "inlove" , "*IN LOVE*" }
    };

    /**
     * Smile nicknames for ODN: Odnoklassniki
     */
    private static String[][]  desc_smile_ODN = {
        { "amused" , ":-)" }
        , { "sad" , ":-(" }
        , { "wink" , ";-)" }
        , { "laughing" , ":-D" }
        , { "evil" , "^O)" }
        , { "worried" , ":-S" }
        , { "eyebrow" , "*-)" }
        , { "annoyed" , ":-|" }
        , { "angry" , "8OI" }
        , { "crying" , ":'(" }
        , { "tongueout" , ":-P" }
        , { "ablush" , ":-$" }
        , { "surprised" , ":-O" }
        , { "yawn" , "|-)" }
        , { "wasntme" , "(CH)" }
        , { "inlove" , "(LO)" }
        , { "sleepy" , "|-(" }
        , { "cool" , "(H)" }
        , { "nail_biting" , "(HU)" }
        , { "wondering" , "(TR)" }
        , { "wits_end" , "(MD)" }
        , { "happy" , "(FR)" }
        , { "think" , "(DT)" }
        , { "fingerup" , "(Y)" }
        , { "fingerdown" , "(N)" }
        , { "heart" , "(L)" }
        , { "broken_heart" , "(U)" }
        , { "lips" , "(K)" }
        , { "rose" , "(F)" }
        , { "star" , "(*)" }
        , { "cake" , "(^)" }
        , { "beer" , "(B)" }
        , { "cocktail" , "(D)" }
        , { "coffee" , "(CC)" }
        , { "pizza" , "(PI)" }
        , { "money" , "($)" }
        , { "music" , "(NT)" }
        , { "email" , "(E)" }
        , { "moon" , "(S)" }
    };

    /**
     * Returned for 'O'. Codes run from four characters, the bracketed letter pairs such as "(CH)",
     * down to three, with no two-character code. Some descriptions appear more than once, such as
     * annoyed with "(SR)", ":-@" and ":-|", so several codes lead back to one description.
     */
    private static String[][]  smile_desc_ODN = {
        { "wasntme" , "(CH)" }
        , { "inlove" , "(LO)" }
        , { "annoyed" , "(SR)" }
        , { "nail_biting" , "(HU)" }
        , { "wondering" , "(TR)" }
        , { "wits_end" , "(MD)" }
        , { "happy" , "(FR)" }
        , { "think" , "(DT)" }
        , { "coffee" , "(CC)" }
        , { "pizza" , "(PI)" }
        , { "pizza" , "(PL)" }
        , { "music" , "(NT)" }
        , { "amused" , ":-)" }
        , { "sad" , ":-(" }
        , { "wink" , ";-)" }
        , { "laughing" , ":-D" }
        , { "annoyed" , ":-@" }
        , { "evil" , "^O)" }
        , { "worried" , ":-S" }
        , { "eyebrow" , "*-)" }
        , { "annoyed" , ":-|" }
        , { "angry" , "8OI" }
        , { "crying" , ":'(" }
        , { "tongueout" , ":-P" }
        , { "ablush" , ":-$" }
        , { "surprised" , ":-O" }
        , { "yawn" , "|-)" }
        , { "sleepy" , "|-(" }
        , { "cool" , "(H)" }
        , { "evil" , "(SC" }
        , { "fingerup" , "(Y)" }
        , { "fingerdown" , "(N)" }
        , { "heart" , "(L)" }
        , { "broken_heart" , "(U)" }
        , { "lips" , "(K)" }
        , { "rose" , "(F)" }
        , { "star" , "(*)" }
        , { "cake" , "(^)" }
        , { "beer" , "(B)" }
        , { "cocktail" , "(D)" }
        , { "money" , "($)" }
        , { "email" , "(E)" }
        , { "moon" , "(S)" }
    };
    

    /**
     * Returned for 'X' by getDescToSmileByTransport. Where a description has two rows, as devil
     * with ">:->" and "]:->", both stay in the array, and only their order sets them apart.
     */
    private static String[][] desc_smile_YANDEX = {
       {"amused", ":-)"},
       {"wink", ";-)"}, 
       {"tongueout", ":-P"}, 
       {"rose", "@}->--"}, 
       {"cool", "B-)"}, 
       {"surprised", ":-O"}, 
       {"disappointed", ":-$"}, 
       {"laughing", ":-D"}, 
       {"sad", ":-("}, 
       {"crying", ":'-("},
       {"yawn", ":-@"}, 
       {"ablush", ":-["}, 
       {"donotchat", ":-X"}, 
       {"confused", "O_O"}, 
       {"angry", ">:-)"}, 
       {"devil", ">:->"},
       {"devil", "]:->"},
       {"worried", ";-("},       
       {"angel", "O:-)"},
       {"inlove", "<3"},
       {"kiss", ":-*"},
       {"broken_heart", ":BROKENHEART:"},
       {"money", ":MONEY:"}, 
       {"straight", ":-|"},
       {"wait", ":WAIT:"}, 
       {"call", ":TELEPHONE:"}, 
       {"fingerup", "(+1)" },
       {"fingerdown", "(-1)" },
       {"bayan", "[:]||[:]"}, 
       {"cake", ":CAKE:"},
       {"coffee", ":COFFEE:"}, 
       {"beer", "|~|D"},
       {"sun", ":SUN:"}, 
       {"wet", ":WET:"},
       {"rain", ":RAIN:"}, 
       {"cold", ":COLD:"}, 
       {"bomb", "@="},
       {"star", ":STAR:"}, 
       {"moon", ":MOON:"}, 
       {"earth", ":EARTH:"}, 
       {"music", "[:-}"},
       {"lamp", ":IDEA:"}
    };

    /**
     * The same rows as desc_smile_YANDEX, reordered so that code length never increases down the
     * list. ":BROKENHEART:" (13 characters) comes first and ":TELEPHONE:" (11) next, the
     * three-character codes such as ":-)" sit in the middle, and "<3" and "@=" (2) come last. New
     * rows should go where their length places them.
     */
    private static String[][] smile_desc_YANDEX = {
       {"broken_heart", ":BROKENHEART:"},
       {"call", ":TELEPHONE:"}, 
       {"bayan", "[:]||[:]"}, 
       {"coffee", ":COFFEE:"}, 
       {"money", ":MONEY:"}, 
       {"earth", ":EARTH:"}, 
       {"rose", "@}->--"}, 
       {"wait", ":WAIT:"}, 
       {"cake", ":CAKE:"},
       {"rain", ":RAIN:"}, 
       {"cold", ":COLD:"}, 
       {"star", ":STAR:"}, 
       {"moon", ":MOON:"}, 
       {"lamp", ":IDEA:"}, 
       {"sun", ":SUN:"}, 
       {"wet", ":WET:"},
       { "crying" , ":'-(" },
       {"angry", ">:-)"}, 
       {"devil", ">:->"},
       { "devil" , "]:->" },
       { "angel" , "O:-)" },
       {"fingerup", "(+1)" },
       {"fingerdown", "(-1)" },
       {"beer", "|~|D"},
       {"music", "[:-}"},
       {"amused", ":-)"},
       {"wink", ";-)"}, 
       {"tongueout", ":-P"}, 
       {"cool", "B-)"}, 
       {"surprised", ":-O"}, 
       {"disappointed", ":-$"}, 
       {"laughing", ":-D"}, 
       {"sad", ":-("}, 
       {"yawn", ":-@"}, 
       {"ablush", ":-["}, 
       {"donotchat", ":-X"}, 
       {"confused", "O_O"}, 
       {"worried", ";-("},       
       {"kiss", ":-*"},
       {"straight", ":-|"},
       {"inlove", "<3"},
       {"bomb", "@="}
    };
    
    
    /**
     * Returned for 'A' by getDescToSmileByTransport. Rows are in alphabetical order of
     * description, with two codes each for angry (">:-O", ">:O") and devil (">:-)", "]:->").
     */
    private static String[][]  desc_smile_AOL = {
        { "ablush" , ":-[" }
        , { "amused" , ":-)" }
        , { "angel" , "O:-)" }
        , { "angry" , ">:-O" }
        , { "angry" , ">:O" }
        , { "badill" , ":-&" }
        , { "beer" , "*BEER*" }
        , { "clever" , ":-B" }
        , { "crying" , ":'(" }
        , { "devil" , ">:-)" }
        , { "devil" , "]:->" }
        , { "donotchat" , ":-X" }
        , { "fingerdown" , "*THUMBS DOWN*" }
        , { "fingerup" , "*THUMBS UP*" }
        , { "heart" , "<3" }
        , { "hello" , "8-)" }
        , { "laughing" , ":-D" }
        , { "lips" , ":-*" }
        , { "party" , "<:-P" }
        , { "rose" , "@}->--" }
        , { "sad" , ":-(" }
        , { "straight" , ":-|" }
        , { "surprised" , "=-O" }
        , { "tongueout" , ":-P" }
        , { "wink" , ";-)" }
        , { "worried" , ":-S" }
        , { "yawn" , "*YAWN*" }
    };

    /**
     * The same rows as desc_smile_AOL, reordered by code length from "*THUMBS DOWN*" (13
     * characters) down to "<3" (2). In that order ">:-O" comes before ">:O", so the longer angry
     * code is listed first.
     */
    private static String[][]  smile_desc_AOL = {
        {"fingerdown" , "*THUMBS DOWN*" }
        , { "fingerup" , "*THUMBS UP*" }
        , { "beer" , "*BEER*" }
        , { "rose" , "@}->--" }
        , { "yawn" , "*YAWN*" }
        , { "angel" , "O:-)" }
        , { "angry" , ">:-O" }
        , { "devil" , ">:-)" }
        , { "devil" , "]:->" }
        , { "party" , "<:-P" }
        , { "ablush" , ":-[" }
        , { "amused" , ":-)" }
        , { "angry" , ">:O" }
        , { "badill" , ":-&" }
        ,  { "clever" , ":-B" },
		{ "crying" , ":'(" }, { "donotchat" , ":-X" }, { "hello" , "8-)" }, { "laughing" , ":-D" }, { "lips" , ":-*" }, { "sad" , ":-(" }, { "straight" , ":-|" }
        , { "surprised" , "=-O" }
        , { "tongueout" , ":-P" }
        , { "wink" , ";-)" }
        , { "worried" , ":-S" }
        , { "heart" , "<3" }
    };

    /**
     * Returned for 'F'. Many descriptions have several spellings: smile has ":-)", ":)", ":]" and
     * "=)", and surprised has both ":-O" and ":-o". Code strings compare exactly, so upper and
     * lower case need separate rows.
     */
    private static String[][] desc_smile_FACEBOOK = {
        { "angel" , "O:-)" },
        { "angel" , "O:)" },
        { "angry" , ">:(" },
        { "angry" , ">:O" },
        { "devil" , "3:-)" },
        { "devil" , "3:)" },
        { "smile" , ":-)" },
        { "smile" , ":)" },
        { "smile" , ":]" },
        { "smile" , "=)" },
        { "sad" , ":-(" },
        { "sad" , ":(" },
        { "sad" , ":[" },
        { "sad" , "=(" },
        { "surprised" , ":-O" },
        { "surprised" , ":O" },
        { "surprised" , ":-o" },
        { "surprised" , ":o" },
        { "laughing" , ":-D" },
        { "laughing" , ":D" },
        { "laughing" , "=D" },
        { "tongueout" , ":-P" },
        { "tongueout" , ":P" },
        { "tongueout" , "=P" },
        { "wink" , ";-)" },
        { "wink" , ";)" },
        { "kiss" , ":-*" },
        { "kiss" , ":*" },
        { "clever" , "8-)" },
        { "clever" , "8)" },
        { "clever" , "B-)" },
        { "clever" , "B)" },
        { "cool" , "8-|" },
        { "cool" , "8|" },
        { "cool" , "B-|" },
        { "cool" , "B|" },
        { "confused" , "o.O" },
        { "confused" , "O.o" },
        { "crying" , ":'(" },
        { "heart" , "<3" },
        { "fingerup" , "(y)" }
          
    };

    /**
     * Returned for 'F' by getSmileToDescByTransport. Unlike the length-sorted smile_desc_* tables,
     * it stays grouped by description, and most groups list the hyphenated code before the short
     * one, such as ":-)" before ":)" and ";-)" before ";)".
     */
    private static String[][] smile_desc_FACEBOOK = {
        { "angel" , "O:-)" },
        { "angel" , "O:)" },
        { "angry" , ">:(" },
        { "angry" , ">:-(" },
        { "devil" , "3:-)" },
        { "devil" , "3:)" },
        { "smile" , ":-)" },
        { "smile" , ":)" },
        { "smile" , ":]" },
        { "smile" , "=)" },
        { "sad" , ":-(" },
        { "sad" , ":(" },
        { "sad" , ":[" },
        { "sad" , "=(" },
        { "surprised" , ":-O" },
        { "surprised" , ":O" },
        { "surprised" , ":-o" },
        { "surprised" , ":o" },
        { "laughing" , ":-D" },
        { "laughing" , ":D" },
        { "laughing" , "=D" },
        { "tongueout" , ":-P" },
        { "tongueout" , ":P" },
        { "tongueout" , "=P" },
        { "wink" , ";-)" },
        { "wink" , ";)" },
        { "kiss" , ":-*" },
        { "kiss" , ":*" },
        { "clever" , "8-)" },
        { "clever" , "8)" },
        { "clever" , "B-)" },
        { "clever" , "B)" },
        { "cool" , "8-|" },
        { "cool" , "8|" },
        { "cool" , "B-|" },
        { "cool" , "B|" },
        { "confused" , "o.O" },
        { "confused" , "O.o" },
        { "crying" , ":'(" },
        { "heart" , "<3" },
        { "fingerup" , "(y)" }
          
    };
    
    /**
     * Returned for both '4' and 'V'. Each description has exactly one code here, so the twelve
     * rows form a one-to-one list.
     */
    private static String[][] desc_smile_VKONTAKTE = {
       {"amused", ":-)"},
       {"wink", ";-)"}, 
       {"laughing", ":D"},
       {"sad", ":-("}, 
       {"tongueout", ":-P"}, 
       {"crying", ":'("},
       {"confused", ":-\\"}, 
       {"surprised", "=-O"}, 
       {"donotchat", ":-X"}, 
       {"ablush", ":-["}, 
       {"kiss", ":-*"},
       {"rose", "@}->--"}
    };

    /**
     * The same twelve pairs as desc_smile_VKONTAKTE. The six-character "@}->--" moves to the top
     * and ":D", the only two-character code, to the bottom, so code length never increases down
     * the list.
     */
    private static String[][] smile_desc_VKONTAKTE = {
       {"rose", "@}->--"}, 
       {"confused", ":-\\"}, 
       {"amused", ":-)"},
       {"wink", ";-)"}, 
       {"sad", ":-("}, 
       {"tongueout", ":-P"}, 
       {"crying", ":'("},
       {"surprised", "=-O"}, 
       {"donotchat", ":-X"}, 
       {"ablush", ":-["}, 
       {"kiss", ":-*"},
       {"laughing", ":D"}
    };
    
    /**
     * Returned for every transport character that getSmileysSetKey does not test, such as 'Z'.
     * Rows are in alphabetical order of description and often pair a short and a hyphenated
     * spelling, as amused with ":)" and ":-)".
     */
    private static String[][] desc_smile_DEFAULT = {
        { "ablush" , ":-[" }
        , { "amused" , ":)" }
        , { "amused" , ":-)" }
        , { "angel" , "O:-)" }
        , { "angry" , ">:O" }
        , { "angry" , ">:-O" }
        , { "angry" , "X(" }
        , { "angry" , "X-(" }
        , { "badill" , ":-&" }
        , { "beer" , "*BEER*" }
        , { "broken_heart" , "</3" }
        , { "clever" , ":-B" }
        , { "confused" , ":/" }
        , { "crying" , ":'-(" }
        , { "crying" , ":'(" }
        , { "devil" , "]:->" }
        , { "devil" , "}:)" }
        , { "devil" , ">:-)" }
        , { "donotchat" , ":-#" }
        , { "donotchat" , ":-X" }
        , { "fingerdown" , "*THUMBS DOWN*" }
        , { "fingerup" , "*THUMBS UP*" }
        , { "heart" , "*HEART*" }
        , { "heart" , "<3" }
        , { "hello" , "8-)" }
        , { "hello" , "B-)" }
        , { "laughing" , ":D" }
        , { "laughing" , ":-D" }
        , { "lips" , ":*" }
        , { "lips" , ":-*" }
        , { "party" , "*DANCE*" }
        , { "party" , "<:O)" }
        , { "party" , "<:-P" }
        , { "rose" , "@}->--" }
        , { "sad" , ":(" }
        , { "sad" , ":-(" }
        , { "straight" , ":-/" }
        , { "surprised" , ":O" }
        , { "surprised" , ":-O" }
        , { "surprised" , "=-O" }
        , { "surprised" , "=O" }
        , { "tongueout" , ":P" }
        , { "tongueout" , ":-P" }
        , { "wince" , ">.<" }
        , { "wink" , ";)" }
        , { "wink" , ";-)" }
        , { "worried" , ":S" }
        , { "worried" , ":-S" }
        , { "yawn" , "*YAWN*" }
    };

    /**
     * The same rows as desc_smile_DEFAULT, sorted so that code length never increases: from
     * "*THUMBS DOWN*" (13) to the two-character codes at the end. So "<:O)" (4) and ">:O" (3),
     * which both contain ":O", come before ":O" itself. Keep new rows at the place their length
     * gives.
     */
    private static String[][] smile_desc_DEFAULT = {
        { "fingerdown" , "*THUMBS DOWN*" }
        , { "fingerup" , "*THUMBS UP*" }
        , { "heart" , "*HEART*" }
        , { "party" , "*DANCE*" }
        , { "beer" , "*BEER*" }
        , { "rose" , "@}->--" }
        , { "yawn" , "*YAWN*" }
        , { "angel" , "O:-)" }
        , { "angry" , ">:-O" }
        , { "crying" , ":'-(" }
        , { "devil" , "]:->" }
        , { "devil" , ">:-)" }
        , { "party" , "<:O)" }
        , { "party" , "<:-P" }
        , { "ablush" , ":-[" }
        , { "amused" , ":-)" }
        , { "angry" , ">:O" }
        , { "angry" , "X-(" }
        , { "badill" , ":-&" }
        , { "broken_heart" , "</3" }
        , { "clever" , ":-B" }
        , { "crying" , ":'(" }
        , { "devil" , "}:)" }
        , { "donotchat" , ":-#" }
        , { "donotchat" , ":-X" }
        , { "hello" , "8-)" }
        , { "hello" , "B-)" }
        , { "laughing" , ":-D" }
        , { "lips" , ":-*" }
        , { "sad" , ":-(" }
        , { "straight" , ":-/" }
        , { "surprised" , ":-O" }
        , { "surprised" , "=-O" }
        , { "tongueout" , ":-P" }
        , { "wince" , ">.<" }
        , { "wink" , ";-)" }
        , { "worried" , ":-S" }
        , { "amused" , ":)" }
        , { "angry" , "X(" }
        , { "confused" , ":/" }
        , { "heart" , "<3" }
        , { "laughing" , ":D" }
        , { "lips" , ":*" }
        , { "sad" , ":(" }
        , { "surprised" , ":O" }
        , { "surprised" , "=O" }
        , { "tongueout" , ":P" }
        , { "wink" , ";)" }
        , { "worried" , ":S" }
    };
    
    /**
     * Returned for 'G'. It has thirteen rows, and amused is the only description with two codes.
     * Codes compare exactly, so "x-(" and ":-o" here do not match "X-(" or ":-O".
     */
    private static String[][] desc_smile_GOOGLE = {
        { "amused" , ":)" }
        , { "amused" , ":-)" }
        , { "laughing" , ":D" }
        , { "wink" , ";)" }
        , { "crying" , ":'(" }
        , { "surprised" , ":-o" }
        , { "confused" , ":-/" }
        , { "angry" , "x-(" }
        , { "sad" , ":(" }
        , { "cool" , "B-)" }
        , { "tongueout" , ":P" }
        , { "heart" , "<3" }
        , { "straight" , ":-|" }
    };

    /**
     * The same rows as desc_smile_GOOGLE in the same order, so ":)" stands before ":-)" here,
     * unlike the length-sorted tables.
     */
    private static String[][] smile_desc_GOOGLE = {
        { "amused" , ":)" }
        , { "amused" , ":-)" }
        , { "laughing" , ":D" }
        , { "wink" , ";)" }
        , { "crying" , ":'(" }
        , { "surprised" , ":-o" }
        , { "confused" , ":-/" }
        , { "angry" , "x-(" }
        , { "sad" , ":(" }
        , { "cool" , "B-)" }
        , { "tongueout" , ":P" }
        , { "heart" , "<3" }
        , { "straight" , ":-|" }
    };

    /**
     * Returned for both 'J' and 'M'. Word codes here are lower-case, such as "(lol)", "(brb)" and
     * "(rofl)", while smile_desc_MSN_JABBER has "(LOL)", "(BRB)" and "(ROTFL)". An exact string
     * comparison treats the two spellings as different codes.
     */
    private static String[][] desc_smile_MSN_JABBER = { 
        { "ablush" , ":$" }
        , { "alien" , ":8)" }
        , { "amused" , ":)" }
        , { "angel" , "(A)" }
        , { "angry" , ":@" }
        , { "annoyed" , ":-\\" }
        , { "badill" , "+o(" }
        , { "baring_teeth" , "8o|" }
        , { "beer" , "(B)" }
        , { "clever" , "8-|" }
        , { "confused" , ";-\\" }
        , { "cool" , "(H)" }
        , { "crying" , ":'(" }
        , { "devil" , "(6)" }
        , { "donotchat" , ":-#" }
        , { "dull" , ":^)" }
        , { "envy" , "(V)" }
        , { "fingerdown" , "(N)" }
        , { "fingerup" , "(Y)" }
        , { "flirt_male" , "(fm)" }
        , { "freezing" , ":'|" }
        , { "ghost" , "(BOO)" }
        , { "groucho" , "(jk)" }
        , { "heart" , "(L)" }
        , { "inlove" , ":]" }
        , { "kiss" , "(ff)" }
        , { "laughing" , "(lol)" }
        , { "laughing" , ":D" }
        , { "lips" , "(K)" }
        , { "ninja" , "(J)" }
        , { "party" , "<o)" }
        , { "princess" , ":}" }
        , { "punch" , "*|" }
        , { "rofl" , "(rofl)" }
        , { "rose" , "(F)" }
        , { "sad" , ":(" }
        , { "secret" , ":-*" }
        , { "sleepy" , "|-)" }
        , { "smirk" , "^o)" }
        , { "straight" , ":|" }
        , { "surprised" , ":O" }
        , { "surprised" , ":-O" }
        , { "think" , "*-)" }
        , { "tongueout" , ":P" }
        , { "vampire" , ":[" }
        , { "wait" , "(brb)" }
        , { "wasntme" , "8-)" }
        , { "wink" , ";)" }
        , { "worried" , ":S" }
        , { "worried" , ":-S" }
    };

    /**
     * Returned for 'J' and 'M' by getSmileToDescByTransport. Upper-case word codes lead, with the
     * seven-character "(ROTFL)" first. party has two codes, "<:O)" and "<O)", and the
     * four-character one is listed first.
     */
    private static String[][] smile_desc_MSN_JABBER = { 
        { "rofl" , "(ROTFL)" }
        , { "ghost" , "(BOO)" }
        , { "laughing" , "(LOL)" }
        , { "wait" , "(BRB)" }
        , { "annoyed" , ":-\\" }
        , { "confused" , ";-\\" }
        , { "flirt_male" , "(FM)" }
        , { "groucho" , "(JK)" }
        , { "kiss" , "(FF)" }
        , { "party" , "<:O)" }
        , { "alien" , ":8)" }
        , { "angel" , "(A)" }
        , { "badill" , "+O(" }
        , { "baring_teeth" , "8O|" }
        , { "beer" , "(B)" }
        , { "clever" , "8-|" }
        , { "cool" , "(H)" }
        , { "crying" , ":'(" }
        , { "devil" , "(6)" }
        , { "donotchat" , ":-#" }
        , { "dull" , ":^)" }
        , { "envy" , "(V)" }
        , { "fingerdown" , "(N)" }
        , { "fingerup" , "(Y)" }
        , { "freezing" , ":'|" }
        , { "heart" , "(L)" }
        , { "lips" , "(K)" }
        , { "ninja" , "(J)" }
        , { "party" , "<O)" }
        , { "rose" , "(F)" }
        , { "secret" , ":-*" }
        , { "sleepy" , "|-)" }
        , { "smirk" , "^O)" }
        , { "surprised" , ":-O" }
        , { "think" , "*-)" }
        , { "wasntme" , "8-)" }
        , { "worried" , ":-S" }
        , { "ablush" , ":$" }
        , { "amused" , ":)" }
        , { "angry" , ":@" }
        , { "inlove" , ":]" }
        , { "laughing" , ":D" }
        , { "princess" , ":}" }
        , { "punch" , "*|" }
        , { "sad" , ":(" }
        , { "straight" , ":|" }
        , { "surprised" , ":O" }
        , { "tongueout" , ":P" }
        , { "vampire" , ":[" }
        , { "wink" , ";)" }
        , { "worried" , ":S" }
    };

    /**
     * Returned for 'K', 'S' and 'B'. Rows are sorted by description. Many descriptions pair a
     * lower-case word code with a punctuation code, as ablush with "(blush)" and ":$".
     */
    private static String[][] desc_smile_SKYPE = { 
        { "ablush" , "(blush)" }
        , { "ablush" , ":$" }
        , { "amused" , ":)" }
        , { "amused" , ":-)" }
        , { "angel" , "(angel)" }
        , { "angry" , "(angry)" }
        , { "angry" , ":@" }
        , { "badill" , "(:|" }
        , { "badill" , "(sweat)" }
        , { "bandit" , "(bandit)" }
        , { "beer" , "(beer)" }
        , { "bow" , "(bow)" }
        , { "broken_heart" , "(U)" }
        , { "cake" , "(^)" }
        , { "call" , "(call)" }
        , { "chuckle" , "(chuckle)" }
        , { "clap" , "(clap)" }
        , { "clever" , "(nerd)" }
        , { "clever" , "8-|" }
        , { "clock" , "(O)" }
        , { "cocktail" , "(D)" }
        , { "coffee" , "(coffee)" }
        , { "cool" , "8-)" }
        , { "crying" , ";(" }
        , { "dance" , "(dance)" }
        , { "dance" , "\\O/" }
        , { "devil" , "(devil)" }
        , { "doh" , "(doh)" }
        , { "donotchat" , ":X" }
        , { "dull" , "|-(" }
        , { "email" , "(e)" }
        , { "emo" , "(emo)" }
        , { "envy" , "(envy)" }
        , { "evil" , "]:)" }
        , { "facepalm" , "(facepalm)" }
        , { "film" , "(~)" }
        , { "fingerdown" , "(N)" }
        , { "fingerscrossed" , "(yn)" }
        , { "fingerup" , "(Y)" }
        , { "flex" , "(flex)" }
        , { "handshake" , "(handshake)" }
        , { "happy" , "(happy)" }
        , { "heart" , "(H)" }
        , { "heart" , "(inlove)" }
        , { "heidy" , "(heidy)" }
        , { "hello" , "(wave)" }
        , { "highfive" , "(highfive)" }
        , { "hug" , "(hug)" }
        , { "hurry" , "(waiting)" }
        , { "kiss" , ":*" }
        , { "lalala" , "(lalala)" }
        , { "laughing" , ":D" }
        , { "makeup" , "(makeup)" }
        , { "mm" , "(mm)" }
        , { "money" , "(cash)" }
        , { "music" , "(music)" }
        , { "ninja" , "(ninja)" }
        , { "nod" , "(nod)" }
        , { "party" , "(party)" }
        , { "phone" , "(mp)" }
        , { "pizza" , "(pi)" }
        , { "puke" , "(puke)" }
        , { "punch" , "(punch)" }
        , { "rain" , "(rain)" }
        , { "rofl" , "(rofl)" }
        , { "rose" , "(F)" }
        , { "sad" , ":(" }
        , { "shake" , "(shake)" }
        , { "skype" , "(skype)" }
        , { "sleepy" , "|-)" }
        , { "smirk" , "(smirk)" }
        , { "star" , "(*)" }
        , { "straight" , ":|" }
        , { "sun" , "(sun)" }
        , { "surprised" , ":O" }
        , { "talk" , "(talk)" }
        , { "think" , "(think)" }
        , { "tmi" , "(tmi)" }
        , { "tongueout" , ":P" }
        , { "tumbleweed" , "(tumbleweed)" }
        , { "wait" , "(wait)" }
        , { "wasntme" , "(wasntme)" }
        , { "whew" , "(whew)" }
        , { "wink" , ";)" }
        , { "wondering" , ":^)" }
        , { "worried" , "(worry)" }
        , { "worried" , ":S" }
        , { "yawn" , "(yawn)" }
    };

    /**
     * The word codes here are upper-case, "(TUMBLEWEED)" instead of "(tumbleweed)". Rows run
     * mostly from longer to shorter codes: they start with the twelve-character "(TUMBLEWEED)" and
     * end with two-character codes such as ":S". "\\O/" is three characters long, since the Java
     * escape "\\" stands for one backslash.
     */
    private static String[][] smile_desc_SKYPE = { 
        
        { "tumbleweed" , "(TUMBLEWEED)" }
        , { "handshake" , "(HANDSHAKE)" }
        , { "facepalm" , "(FACEPALM)" }
        , { "highfive" , "(HIGHFIVE)" }
        , { "chuckle" , "(CHUCKLE)" }
        , { "hurry" , "(WAITING)" }
        , { "wasntme" , "(WASNTME)" }
        , { "bandit" , "(BANDIT)" }
        , { "coffee" , "(COFFEE)" }
        , { "heart" , "(INLOVE)" }
        , { "lalala" , "(LALALA)" }
        , { "makeup" , "(MAKEUP)" }
        , { "ablush" , "(BLUSH)" }
        , { "angel" , "(ANGEL)" }
        , { "angry" , "(ANGRY)" }
        , { "badill" , "(SWEAT)" }
        , { "dance" , "(DANCE)" }
        , { "devil" , "(DEVIL)" }
        , { "happy" , "(HAPPY)" }
        , { "heidy" , "(HEIDY)" }
        , { "music" , "(MUSIC)" }
        , { "ninja" , "(NINJA)" }
        , { "party" , "(PARTY)" }
        , { "punch" , "(PUNCH)" }
        , { "shake" , "(SHAKE)" }
        , { "skype" , "(SKYPE)" }
        , { "smirk" , "(SMIRK)" }
        , { "think" , "(THINK)" }
        , { "worried" , "(WORRY)" }
        , { "beer" , "(BEER)" }
        , { "call" , "(CALL)" }
        , { "clap" , "(CLAP)" }
        , { "clever" , "(NERD)" }
        , { "envy" , "(ENVY)" }
        , { "flex" , "(FLEX)" }
        , { "hello" , "(WAVE)" }
        , { "money" , "(CASH)" }
        , { "puke" , "(PUKE)" }
        , { "rain" , "(RAIN)" }
        , { "rofl" , "(ROFL)" }
        , { "talk" , "(TALK)" }
        , { "wait" , "(WAIT)" }
        , { "whew" , "(WHEW)" }
        , { "yawn" , "(YAWN)" }
        , { "bow" , "(BOW)" }
        , { "doh" , "(DOH)" }
        , { "emo" , "(EMO)" }
        , { "hug" , "(HUG)" }
        , { "nod" , "(NOD)" }
        , { "sun" , "(SUN)" }
        , { "tmi" , "(TMI)" }
        , { "dance" , "\\O/" }
        , { "fingerscrossed" , "(YN)" }
        , { "mm" , "(MM)" }
        , { "phone" , "(MP)" }
        , { "pizza" , "(PI)" }
        , { "badill" , "(:|" }
        , { "broken_heart" , "(U)" }
        , { "cake" , "(^)" }
        , { "clever" , "8-|" }
        , { "clock" , "(O)" }
        , { "cocktail" , "(D)" }
        , { "cool" , "8-)" }
        , { "dull" , "|-(" }
        , { "email" , "(E)" }
        , { "evil" , "]:)" }
        , { "film" , "(~)" }
        , { "fingerdown" , "(N)" }
        , { "fingerup" , "(Y)" }
        , { "heart" , "(H)" }
        , { "rose" , "(F)" }
        , { "rose" , "(F)" }
        , { "sleepy" , "|-)" }
        , { "star" , "(*)" }
        , { "wondering" , ":^)" }
        , { "ablush" , ":$" }
        , { "amused" , ":)" }
        , { "amused" , ":-)" }
        , { "angry" , ":@" }
        , { "crying" , ";(" }
        , { "donotchat" , ":X" }
        , { "donotchat" , ":X" }
        , { "kiss" , ":*" }
        , { "laughing" , ":D" }
        , { "sad" , ":(" }
        , { "straight" , ":|" }
        , { "surprised" , ":O" }
        , { "tongueout" , ":P" }
        , { "wink" , ";)" }
        , { "worried" , ":S" }
    };



    /**
     * Smile nicknames for MySpace
     */
    private static String[][]  desc_smile_MYSPACE = {
        { "ablush" , ":-[" }
        , { "ablush" , "*BLUSH*" }
        , { "ablush" , ":\\" }
        , { "amused" , "*HAPPY*" }
        , { "angel" , "O:-)" }
        , { "angry" , "*MAD*" }
        , { "badill" , ":-&" }
        , { "beer" , "*BEER*" }
        , { "clever" , "*GEEK*" }
        , { "clever" , "*NERD*" }
        , { "crying" , ":((" }
        , { "crying" , "*CRYING*" }
        , { "devil" , "*DEVIL*" }
        , { "donotchat" , ":-X" }
        , { "fingerdown" , "*THUMBS DOWN*" }
        , { "fingerup" , "*THUMBS UP*" }
        , { "heart" , "*HEART*" }
        , { "hello" , "B-)" }
        , { "laughing" , "*BIGSMILE*" }
        , { "laughing" , "*LAUGH*" }
        , { "lips" , "*KISS*" }
        , { "party" , "<:-P" }
        , { "rose" , "@}->--" }
        , { "sad" , ":{" }
        , { "sad" , "*SIDEFROWN*" }
        , { "sad" , "*WORRIED*" }
        , { "straight" , "*STRAIGHT*" }
        , { "surprised" , "*SCARED*" }
        , { "tongueout" , "*TONGUE*" }
        , { "wink" , "*WINK*" }
        , { "worried" , "*FRAZZLED*" }
        , { "yawn" , "*YAWN*" }
    };

    /**
     * Returned for 'P'. It has the same rows as desc_smile_MYSPACE, reordered by falling code
     * length: "*THUMBS DOWN*" comes first, and ":\\" and ":{" (two characters each) come last. In
     * source, ":\\" is the two-character string of a colon and a backslash.
     */
    private static String[][]  smile_desc_MYSPACE = {
        { "fingerdown" , "*THUMBS DOWN*" }
        , { "fingerup" , "*THUMBS UP*" }
        , { "sad" , "*SIDEFROWN*" }
        , { "laughing" , "*BIGSMILE*" }
        , { "straight" , "*STRAIGHT*" }
        , { "worried" , "*FRAZZLED*" }
        , { "sad" , "*WORRIED*" }
        , { "crying" , "*CRYING*" }
        , { "surprised" , "*SCARED*" }
        , { "tongueout" , "*TONGUE*" }
        , { "ablush" , "*BLUSH*" }
        , { "amused" , "*HAPPY*" }
        , { "devil" , "*DEVIL*" }
        , { "heart" , "*HEART*" }
        , { "laughing" , "*LAUGH*" }
        , { "beer" , "*BEER*" }
        , { "clever" , "*GEEK*" }
        , { "clever" , "*NERD*" }
        , { "lips" , "*KISS*" }
        , { "rose" , "@}->--" }
        , { "wink" , "*WINK*" }
        , { "yawn" , "*YAWN*" }
        , { "angry" , "*MAD*" }
        , { "angel" , "O:-)" }
        , { "party" , "<:-P" }
        , { "ablush" , ":-[" }
        , { "badill" , ":-&" }
        , { "crying" , ":((" }
        , { "donotchat" , ":-X" }
        , { "hello" , "B-)" }
        , { "ablush" , ":\\" }
        , { "sad" , ":{" }
    };

    /**
     * RenRen smileys
     */
    private static String[][] desc_smile_RENREN = {
       {"amused", "(??????)"}, 
       {"sad", "(??????)"},
       {"angel", "(??????)"},
       {"rofl", "(??????)"},
       {"fingerscrossed", "(??????)"},
       {"crying", "(???)"},
       {"angry", "(??????)"},
       {"clever", "(?????????)"},
       {"tongueout", "(??????)"},
       {"sick", "(??????)"},
       {"wink", "(??????)"},
       {"whew", "(???)"},
       {"surprised", "(??????)"},
       {"doh", "(???)"},
       {"puke", "(???)"},
       {"cool", "(???)"},
       {"flirt_male", "(?????????)"},
       {"dull", "(???)"},
       {"heart", "(???)"},
       {"wasntme", "(??????)"},
       {"lips", "(???)"},
       {"donotchat", "(??????)"},
       {"pizza", "(??????)"},
       {"mm", "(??????)"},
       {"laughing", "(??????)"},
       {"sleepy", "(??????)"},
       {"drooling", "(???)"},
       {"chuckle", "(??????)"},
       {"yawn", "(???)"},
       {"shake", "(???)"},
       {"talk", "(??????)"}
    };

    /**
     * Returned for 'D'; its rows match desc_smile_RENREN one for one and in the same order.
     */
    private static String[][] smile_desc_RENREN = {
       {"amused", "(??????)"}, 
       {"sad", "(??????)"},
       {"angel", "(??????)"},
       {"rofl", "(??????)"},
       {"fingerscrossed", "(??????)"},
       {"crying", "(???)"},
       {"angry", "(??????)"},
       {"clever", "(?????????)"},
       {"tongueout", "(??????)"},
       {"sick", "(??????)"},
       {"wink", "(??????)"},
       {"whew", "(???)"},
       {"surprised", "(??????)"},
       {"doh", "(???)"},
       {"puke", "(???)"},
       {"cool", "(???)"},
       {"flirt_male", "(?????????)"},
       {"dull", "(???)"},
       {"heart", "(???)"},
       {"wasntme", "(??????)"},
       {"lips", "(???)"},
       {"donotchat", "(??????)"},
       {"pizza", "(??????)"},
       {"mm", "(??????)"},
       {"laughing", "(??????)"},
       {"sleepy", "(??????)"},
       {"drooling", "(???)"},
       {"chuckle", "(??????)"},
       {"yawn", "(???)"},
       {"shake", "(???)"},
       {"talk", "(??????)"}
    };
    
    /**
     * mig33 smileys
     */
    private static String[][] desc_smile_MIG = {
        { "angry" , ":@" }
        , { "annoyed" , "8-)" }
        , { "cheeky" , ":p" }
        , { "cool" , "B-)" }
        , { "crying" , ":'(" }
        , { "curious" , "^o)" }
        , { "disgust" , ":S" }
        , { "happy" , ":)" }
        , { "kiss" , ":-*" }
        , { "inlove" , ":x" }
        , { "nerd" , "8-|" }
        , { "sad" , ":(" }
        , { "surprised" , ":-O" }
        , { "blushing" , ":\">" }
        , { "silent" , ":-#" }
        , { "sleepy" , "|-)" }
        , { "straight-faced" , ":-|" }
        , { "veryhappy" , ":D" }
        , { "wink" , ";)" }
    };

    /**
     * Returned for '3'; it matches desc_smile_MIG row for row. Its descriptions include
     * "veryhappy", "straight-faced" and "nerd", which fillResources maps to existing values. The
     * escaped ":\">" is the three-character code of a colon, a double quote and a greater-than
     * sign.
     */
    private static String[][] smile_desc_MIG = {
        { "angry" , ":@" }
        , { "annoyed" , "8-)" }
        , { "cheeky" , ":p" }
        , { "cool" , "B-)" }
        , { "crying" , ":'(" }
        , { "curious" , "^o)" }
        , { "disgust" , ":S" }
        , { "happy" , ":)" }
        , { "kiss" , ":-*" }
        , { "inlove" , ":x" }
        , { "nerd" , "8-|" }
        , { "sad" , ":(" }
        , { "surprised" , ":-O" }
        , { "blushing" , ":\">" }
        , { "silent" , ":-#" }
        , { "sleepy" , "|-)" }
        , { "straight-faced" , ":-|" }
        , { "veryhappy" , ":D" }
        , { "wink" , ";)" }
    };
    
    /**
     * Returned for '8'. Its word codes are lower-case inside asterisks, such as "*beer*", which is
     * a different string from the "*BEER*" used by the 'Y', 'A', 'P' and default tables.
     */
    private static String[][] desc_smile_MAMBA = {
        { "happy" , ":)" }
        , { "sad" , ":(" }
        , { "wink" , ";)" }
        , { "confused" , ":/" }
        , { "surprised" , "O_O" }
        , { "surprised" , ":O" }
        , { "crying" , ";(" }
        , { "rofl" , ":]" }
        , { "angry" , "*angry*" }
        , { "sleepy" , "*sleep*" }
        , { "beer" , "*beer*" }
        , { "laughing" , ":D" }
        , { "rose" , "*flower*" }
        , { "love" , "*love*" }
        , { "cool" , "8)" }
        , { "party" , "*party*" }
    };

    /**
     * The same rows in the same order as desc_smile_MAMBA. surprised keeps two codes, "O_O" then
     * ":O".
     */
    private static String[][] smile_desc_MAMBA = {
        { "happy" , ":)" }
        , { "sad" , ":(" }
        , { "wink" , ";)" }
        , { "confused" , ":/" }
        , { "surprised" , "O_O" }
        , { "surprised" , ":O" }
        , { "crying" , ";(" }
        , { "rofl" , ":]" }
        , { "angry" , "*angry*" }
        , { "sleepy" , "*sleep*" }
        , { "beer" , "*beer*" }
        , { "laughing" , ":D" }
        , { "rose" , "*flower*" }
        , { "love" , "*love*" }
        , { "cool" , "8)" }
        , { "party" , "*party*" }
    };
    
    /**
     * Weibo smiles
     */
    private static String[][] desc_smile_WEIBO = {
       {"happy", "[??????]"}, 
       {"laughing", "[??????]"}, 
       {"rofl", "[??????]"}, 
       {"surprised", "[??????]"},
       {"shy", "[??????]"},
       {"wink", "[??????]"},
       {"shutup", "[??????]"},
       {"loveyou", "[??????]"},
       {"tear", "[???]"},
       {"chuckle", "[??????]"},
       {"kiss", "[??????]"},
       {"sick", "[??????]"},
       {"silent", "[???]"},
       {"angry", "[???]"},
       {"thinking", "[??????]"},
       {"sleepy", "[???]"},
       {"disappointed", "[??????]"},
       {"cool", "[???]"},
       {"sad", "[??????]"},
       {"heart", "[???]"},
       {"cake", "[??????]"},
       {"sad", "[??????]"},
       {"fingerdown", "[???]"},
       {"fingerup", "[???]"},
       {"bell", "[???]"},
    };

    /**
     * Returned for 'U'. It has the same rows in the same order as desc_smile_WEIBO, including the
     * trailing comma, which Java allows in an array initializer without adding a row.
     */
    private static String[][] smile_desc_WEIBO = {
       {"happy", "[??????]"}, 
       {"laughing", "[??????]"}, 
       {"rofl", "[??????]"}, 
       {"surprised", "[??????]"},
       {"shy", "[??????]"},
       {"wink", "[??????]"},
       {"shutup", "[??????]"},
       {"loveyou", "[??????]"},
       {"tear", "[???]"},
       {"chuckle", "[??????]"},
       {"kiss", "[??????]"},
       {"sick", "[??????]"},
       {"silent", "[???]"},
       {"angry", "[???]"},
       {"thinking", "[??????]"},
       {"sleepy", "[???]"},
       {"disappointed", "[??????]"},
       {"cool", "[???]"},
       {"sad", "[??????]"},
       {"heart", "[???]"},
       {"cake", "[??????]"},
       {"sad", "[??????]"},
       {"fingerdown", "[???]"},
       {"fingerup", "[???]"},
       {"bell", "[???]"},
    };
    
    /**
     * Fetion smiles
     */
    private static String[][] desc_smile_FETION = {
       {"laughing", ":d"},
       {"wink", ";)"},
       {"naughty", ">:)"},
       {"smile", ":)"},
       {"surprised", ":-o"},
       {"tongueout", ":p"},
       {"awarmsmile", "(h)"},
       {"angry", ":@"},
       {"sad", ":("},
       {"cry", ":'("},
       {"sick", ":&"},
       {"teeth", "8o|"},
       {"sleepy", "|-)"},
       {"confidentiality", ":-#"},
       {"eyeroll", "8-)"},
       {"clock", "(o)"},
       {"heart", "(I)"},
       {"brokenheart", "(u)"},
       {"star", "(*)"},
       {"sun", "(#)"},
       {"rose", "(f)"},
       {"cake", "(^)"},
       {"coffee", "(c)"},
       {"disappointed", ":|"},
       {"confused", ":-/"},
       {"worried", ":s"},
       {"cocktail", ")-|"},
       {"angel", "o:-)"},
       {"thinking", ":?"},
       {"great", "(y)"},
       {"fool", ":b"},
       {"cool", "b)"}

    };

    /**
     * Returned for 'H'; its rows repeat desc_smile_FETION in the same order. Codes use lower-case
     * letters, such as ":d" and "(h)", which exact comparison keeps apart from ":D" and "(H)" in
     * other sets.
     */
    private static String[][] smile_desc_FETION = {
       {"laughing", ":d"},
       {"wink", ";)"},
       {"naughty", ">:)"},
       {"smile", ":)"},
       {"surprised", ":-o"},
       {"tongueout", ":p"},
       {"awarmsmile", "(h)"},
       {"angry", ":@"},
       {"sad", ":("},
       {"cry", ":'("},
       {"sick", ":&"},
       {"teeth", "8o|"},
       {"sleepy", "|-)"},
       {"confidentiality", ":-#"},
       {"eyeroll", "8-)"},
       {"clock", "(o)"},
       {"heart", "(I)"},
       {"brokenheart", "(u)"},
       {"star", "(*)"},
       {"sun", "(#)"},
       {"rose", "(f)"},
       {"cake", "(^)"},
       {"coffee", "(c)"},
       {"disappointed", ":|"},
       {"confused", ":-/"},
       {"worried", ":s"},
       {"cocktail", ")-|"},
       {"angel", "o:-)"},
       {"thinking", ":?"},
       {"great", "(y)"},
       {"fool", ":b"},
       {"cool", "b)"}

    };
    
    /**
     * meinVZ smileys
     */
    private static String[][] desc_smile_MEINVZ = {
        { "smile" , ":)" }
        , { "laughing" , ":D" }
        , { "wink" , ";)" }
        , { "cry" , ":((" }
        , { "sad" , ":(" }
        , { "tongueout" , ":P" }
        , { "bored" , ":|" }
        , { "blushing" , ":*>" }
        , { "inlove" , ":x" }
        , { "surprised" , ":O" }
        , { "worried" , ":s" }
        , { "sleepy" , "|-)" }
        , { "sick" , ":&" }
        , { "confused" , ":^(" }
        , { "hmm" , ":hmm:" }
        , { "angry" , "x(" }
        , { "kiss" , ":kuss:" }
        , { "sun" , ":sonne:" }
        , { "devil" , ":teufel:" }
        , { "angel" , ":engel:" }
        , { "heart" , ":herz:" }
        , { "heartless" , ":herzlos:" }
        , { "hug" , ":umarmung:" }
        , { "cake" , ":torte:" }
        , { "coffee" , ":tasse:" }
        , { "sunglasses" , ":brille:" }
        , { "party" , ":party:" }
        , { "giggling" , ":hihi:" }
        , { "alien" , ":alien:" }
        , { "emo" , ":emo:" }
    };

    /**
     * Returned for '9'. It has the same thirty rows as desc_smile_MEINVZ, with tongueout and
     * worried moved, so the order is not by length. Word codes are enclosed in colons, such as
     * ":herz:".
     */
    private static String[][] smile_desc_MEINVZ = {
        { "smile" , ":)" }
        , { "laughing" , ":D" }
        , { "wink" , ";)" }
        , { "cry" , ":((" }
        , { "sad" , ":(" }
        , { "bored" , ":|" }
        , { "blushing" , ":*>" }
        , { "inlove" , ":x" }
        , { "surprised" , ":O" }
        , { "sleepy" , "|-)" }
        , { "sick" , ":&" }
        , { "confused" , ":^(" }
        , { "hmm" , ":hmm:" }
        , { "angry" , "x(" }
        , { "kiss" , ":kuss:" }
        , { "sun" , ":sonne:" }
        , { "worried" , ":s" }
        , { "devil" , ":teufel:" }
        , { "angel" , ":engel:" }
        , { "heart" , ":herz:" }
        , { "heartless" , ":herzlos:" }
        , { "hug" , ":umarmung:" }
        , { "cake" , ":torte:" }
        , { "coffee" , ":tasse:" }
        , { "sunglasses" , ":brille:" }
        , { "party" , ":party:" }
        , { "tongueout" , ":P" }
        , { "giggling" , ":hihi:" }
        , { "alien" , ":alien:" }
        , { "emo" , ":emo:" }
    };
    
    /**
     * GaduGadu smileys
     */
    private static String[][] desc_smile_GADUGADU = {
        { "smile" , ":)" }
        , { "sad" , ":(" }
        , { "wink" , ";)" }
        , { "tongueout" , ":P" }
        , { "angry" , ":[" }
        , { "laughing" , "<haha>" }
        , { "rofl" , "<rotfl>" }
        , { "stress" , "<stres>" }
        , { "donotchat" , "<milczek>" }
        , { "ok" , "<okok>" }
        , { "kiss" , "<buziak>" }
        , { "rose" , "<kwiatek>" }
        , { "listeningmusic" , "<muza>" }
        , { "thinking" , "<my??li>" }
    };

    /**
     * Returned for '1'; it matches desc_smile_GADUGADU row for row. Most word codes are in angle
     * brackets, such as "<haha>" and "<okok>".
     */
    private static String[][] smile_desc_GADUGADU = {
        { "smile" , ":)" }
        , { "sad" , ":(" }
        , { "wink" , ";)" }
        , { "tongueout" , ":P" }
        , { "angry" , ":[" }
        , { "laughing" , "<haha>" }
        , { "rofl" , "<rotfl>" }
        , { "stress" , "<stres>" }
        , { "donotchat" , "<milczek>" }
        , { "ok" , "<okok>" }
        , { "kiss" , "<buziak>" }
        , { "rose" , "<kwiatek>" }
        , { "listeningmusic" , "<muza>" }
        , { "thinking" , "<my??li>" }
    };
    
    
    /**
     * Returned for ALL_SMILES_KEY ('$') by getDescToSmileByTransport. It gathers codes for many
     * descriptions in one list, and the rows are not unique. The same code sits under several
     * descriptions, as "8-)" under clever, cool, annoyed, eyeroll, hello and wasntme, and some
     * rows repeat exactly, such as { "party", "<:-P" }. A lookup by code can therefore match more
     * than one row, and only array order tells them apart.
     */
    private static String[][] desc_smile_ALL = {
        { "ablush" , ":\\" }, { "ablush" , ":-$" }, { "ablush" , ":-[" }, { "ablush" , "(BLUSH)" }, { "ablush" , ":$" }, { "ablush" , "*BLUSH*" }, { "ablush" , "[??????]" }, { "alien" , ":8)" },
        { "alien" , ":alien:" }, { "amused" , ":)" }, { "amused" , ":-)" }, { "amused" , "*HAPPY*" }, { "amused" , "(??????)" },
        { "angel" , "O:-)" }, { "angel" , "(A)" }, { "angel" , "O:)" }, { "angel" , "(ANGEL)" }, { "angel" , "(??????)" },
        { "angel" , "o:-)" }, { "angel" , ":engel:" }, { "angry" , "X-(" }, { "angry" , "X-)" }, { "angry" , "X(" },
        { "angry" , "8OI" }, { "angry" , ">:-)" }, { "angry" , ">:-O" }, { "angry" , ">:O" }, { "angry" , ">:(" },
        { "angry" , "X-(" }, { "angry" , "X(" }, { "angry" , "x-(" }, { "angry" , ":@" }, { "angry" , "(ANGRY)" },
        { "angry" , "*MAD*" }, { "angry" , "(??????)" }, { "angry" , "*angry*" }, { "angry" , "[???]" }, { "angry" , ":[" },
        { "angry" , "x(" }, { "annoyed" , "(SR)" }, { "annoyed" , ":-@" }, { "annoyed" , ":-|" }, { "annoyed" , ":-\\" },
        { "annoyed" , "8-)" }, { "awarmsmile" , "(h)" }, { "badill" , "(:|" }, { "badill" , "+O(" }, { "badill" , ":-&" },
        { "badill" , "(SWEAT)" }, { "bandit" , "(BANDIT)" }, { "baring_teeth" , "8O|" }, { "bayan" , "[:]||[:]" },
        { "beer" , "*BEER*" }, { "beer" , "(B)" }, { "beer" , "|~|D" }, { "beer" , "(BEER)" }, { "beer" , "*beer*" },
        { "clock" , "[???]" }, { "blinking" , ";-)" }, { "blushing" , ":-[" }, { "blushing" , ":\">" }, { "blushing" , ":*>" },
        { "bomb" , "@=" }, { "bored" , ":|" }, { "bow" , "(BOW)" }, { "broken_heart" , "=((" }, { "broken_heart" , "(U)" },
        { "broken_heart" , ":BROKENHEART:" }, { "broken_heart" , "</3" }, { "broken_heart" , "(u)" }, { "cake" , "(^)" },
        { "cake" , ":CAKE:" }, { "cake" , "[??????]" }, { "cake" , ":torte:" }, { "cake" , "(^)" }, { "call" , ":-C" },
        { "call" , ":TELEPHONE:" }, { "call" , "(CALL)" }, { "cantchat" , ":-X" }, { "cheeky" , ":p" },
        { "chuckle" , "(CHUCKLE)" }, { "chuckle" , "(??????)" }, { "chuckle" , "[??????]" }, { "clap" , "=D>" },
        { "clap" , "(CLAP)" }, { "clever" , ":-B" }, { "clever" , "8-)" }, { "clever" , "8)" }, { "clever" , "B-)" },
        { "clever" , "B)" }, { "clever" , "8-|" }, { "clever" , "(NERD)" }, { "clever" , "*GEEK*" }, { "clever" , "*NERD*" },
        { "clever" , "(?????????)" }, { "clock" , "(O)" }, { "clock" , "(o)" }, { "clown" , ":O)" }, { "cocktail" , "(D)" },
        { "cocktail" , ")-|" }, { "coffee" , "(CC)" }, { "coffee" , ":COFFEE:" }, { "coffee" , "(c)" }, { "coffee" , ":tasse:" },
        { "cold" , ":COLD:" }, { "confidentiality" , ":-#" }, { "confused" , ":-/" }, { "confused" , "O_O" },
        { "confused" , "o.O" }, { "confused" , "O.o" }, { "confused" , ":-\\" }, { "confused" , ":/" }, { "confused" , ":-/" },
        { "confused" , ":h??:" }, { "cool" , "B-)" }, { "cool" , "8-)" }, { "cool" , "(H)" }, { "cool" , "[???]" },
        { "cool" , "8-|" }, { "cool" , "8|" }, { "cool" , "B-|" }, { "cool" , "B|" }, { "cool" , "(H)" }, { "cool" , "(???)" },
        { "cool" , "b)" }, { "cool" , "8)" }, { "cowboy" , "<):)" }, { "crying" , ":((" }, { "crying" , ":'(" },
        { "crying" , ":'-(" }, { "crying" , ";(" }, { "crying" , "*CRYING*" }, { "crying" , ";(" }, { "dance" , "(DANCE)" },
        { "dance" , "\\O/" }, { "day_dreaming" , "8->" }, { "devil" , "(6)" }, { "devil" , ">:)" }, { "devil" , ">:-)" },
        { "devil" , "]:->" }, { "devil" , "3:-)" }, { "devil" , "3:)" }, { "devil" , "}:)" }, { "devil" , "(6)" },
        { "devil" , "(DEVIL)" }, { "devil" , "*DEVIL*" }, { "devil" , ":teufel:" }, { "disappointed" , ":-$" },
        { "disappointed" , ":|" }, { "disappointed" , "[??????]" }, { "disgust" , ":S" }, { "doh" , "(???)" }, { "doh" , "(DOH)" },
        { "donotchat" , ":X" }, { "donotchat" , ":-X" }, { "donotchat" , "(??????)" }, { "donotchat" , "[-(" },
        { "donotchat" , ":-#" }, { "donotchat" , "<milczek>" }, { "crying" , "(???)" }, { "dont_see" , "X_X" },
        { "drinking" , "*DRINK*" }, { "drooling" , "=P~" }, { "dull" , "|-(" }, { "dull" , "8-}" }, { "dull" , "(???)" },
        { "dull" , ":^)" }, { "earth" , ":EARTH:" }, { "email" , "(E)" }, { "emo" , "(EMO)" }, { "emo" , ":emo:" },
        { "envy" , "(V)" }, { "envy" , "(ENVY)" }, { "evil" , "^O)" }, { "evil" , "(SC" }, { "eyebrow" , "/:)" },
        { "eyebrow" , "*-)" }, { "eyelashes" , ";;)" }, { "eyeroll" , "8-)" }, { "facepalm" , "(FACEPALM)" },
        { "fallingasleep" , "*TIRED*" }, { "fingerdown" , ":-Q" }, { "fingerdown" , "(N)" }, { "fingerdown" , "(-1)" },
        { "cool" , "B-)" }, { "fingerdown" , "*THUMBS DOWN*" }, { "fingerdown" , "(N)" }, { "fingerdown" , "[???]" },
        { "fingerscrossed" , "(YN)" }, { "fingerup" , ":-BD" }, { "fingerup" , "(Y)" }, { "fingerup" , "(+1)" },
        { "fingerup" , "*THUMBS UP*" }, { "fingerup" , "(y)" }, { "fingerup" , "[???]" }, { "flex" , "(FLEX)" },
        { "flirt_male" , "(?????????)" }, { "email" , "(E)" }, { "flirt_male" , "(FM)" }, { "fool" , ":b" },
        { "freezing" , ":'|" }, { "ghost" , "(BOO)" }, { "giggling" , ":hihi:" }, { "fingerup" , "(y)" }, { "sick" , ":-!" },
        { "groucho" , "(JK)" }, { "handshake" , "(HANDSHAKE)" }, { "happy" , "(HAPPY)" }, { "happy" , "(FR)" }, { "happy" , ":)" },
        { "heart" , "(H)" }, { "heart" , "*HEART*" }, { "heart" , "<3" }, { "evil" , "]:)" }, { "heart" , "<3" },
        { "heart" , "(INLOVE)" }, { "heart" , "(L)" }, { "heart" , ":herz:" }, { "heart" , "(I)" },
        { "broken_heart" , ":herzlos:" }, { "heidy" , "(HEIDY)" }, { "hello" , "B-)" }, { "hello" , "(H)" }, { "film" , "(~)" },
        { "hello" , ":-H" }, { "hello" , "8-)" }, { "highfive" , "(HIGHFIVE)" }, { "hmm" , ":hmm:" }, { "fingerdown" , "(N)" },
        { "hug" , "(HUG)" }, { "hug" , ">:D<" }, { "hug" , ":umarmung:" }, { "hurry" , ":!!" }, { "hurry" , "(WAITING)" },
        { "hypnotized" , "@-)" }, { "hypnotized" , "-)" }, { "confused" , ":/" }, { "inlove" , ":]" }, { "inlove" , ":X" },
        { "inlove" , "*IN LOVE*" }, { "inlove" , "(LO)" }, { "inlove" , "<3" }, { "inlove" , ":x" }, { "kiss" , "(FF)" },
        { "kiss" , ":kuss:" }, { "kiss" , ":-*" }, { "kiss" , "[??????]" }, { "kiss" , "<buziak>" }, { "kiss" , ":-{}" },
        { "kiss" , ":*" }, { "kiss" , "*KISSING*" }, { "fingerup" , "(Y)" }, { "lalala" , "(LALALA)" }, { "lamp" , ":IDEA:" },
        { "laughing" , ":d" }, { "laughing" , ":D" }, { "laughing" , "<haha>" }, { "laughing" , ":))" }, { "laughing" , ":D" },
        { "laughing" , "(??????)" }, { "laughing" , "[??????]" }, { "lips" , ":*" }, { "lips" , "*KISS*" }, { "lips" , ":-*" },
        { "listeningmusic" , "<muza>" }, { "listeningmusic" , "[:-}" }, { "lol" , ":-D" }, { "makeup" , "(MAKEUP)" },
        { "mm" , "(MM)" }, { "money" , "(CASH)" }, { "money" , "($)" }, { "moon" , "(S)" }, { "laughing" , "(LOL)" },
        { "hello" , "(WAVE)" }, { "music" , "(MUSIC)" }, { "music" , "[:-}" }, { "nerd" , "8-|" }, { "ninja" , "(J)" },
        { "ninja" , "(NINJA)" }, { "nothingtosay" , ":-$" }, { "ok" , "<okok>" }, { "on_phone" , ":)]" }, { "party" , "<:-P" },
        { "party" , "*DANCE*" }, { "party" , "<:O)" }, { "party" , "(PARTY)" }, { "party" , "<:-P" }, { "party" , "*party*" },
        { "party" , ":party:" }, { "party" , "<:-P" }, { "phone" , "(MP)" }, { "pizza" , "(PI)" }, { "pizza" , "(??????)" },
        { "pizza" , "(PL)" }, { "punch" , "(PUNCH)" }, { "rain" , ":RAIN:" }, { "rofl" , ":D" }, { "rofl" , "(ROTFL)" },
        { "rofl" , "=))" }, { "rofl" , ":]" }, { "rofl" , "(??????)" }, { "rofl" , "(ROFL)" }, { "rollig_eyes" , "8-|" },
        { "rose" , "@}->--" }, { "rose" , "(f)" }, { "rose" , "(F)" }, { "rose" , "<kwiatek>" }, { "sad" , ":[" },
        { "party" , "<:-P" }, { "sad" , "*WORRIED*" }, { "rose" , "(F)" }, { "sad" , "*SIDEFROWN*" }, { "sad" , "[??????]" },
        { "sad" , ":-(" }, { "shake" , "(SHAKE)" }, { "sick" , ":&" }, { "silent" , ":-#" }, { "skype" , "(SKYPE)" },
        { "fingerscrossed" , "(??????)" }, { "sleepy" , "|-)" }, { "sleepy" , "*sleep*" }, { "sleepy" , "I-)" },
        { "smile" , ":]" }, { "smile" , ":-)" }, { "party" , "<:O)" }, { "party" , "<O)" }, { "star" , "(*)" }, { "star" , ":STAR:" },
        { "straight" , ":-|" }, { "stress" , "<stres>" }, { "straight" , ":-|" }, { "straight" , ":-|" }, { "straight" , ":|" },
        { "sun" , "(#)" }, { "sun" , ":sonne:" }, { "sunglasses" , ":brille:" }, { "surprised" , "=-O" }, { "surprised" , ":-o" },
        { "surprised" , "[??????]" }, { "surprised" , "O_O" }, { "princess" , ":}" }, { "surprised" , ":o" },
        { "heart" , "(???)" }, { "laughing" , ":D" }, { "surprised" , ":O" }, { "surprised" , ":-O" }, { "talk" , "(??????)" },
        { "talk" , "(TALK)" }, { "talk_hand" , "=;" }, { "rose" , "@}->--" }, { "thinking" , "*-)" }, { "thinking" , ":-?" },
        { "thinking" , "(THINK)" }, { "laughing" , "*BIGSMILE*" }, { "curious" , "^o)" }, { "rain" , "(RAIN)" },
        { "thinking" , "<mysli>" }, { "thinking" , "[??????]" }, { "drooling" , "(???)" }, { "thinking" , ":?" },
        { "thumbsup" , "*THUMBS UP*" }, { "thinking" , "(DT)" }, { "happy" , ":)" }, { "timeout" , ":-T" }, { "tmi" , "(TMI)" },
        { "rose" , "(F)" }, { "straight" , ":-/" }, { "sad" , ":(" }, { "tongueout" , ":p" }, { "tongueout" , ":-P" },
        { "tongueout" , ":P" }, { "tongueout" , "=P" }, { "tongueout" , ">:P" }, { "tongueout" , "(??????)" },
        { "tongueout" , "*TONGUE*" }, { "smirk" , "(SMIRK)" }, { "sad" , ":{" }, { "inlove" , ":x" }, { "sad" , "(??????)" },
        { "tumbleweed" , "(TUMBLEWEED)" }, { "vampire" , ":[" }, { "lips" , "(???)" }, { "veryhappy" , ":D" },
        { "happy" , "[??????]" }, { "wait" , ":WAIT:" }, { "wait" , "(WAIT)" }, { "mm" , "(??????)" }, { "waiting" , ":-W" },
        { "wasntme" , "^#(^" }, { "wasntme" , "(??????)" }, { "sleepy" , "(??????)" }, { "wasntme" , "8-)" },
        { "wasntme" , "(WASNTME)" }, { "wet" , ":WET:" }, { "whew" , "(WHEW)" }, { "whew" , "(???)" },
        { "surprised" , "(??????)" }, { "whew" , "#:-S" }, { "whew" , "#-O" }, { "wince" , ">.<" }, { "sleepy" , "[???]" },
        { "cantchat" , "[??????]" }, { "silent" , "[???]" }, { "sick" , "[??????]" }, { "straight" , "*STRAIGHT*" },
        { "smug" , ":->" }, { "rofl" , "[??????]" }, { "sun" , ":SUN:" }, { "smirk" , "^O)" }, { "wink" , ";)" }, { "wink" , ";-)" },
        { "wink" , "(??????)" }, { "smile" , "=)" }, { "smile" , ":)" }, { "teeth" , "8o|" }, { "stop" , "*STOP*" },
        { "sleepy" , "|-(" }, { "sad" , "[??????]" }, { "sleepy" , "|-)" }, { "silent" , ":-$" }, { "sigh" , ":-<" },
        { "sick" , "(??????)" }, { "naughty" , ">:)" }, { "crying" , "[???]" }, { "shake" , "(???)" }, { "rock_on" , "\\M/" },
        { "sad" , "=(" }, { "rofl" , "<rotfl>" }, { "wasntme" , "(CH)" }, { "wait" , "(BRB)" }, { "punch" , "*|" },
        { "wink" , "[??????]" }, { "wits_end" , "~X(" }, { "puke" , "(PUKE)" }, { "puke" , ":-&" }, { "puke" , "(???)" },
        { "sun" , "(SUN)" }, { "heart" , "[???]" }, { "wink" , "*WINK*" }, { "wits_end" , "(MD)" }, { "wondering" , ":^)" },
        { "worried" , ":-S" }, { "wondering" , "(TR)" }, { "nod" , "(NOD)" }, { "worried" , ":S" }, { "worried" , "*FRAZZLED*" },
        { "surprised" , "=O" }, { "nail_biting" , "(HU)" }, { "nail_biting" , ":-SS" }, { "surprised" , "*SCARED*" },
        { "money" , ":MONEY:" }, { "music" , "(NT)" }, { "mad" , ":-\\" }, { "inlove" , "[??????]" }, { "inlove" , "*love*" },
        { "moon" , ":MOON:" }, { "loser" , "L-)" }, { "lips" , "(K)" }, { "worried" , "(WORRY)" }, { "party" , "*DANCE*" },
        { "liar" , ":^O" }, { "worried" , ";-(" }, { "laughing" , "=D" }, { "laughing" , ":-D" }, { "laughing" , "*LAUGH*" },
        { "laughing" , "*JOKINGLY*" }, { "yawn" , ":-@" }, { "yawn" , "(???)" }, { "yawn" , "(YAWN)" }, { "worried" , ":s" },
        { "rose" , "*flower*" }, { "yawn" , "|-)" }, { "yawn" , "*YAWN*" }
    };

    /**
     * Returned for '$' by getSmileToDescByTransport. Unlike most smile_desc_* tables, its codes
     * are not arranged by length: the two-character ":\\" comes first and the six-character
     * "*YAWN*" last. The same code can again appear under several descriptions.
     */
    private static String[][] smile_desc_ALL = {
        { "ablush" , ":\\" }, { "ablush" , ":-$" }, { "ablush" , ":-[" }, { "ablush" , "(BLUSH)" }, { "ablush" , ":$" }, { "ablush" , "*BLUSH*" }, { "ablush" , "[??????]" }, { "alien" , ":8)" },
        { "alien" , ":alien:" }, { "amused" , ":)" }, { "amused" , ":-)" }, { "amused" , "*HAPPY*" }, { "amused" , "(??????)" },
        { "angel" , "O:-)" }, { "angel" , "(A)" }, { "angel" , "O:)" }, { "angel" , "(ANGEL)" }, { "angel" , "(??????)" },
        { "angel" , "o:-)" }, { "angel" , ":engel:" }, { "angry" , "X-(" }, { "angry" , "X-)" }, { "angry" , "X(" },
        { "angry" , "8OI" }, { "angry" , ">:-)" }, { "angry" , ">:-O" }, { "angry" , ">:O" }, { "angry" , ">:(" },
        { "angry" , "X-(" }, { "angry" , "X(" }, { "angry" , "x-(" }, { "angry" , ":@" }, { "angry" , "(ANGRY)" },
        { "angry" , "*MAD*" }, { "angry" , "(??????)" }, { "angry" , "*angry*" }, { "angry" , "[???]" }, { "angry" , ":[" },
        { "angry" , "x(" }, { "annoyed" , "(SR)" }, { "annoyed" , ":-@" }, { "annoyed" , ":-|" }, { "annoyed" , ":-\\" },
        { "annoyed" , "8-)" }, { "awarmsmile" , "(h)" }, { "badill" , "(:|" }, { "badill" , "+O(" }, { "badill" , ":-&" },
        { "badill" , "(SWEAT)" }, { "bandit" , "(BANDIT)" }, { "baring_teeth" , "8O|" }, { "bayan" , "[:]||[:]" },
        { "beer" , "*BEER*" }, { "beer" , "(B)" }, { "beer" , "|~|D" }, { "beer" , "(BEER)" }, { "beer" , "*beer*" },
        { "clock" , "[???]" }, { "blinking" , ";-)" }, { "blushing" , ":-[" }, { "blushing" , ":\">" }, { "blushing" , ":*>" },
        { "bomb" , "@=" }, { "bored" , ":|" }, { "bow" , "(BOW)" }, { "broken_heart" , "=((" }, { "broken_heart" , "(U)" },
        { "broken_heart" , ":BROKENHEART:" }, { "broken_heart" , "</3" }, { "broken_heart" , "(u)" }, { "cake" , "(^)" },
        { "cake" , ":CAKE:" }, { "cake" , "[??????]" }, { "cake" , ":torte:" }, { "cake" , "(^)" }, { "call" , ":-C" },
        { "call" , ":TELEPHONE:" }, { "call" , "(CALL)" }, { "cantchat" , ":-X" }, { "cheeky" , ":p" },
        { "chuckle" , "(CHUCKLE)" }, { "chuckle" , "(??????)" }, { "chuckle" , "[??????]" }, { "clap" , "=D>" },
        { "clap" , "(CLAP)" }, { "clever" , ":-B" }, { "clever" , "8-)" }, { "clever" , "8)" }, { "clever" , "B-)" },
        { "clever" , "B)" }, { "clever" , "8-|" }, { "clever" , "(NERD)" }, { "clever" , "*GEEK*" }, { "clever" , "*NERD*" },
        { "clever" , "(?????????)" }, { "clock" , "(O)" }, { "clock" , "(o)" }, { "clown" , ":O)" }, { "cocktail" , "(D)" },
        { "cocktail" , ")-|" }, { "coffee" , "(CC)" }, { "coffee" , ":COFFEE:" }, { "coffee" , "(c)" }, { "coffee" , ":tasse:" },
        { "cold" , ":COLD:" }, { "confidentiality" , ":-#" }, { "confused" , ":-/" }, { "confused" , "O_O" },
        { "confused" , "o.O" }, { "confused" , "O.o" }, { "confused" , ":-\\" }, { "confused" , ":/" }, { "confused" , ":-/" },
        { "confused" , ":h??:" }, { "cool" , "B-)" }, { "cool" , "8-)" }, { "cool" , "(H)" }, { "cool" , "[???]" },
        { "cool" , "8-|" }, { "cool" , "8|" }, { "cool" , "B-|" }, { "cool" , "B|" }, { "cool" , "(H)" }, { "cool" , "(???)" },
        { "cool" , "b)" }, { "cool" , "8)" }, { "cowboy" , "<):)" }, { "crying" , ":((" }, { "crying" , ":'(" },
        { "crying" , ":'-(" }, { "crying" , ";(" }, { "crying" , "*CRYING*" }, { "crying" , ";(" }, { "dance" , "(DANCE)" },
        { "dance" , "\\O/" }, { "day_dreaming" , "8->" }, { "devil" , "(6)" }, { "devil" , ">:)" }, { "devil" , ">:-)" },
        { "devil" , "]:->" }, { "devil" , "3:-)" }, { "devil" , "3:)" }, { "devil" , "}:)" }, { "devil" , "(6)" },
        { "devil" , "(DEVIL)" }, { "devil" , "*DEVIL*" }, { "devil" , ":teufel:" }, { "disappointed" , ":-$" },
        { "disappointed" , ":|" }, { "disappointed" , "[??????]" }, { "disgust" , ":S" }, { "doh" , "(???)" }, { "doh" , "(DOH)" },
        { "donotchat" , ":X" }, { "donotchat" , ":-X" }, { "donotchat" , "(??????)" }, { "donotchat" , "[-(" },
        { "donotchat" , ":-#" }, { "donotchat" , "<milczek>" }, { "crying" , "(???)" }, { "dont_see" , "X_X" },
        { "drinking" , "*DRINK*" }, { "drooling" , "=P~" }, { "dull" , "|-(" }, { "dull" , "8-}" }, { "dull" , "(???)" },
        { "dull" , ":^)" }, { "earth" , ":EARTH:" }, { "email" , "(E)" }, { "emo" , "(EMO)" }, { "emo" , ":emo:" },
        { "envy" , "(V)" }, { "envy" , "(ENVY)" }, { "evil" , "^O)" }, { "evil" , "(SC" }, { "eyebrow" , "/:)" },
        { "eyebrow" , "*-)" }, { "eyelashes" , ";;)" }, { "eyeroll" , "8-)" }, { "facepalm" , "(FACEPALM)" },
        { "fallingasleep" , "*TIRED*" }, { "fingerdown" , ":-Q" }, { "fingerdown" , "(N)" }, { "fingerdown" , "(-1)" },
        { "cool" , "B-)" }, { "fingerdown" , "*THUMBS DOWN*" }, { "fingerdown" , "(N)" }, { "fingerdown" , "[???]" },
        { "fingerscrossed" , "(YN)" }, { "fingerup" , ":-BD" }, { "fingerup" , "(Y)" }, { "fingerup" , "(+1)" },
        { "fingerup" , "*THUMBS UP*" }, { "fingerup" , "(y)" }, { "fingerup" , "[???]" }, { "flex" , "(FLEX)" },
        { "flirt_male" , "(?????????)" }, { "email" , "(E)" }, { "flirt_male" , "(FM)" }, { "fool" , ":b" },
        { "freezing" , ":'|" }, { "ghost" , "(BOO)" }, { "giggling" , ":hihi:" }, { "fingerup" , "(y)" }, { "sick" , ":-!" },
        { "groucho" , "(JK)" }, { "handshake" , "(HANDSHAKE)" }, { "happy" , "(HAPPY)" }, { "happy" , "(FR)" }, { "happy" , ":)" },
        { "heart" , "(H)" }, { "heart" , "*HEART*" }, { "heart" , "<3" }, { "evil" , "]:)" }, { "heart" , "<3" },
        { "heart" , "(INLOVE)" }, { "heart" , "(L)" }, { "heart" , ":herz:" }, { "heart" , "(I)" },
        { "broken_heart" , ":herzlos:" }, { "heidy" , "(HEIDY)" }, { "hello" , "B-)" }, { "hello" , "(H)" }, { "film" , "(~)" },
        { "hello" , ":-H" }, { "hello" , "8-)" }, { "highfive" , "(HIGHFIVE)" }, { "hmm" , ":hmm:" }, { "fingerdown" , "(N)" },
        { "hug" , "(HUG)" }, { "hug" , ">:D<" }, { "hug" , ":umarmung:" }, { "hurry" , ":!!" }, { "hurry" , "(WAITING)" },
        { "hypnotized" , "@-)" }, { "hypnotized" , "-)" }, { "confused" , ":/" }, { "inlove" , ":]" }, { "inlove" , ":X" },
        { "inlove" , "*IN LOVE*" }, { "inlove" , "(LO)" }, { "inlove" , "<3" }, { "inlove" , ":x" }, { "kiss" , "(FF)" },
        { "kiss" , ":kuss:" }, { "kiss" , ":-*" }, { "kiss" , "[??????]" }, { "kiss" , "<buziak>" }, { "kiss" , ":-{}" },
        { "kiss" , ":*" }, { "kiss" , "*KISSING*" }, { "fingerup" , "(Y)" }, { "lalala" , "(LALALA)" }, { "lamp" , ":IDEA:" },
        { "laughing" , ":d" }, { "laughing" , ":D" }, { "laughing" , "<haha>" }, { "laughing" , ":))" }, { "laughing" , ":D" },
        { "laughing" , "(??????)" }, { "laughing" , "[??????]" }, { "lips" , ":*" }, { "lips" , "*KISS*" }, { "lips" , ":-*" },
        { "listeningmusic" , "<muza>" }, { "listeningmusic" , "[:-}" }, { "lol" , ":-D" }, { "makeup" , "(MAKEUP)" },
        { "mm" , "(MM)" }, { "money" , "(CASH)" }, { "money" , "($)" }, { "moon" , "(S)" }, { "laughing" , "(LOL)" },
        { "hello" , "(WAVE)" }, { "music" , "(MUSIC)" }, { "music" , "[:-}" }, { "nerd" , "8-|" }, { "ninja" , "(J)" },
        { "ninja" , "(NINJA)" }, { "nothingtosay" , ":-$" }, { "ok" , "<okok>" }, { "on_phone" , ":)]" }, { "party" , "<:-P" },
        { "party" , "*DANCE*" }, { "party" , "<:O)" }, { "party" , "(PARTY)" }, { "party" , "<:-P" }, { "party" , "*party*" },
        { "party" , ":party:" }, { "party" , "<:-P" }, { "phone" , "(MP)" }, { "pizza" , "(PI)" }, { "pizza" , "(??????)" },
        { "pizza" , "(PL)" }, { "punch" , "(PUNCH)" }, { "rain" , ":RAIN:" }, { "rofl" , ":D" }, { "rofl" , "(ROTFL)" },
        { "rofl" , "=))" }, { "rofl" , ":]" }, { "rofl" , "(??????)" }, { "rofl" , "(ROFL)" }, { "rollig_eyes" , "8-|" },
        { "rose" , "@}->--" }, { "rose" , "(f)" }, { "rose" , "(F)" }, { "rose" , "<kwiatek>" }, { "sad" , ":[" },
        { "party" , "<:-P" }, { "sad" , "*WORRIED*" }, { "rose" , "(F)" }, { "sad" , "*SIDEFROWN*" }, { "sad" , "[??????]" },
        { "sad" , ":-(" }, { "shake" , "(SHAKE)" }, { "sick" , ":&" }, { "silent" , ":-#" }, { "skype" , "(SKYPE)" },
        { "fingerscrossed" , "(??????)" }, { "sleepy" , "|-)" }, { "sleepy" , "*sleep*" }, { "sleepy" , "I-)" },
        { "smile" , ":]" }, { "smile" , ":-)" }, { "party" , "<:O)" }, { "party" , "<O)" }, { "star" , "(*)" }, { "star" , ":STAR:" },
        { "straight" , ":-|" }, { "stress" , "<stres>" }, { "straight" , ":-|" }, { "straight" , ":-|" }, { "straight" , ":|" },
        { "sun" , "(#)" }, { "sun" , ":sonne:" }, { "sunglasses" , ":brille:" }, { "surprised" , "=-O" }, { "surprised" , ":-o" },
        { "surprised" , "[??????]" }, { "surprised" , "O_O" }, { "princess" , ":}" }, { "surprised" , ":o" },
        { "heart" , "(???)" }, { "laughing" , ":D" }, { "surprised" , ":O" }, { "surprised" , ":-O" }, { "talk" , "(??????)" },
        { "talk" , "(TALK)" }, { "talk_hand" , "=;" }, { "rose" , "@}->--" }, { "thinking" , "*-)" }, { "thinking" , ":-?" },
        { "thinking" , "(THINK)" }, { "laughing" , "*BIGSMILE*" }, { "curious" , "^o)" }, { "rain" , "(RAIN)" },
        { "thinking" , "<mysli>" }, { "thinking" , "[??????]" }, { "drooling" , "(???)" }, { "thinking" , ":?" },
        { "thumbsup" , "*THUMBS UP*" }, { "thinking" , "(DT)" }, { "happy" , ":)" }, { "timeout" , ":-T" }, { "tmi" , "(TMI)" },
        { "rose" , "(F)" }, { "straight" , ":-/" }, { "sad" , ":(" }, { "tongueout" , ":p" }, { "tongueout" , ":-P" },
        { "tongueout" , ":P" }, { "tongueout" , "=P" }, { "tongueout" , ">:P" }, { "tongueout" , "(??????)" },
        { "tongueout" , "*TONGUE*" }, { "smirk" , "(SMIRK)" }, { "sad" , ":{" }, { "inlove" , ":x" }, { "sad" , "(??????)" },
        { "tumbleweed" , "(TUMBLEWEED)" }, { "vampire" , ":[" }, { "lips" , "(???)" }, { "veryhappy" , ":D" },
        { "happy" , "[??????]" }, { "wait" , ":WAIT:" }, { "wait" , "(WAIT)" }, { "mm" , "(??????)" }, { "waiting" , ":-W" },
        { "wasntme" , "^#(^" }, { "wasntme" , "(??????)" }, { "sleepy" , "(??????)" }, { "wasntme" , "8-)" },
        { "wasntme" , "(WASNTME)" }, { "wet" , ":WET:" }, { "whew" , "(WHEW)" }, { "whew" , "(???)" },
        { "surprised" , "(??????)" }, { "whew" , "#:-S" }, { "whew" , "#-O" }, { "wince" , ">.<" }, { "sleepy" , "[???]" },
        { "cantchat" , "[??????]" }, { "silent" , "[???]" }, { "sick" , "[??????]" }, { "straight" , "*STRAIGHT*" },
        { "smug" , ":->" }, { "rofl" , "[??????]" }, { "sun" , ":SUN:" }, { "smirk" , "^O)" }, { "wink" , ";)" }, { "wink" , ";-)" },
        { "wink" , "(??????)" }, { "smile" , "=)" }, { "smile" , ":)" }, { "teeth" , "8o|" }, { "stop" , "*STOP*" },
        { "sleepy" , "|-(" }, { "sad" , "[??????]" }, { "sleepy" , "|-)" }, { "silent" , ":-$" }, { "sigh" , ":-<" },
        { "sick" , "(??????)" }, { "naughty" , ">:)" }, { "crying" , "[???]" }, { "shake" , "(???)" }, { "rock_on" , "\\M/" },
        { "sad" , "=(" }, { "rofl" , "<rotfl>" }, { "wasntme" , "(CH)" }, { "wait" , "(BRB)" }, { "punch" , "*|" },
        { "wink" , "[??????]" }, { "wits_end" , "~X(" }, { "puke" , "(PUKE)" }, { "puke" , ":-&" }, { "puke" , "(???)" },
        { "sun" , "(SUN)" }, { "heart" , "[???]" }, { "wink" , "*WINK*" }, { "wits_end" , "(MD)" }, { "wondering" , ":^)" },
        { "worried" , ":-S" }, { "wondering" , "(TR)" }, { "nod" , "(NOD)" }, { "worried" , ":S" }, { "worried" , "*FRAZZLED*" },
        { "surprised" , "=O" }, { "nail_biting" , "(HU)" }, { "nail_biting" , ":-SS" }, { "surprised" , "*SCARED*" },
        { "money" , ":MONEY:" }, { "music" , "(NT)" }, { "mad" , ":-\\" }, { "inlove" , "[??????]" }, { "inlove" , "*love*" },
        { "moon" , ":MOON:" }, { "loser" , "L-)" }, { "lips" , "(K)" }, { "worried" , "(WORRY)" }, { "party" , "*DANCE*" },
        { "liar" , ":^O" }, { "worried" , ";-(" }, { "laughing" , "=D" }, { "laughing" , ":-D" }, { "laughing" , "*LAUGH*" },
        { "laughing" , "*JOKINGLY*" }, { "yawn" , ":-@" }, { "yawn" , "(???)" }, { "yawn" , "(YAWN)" }, { "worried" , ":s" },
        { "rose" , "*flower*" }, { "yawn" , "|-)" }, { "yawn" , "*YAWN*" }
    };

    /**
     * Rows are { display name, code } and are stored under "RAGE_FACES" in both maps, so both
     * getters return this one array for '#'. Each code is a key of the URL table that
     * loadRageFacesUrlMaping fills, and each display name is a key of fillResources, with exact
     * case and punctuation: "You Don't Say?" pairs with "*you_dont_say?*", and both lookups need
     * that spelling letter for letter. Adding a face takes a row here, a URL entry and a
     * fillResources entry.
     */
    private static String[][]  ragefaces = { {"True Story", "*true_story*"},{"Troll Face" , "*troll_face*"},{"gasp" , "*gasp*"},{"Scared Yao" , "*scared_yao*"},{"Cuteness Overload" , "*cuteness_overload*"},{"Lol" , "*lol*"},{"Smile" , "*smile*"},{"Jackie Chan" , "*jackie_chan*"},{"Trololol" , "*trololol*"},{"Are You Kidding?" , "*are_you_kidding*"},{"Not Bad" , "*not_bad*"},{"Epic Win" , "*epic_win*"},{"F_ck Yeah" , "*f_ck_yeah*"},{"Dark Stare" , "*dark_stare*"},{"Forever Alone" , "*forever_alone*"},{"Y U NO" , "*Y_U_NO*"},{"Desk Flip" , "*desk_flip*"},{"No" , "*NO*"},{"Kitteh Smile" , "*kitteh_smile*"},{"Mother Of God" , "*mother_of_god*"},{"Dude Come On" , "*dude_come_on*"},{"You Don't Say?" , "*you_dont_say?*"},{"GTFO" , "*GTFO*"},{"Poker Face" , "*poker_face*"},{"Sweet Jesus" , "*sweet_jesus*"},{"Sad" , "*sad*"},{"Hmm..." , "*hmm...*"},{"Very Happy" , "*very_happy*"},{"OMG" , "*OMG*"},{"Freddie Mercury" , "*freddie_mercury*"},{"Whyyyyy" , "*Whyyyyy*"},{"FFFFUUUU" , "*FFFFUUUU*"},{"Derpina" , "*Derpina*"},{"Sad Crying" , "*sad_crying*"},{"All The Things" , "*all_the_things*"},{"Questioning" , "*questioning*"},{"Okay" , "*Okay*"},{"Oh God Why" , "*oh_god_why*"},{"Feel Like A Sir" , "*feel_like_a_sir*"}};
    
}
