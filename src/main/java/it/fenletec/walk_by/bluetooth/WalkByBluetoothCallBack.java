package it.fenletec.walk_by.bluetooth;

import it.fenletec.walk_by.bluetooth.entity.WalkByModel;

import java.util.HashMap;
import java.util.List;

/**
 * Decoded radio data. A telegram with at least one VOLUME or ENERGY record arrives as readings,
 * then its other records arrive as additional info keyed by description name.
 */
public interface WalkByBluetoothCallBack {
    void onMessageReceived(List<WalkByModel> walkByModelList, String originalPayload);

    void onAdditionalInfoReceived(String deviceId, HashMap<String, String> additionalInfo, String manufacturerId, String originalPayload, int status);

    void onErrorLog(String message);
}
