// Stand-in for the anti-malware library's hidden strings: their tables are not here, so a string is handed back as it is given.
package app.core.library.listener.text;

public class TextResolver {
    public static String resolve(String value) {
        return value;
    }
}
