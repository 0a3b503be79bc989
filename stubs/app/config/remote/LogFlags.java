// Stand-in for the anti-malware library's status flags: no scan engine runs here, so the status is only kept.
package app.config.remote;

import app.core.library.files.AppRecord;

public class LogFlags {
    public static String getName() {
        return "";
    }

    public static void setStatus(AppRecord record, int status) {
        record.setStatus(status);
    }
}
