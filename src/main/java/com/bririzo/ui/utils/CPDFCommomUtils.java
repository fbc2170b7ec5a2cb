/*
 * Opens links for the user by matching their scheme: mailto links go to an email intent, and
 * everything else goes to a browser view intent. If no scheme is given, https is assumed. Each
 * path checks that some activity can handle the intent before starting it, then reports the
 * outcome through the optional callback, whose methods come in success and failure pairs for
 * website and email.
 */
package com.bririzo.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CPDFCommomUtils {
    /**
     * Callback methods run on whatever thread called gotoWebsite, gotoEmail or doUriAction, right
     * after startActivity, and are skipped when the callback is null.
     */
    public interface OnUriActionCallback {
        void onGotoWebsiteSucc();

        void onGotoWebsiteFailed();

        void onGotoEmailSucc();

        void onGotoEmailFailed();
    }


    public static void gotoWebsite(Context context, String uri, OnUriActionCallback callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
                if (callback != null) {
                    callback.onGotoWebsiteSucc();
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onGotoWebsiteFailed();
                }
            }

        } else {
            if (callback != null) {
                callback.onGotoWebsiteFailed();
            }
        }
    }


    public static void gotoEmail(Context context, String uri, OnUriActionCallback callback) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // NEW_TASK lets the intent start from a non-activity context such as an application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(uri));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
                if (callback != null) {
                    callback.onGotoEmailSucc();
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onGotoEmailFailed();
                }
            }
        } else {
            if (callback != null) {
                callback.onGotoEmailFailed();
            }
        }
    }

    public static void doUriAction(Context context, String uri, OnUriActionCallback callback) {
        String lowUri = uri.toLowerCase().trim();
        if (lowUri.startsWith("mailto:")) {
            gotoEmail(context, uri, callback);
        } else if (lowUri.startsWith("http://")) {
            String httpUri = uri.substring(7);
            httpUri = String.format("%s%s", "http://", httpUri);
            gotoWebsite(context, httpUri, callback);
        } else if (lowUri.startsWith("https://")) {
            String httpsUri = uri.substring(8);
            httpsUri = String.format("%s%s", "https://", httpsUri);
            gotoWebsite(context, httpsUri, callback);
        } else if (lowUri.contains("://")) {
            gotoWebsite(context, uri, callback);
        } else {
            String httpsUri = String.format("%s%s", "https://", uri);
            gotoWebsite(context, httpsUri, callback);
        }
    }
}
