// Stand-in for the anti-malware library's entry of a found app; its hidden strings are handed back as given.
package model;

public class AppEntry {
    private String packageName;

    public static String decode(String value) {
        return value;
    }

    public String getPackageName() {
        return packageName;
    }
}
