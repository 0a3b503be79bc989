// Stand-in for the anti-malware library's hidden strings: their tables are not here, so a string is handed back as it is given.
package model;

public class ModelStringDecoder {
    public static String decode(String value) {
        return value;
    }
}
