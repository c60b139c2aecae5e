/*
 * Creates one process-wide SDK instance holding the application context, the supplied Bluetooth
 * service objects and a debug flag. with() builds it once through the private Builder, publishes
 * it and then lets init() pick the active Bluetooth implementation. Bluetooth(),
 * isWalkByBluetoothInitialized() and getContext() read that shared instance, so with() must run
 * before them. The log helpers stay silent until then. Later with() calls return the existing
 * instance and ignore their arguments.
 */
package it.fenletec.walk_by;

import android.content.Context;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.WalkByBluetooth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class WalkBySdk {
    /**
     * Volatile, so the unlocked null check in with() sees a fully built instance once another
     * thread has assigned it.
     */
    private static volatile WalkBySdk singleton;
    private static final String TAG = "WalkBySdk";
    private final Context context;
    private final List<WalkByBluetooth> services;
    private final boolean debuggable;

    /**
     * Throws instead of returning null, so accessors used before with() fail with a clear message.
     */
    private static WalkBySdk singleton() {
        if (singleton == null) {
            throw new IllegalStateException("Must Initialize WalkBySdk before using singleton()");
        }
        return singleton;
    }
    private WalkBySdk(Context context, List<WalkByBluetooth> services, boolean debuggable) {
        // Keeps the application context, so a passed Activity is not held by the static instance.
        this.context = context.getApplicationContext();
        this.services = services;
        this.debuggable = debuggable;
    }
    public static WalkBySdk with(Context context, boolean debuggable, WalkByBluetooth... kits) {
        // The outer check skips the lock once an instance exists, and the inner check stops two
        // racing threads from each building one. Only the first call's context, flag and kits take
        // effect.
        if (singleton == null) {
            synchronized (WalkBySdk.class) {
                if (singleton == null) {
                    setWalkBySdk(new Builder(context).config(kits).debuggable(debuggable).build());
                }
            }
        }
        return singleton;
    }
    private static void setWalkBySdk(WalkBySdk walkBySdk) {
        singleton = walkBySdk;
        walkBySdk.init();
    }

    /**
     * Return the configured Bluetooth services
     * @return services
     */
    private Collection<WalkByBluetooth> getServices() {
        return services;
    }

    /**
     * Keep the last non-null service as the Bluetooth implementation
     */
    private void init() {
        // Iterates over a fresh copy of the configured list.
        final Collection<WalkByBluetooth> providedServices = getServices();
        final List<WalkByBluetooth> kits = new ArrayList<>(providedServices);
        // The last non-null kit wins: for kits (a, null, b) the field ends as b. With no kits, or
        // only null ones, it stays null and Bluetooth() then throws.
        for (final WalkByBluetooth kit : kits) {
            if (kit != null) {
                sWalkByBluetooth = kit;
            }
        }
    }

    private WalkByBluetooth sWalkByBluetooth;

    private static boolean isDebuggable() {
        // False before with(), so messages logged before initialization are dropped.
        return singleton != null && singleton.debuggable;
    }


    public static void logI(String message) {
        if (isDebuggable())
            Log.i(TAG, message);
    }
    public static void logW(String message) {
        if (isDebuggable())
            Log.w(TAG, message);
    }
    public static void logE(String message) {
        if (isDebuggable())
            Log.e(TAG, message);
    }
    /**
     * Return the application context held by the static-singleton instance of the SDK,
     * so that child classes can have access to the context.
     *
     * @return the application {@link android.content.Context}
     */

    public static Context getContext() {
        // Reads the field directly, so calling this before with() throws NullPointerException.
        return singleton.context;
    }


    private static class Builder {
        private final Context context;
        private WalkByBluetooth[] services;

        private boolean debuggable;

        Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context;
        }

        Builder config(WalkByBluetooth... services) {
            // A builder accepts services once; a second config call throws.
            if (this.services != null) {
                throw new IllegalStateException("WalkBySdkService already set.");
            }
            this.services = services;
            return this;
        }

        Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        WalkBySdk build() {
            List<WalkByBluetooth> servicesList;
            // A null kits array gives an empty list, which leaves the Bluetooth implementation
            // unset.
            if (services == null) {
                servicesList = new ArrayList<>();
            } else {
                // Arrays.asList wraps the varargs array without copying it.
                servicesList = Arrays.asList(services);
            }
            return new WalkBySdk(context, servicesList, debuggable);
        }
    }


    public static WalkByBluetooth Bluetooth() {
        // Throws IllegalStateException if with() never ran, and NullPointerException if no
        // non-null kit was given.
        if (singleton().sWalkByBluetooth == null) {
            throw new NullPointerException("WalkByBluetooth must be initialized.");
        }

        return singleton().sWalkByBluetooth;
    }

    public static boolean isWalkByBluetoothInitialized() {
        // Also throws IllegalStateException when with() has not run yet.
        return singleton().sWalkByBluetooth != null;
    }
}
