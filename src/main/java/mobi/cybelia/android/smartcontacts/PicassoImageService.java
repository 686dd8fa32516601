/*
 * Loads images into views. Call-type icons get static drawables chosen by call type number, and
 * all other views go through one Picasso instance, resized by view id. The constructor reads
 * target sizes from resources, installs that Picasso as the process singleton with a custom memory
 * cache, and sets up a recycler of load callbacks. Each Picasso load takes a callback from the
 * recycler, stores the URL in it, and hands it back on success or error. checkAndUpdate rewrites
 * matching provider rows without their c_p column.
 */
package mobi.cybelia.android.smartcontacts;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import by.eltafen.android.xcore.image.ImageService;
import by.eltafen.android.xcore.provider.IDBContentProviderSupport;
import by.eltafen.android.xcore.utils.CursorUtils;
import by.eltafen.android.xcore.utils.UiUtil;
import by.eltafen.android.xcore.utils.XRecycler;

import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import mobi.cybelia.android.smartcontacts.fragments.adapter.RecentAdapter;

public class PicassoImageService extends ImageService {

    private final Picasso picasso;

    private final int smartContactHeight;

    private final int themePreviewHeight;

    private final int iconSize;

    private final int targetWidth;

    private final IDBContentProviderSupport dbContentProviderSupport;

    private final XRecycler<ImageCallback> mImageCallbackRecycler;

    private Context mContext;

    public PicassoImageService(Context pContext, IDBContentProviderSupport pDbContentProviderSupport) {
        Resources res = pContext.getResources();
        smartContactHeight = res.getDimensionPixelSize(R.dimen.smart_contact_height);
        themePreviewHeight = res.getDimensionPixelSize(R.dimen.theme_preview_height);
        iconSize = res.getDimensionPixelSize(R.dimen.icon_size);
        // Half the display width is the resize width for smart and theme images.
        targetWidth = UiUtil.getDisplayWidth() / 2;
        mContext = pContext;
        picasso = new Picasso.Builder(pContext)
                .memoryCache(new CustomLruCache(pContext))
                .build();
        // Disables Picasso's main-thread checks for this instance.
        picasso.setCheckMainThreads(false);
        // Picasso throws if a singleton is already set, so this constructor can run only once per
        // process.
        Picasso.setSingletonInstance(picasso);
        dbContentProviderSupport = pDbContentProviderSupport;
        mImageCallbackRecycler = new XRecycler<>(new XRecycler.RecyclerElementCreator<ImageCallback>() {
            @Override
            public ImageCallback createNew(XRecycler pRecycler) {
                return new ImageCallback(pRecycler);
            }
        });
    }

    @Override
    public void load(View view, String value) {
        if (view.getId() == R.id.call_type_icon) {
            // A non-numeric value throws NumberFormatException, and a call type matching none of
            // the three cases leaves the view's drawable unchanged.
            byte callType = Byte.valueOf(value);
            ImageView imageView = (ImageView) view;
            if (callType == android.provider.CallLog.Calls.INCOMING_TYPE) {
                imageView.setImageDrawable(RecentAdapter.sIcCallReceived);
            } else if (callType == android.provider.CallLog.Calls.MISSED_TYPE) {
                imageView.setImageDrawable(RecentAdapter.sIcCallReceivedRed);
            } else if (callType == android.provider.CallLog.Calls.OUTGOING_TYPE) {
                imageView.setImageDrawable(RecentAdapter.sIcCallMade);
            }
        } else {
            RequestCreator requestCreator = picasso.load(value);
            if (view.getId() == R.id.icon_smart) {
                // onlyScaleDown keeps smaller images from being enlarged; views with other ids
                // load at source size.
                requestCreator.centerCrop().resize(targetWidth, smartContactHeight).onlyScaleDown();
            } else if (view.getId() == R.id.icon_theme) {
                requestCreator.centerCrop().resize(targetWidth, themePreviewHeight).onlyScaleDown();
            }
            // A recycled callback is reused, and it keeps the URL so the error path knows which
            // image failed.
            ImageCallback imageCallback = mImageCallbackRecycler.get();
            imageCallback.imageUrl = value;
            requestCreator.noFade().into((ImageView) view, imageCallback);
        }
    }

    @Override
    public void load(String strategy, View view, String value) {
        // Only strategy "r" loads anything, a square image of iconSize with the rounded transform;
        // any other strategy does nothing.
        if ("r".equals(strategy)) {
            PicassoImageService.ImageCallback imageCallback = mImageCallbackRecycler.get();
            imageCallback.imageUrl = value;
            picasso.load(value).centerCrop().resize(iconSize, iconSize).onlyScaleDown().transform(Application.ROUNDED_TRANSFORMATION).into((ImageView) view, imageCallback);
        }
    }

    private class ImageCallback implements Callback {

        private String imageUrl;

        private XRecycler<ImageCallback> mRecycler;

        public ImageCallback(XRecycler<ImageCallback> pRecycler) {
            mRecycler = pRecycler;
        }

        @Override
        public void onSuccess() {
            // The URL is cleared before the callback goes back to the recycler, so a reused
            // callback starts empty.
            this.imageUrl = null;
            mRecycler.recycled(this);
        }

        @Override
        public void onError() {
            mRecycler.recycled(this);
            removeBadImage(dbContentProviderSupport, this.imageUrl);
            this.imageUrl = null;
        }
    }

    private void removeBadImage(IDBContentProviderSupport dbContentProviderSupport, final String value) {
    }

    /**
     * Example: for value "x", every row whose c_p is "x" is copied into one reused ContentValues,
     * stripped of c_p and passed to insertOrUpdate. A null or empty cursor writes nothing and is
     * only closed.
     */
    final void checkAndUpdate(IDBContentProviderSupport dbContentProviderSupport, String value, Uri pUri) {
        Cursor cursor = dbContentProviderSupport.query(pUri, null, "c_p = ?", new String[]{value}, null);
        if (!CursorUtils.isEmpty(cursor) && cursor.moveToFirst()) {
            ContentValues contentValues = new ContentValues();
            do {
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                // c_p is left out of the written values, so the rewrite never includes that
                // column.
                contentValues.remove("c_p");
                dbContentProviderSupport.insertOrUpdate(pUri, contentValues);
            } while (cursor.moveToNext());
        }
        CursorUtils.close(cursor);
    }

    /**
     * The context constructor keeps LruCache's default size, while the int constructor triples the
     * size it is given.
     */
    private class CustomLruCache extends LruCache {

        public CustomLruCache(Context context) {
            super(context);
        }

        public CustomLruCache(int maxSize) {
            super(3 * maxSize);
        }
    }


}
