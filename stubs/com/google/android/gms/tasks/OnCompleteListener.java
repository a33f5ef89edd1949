/*
 * Small working replacement for Firebase (Cloud Messaging, Analytics and their Tasks): the served
 * versions cannot run beside this app's androidx line. See README.md.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
