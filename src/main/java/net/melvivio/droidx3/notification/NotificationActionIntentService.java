/*
 * Handles notification-action intents on the IntentService worker thread. An action carrying two
 * marker substrings yields a package name and a title, which are wrapped in an AppRecord and given
 * status 4 or 3 through LogFlags, depending on the package-name prefix. One action prefix also
 * opens DialogRemoveFile or DialogUnInstall as a new task, and another only updates AppHost. Each
 * of these two branches cancels the notification whose id is packageName.hashCode(), and
 * notification -15584170 is cancelled whenever NotificationStatus reports it active. A separate
 * exact-match action asks AppHost to show itself for this app's package.
 */
package net.melvivio.droidx3.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;

import app.config.remote.LogFlags;
import app.config.remote.Logger;
import app.config.remote.StateMachine;
import app.core.library.files.AppRecord;
import app.core.library.files.FileEntry;
import app.core.library.host.AppHost;

import net.melvivio.droidx3.view.DialogRemoveFile;
import net.melvivio.droidx3.view.DialogUnInstall;

public class NotificationActionIntentService extends IntentService {
	static {
		// Runs once when the class loads, before any instance exists; the result is discarded.
		StateMachine.decode("");
	}

	public NotificationActionIntentService() {
        // IntentService needs a worker-thread name through super, produced here by
        // FileEntry.decode.
        super(FileEntry.decode(""));
	}

	@Override
	public void onHandleIntent(Intent intent) {
		// A restarted service can be handed a null intent; nothing is done then.
		if (intent != null) {
			NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(StateMachine.decode(""));
			String action = intent.getAction();
			// Only actions containing both markers carry a package name and a title; any other
			// action falls through to the exact-match check further down.
			if (( action != null ) &&
					( action.contains(FileEntry.decode("")) )
					&& ( action.contains(StateMachine.decode("") ) ) )
			{
                // The package name starts three characters past where the first marker begins and
                // ends where the second marker begins. For example, with the first marker at index
                // 5 and the second at index 20, the package name is characters 8 to 19; the second
                // marker must begin at or after that start point.
                String packageName = action.substring(action.indexOf(FileEntry.decode("")) + 3, action.indexOf(StateMachine.decode("")));
                // The title starts at the offset computed from the FileEntry marker and runs to
                // the end of the action.
                String title = action.substring(action.indexOf(FileEntry.decode("")) + 3);
                // The record carries the parsed name and title into LogFlags.setStatus.
                AppRecord malwareInfo = new AppRecord();
                malwareInfo.setPackageName(packageName);
                malwareInfo.setTitle(title);
                Logger.logDebug( StateMachine.decode(""), new StringBuilder().insert(0, FileEntry.decode("")).append(packageName)
						.append(StateMachine.decode("")).append(title).toString() );
                // The action prefix decides between opening a confirmation dialog here and only
                // updating state in the else-if branch below.
                if (action.startsWith(FileEntry.decode(""))) {
                    // Package names with this prefix get status 4 and go to DialogRemoveFile; all
                    // others get status 3 and go to DialogUnInstall.
                    if (packageName.startsWith(StateMachine.decode(""))) {
                        LogFlags.setStatus( malwareInfo, 4);
                        try {
                            Intent dialogIntent = new Intent( getApplicationContext(),
                                    DialogRemoveFile.class);
                            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                            // service context; EXCLUDE_FROM_RECENTS keeps the dialog out of the
                            // recents list.
                            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            // This dialog receives the title as its action and a true extra,
                            // whereas the uninstall path passes the package name and false.
                            dialogIntent.setAction(title);
                            dialogIntent.putExtra(FileEntry.decode(""), true);
                            startActivity(dialogIntent);
                        } catch (Exception e) {
							// If starting the dialog throws, the error is logged and
							// AppHost.dismiss(true) runs in its place, the same call the no-dialog
							// branch makes for this prefix.
							Logger.logError( StateMachine.decode(""),
									FileEntry.decode(""));
                            if (AppHost.getInstance() != null) {
                                AppHost.getInstance().dismiss(true);
                            }
                        }
                    } else { // APK
                        LogFlags.setStatus( malwareInfo, 3);
                        try {
                            Intent dialogIntent = new Intent( getApplicationContext(),
                                    DialogUnInstall.class);
                            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            dialogIntent.setAction(packageName);
                            dialogIntent.putExtra(StateMachine.decode(""), false);
                            startActivity(dialogIntent);
                        } catch (Exception e) {
							// On failure this falls back to AppHost.show(false, null), the call
							// the no-dialog branch makes for the same prefix.
							Logger.logError( FileEntry.decode(""),
									StateMachine.decode(""));
                            if (AppHost.getInstance() != null) {
                                AppHost.getInstance().show(false, null);
                            }
                        }
                    }
                    if (notificationManager != null) {
                        // Per-package notifications use packageName.hashCode() as their id, so
                        // only the entry just handled is cancelled.
                        notificationManager.cancel(packageName.hashCode()); // 리스트에서 처리 할 목록만
                        // 삭제
                    }
                } else if (action.startsWith(FileEntry.decode(""))) {
                    // Same prefix test and status codes as above, but no dialog: AppHost is told
                    // directly.
                    if (packageName.startsWith(StateMachine.decode(""))) {
                        LogFlags.setStatus( malwareInfo, 4);
                        if (AppHost.getInstance() != null) {
                            AppHost.getInstance().dismiss(true);
                        }
                    } else {
                        LogFlags.setStatus( malwareInfo, 3);
                        if (AppHost.getInstance() != null) {
                            AppHost.getInstance().show(false, null);
                        }
                    }
                    if (notificationManager != null) {
                        notificationManager.cancel(packageName.hashCode()); // 리스트에서 처리목록만
                        // 삭제
                    }
                }
				// Runs after either prefix branch, or after neither matches; the id -15584170 is
				// cancelled only while NotificationStatus reports it active.
				if (NotificationStatus.isActive(getApplicationContext(), -15584170)) {
					if (notificationManager != null) {
						notificationManager.cancel(-15584170);
					}
				}
			} else if (action != null && action.equals(FileEntry.decode("")))
			{
				if (AppHost.getInstance() != null) {
					// The exact-match action shows the host with true and this app's package name.
					AppHost.getInstance().show(true, getPackageName());
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Delegates unchanged; IntentService queues the intent for onHandleIntent on its worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
