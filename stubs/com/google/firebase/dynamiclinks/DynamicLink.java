// Stand-in for Firebase Dynamic Links (a Google service that cannot run here): the short link is
// the long link's host with a code made from the long link; the preview link is the long link
// with d=1.
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {
    public static class Builder {
        private Uri longLink;

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (longLink == null || longLink.getHost() == null) {
                return Tasks.forException(new IllegalArgumentException("no long link"));
            }
            final Uri shortLink = new Uri.Builder().scheme("https").authority(longLink.getHost())
                    .path(Integer.toHexString(longLink.toString().hashCode())).build();
            final Uri previewLink = longLink.buildUpon().appendQueryParameter("d", "1").build();
            Log.i("FirebaseDynamicLinks", "short link " + shortLink + " for " + longLink);
            return Tasks.forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }

                @Override
                public Uri getPreviewLink() {
                    return previewLink;
                }
            });
        }
    }
}
