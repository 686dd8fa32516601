package unnamed;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows contact photos on the in-call screens.
 */
public final class InCallPresenter {

    private static InCallPresenter sInstance;

    private InCallPresenter() {
    }

    public static synchronized InCallPresenter get(Context context) {
        if (sInstance == null) {
            sInstance = new InCallPresenter();
        }
        return sInstance;
    }

    /**
     * Shows the photo at the URI in the image view; a null URI shows none.
     */
    public void loadPhoto(String tag, View view, String uri) {
        ((ImageView) view).setImageURI(uri == null ? null : Uri.parse(uri));
    }
}
