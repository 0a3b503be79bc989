// Stand-in for the anti-malware library's background service: its engine is not here, so it binds nothing.
package app.core.library.settings.playback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PlaybackController extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
