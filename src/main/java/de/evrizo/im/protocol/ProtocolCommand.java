/*
 * Holds one protocol command: a name checked against a fixed list, plus a table of named
 * parameters. The constructor hands the string to CommandParser, which calls back setName and
 * setParam(String, String). setParam converts each raw value to Byte, Integer, Boolean or String
 * according to fixed name lists, and the typed getters cast back to those types, so a getter works
 * only for a parameter stored under the matching type. toString rebuilds the wire form through
 * escape and masks the text of Msg commands unless private logging is enabled. Static helpers
 * hex-encode strings and XOR them with a repeating key.
 */
package de.evrizo.im.protocol;

import de.evrizo.im.base.IMplusApp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Protocol command, parsed from its string representation.
 *
 * The String representation of the command looks like this:
 * 
 * name param1(value1) ... paramN(valueN)
 */
public class ProtocolCommand {
    private static final String PARSER_MESSAGE_1 = "Invalid command name: ";
    private static final String PARSER_MESSAGE_2 = "Unsupported param name: ";
    private static final String PARSER_MESSAGE_3 = "Parametr not set: paramName=";

    /**
     * Maps 0..15 to an uppercase hex digit for wordToHex.
     */
    private static char hexDigit[] = {'0', '1', '2', '3', '4', '5', '6', '7','8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    // A list of all commands in the protocol
    private String[] names = { "Id", "Transp", "Auth", "Cle", "St", "Msg", "Err", "Fail", "Nop",
            "Rdr", "Rem", "UpdAvail", "AReq", "ARes", "SrvInfo", "AvatarHash", "AvatarReq",
            "AvatarReady", "GoTo", "Params", "Feature", "SrvInfo", "DlgSync", "Join", "Bye",
            "Chat", "Typing", "CleHash", "UserInfo", "RegAck", "MsgStatus", "MsgAck", "UnregAck",
            "Alert", "ReqSyncCL", "Invite", "Proxy", "SetKeyAck", "SetKey", "KeyHash"};

    // The name of this command
    private String _commandName = null;
    // The list of parameter objects
    private Hashtable<String, Object> _params = new Hashtable<String, Object>();

    /**
     * Shared by every toStringPrivateInfo call on this instance: cleared, refilled, then copied
     * out with toString().
     */
    private StringBuilder toStringBuf = new StringBuilder(0);

    /**
     * Parses cmd at once. Syntax errors throw from the parser, but an unknown name is only logged
     * by CommandParser.parse, so getName then returns null.
     */
    public ProtocolCommand(String cmd) throws RuntimeException {
        CommandParser parser = new CommandParser(cmd, this);
        parser.parse();
    }

    /**
     * Accepts only exact, case-sensitive matches in names, so "msg" is rejected even though "Msg"
     * is listed.
     */
    public void setName(String name) {
        if (!known(name)) {
            throw new IllegalArgumentException(PARSER_MESSAGE_1 + name);
        }
        _commandName = name;
    }

    public String getName() {
        return _commandName;
    }

    /**
     * Each char becomes four hex digits, so the output is four times the input length; "Hi" gives
     * "00480069".
     */
    public static String stringToHex(String s) {
        StringBuilder result = new StringBuilder("");
        for (int i = 0; i < s.length(); i++) {
            result.append(wordToHex((int)s.charAt(i)));
        }
        return result.toString();
    }

    /**
     * Splits c into four base-16 digits, most significant first; 65 gives 0, 0, 4, 1, which is
     * "0041". c must lie in 0..65535, the range of a char, for the first index to stay within
     * hexDigit.
     */
    public static String wordToHex(int c) {
        int n = c;
        char d1 = hexDigit[n / 4096]; n = n % 4096;
        char d2 = hexDigit[n / 256];  n = n % 256;
        char d3 = hexDigit[n / 16];   n = n % 16;
        char d4 = hexDigit[n];
        return "" + d1 + d2 + d3 + d4;
    }

    /**
     * XORs each char with the key, cycling through it; with code "ab" and a five-char msg the key
     * indexes run 0, 1, 0, 1, 0. Calling xor again with the same code restores msg. An empty code
     * is rejected, and an empty msg gives "".
     */
    public static String xor(String msg, String code) throws IllegalArgumentException {
        int msgLen = msg.length();
        int codeLen = code.length();
        if (codeLen < 1) {
            throw new IllegalArgumentException("'code' can't be empty string");
        }
        int codeIndex = 0;
        StringBuilder result = new StringBuilder(msgLen);
        for(int i = 0; i < msgLen; i++) {
            result.append((char)(msg.charAt(i) ^ code.charAt(codeIndex)));
            codeIndex = (codeIndex + 1) % codeLen;
        }
        return result.toString();
    }

    /**
     * Inverts the unescaping in CommandParser.parseParamValue, so escaping a value and then
     * parsing it gives the value back; '|' is written as \l. A null or empty string is returned
     * unchanged.
     */
    public static String escape(String s) {
        if (!StringUtils.isEmpty(s)) {
            int len = s.length();
            StringBuilder result = new StringBuilder(len);
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                switch (c) {
                    case ')':  result.append("\\)"); break;
                    case '(':  result.append("\\("); break;
                    case '|':  result.append("\\l"); break;
                    case '\r': result.append("\\r"); break;
                    case '\n': result.append("\\n"); break;
                    case '\\': result.append("\\\\"); break;
                    default:   result.append(c);
                }
            }
            s = result.toString();
        }
        return s;
    }

    /**
     * Names whose values setParam(String, String) stores as Integer, for later reading with
     * getIntParam.
     */
    private boolean isIntParam(String name) {
        return "prt".equals(name) ||
               "cnwdt".equals(name) ||
               "cnhgt".equals(name) ||
               "clrs".equals(name) ||
               "ulevel".equals(name) ||
               "ecount".equals(name) ||
               "status".equals(name) ||
               "smsid".equals(name) ||
               "credits".equals(name) ||
               "size".equals(name);
    }

    private boolean isBooleanParam(String name) {
        return "emu".equals(name) ||
               "plug".equals(name) ||
               "end".equals(name) ||
               "isbot".equals(name) ||
               "auth".equals(name) ||
               "direction".equals(name) ||
               "stop".equals(name);
    }

    /**
     * Parsed with Byte.parseByte, so a value outside -128..127 fails.
     */
    private boolean isByteParam(String name) {
        return "code".equals(name);
    }

    /**
     * Matches no name, so setParam never stores a Character.
     */
    private boolean isCharParam(String name) {
        return false;
    }

    private boolean isStringParam(final String name) {
        return "id".equals(name)     ||
               "nick".equals(name)   ||
               "lgn".equals(name)    ||
               "ver".equals(name)    ||
               "text".equals(name)   ||
               "pwd".equals(name)    ||
               "prop".equals(name)   ||
               "trlst".equals(name)  ||
               "hst".equals(name)    ||
               "desc".equals(name)   ||
               "msg".equals(name)    ||
               "plt".equals(name)    ||
               "prf".equals(name)    ||
               "enc".equals(name)    ||
               "loc".equals(name)    ||
               "conf".equals(name)   ||
               "cmd".equals(name)    ||
               "st".equals(name)     ||
               "rsn".equals(name)    ||
               "inst".equals(name)   ||
               "sid".equals(name)    ||
               "ip".equals(name)     ||
               "port".equals(name)   ||
               "image".equals(name)  ||
               "msgId".equals(name)  ||
               "grpid".equals(name)  ||
               "grpids".equals(name) ||
               "dlgid".equals(name)  ||
               "cversion".equals(name) ||
               "clehash".equals(name) ||
               "uurl".equals(name) ||
               "unote".equals(name) ||
               "uversion".equals(name) ||
               "psm".equals(name) ||
               "timeUTC".equals(name) ||
               "hash".equals(name) ||
               "sessionKey".equals(name) ||
               "extOpts".equals(name) ||
               "displayName".equals(name) ||
               "tr".equals(name) ||
               "conn".equals(name) ||
               "url".equals(name);
    }

    /**
     * Stores value without conversion. Java chooses this overload only when the argument's static
     * type is not String. Hashtable refuses null, so a null name or value throws
     * NullPointerException.
     */
    public void setParam(String name, Object value) {
        _params.put(name, value);
    }

    /**
     * Chooses the type from the name lists in this order. A name in no list falls through and is
     * kept as a string, as with "id2" or "time". A boolean is true only for exactly "true". A
     * failed number conversion, such as size(abc) or code(300), is rethrown as a RuntimeException
     * with n=0 because the position is not known here.
     */
    public void setParam(String name, String value) throws RuntimeException {
        try {
            if (isByteParam(name)) {
                _params.put(name, Byte.parseByte(value));
            } else if (isIntParam(name)) {
                _params.put(name, Integer.valueOf(value));
            } else if (isStringParam(name)) {
                _params.put(name, value);
            } else if (isCharParam(name)) {
                _params.put(name, value.charAt(0));
            } else if (isBooleanParam(name)) {
                _params.put(name, value.equals("true") ? Boolean.TRUE : Boolean.FALSE);
            } else {
                _params.put(name, value);
            }
        } catch (NumberFormatException e) {
            throw new RuntimeException(value + "; n=0");
        }
    }

    public Object getParam(String name) {
        return _params.get(name);
    }

    public String toString() {
        return toStringPrivateInfo(IMplusApp.loggingWithPrivateDataEnabled);
    }

    /**
     * Follows Hashtable iteration order, not parse order, so parameters may come out in a
     * different order than they went in. A masked value shows only its string's hashCode, so equal
     * texts can be matched in logs without being shown; intern does not change the hash. Other
     * values go through escape so the output can be parsed again.
     */
    public String toStringPrivateInfo(boolean includePrivateInfo) {
        Iterator<Map.Entry<String, Object>> it = _params.entrySet().iterator();
        toStringBuf.setLength(0);
        toStringBuf.append(_commandName);
        while(it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            String name = entry.getKey();
            Object value = entry.getValue();
            toStringBuf.append(" ").append(name).append("(");
            if (!includePrivateInfo && isPrivateSensitiveParam(name)) {
                toStringBuf.append("*hidden:"+(value == null ? 0 :  value.toString().intern().hashCode())+"*");
            } else {
                toStringBuf.append(escape(value.toString()));
            }
            toStringBuf.append(")");
        }
        return toStringBuf.toString();
    }

    /**
     * Only the 'text' param of a Msg command counts as private; both names are compared ignoring
     * case.
     */
    public boolean isPrivateSensitiveParam(String paramName) {
        return "Msg".equalsIgnoreCase(_commandName) ? "text".equalsIgnoreCase(paramName) : false;
    }

    private boolean known(final String name) {
        for (int i = 0;i < names.length;i++) {

            if (names[i].equals(name)) {

                return true;
            }
        }
        
        return false;
    }

    /**
     * True only when the key is present with a non-null value; every typed getter checks this
     * first.
     */
    public boolean hasParam(String paramName) {
        return _params.containsKey(paramName) && (_params.get(paramName) != null);
    }


    // returns the value of the 'id' parameter
    public String getId() throws IllegalArgumentException {
        return getStringParam("id");
    }


    // returns the value of the 'id2' parameter
    public String getId2() throws IllegalArgumentException {
        // 'id2' is in none of the type lists, so setParam keeps it as a string and the cast in
        // getStringParam holds.
        return getStringParam("id2");
    }


    // returns the first character of the 'tr' parameter
    public char getTr() throws IllegalArgumentException {
        return getCharParam("tr");
    }


    // returns the first character of each '|'-separated value of the 'tr' parameter
    public ArrayList<Character> getTrs() throws IllegalArgumentException {
        // split takes a regex, hence the escaped bar. Empty pieces are skipped, so "a|b||c" yields
        // [a, b, c]. Throws if tr is absent.
        ArrayList<Character> trList = new ArrayList<Character>();
        String trValue = getStringParam("tr");
        if (trValue != null && trValue.length() > 0) {
            String[] trs = trValue.split("\\|");
            for (int i = 0; i < trs.length; i++) {
                String tr = trs[i];
                if (tr != null && tr.length() > 0) {
                    trList.add(tr.charAt(0));
                }
            }
        }
        return trList;
    }


    // Returns the st (status) parameter
    public String getStStr() throws IllegalArgumentException {
        return getStringParam("st");
    }


    // Returns the conn parameter
    public String getConnStr() throws IllegalArgumentException {
        return getStringParam("conn");
    }


    // Returns the PSM parameter
    public String getPsm() throws IllegalArgumentException {
        return getStringParam("psm");
    }


    // Returns the Nick parameter
    public String getNick() throws IllegalArgumentException {
        return getStringParam("nick");
    }


    // Returns the Display Name parameter
    public String getDisplayName() throws IllegalArgumentException {
        return getStringParam("displayName");
    }


    public byte getCode() throws IllegalArgumentException {
        return getByteParam("code");
    }

    public String getText() throws IllegalArgumentException {
        return getStringParam("text");
    }

    public String getData() throws IllegalArgumentException {
        return getStringParam("data");
    }

    public String getMsg() throws IllegalArgumentException {
        return getStringParam("msg");
    }

    public String getMsgId() throws IllegalArgumentException {
        return getStringParam("msgId");
    }

    public String getDesc() throws IllegalArgumentException {
        return getStringParam("desc");
    }

    public String getRsn() throws IllegalArgumentException {
        return getStringParam("rsn");
    }

    public String getInstId() throws IllegalArgumentException {
        return getStringParam("inst");
    }

    public boolean getEnd() throws IllegalArgumentException {
        return getBooleanParam("end");
    }

    /**
     * Defaults to true when direction is absent instead of throwing.
     */
    public boolean getDirection() {
        boolean bo = hasParam("direction");
        return (bo ? getBooleanParam("direction"):true);
    }

    public String getLgn() throws IllegalArgumentException {
        return getStringParam("lgn");
    }

    public String getActorNick() throws IllegalArgumentException {
        return getStringParam("actorNick");
    }

    public String getActorId() throws IllegalArgumentException {
        return getStringParam("actorId");
    }

    public String getInfoMap() throws IllegalArgumentException {
        return getStringParam("infoMap");
    }

    /**
     * Returns 0 when 'time' is absent or not a valid long. The catch takes both getStringParam's
     * IllegalArgumentException and NumberFormatException, which extends it.
     */
    public long getTime() {
        long ltime = 0;
        try {
            String msgTime = getStringParam("time");
            ltime = Long.parseLong(msgTime);
        } catch (Exception e) {
        }
        return ltime;
    }

    public String getTimeUTC() throws IllegalArgumentException {
        return getStringParam("timeUTC");
    }

    public String getExtOpts() throws IllegalArgumentException {
        return getStringParam("extOpts");
    }

    public String getDlgID() throws IllegalArgumentException {
        return getStringParam("dlgid");
    }

    /**
     * Throws IllegalArgumentException when the param is absent. The cast throws ClassCastException
     * if setParam stored another type, as with getStringParam("size") after size(5).
     */
    public String getStringParam(String paramName) throws IllegalArgumentException {
        if (!hasParam(paramName)) {
            throw new IllegalArgumentException(PARSER_MESSAGE_3+paramName);
        }
        return (String)getParam(paramName);
    }

    private byte getByteParam(String paramName) throws IllegalArgumentException {
        if (!hasParam(paramName)) {
            throw new IllegalArgumentException(PARSER_MESSAGE_3+paramName);
        }
        return ((Byte)getParam(paramName)).byteValue();
    }

    /**
     * The value must have been stored as Integer, which setParam(String, String) does only for
     * names in isIntParam.
     */
    public int getIntParam(String paramName) throws IllegalArgumentException {
        if (!hasParam(paramName)) {
            throw new IllegalArgumentException(PARSER_MESSAGE_3+paramName);
        }
        return ((Integer)getParam(paramName)).intValue();
    }

    /**
     * Checks that paramName is present, then reads the 'tr' string and returns its first
     * character, throwing when that string is empty.
     */
    private char getCharParam(String paramName) throws IllegalArgumentException {
        if (!hasParam(paramName)) {
            throw new IllegalArgumentException(PARSER_MESSAGE_3+paramName);
        }

        String p = getStringParam("tr");

        if (p.length() <= 0) {
            throw new IllegalArgumentException(PARSER_MESSAGE_3+paramName);
        }
        return p.charAt(0);
    }

    private boolean getBooleanParam(String paramName) throws IllegalArgumentException {
        if (!hasParam(paramName)) {
            throw new IllegalArgumentException(PARSER_MESSAGE_3+paramName);
        }
        return ((Boolean)getParam(paramName)).booleanValue();
    }
    public boolean getStop() throws IllegalArgumentException {
        return getBooleanParam("stop");
    }

    /**
     * Reads the same 'st' parameter as getStStr.
     */
    public String getMsgSt(){
        return getStringParam("st");
    }


}
