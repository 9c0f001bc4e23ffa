// Stand-in for the Cocos2d-x engine's GL view (the host, not rebuilt here): queued events run on
// the main looper.
package org.cocos2dx.lib;

public class Cocos2dxGLSurfaceView {
    private static final Cocos2dxGLSurfaceView instance = new Cocos2dxGLSurfaceView();

    public static Cocos2dxGLSurfaceView getInstance() {
        return instance;
    }

    public void queueEvent(Runnable runnable) {
        Cocos2dxHelper.runOnGLThread(runnable);
    }
}
