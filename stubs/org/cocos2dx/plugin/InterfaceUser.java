// Stand-in for the Cocos2d-x plugin-x framework (the host, not rebuilt here).
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceUser {
    void configDeveloperInfo(Hashtable<String, String> cpInfo);

    void logout();

    String getSessionID();

    void setDebugMode(boolean debug);

    String getSDKVersion();

    String getPluginVersion();
}
