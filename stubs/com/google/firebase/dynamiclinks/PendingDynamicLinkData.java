// Stand-in for Firebase Dynamic Links (a Google service that cannot run here): the link an app
// was opened with, taken as it stands from the intent's data.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
