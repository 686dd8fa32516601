package by.eltafen.android.xcore.utils;

import android.view.View;
import android.view.ViewTreeObserver;

import by.eltafen.android.xcore.callable.ISuccess;

public final class UiUtil {

    private UiUtil() {
    }

    /**
     * Calls back once the view has a height: at once when it has one, else after the layout that
     * gives it one.
     */
    public static void waitViewHeight(final View view, final ISuccess<View> callback) {
        if (view.getHeight() > 0) {
            callback.success(view);
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getHeight() > 0) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    callback.success(view);
                }
            }
        });
    }
}
