package com.symeNix.sunny.shoolini.Utils;

/**
 * Callback of ShooliniTaskManager: receives the parsed reply (or null when the request failed).
 */
public interface AsyncGeneric {
    <T> void onTaskCompleted(T response);
}
