package com.garbevan;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** What the device does that Robolectric leaves out, as robolectric.properties installs it. */
public final class DeviceShadows {

    /** The media scanner: indexes each file and calls back with its media content URI. */
    @Implements(MediaScannerConnection.class)
    public static final class MediaScanner {
        private static long lastId;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ++lastId);
                if (callback != null) callback.onScanCompleted(path, uri);
            }
        }
    }

    /** A WebView that keeps the last form it was asked to post. */
    @Implements(WebView.class)
    public static final class PostingWebView extends ShadowWebView {
        public String postedUrl;
        public String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData);
        }
    }
}
