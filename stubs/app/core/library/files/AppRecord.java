// Stand-in for the anti-malware library's record of a found app.
package app.core.library.files;

public class AppRecord {
    private String packageName;
    private String title;
    private int status;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
