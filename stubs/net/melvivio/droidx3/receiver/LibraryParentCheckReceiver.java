// Stand-in for the anti-malware library's alarm receiver: the check it runs belongs to the host, which is not
// here, so it does nothing.
package net.melvivio.droidx3.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LibraryParentCheckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
