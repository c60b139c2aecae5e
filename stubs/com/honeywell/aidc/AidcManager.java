package com.honeywell.aidc;

import android.content.Context;

/**
 * Stand-in for the Honeywell AIDC scanner SDK (not served by any registry). The scanner is a
 * device: the manager is ready at once and hands out one reader.
 */
public class AidcManager {

    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    public static void create(Context context, CreatedCallback callback) {
        callback.onCreated(new AidcManager());
    }

    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }

    public void close() {
    }
}
