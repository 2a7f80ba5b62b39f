/*
 * Reacts to activity-recognition results delivered as intents by opening the Guardian activity
 * with an "areYouOk" ping when the detected activity changes to running. onHandleIntent filters by
 * mode values and by a confidence cutoff taken from the sensitivity setting. It refines a generic
 * on-foot result to walking or running, compares it with the last activity stored in default
 * shared preferences, then records the new one. That stored value is the only state carried from
 * one intent to the next.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Activity;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.symeNix.sunny.shoolini.MyGuardian.Utils.Mode;

import java.util.List;

public class LocationIntent extends IntentService {
    private Mode mode;

    public LocationIntent(){
        super("LocationIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent){

        mode = new Mode(getApplication());
        // Any other mode value, or an intent without a recognition result, ends handling with
        // nothing stored.
        if (mode.getMode() == 1 && mode.getTransportMode() == 4
                && ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
            // ON_FOOT is generic, so it is swapped for a walking or running entry, which may be
            // null.
            if(mostProbableActivity.getType() == DetectedActivity.ON_FOOT){
                mostProbableActivity = walkingOrRunning(result.getProbableActivities());
            }

            // On foot with no walking or running entry leaves nothing to act on.
            if (mostProbableActivity != null && mostProbableActivity.getConfidence() >= confidenceThreshold()) {
                int activityType = mostProbableActivity.getType();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                if (activityChangedToRunning(activityType, preferences)) {
                    Intent newintent = new Intent(getApplicationContext(), Guardian.class);
                      Log.e("are u ok by Intent Serv","=====================================YES===========================");
                    newintent.putExtra("areYouOk","ping").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 getApplicationContext().startActivity(newintent);
                }
                // The update runs after the change check, because storing first would make the
                // check always see RUNNING and never fire. Results below the confidence cutoff are
                // never stored.
                updatePreviousActivity(activityType, preferences);
            }
        }
    }

    private DetectedActivity walkingOrRunning(List<DetectedActivity> activities) {
        DetectedActivity finalActivity = null;
        // The loop has no early exit, so when both walking and running qualify, the later entry in
        // list order wins, not the more confident one.
        for(DetectedActivity activity : activities){
            if((activity.getType() == DetectedActivity.WALKING
                    || activity.getType() == DetectedActivity.RUNNING)
                    && activity.getConfidence() > 0) {
                finalActivity = activity;
            }
        }
        return finalActivity;
    }

    private int confidenceThreshold() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String sensitivity = sharedPreferences.getString("pref_trigger_sensitivity", DropReceiver.MEDIUM_SENSITIVITY);
        // A less sensitive setting needs more confidence: Low 80, Medium 68, High 55, and any
        // unknown value falls to 68.
        switch (sensitivity) {
            case DropReceiver.LOW_SENSITIVITY:
                return 80;
            case DropReceiver.HIGH_SENSITIVITY:
                return 55;
            case DropReceiver.MEDIUM_SENSITIVITY:
                default:
                return 68;
        }
    }

    private boolean activityChangedToRunning(int activityType, SharedPreferences preferences) {
        // Fires only on the transition: a stored STILL followed by RUNNING launches, but a second
        // RUNNING in a row does not. A missing stored value counts as STILL.
        return activityType == DetectedActivity.RUNNING
                && preferences.getInt("activity_recognition_result",
                DetectedActivity.STILL) != DetectedActivity.RUNNING;
    }

    private void updatePreviousActivity(int current, SharedPreferences preferences) {
        // Writes only when the activity changed, and apply saves asynchronously.
        if (preferences.getInt("activity_recognition_result",
                DetectedActivity.STILL) != current) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("activity_recognition_result", current);
            editor.apply();
        }
    }
}
