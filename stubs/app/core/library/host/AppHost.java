// Stand-in for the anti-malware library's host: no host runs here, so getInstance gives null and the
// screens take their own branches.
package app.core.library.host;

import android.app.Activity;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class AppHost {
    public static AppHost getInstance() {
        return null;
    }

    public abstract void dismiss(boolean removed);

    public abstract void show(boolean all, String packageName);

    public abstract void showDialog(Activity activity, String title, String message, TextView textView);

    public abstract void init(Activity activity, TextView textView, ImageView imageView, ImageButton imageButton);
}
