/*
 * Callback that receives an install source as a string.
 */
package com.zaltatia.tracker;

public interface IGSNListener {
    void onInstallReferrer(String source);
}
