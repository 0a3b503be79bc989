// Stand-in for the anti-malware library's hidden strings: their tables are not here, so a string is handed back as it is given.
package core;

public class CoreStringDecoder {
    public static String decode(String value) {
        return value;
    }
}
