package com.honeywell.aidc;

/**
 * Stand-in for the Honeywell AIDC scanner SDK (not served by any registry): one decoded code.
 */
public class BarcodeReadEvent {
    private final String aimId;
    private final String codeId;
    private final String barcodeData;

    public BarcodeReadEvent(String aimId, String codeId, String barcodeData) {
        this.aimId = aimId;
        this.codeId = codeId;
        this.barcodeData = barcodeData;
    }

    public String getAimId() {
        return aimId;
    }

    public String getCodeId() {
        return codeId;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}
