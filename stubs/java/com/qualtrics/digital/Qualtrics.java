/*
 * Stand-in for the survey SDK (not served here). It shows no survey: displaying an intercept is
 * written to the log.
 */
package com.qualtrics.digital;

import android.content.Context;
import android.util.Log;

public final class Qualtrics {
    private static final Qualtrics instance = new Qualtrics();

    private Qualtrics() {
    }

    public static Qualtrics instance() {
        return instance;
    }

    public void displayIntercept(Context context, String interceptId) {
        Log.i("Qualtrics", "displayIntercept " + interceptId + " in " + context.getPackageName());
    }
}
