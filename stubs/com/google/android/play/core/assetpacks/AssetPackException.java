// Stand-in for Play Asset Delivery (a Play Store service, not served).
package com.google.android.play.core.assetpacks;

public class AssetPackException extends Exception {
    /** The pack is not in the store. */
    public static final int PACK_UNAVAILABLE = -2;

    private final int errorCode;

    public AssetPackException(int errorCode) {
        super("Asset pack error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
