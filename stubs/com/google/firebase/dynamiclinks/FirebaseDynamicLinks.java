// Stand-in for Firebase Dynamic Links (a Google service that cannot run here).
package com.google.firebase.dynamiclinks;

public class FirebaseDynamicLinks {
    public static FirebaseDynamicLinks getInstance() {
        return new FirebaseDynamicLinks();
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
