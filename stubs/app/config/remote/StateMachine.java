// Stand-in for the anti-malware library's hidden strings: their tables are not here, so a string is handed back as it is given.
package app.config.remote;

public class StateMachine {
    public static String decode(String value) {
        return value;
    }
}
