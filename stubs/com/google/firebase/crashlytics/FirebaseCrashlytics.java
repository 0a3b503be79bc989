// Stand-in for Firebase Crashlytics: no Firebase project is here, so the user id goes to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String id) {
        Log.i("FirebaseCrashlytics", "user id " + id);
    }
}
