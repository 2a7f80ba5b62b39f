package com.symeNix.sunny.shoolini.MyGuardian.Activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

/**
 * Turns acceleration samples into a fall alert that opens Guardian, with a 15 second pause before
 * it can alert again.
 */
public class DropReceiver implements SensorEventListener {
    public static final String LOW_SENSITIVITY = "Low";
    public static final String MEDIUM_SENSITIVITY = "Medium";
    public static final String HIGH_SENSITIVITY = "High";

    private boolean registeredStatus = false;
    private Context context;
    private double highThreshold;
    private int passesToTrigger;
    private boolean shouldNotResend = false;
    private int thresholdPasses = 0;
    private double lowThreshold;

    public DropReceiver(Context context, String sensitivitySetting) {
        this.context = context;
        // Free fall reads under 2 m/s² against about 9.8 at rest, so any resting sample restarts
        // the count. Higher sensitivity needs fewer falling samples: High 1, Medium 2, Low 3.
        lowThreshold = 2;
        highThreshold = 8;
        switch (sensitivitySetting) {
            case HIGH_SENSITIVITY:
                passesToTrigger = 1;
                break;
            case LOW_SENSITIVITY:
                passesToTrigger = 3;
                break;
            case MEDIUM_SENSITIVITY:
            default:
                passesToTrigger = 2;
        }
    }

    public boolean isRegistered() {
        return registeredStatus;
    }

    public void setRegistered(boolean newStatus) {
        registeredStatus = newStatus;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Grab x, y, and z acceleration values
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        // Compute total acceleration
        double acceleration = Math.sqrt(x * x + y * y + z * z);

        // If total acceleration passes lower threshold, add one to passes
        if (acceleration < lowThreshold) {
            thresholdPasses += 1;
        } else if (acceleration > highThreshold) {
            // If total acceleration exceeds higher threshold in the midst of
            // passing the lower threshold, the movement was not a fall
            thresholdPasses = 0;
        }

        // If lower threshold has been passed the required number of times, fall was detected
        if (thresholdPasses == passesToTrigger && !shouldNotResend) {
            // The flag is set before starting the activity, so samples arriving in the next 15
            // seconds cannot open Guardian again.
            notifySent();
            Intent intent = new Intent(context, Guardian.class);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
            // context.
            intent.putExtra("areYouOk","ping").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
           }
    }

    private void notifySent() {
        shouldNotResend = true;
        Handler handler = new Handler();
        // 15000 ms is 15 seconds. The Handler posts to the looper of the thread that calls this.
        handler.postDelayed(new ResendResetTask(), 15000);


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // Do nothing
    }

    /**
     * Clears only the resend flag; thresholdPasses keeps its value.
     */
    class ResendResetTask implements Runnable {
        @Override
        public void run() {
            shouldNotResend = false;
        }
    }
}
