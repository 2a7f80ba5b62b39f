// Stand-in for play-services-basement's Preconditions, the one basement class that play-services-tasks calls
// (basement stays out of the build: ConnectionResult and the other classes the code calls are stand-ins in stubs/).
package com.google.android.gms.common.internal;

import android.os.Looper;

public final class Preconditions {
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) throw new NullPointerException(String.valueOf(errorMessage));
        return reference;
    }

    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) throw new IllegalStateException(String.valueOf(errorMessage));
    }

    public static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Must not be called on the main thread");
    }
}
