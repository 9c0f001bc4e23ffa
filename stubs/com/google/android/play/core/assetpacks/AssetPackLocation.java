// Stand-in for Play Asset Delivery (a Play Store service, not served): packs are stored as files.
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    public static final int STORAGE_FILES = 0;

    private final String path;

    AssetPackLocation(String path) {
        this.path = path;
    }

    public int packStorageMethod() {
        return STORAGE_FILES;
    }

    public String path() {
        return path;
    }

    /** Only packs stored as APK assets have an assets path. */
    public String assetsPath() {
        // Null even for STORAGE_FILES packs, which get a path in the real class.
        return null;
    }
}
