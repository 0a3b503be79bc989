/*
 * Presents a transparent, untitled activity that holds a confirm dialog for the file path carried
 * in its intent action.
 */
package net.melvivio.droidx3.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import java.io.File;

/**
 * Asks whether to remove the file whose path is the intent's action, removes it on yes, and
 * finishes either way.
 */
public class DialogRemoveFile extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final String path = getIntent().getAction();
        // Without a path there is nothing to ask about, so the activity closes at once.
        if (path == null) {
            finish();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(path);
        // The result of delete is not checked, and the activity finishes either way.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            new File(path).delete();
            finish();
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> finish());
        // Not cancelable, so only a button closes the dialog, and both buttons finish the
        // activity.
        builder.setCancelable(false);
        builder.create().show();
    }
}
