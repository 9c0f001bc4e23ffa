// Stand-in for Play Asset Delivery (a Play Store service, not served).
package com.google.android.play.core.assetpacks;

import android.content.Context;

public class AssetPackManagerFactory {
    public static AssetPackManager getInstance(Context context) {
        return new AssetPackManager(context);
    }
}
