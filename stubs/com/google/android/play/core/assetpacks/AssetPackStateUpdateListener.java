// Stand-in for Play Asset Delivery (a Play Store service, not served).
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
