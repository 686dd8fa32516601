/*
 * Compares Build.VERSION.SDK_INT against API levels and wraps three View setters that do nothing
 * for a null view, so callers can pass views that a layout may not have.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Platform checks and view changes that ignore a missing (null) view.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static boolean isAtLeastM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * O_MR1 is API 27, one level above O.
     */
    public static boolean isAtLeastOMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    /**
     * Note the argument order: the flag comes before the view, unlike the other two setters.
     */
    public static void setSelected(boolean selected, View view) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setBackground(View view, Drawable background) {
        if (view != null) {
            view.setBackground(background);
        }
    }
}
