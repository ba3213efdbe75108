// Stand-in for Firebase Crash Reporting's FirebaseCrash: reports go to the log, not to a server.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "Reported", throwable);
    }
}
