/*
 * Shows an app's icon in an app-controls tile. The icon comes from this phone's package manager
 * when the package is installed here; otherwise the tile gets a coloured circle with the app
 * name's first letter, the colour picked from the name so neighbouring apps differ.
 */
package com.zendatix.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.ImageView;

import java.util.Locale;

final class AppIconLoader {
    private static final int[] COLORS = {0xFF2F80ED, 0xFF7B61FF, 0xFF16A34A, 0xFFD97706, 0xFFDC2626, 0xFF18765C};

    static void load(Activity activity, ImageView image, String packageName, String name) {
        try {
            image.setImageDrawable(activity.getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            String label = name == null || name.trim().isEmpty() ? packageName : name.trim();
            Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(COLORS[Math.floorMod(label.hashCode(), COLORS.length)]);
            canvas.drawCircle(48, 48, 48, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(48);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            String letter = label.isEmpty() ? "?" : label.substring(0, 1).toUpperCase(Locale.ROOT);
            // The baseline sits half the text height below the centre, so the letter is centred.
            canvas.drawText(letter, 48, 48 - (paint.descent() + paint.ascent()) / 2, paint);
            image.setImageBitmap(bitmap);
        }
    }
}
