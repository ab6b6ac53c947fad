/*
 * Fetches an installed app's icon from the PackageManager and paints it into a new ARGB_8888
 * bitmap of the icon's own size, so any kind of drawable comes back as a Bitmap.
 */
package com.galberia.applocker;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Draws an app's icon onto a Bitmap, for icons that are not BitmapDrawables (e.g. adaptive icons).
 */
public class AppIconLoader {

    /**
     * Returns null for an unknown package.
     */
    public static Bitmap loadIconBitmap(PackageManager packageManager, String packageName) {
        Drawable icon;
        try {
            icon = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        // Drawables with no intrinsic size report -1, and createBitmap rejects a side of 0 or
        // less. Each side is therefore at least 1 pixel, so such an icon becomes a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()),
                Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A drawable paints nothing outside its bounds, so the bounds are set to the whole bitmap
        // before drawing.
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }
}
