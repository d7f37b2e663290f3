/*
 * Opens the store app on an app's page or on a search, falls back to the given web URL, and stays
 * silent when neither can open.
 */
package us.zaltemex.common.cache;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a page of the app store; when no store app handles it, the given web URL opens instead.
 */
public class StoreUtils {
    private static final String STORE_PACKAGE = "com.android.vending";

    public static void openStorePage(Context context, String appId, String webUrl) {
        open(context, Uri.parse("market://details?id=" + appId), webUrl);
    }

    public static void openStoreSearch(Context context, String query, String webUrl) {
        // Encoding keeps spaces and ampersands inside the q value.
        open(context, Uri.parse("market://search?q=" + Uri.encode(query)), webUrl);
    }

    private static void open(Context context, Uri storeUri, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, storeUri);
        // Limits the intent to the store app, so without it startActivity throws and the web
        // fallback runs.
        intent.setPackage(STORE_PACKAGE);
        // Lets a non-Activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
