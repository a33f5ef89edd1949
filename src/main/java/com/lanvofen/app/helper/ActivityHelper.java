/*
 * Lazily created singleton that holds the current Activity for other helpers, together with a flag
 * for whether it is active.
 */
package com.lanvofen.app.helper;

import android.app.Activity;

public class ActivityHelper {
    private static ActivityHelper instance;
    private Activity activity;
    private boolean isActive;

    public static ActivityHelper getInstance() {
        if (instance == null) {
            instance = new ActivityHelper();
        }
        return instance;
    }

    private ActivityHelper() {
    }

    /**
     * Storing an activity also marks it active; setActive(false) clears only the flag and keeps
     * the reference.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        isActive = true;
    }

    public Activity getActivity() {
        return activity;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }
}
