package com.dortevex.life.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Handle callback from background thread in UI thread
 */
public abstract class Callback extends Handler {

    public Callback() {
        // Bound to the main looper whatever thread creates it, so onSuccess and onFailure always
        // run on the UI thread.
        super(Looper.getMainLooper());
    }

    public void success() {
        // Posted, not called directly: even on the main thread the callback runs after the current
        // message.
        this.post(new Runnable() {
            @Override
            public void run() {
                onSuccess();
            }
        });
    }

    public void failure(final Exception e) {
	    this.post(new Runnable() {
        @Override
        public void run() {
                onFailure(e);
        }
    });
    }

		/**
	 * Callback been called in UI thread
	 */
    public abstract void onSuccess();
       

		/**
	 * Callback been called in UI thread
	 * @param e An exception indicates failure
	 */
    public abstract void onFailure(Exception e);
    
}
