/*
 * Shows the splash layout and then opens WebViewActivity, copying over the
 * STARTED_BY_NOTIFICATION_CLICK extra when the splash was started with it. Only the first resume
 * in the process waits DELAY before forwarding; every later resume forwards at once.
 */
package com.lanvofen.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {

    /**
     * In milliseconds, as postDelayed expects.
     */
    private static final int DELAY = 2000;
    /**
     * Static, so it stays set for the rest of the process across splash instances. It is set when
     * the delay is scheduled, not when it fires, so a pause during the two seconds still sends the
     * next resume straight on.
     */
    private static boolean PRESENTED = false;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!PRESENTED) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, WebViewActivity.class);

                    if (SplashActivity.this.getIntent().getBooleanExtra("STARTED_BY_NOTIFICATION_CLICK", false)) {
                        intent.putExtra("STARTED_BY_NOTIFICATION_CLICK", true);
                    }

                    startActivity(intent);
                    // Finishing removes the splash from the back stack, so Back from the web view
                    // does not return here.
                    SplashActivity.this.finish();
                }
            }, DELAY);

            PRESENTED = true;
        } else {
            Intent intent = new Intent(this, WebViewActivity.class);

            if (getIntent().getBooleanExtra("STARTED_BY_NOTIFICATION_CLICK", false)) {
                intent.putExtra("STARTED_BY_NOTIFICATION_CLICK", true);
            }

            startActivity(intent);
            finish();
        }
    }

    /**
     * Leaving the splash drops the pending delay, so it opens nothing after the user left or exited;
     * a return resumes here and opens the web view at once.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }
}
