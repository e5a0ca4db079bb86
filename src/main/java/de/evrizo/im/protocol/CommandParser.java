/*
 * Parses a command string, a name followed by space-separated param(value) pairs, into a
 * ProtocolCommand by moving one shared cursor, _pos, through the string. parse reads the name,
 * then alternates parseParam and skipWhiteSpace until the cursor reaches the end. parseParam
 * chains parseParamName, skip('('), parseParamValue and skip(')'), each starting where the
 * previous step stopped. Every syntax error throws a RuntimeException whose message is the whole
 * string plus the cursor position. Only the constructor sets _pos to 0, so each instance parses
 * one string once.
 */
package de.evrizo.im.protocol;

import de.evrizo.im.util.Logger;

public class CommandParser {

    // The command in string format
    private String _strCmd = null;

    // An empty command object that will be filled by the parser
    private ProtocolCommand _cmd = null;

    // The current position in the string
    private int _pos = 0;

    public CommandParser(final String strCmd, final ProtocolCommand cmd) {
        _strCmd = strCmd;
        _cmd = cmd;
        _pos = 0;
    }

    /**
     * If setName rejects the name, the error is only logged and parsing continues with the
     * parameters, leaving the command's name unset. Example: "Msg text(hi)" gives name "Msg" and
     * param text = "hi".
     */
    public void parse() throws RuntimeException {
        // First read the command's name
        try {
            _cmd.setName(parseName());
        } catch (Exception e) {
            Logger.e("Error while calling parseName() or setName() in CommandParser. ", e);
        }

        // Read the parameters
        skipWhiteSpace();
        while (!finished()) {
            parseParam();
            skipWhiteSpace();
        }
    }

    /**
     * Reads only ASCII letters, so the name ends at the first non-letter; it is empty when the
     * first character is not a letter.
     */
    public String parseName() {
        int oldPos = _pos;
        while (!finished() && isLetter(_strCmd.charAt(_pos))) {
            _pos += 1;
        }
        return _strCmd.substring(oldPos, _pos);
    }

    public void parseParam() throws RuntimeException {
        String name = parseParamName();
        skip('(');
        String value = parseParamValue();
        skip(')');
        _cmd.setParam(name, value);
    }

    /**
     * At the end of the string, charAt throws StringIndexOutOfBoundsException rather than the
     * formatted error.
     */
    public void skip(char c) throws RuntimeException {
        if (_strCmd.charAt(_pos) != c) {
            throw new RuntimeException(_strCmd + "; n=" + _pos);
        }
        _pos += 1;
    }

    /**
     * Accepts letters and digits up to '('; any other character, or reaching the end without '(',
     * throws. An immediate '(' yields an empty name.
     */
    public String parseParamName() throws RuntimeException {
        int oldPos = _pos;
        while (_strCmd.charAt(_pos) != '(') {
            if (isLetter(_strCmd.charAt(_pos)) || isNumber(_strCmd.charAt(_pos))) {
                _pos += 1;
                if (finished()) {
                    throw new RuntimeException(_strCmd + "; n=" + _pos);
                }
            } else {
                throw new RuntimeException(_strCmd + "; n=" + _pos);
            }
        }
        return _strCmd.substring(oldPos, _pos);
    }

    /**
     * Unescapes up to the first unescaped ')' and leaves _pos on it for skip(')'. \( \) \\ \l \r
     * \n become '(', ')', '\', '|', CR and LF, and any other escaped character throws. Example:
     * a\lb\) becomes "a|b)". Reaching the end before ')' throws.
     */
    public String parseParamValue() throws RuntimeException {
        StringBuilder value = new StringBuilder(200);
        if (finished()) {
            throw new RuntimeException(_strCmd + "; n=" + _pos);
        }

        while (_strCmd.charAt(_pos) != ')') {
            char c = _strCmd.charAt(_pos);

            if (c == '\\') {
                _pos += 1;
                if (finished()) {
                    throw new RuntimeException(_strCmd + "; n=" + _pos);
                }
                
                switch (_strCmd.charAt(_pos)) {
                    case '(':  value.append('(');  break;
                    case ')':  value.append(')');  break;
                    case '\\': value.append('\\'); break;
                    case 'l':  value.append('|');  break;
                    case 'r':  value.append('\r'); break;
                    case 'n':  value.append('\n'); break;
                    default: throw new RuntimeException(_strCmd + "; n=" + _pos);
                }
            } else {
                value.append(c);
            }
            
            _pos += 1;
            if (finished()) {
                throw new RuntimeException(_strCmd + "; n=" + _pos);
            }
        }
        
        return value.toString();
    }

    /**
     * Requires at least one space unless at the end, then skips every consecutive space; only ' '
     * counts, so a tab throws.
     */
    public void skipWhiteSpace() throws RuntimeException {
        if (!finished() && !isWhitespace(_strCmd.charAt(_pos))) {
            throw new RuntimeException(_strCmd + "; n=" + _pos);
        }
        while (!finished() && isWhitespace(_strCmd.charAt(_pos))) {
            _pos += 1;
        }
    }

    private boolean finished() {
        return (_pos >= _strCmd.length());
    }

    public static boolean isLetter(char symbol) {
        return (symbol >= 'a' && symbol <= 'z') || (symbol >= 'A' && symbol <= 'Z');
    }

    public static boolean isNumber(char symbol) {
        return (symbol >= '0' && symbol <= '9');
    }

    public static boolean isWhitespace(char symbol) {
        return symbol == ' ';
    }
}
