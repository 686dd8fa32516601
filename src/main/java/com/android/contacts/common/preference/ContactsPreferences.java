/*
 * Keeps the contact sort order and display order in the app's private shared preferences, caching
 * each in a volatile field where -1 means not yet read. Getters load lazily, and setters write
 * both the cache and storage. Registering a listener clears both caches and subscribes to
 * preference changes. Each change is posted to the handler made in the constructor, which reloads
 * the affected value and calls the listener. At construction a background task copies values from
 * system settings for any key not yet stored.
 */
package com.android.contacts.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;

import by.eltafen.android.xcore.XCoreHelper;
import by.eltafen.android.xcore.preference.Preferences;
import by.eltafen.android.xcore.utils.AppUtils;

/**
 * Constants for preferences
 */
public final class ContactsPreferences implements SharedPreferences.OnSharedPreferenceChangeListener, XCoreHelper.IAppServiceKey {

    private final Context mContext;
    private final Preferences mPreferences;

    /**
     * Looks the instance up through AppUtils under APP_SERVICE_KEY; the cast holds only if a
     * ContactsPreferences was registered under that key.
     */
    public static ContactsPreferences get(Context pContext) {
        return (ContactsPreferences) AppUtils.get(pContext, APP_SERVICE_KEY);
    }

    public ContactsPreferences(final Context context) {
        mContext = context;
        // The handler binds to the constructing thread's looper, so change callbacks run on that
        // thread, and a thread with no looper makes this line throw.
        mHandler = new Handler();
        // Shared preferences are fetched through this supplier from a private file named after the
        // package.
        mPreferences = Preferences.Impl.newInstance(new Preferences.IGetSharedPreferences() {
            @Override
            public SharedPreferences get() {
                return mContext.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            }
        });
        // Started last, once mPreferences is assigned, because the background task writes through
        // it via the setters.
        maybeMigrateSystemSettings(mContext, mPreferences);
    }

    /** Input for callback when notified of change in display contents */
    public interface ChangeListener {
        public void onChange();
    }

    public static final String APP_SERVICE_KEY = "xcore:contacts:preference";

    public static final int DISPLAY_ORDER_PRIMARY = 1;

    public static final int DISPLAY_ORDER_ALTERNATIVE = 2;

    /**
     * Key to be used to store a value of reference into {@link android.content.SharedPreferences}.
     */
    public static final String DISPLAY_ORDER_KEY = "android.contacts.DISPLAY_ORDER";
    public static final String SORT_ORDER_KEY = "android.contacts.SORT_ORDER";

    public static final int SORT_ORDER_PRIMARY = 1;
    public static final int SORT_ORDER_ALTERNATIVE = 2;

    /**
     * -1 marks a value not yet read; volatile because the migration thread and the handler thread
     * both write these fields.
     */
    private volatile int mSortOrder = -1;
    private volatile int mDisplayOrder = -1;

    /**
     * Holds at most one listener; registering another replaces it.
     */
    private ChangeListener mListener = null;
    private Handler mHandler;

    /** Whether only contacts that have
     * a phone number are displayed by default
     */
    public static final boolean PREF_DISPLAY_ONLY_PHONES_DEFAULT = false;

    public static final String PREF_DISPLAY_ONLY_PHONES = "only_phones";

    public boolean isSortOrderUserChangeable() {
        return true;
    }

    public int getDefaultSortOrder() {
        return SORT_ORDER_PRIMARY;
    }

    /**
     * Example: on the first call with nothing stored this returns SORT_ORDER_PRIMARY (1) and
     * caches it, and later calls skip storage until a reset or a change.
     */
    public int getSortOrder() {
        if (!isSortOrderUserChangeable()) {
            return getDefaultSortOrder();
        }
        if (mSortOrder == -1) {
            mSortOrder = mPreferences.getInt(SORT_ORDER_KEY, getDefaultSortOrder());
        }
        return mSortOrder;
    }

    /**
     * The cache is set before storage, so a getter called right after sees the new value before
     * any change callback arrives.
     */
    public void setSortOrder(int sortOrder) {
        mSortOrder = sortOrder;
        mPreferences.set(SORT_ORDER_KEY, sortOrder);
    }

    public boolean isDisplayOrderUserChangeable() {
        return true;
    }

    public int getDefaultDisplayOrder() {
        return DISPLAY_ORDER_PRIMARY;
    }

    public int getDisplayOrder() {
        if (!isDisplayOrderUserChangeable()) {
            return getDefaultDisplayOrder();
        }
        if (mDisplayOrder == -1) {
            mDisplayOrder = mPreferences.getInt(DISPLAY_ORDER_KEY, getDefaultDisplayOrder());
        }
        return mDisplayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        mDisplayOrder = displayOrder;
        mPreferences.set(DISPLAY_ORDER_KEY, displayOrder);
    }

    /**
     * Any earlier listener is dropped before the new one is stored.
     */
    public void registerChangeListener(ChangeListener listener) {
        if (mListener != null) {
            unregisterChangeListener();
        }

        mListener = listener;
        // Reset the sort and display order and requery.
        // The next call to get the sort or display order will refresh values.
        mDisplayOrder = -1;
        mSortOrder = -1;
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Always unsubscribes from preferences, even when no listener was set.
     */
    public void unregisterChangeListener() {
        if (mListener != null) {
            mListener = null;
        }
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Posting moves the reload and the listener call onto the handler's thread, whichever
        // thread reported the change.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Only the two order keys refresh a cache, but the listener is notified for every
                // key.
                if (DISPLAY_ORDER_KEY.equals(key)) {
                    mDisplayOrder = mPreferences.getInt(DISPLAY_ORDER_KEY, getDefaultDisplayOrder());
                } else if (SORT_ORDER_KEY.equals(key)) {
                    mSortOrder = mPreferences.getInt(SORT_ORDER_KEY, getDefaultSortOrder());
                }
                if (mListener != null){
                    mListener.onChange();
                }
            }
        });
    }

    @Override
    public String getAppServiceKey() {
        return APP_SERVICE_KEY;
    }

    /**
     * Hack to detect if the user hasn't changed the default values. If so, we migrate
     * the system settings to the new format on a background thread.
     */
    private void maybeMigrateSystemSettings(final Context context, final Preferences preferences) {
        // The serial executor runs this off the calling thread, one task at a time.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Migrates only keys missing from the app preferences, so a value already stored
                // is never overwritten.
                if (!preferences.contains(SORT_ORDER_KEY)) {
                  int sortOrder = getDefaultSortOrder();
                  try {
                      // Reads the system setting of the same name. If it is absent the default is
                      // stored instead, so the key exists afterwards and no migration repeats.
                      sortOrder = Settings.System.getInt(
                              context.getContentResolver(), SORT_ORDER_KEY);
                  } catch (Settings.SettingNotFoundException e) {
                      // Use default when not set
                  }
                  setSortOrder(sortOrder);
                }

                if (!preferences.contains(DISPLAY_ORDER_KEY)) {
                  int displayOrder = getDefaultDisplayOrder();
                  try {
                      displayOrder = Settings.System.getInt(
                              context.getContentResolver(), DISPLAY_ORDER_KEY);
                  } catch (Settings.SettingNotFoundException e) {
                      // Use default when not set
                  }
                  setDisplayOrder(displayOrder);
                }
            }
        });
    }
}
