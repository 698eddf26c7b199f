/*
 * Each helper makes one framework call. The LayerDrawable, StaticLayout.Builder and Icon-based
 * Action.Builder methods used here all need API 23 or higher, so callers must check the version
 * first.
 */
package app.builders;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

// Static helpers that forward to Notification, LayerDrawable and StaticLayout builder methods.
public abstract class BuilderHelpers {
    /**
     * The arguments are the icon, the title and the intent fired when the action is tapped.
     */
    public static Notification.Action.Builder createActionBuilder(Icon topViewId, CharSequence bottomViewId, PendingIntent defaultMarkerDrawable) {
        return new Notification.Action.Builder(topViewId, bottomViewId, defaultMarkerDrawable);
    }
    /**
     * Lays out the text from index 0 up to the second argument as end index, using the last
     * argument as the layout width in pixels.
     */
    public static StaticLayout.Builder obtainLayoutBuilder(CharSequence seconds, int bitmapColorDrawable, TextPaint paint, int context) {
        return StaticLayout.Builder.obtain(seconds, 0, bitmapColorDrawable, paint, context);
    }
    public static void centerLayer(LayerDrawable drawable) {
        // Acts on layer index 1, the second layer; gravity 17 is Gravity.CENTER.
        drawable.setLayerGravity(1, 17);
    }
    public static void sizeLayer(LayerDrawable drawable, int bitmapColorDrawable, int height) {
        // Sets the width and height of layer 1, in pixels.
        drawable.setLayerSize(1, bitmapColorDrawable, height);
    }

    public static void applyLineSpacing(StaticLayout.Builder builder, float bottomViewId, float defaultMarkerDrawable) {
        // The first value is extra spacing added to each line; the second is the multiplier.
        builder.setLineSpacing(bottomViewId, defaultMarkerDrawable);
    }
    public static void applyMaxLines(StaticLayout.Builder seconds, int dateMillis) {
        seconds.setMaxLines(dateMillis);
    }
    public static void applyAlignment(StaticLayout.Builder bottomViewId, Layout.Alignment bitmapColorDrawable) {
        bottomViewId.setAlignment(bitmapColorDrawable);
    }
    public static void applyTextDirection(StaticLayout.Builder builder, TextDirectionHeuristic defaultMarkerDrawable) {
        builder.setTextDirection(defaultMarkerDrawable);
    }
    public static void applyEllipsize(StaticLayout.Builder builder, TextUtils.TruncateAt truncateAt) {
        builder.setEllipsize(truncateAt);
    }
    public static void applyIncludePad(StaticLayout.Builder builder, boolean includePad) {
        builder.setIncludePad(includePad);
    }
    public static void applyHyphenationFrequency(StaticLayout.Builder builder, int frequency) {
        builder.setHyphenationFrequency(frequency);
    }
}
