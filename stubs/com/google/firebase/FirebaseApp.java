// Stand-in for Firebase's FirebaseApp: one instance holding the application context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private Context context;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null) instance = new FirebaseApp();
        // A new Application in the same JVM (test runners) replaces the old context.
        instance.context = app;
        return instance;
    }

    /** The application context, or null before initializeApp. Used by the other stand-ins. */
    public static synchronized Context applicationContext() {
        return instance == null ? null : instance.context;
    }
}
