/*
 * Coordinates an interstitial ad with a follow-up action. show stores the action, and the
 * subclass's getState value decides when it runs: before the ad attempt, right after it, or later
 * from onStop or onDismiss. runPendingAction clears the action once it has run, so whichever path
 * fires first wins and later paths do nothing. Separately, a static broadcast receiver listens for
 * playback state changes and stores the current audio item on the first Paused broadcast after
 * awaitingItem is set.
 */
package com.mivorio.dev516013.app667950;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

// Common code for interstitial helper implementations
public abstract class InterstitialHelperBase {
    boolean enabled = true;

    protected abstract boolean isReady(Activity activity);

    protected abstract boolean tryShow(Activity activity);

    protected abstract int getState();

    private Runnable pendingAction;

    /**
     * Calling show again before the stored action has run replaces that action, and the earlier
     * one never runs.
     */
    public final boolean show(Activity activity, Runnable action) {
        // Save the action
        pendingAction = action;

        // If the state is none, run the action right away
        if (getState() == InterstitialState.NONE) {
            // With NONE the action has already run here, so the runPendingAction after the attempt
            // does nothing, even if no ad is shown.
            runPendingAction();
            AdController.update();
        }

        // Try to show an ad
        boolean shown = tryShow(activity);

        // If an ad was not shown or the state asks for it, run the action right away
        if (!shown || getState() == InterstitialState.AFTER_SHOW) {
            // When an ad is shown and the state is neither NONE nor AFTER_SHOW, the action waits
            // for onStop or onDismiss.
            runPendingAction();
            AdController.update();
        }

        return shown;
    }

    private void runPendingAction() {
        // Clearing the action after it runs makes repeat calls no-ops; for example, under
        // ON_STOP_OR_DISMISS, onStop followed by onDismiss runs it once.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean isLoaded();

    protected void onHide(Activity activity) {
    }

    protected final void onStop() {
        // If an ad has stopped, run the action
        if (getState() == InterstitialState.ON_STOP || getState() == InterstitialState.ON_STOP_OR_DISMISS) {
            runPendingAction();
        }
        AdController.update();
    }

    protected final void onDismiss() {
        // Unlike onStop, the ON_STOP state alone does not run the action here.
        if (getState() == InterstitialState.ON_STOP_OR_DISMISS) {
            runPendingAction();
        }
        AdController.update();
    }

    static Context context;

    static AudioItem currentItem;
    static boolean awaitingItem;
    static boolean active;

    private static AudioServiceReceiver receiver;

    /**
     * The static field check means repeated calls register only one receiver.
     */
    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app667950.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            // If the receiver is already gone, the exception is logged and the field is still
            // cleared so a later registerReceiver can register again.
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            final String action = intent.getAction();
            if ("com.mivorio.dev516013.app667950.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev516013.app667950.extra.STATE");
                // The STATE extra must be the exact name of a PlaybackState constant, or
                // valueOf throws.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused:
                        // awaitingItem is a one-shot request: only the first Paused broadcast
                        // after it is set replaces currentItem.
                        if (awaitingItem) {
                            awaitingItem = false;
                            currentItem = intent.getParcelableExtra("com.mivorio.dev516013.app667950.extra.CURRENT_ITEM");
                        }
                        break;
                }
            }
        }
    }
}
