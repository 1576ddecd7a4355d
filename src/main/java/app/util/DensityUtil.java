/*
 * Converts between pixels and dp using the display density from the context's resources.
 */
package app.util;

import android.content.Context;

public abstract class DensityUtil {

    /**
     * Pixels to density-independent pixels, rounded to the nearest whole dp.
     */
    public static int toDp(Context context, int px) {
        // Float division, then round half up: 45 px at density 2.0 is 22.5, which gives 23.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Density-independent pixels to pixels, rounded to the nearest whole pixel.
     */
    public static int dpToPx(Context context, float dp) {
        // For example, 10.5 dp at density 1.5 is 15.75, which rounds to 16 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
