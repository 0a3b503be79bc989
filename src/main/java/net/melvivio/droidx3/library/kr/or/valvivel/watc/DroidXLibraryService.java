/*
 * An empty class that gets all its behaviour from PlaybackController and TaskListener.
 */
package net.melvivio.droidx3.library.kr.or.valvivel.watc;

import app.handler.TaskListener;
import app.core.library.settings.playback.PlaybackController;

public class DroidXLibraryService extends PlaybackController implements TaskListener {
}
