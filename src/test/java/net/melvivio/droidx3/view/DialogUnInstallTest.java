/*
 * Robolectric tests of two confirmation screens that take their subject from the launching
 * intent's action. DialogUnInstall looks up the named package and shows its label;
 * DialogRemoveFile shows a file path and deletes the file only on the positive button. Each test
 * builds the activity with setup, reads the latest alert dialog through its shadow, clicks a
 * button and checks whether the activity is finishing.
 */
package net.melvivio.droidx3.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.SpannedString;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogUnInstallTest {
    /**
     * Clicks a button of the most recent dialog, then runs the main looper so work the click
     * posted is done before the caller checks.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsDialogForInstalledPackageAndFinishesOnNegative() {
        // Registers an installed package with a plain-string label for the screen to look up by
        // name.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.suspect.app";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Suspect";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        // The intent's action, not an extra, carries the package name.
        Activity activity = Robolectric.buildActivity(DialogUnInstall.class,
                new Intent("com.suspect.app")).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Suspect", shadowOf(dialog).getMessage().toString());
        // The screen stays open until a button is pressed.
        assertFalse(activity.isFinishing());

        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // Reinstalled with a SpannedString label to show a styled label is also shown by its text.
        info.applicationInfo.nonLocalizedLabel = new SpannedString("Styled");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Robolectric.buildActivity(DialogUnInstall.class, new Intent("com.suspect.app")).setup();
        assertEquals("Styled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void uninstalledPackageFinishesWithoutDialog() {
        // No such package is installed, so the activity finishes right after setup.
        Activity activity = Robolectric.buildActivity(DialogUnInstall.class, new Intent("com.absent.app")).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removeFileDialogDeletesOnYesOnly() throws Exception {
        // One temp file serves both runs: the first must leave it in place for the second to
        // delete.
        File kept = File.createTempFile("kept", ".apk");
        Activity keep = Robolectric.buildActivity(DialogRemoveFile.class, new Intent(kept.getPath())).setup().get();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(kept.exists() && keep.isFinishing());

        Activity remove = Robolectric.buildActivity(DialogRemoveFile.class, new Intent(kept.getPath())).setup().get();
        // The dialog message is the path taken from the intent's action.
        assertEquals(kept.getPath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(kept.exists());
        assertTrue(remove.isFinishing());
    }
}
