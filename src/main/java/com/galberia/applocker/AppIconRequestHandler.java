/*
 * Plugs app-icon loading into Picasso. buildAppIconUri packs a package name into an app-icon URI.
 * canHandleRequest accepts only that scheme. load reads the package name back from the
 * scheme-specific part and returns its icon as a bitmap, using the PackageManager fetched at
 * construction.
 */
package com.galberia.applocker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

public class AppIconRequestHandler extends RequestHandler {

    private PackageManager packageManager;

    public AppIconRequestHandler(Context context) {
        packageManager = context.getPackageManager();
    }

    public static Uri buildAppIconUri(String packageName) {
        return Uri.fromParts("app-icon", packageName, null);
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return "app-icon".equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) {
        String packageName = request.uri.getSchemeSpecificPart();
        Drawable icon;
        try {
            icon = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled or unknown package yields null, so Picasso gets no result for this
            // URI.
            return null;
        }

        Bitmap b = null;
        try {
            b = ((BitmapDrawable) icon).getBitmap();
        } catch (ClassCastException e) {
            b = AppIconLoader.loadIconBitmap(packageManager,packageName);
        }
        return new Result(b, Picasso.LoadedFrom.DISK);
    }
}
