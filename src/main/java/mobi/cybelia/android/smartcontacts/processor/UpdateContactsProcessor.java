/*
 * Brings the stored contacts and recent calls up to date with the system providers. execute first
 * compares the count of visible system contacts that have a phone number with a stored preference.
 * If the counts differ, or nothing is stored, it posts a full refresh and stops. Otherwise
 * checkUpdateTime, in one transaction, reprocesses system contacts changed after the newest stored
 * l_syn_t and rebuilds the newest recent-call rows from the call log using RecentProcessor.proceed
 * and group. After a contacts pass, a pool task checks the stored contact ids against the system
 * and posts a full refresh at most once.
 */
package mobi.cybelia.android.smartcontacts.processor;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.ContactsContract;

import by.eltafen.android.xcore.ContentProvider;
import by.eltafen.android.xcore.ContextHolder;
import by.eltafen.android.xcore.db.IDBConnection;
import by.eltafen.android.xcore.db.IDBConnector;
import by.eltafen.android.xcore.db.IDBSupport;
import by.eltafen.android.xcore.db.impl.DBHelper;
import by.eltafen.android.xcore.model.CursorModel;
import by.eltafen.android.xcore.preference.PreferenceHelper;
import by.eltafen.android.xcore.processor.IProcessor;
import by.eltafen.android.xcore.provider.IDBContentProviderSupport;
import by.eltafen.android.xcore.source.DataSourceRequest;
import by.eltafen.android.xcore.source.IDataSource;
import by.eltafen.android.xcore.utils.CursorUtils;
import by.eltafen.android.xcore.utils.Log;

import com.android.contacts.common.preference.ContactsPreferences;

import java.io.IOException;

import mobi.cybelia.android.smartcontacts.bo.InternalContact;
import mobi.cybelia.android.smartcontacts.bo.RecentCall;
import mobi.cybelia.android.smartcontacts.fragments.ContactsFragment;
import mobi.cybelia.android.smartcontacts.source.ContactsDataSource;
import mobi.cybelia.android.smartcontacts.source.RecentDataSource;

public class UpdateContactsProcessor implements IProcessor<Void, Object>{

    public static final String APP_SERVICE_KEY = "update:contacts:processor";

    private IDBConnector connector;
    private DBHelper dbHelper;
    private IDBSupport dbSupport;
    /**
     * Loads dbSupport, dbHelper and connector; it is joined at the start of execute.
     */
    private final Thread dbSupportLoader;

    /**
     * The database handles are fetched on a separate thread; dbHelper stays null until that thread
     * has run, and execute waits for it.
     */
    public UpdateContactsProcessor(final IDBContentProviderSupport contentProviderSupport) {
        dbSupportLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                dbSupport = contentProviderSupport.getDbSupport();
                dbHelper = dbSupport.getDBHelper();
                connector = dbSupport.getConnector();
            }
        });
        dbSupportLoader.start();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public Void execute(DataSourceRequest dataSourceRequest, IDataSource<Object> pDataType, Object pResponse) throws Exception {
        // join also makes the loader thread's writes to the fields visible here.
        dbSupportLoader.join();
        Context context = ContextHolder.get();
        ContactsPreferences contactsPreferences = ContactsPreferences.get(context);
        String[] proj;
        // The system-contacts projection follows the user's primary or alternative display order.
        if (contactsPreferences.getDisplayOrder() == ContactsPreferences.DISPLAY_ORDER_PRIMARY) {
            proj = ContactsDataSource.PROJECTION_PRIMARY_V18;
        } else {
            proj = ContactsDataSource.PROJECTION_PRIMARY_ALT_V18;
        }
        // A true result means a full refresh has already been posted, so the incremental update is
        // skipped.
        if (isCountChanged()) {
            return null;
        }
        checkUpdateTime(proj);
        ContactsProcessor.notifyContactsUri();
        return null;
    }

    /**
     * Order matters here: the contacts step runs before the recent step, and the background check
     * runs only after the transaction has ended.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void checkUpdateTime(String[] pProj) throws IOException {

        //update contacts
        CursorModel dbContactVersion = ContentProvider.core()
                .table(InternalContact.TABLE)
                .projection("l_syn_t")
                .desc("l_syn_t")
                .limit(1)
                .cursor();
        IDBConnection writableConnection = ContentProvider.writableConnection();
        writableConnection.beginTransaction();
        boolean isUpdated = false;
        try {
            // When this query returns null, the contacts step is skipped and isUpdated stays
            // false.
            if (dbContactVersion != null) {
                Long syncTimestamp = dbContactVersion.getAsLong("l_syn_t");
                Log.xd(this, "sync time " + syncTimestamp);
                dbContactVersion.close();
                // Fetches only visible system contacts with a phone number updated strictly after
                // the stored sync time, newest first.
                CursorModel contactCursor = ContentProvider.system().uri(ContactsContract.Contacts.CONTENT_URI).projection(pProj).where(UPDATE_SELECTION).whereArgs(syncTimestamp).desc(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP).cursor();
                if (contactCursor != null) {
                    try {
                        Log.xd(this, "refresh for sync time " + contactCursor.size());
                        ContactsProcessor.proceed(false, contactCursor, writableConnection, dbHelper);
                        // Set whenever a cursor was returned, even if it held no rows.
                        isUpdated = true;
                    } finally {
                        CursorUtils.close(contactCursor);
                    }
                }
            }
            //update recent
            CursorModel prevRecentVersionCursor = ContentProvider.core(writableConnection)
                    .table(RecentCall.TABLE)
                    .projection("dl")
                    .desc("dl")
                    .limit(1, 2)
                    .cursor();

            // The dl read here becomes the inclusive lower bound for the call-log fetch below.
            if (prevRecentVersionCursor != null) {
                Log.xd(this, "recent");
                try {
                    Long recentVersion = prevRecentVersionCursor.getAsLong("dl");
                    prevRecentVersionCursor.close();
                    //remove prev
                    prevRecentVersionCursor = ContentProvider.core(writableConnection).projection(BaseColumns._ID).table(RecentCall.TABLE).desc("dl").limit(1).cursor();
                    if (prevRecentVersionCursor != null) {
                        // Deletes that newest row so it is rebuilt from the call log together with
                        // any later calls.
                        ContentProvider.core(writableConnection).table(RecentCall.TABLE).where(BaseColumns._ID + " = ?").whereArgs(prevRecentVersionCursor.getAsLong(BaseColumns._ID)).delete();
                        Log.xd(this, "removed prev");
                    }
                    // The >= bound means the call at the boundary date is read again.
                    CursorModel recentsCursor = ContentProvider.system().uri(CallLog.Calls.CONTENT_URI).projection(RecentDataSource.PROJECTION).where(CallLog.Calls.DATE + " >= ?").whereArgs(recentVersion).order(CallLog.Calls.DEFAULT_SORT_ORDER).cursor();
                    if (recentsCursor != null) {
                        try {
                            Log.xd(this, "proceed and group");
                            // isDelete is false, so older RecentCall rows are kept; group still
                            // recomputes l_c for every contact.
                            RecentProcessor.proceed(false, dbHelper, recentsCursor, writableConnection);
                            RecentProcessor.group(dbHelper, writableConnection);
                        } finally {
                            CursorUtils.close(recentsCursor);
                        }
                    }
                } finally {
                    CursorUtils.close(prevRecentVersionCursor);
                }
            } else {
                // With no earlier recent row found, the whole recent-call table is rebuilt
                // instead.
                ContactsProcessor.fullyUpdateRecentCalls(writableConnection, dbHelper);
            }
            // Reached only if both steps finished without throwing; otherwise endTransaction rolls
            // them back.
            writableConnection.setTransactionSuccessful();
        } finally {
            CursorUtils.close(dbContactVersion);
            writableConnection.endTransaction();
        }
        if (isUpdated) {
            // Runs off the caller's thread on the shared AsyncTask pool, after the transaction has
            // ended.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    CursorModel cursor = ContentProvider.core().table(InternalContact.TABLE).projection(BaseColumns._ID).cursor();
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                int size = cursor.size();
                                for (int i = 0; i < size; i++) {
                                    CursorModel internalContactCursor = cursor.get(i);
                                    Long internalContactId = internalContactCursor.get(i).getAsLong(BaseColumns._ID);

                                    // The id is concatenated into the selection rather than passed
                                    // as an argument.
                                    CursorModel deviceCursor = ContentProvider.system().uri(ContactsContract.Contacts.CONTENT_URI).projection(BaseColumns._ID).where(BaseColumns._ID + " = " + internalContactId).cursor();
                                    if (deviceCursor == null) {
                                        try {
                                            // The refresh is posted once and the loop stops at the
                                            // first such case.
                                            fullRefresh();
                                        } finally {
                                            CursorUtils.close(deviceCursor);
                                        }
                                        break;
                                    }
                                    CursorUtils.close(deviceCursor);
                                }
                            }
                        } finally {
                            CursorUtils.close(cursor);
                        }
                    }
                }
            });
        }
    }

    /**
     * The same filter as the count check, plus a strict lower bound on the last-updated timestamp.
     */
    public static final String UPDATE_SELECTION = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1 AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1 AND " + ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?";

    private boolean isCountChanged() {
        //check contacts count
        int sourceContactsCount = ContentProvider.system().uri(ContactsContract.Contacts.CONTENT_URI).projection(BaseColumns._ID).where(ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1 AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1").count();
        int prevContactsSize = PreferenceHelper.getInt("source_contacts_count", 0);
        // A stored value of 0, which is also the default, always counts as changed, so a run with
        // no stored count forces a full refresh.
        if (prevContactsSize != 0 && sourceContactsCount == prevContactsSize) {
            Log.xd(this, "size the same");
        } else {
            Log.xd(this, "size changed");
            fullRefresh();
            return true;
        }
        return false;
    }

    private void fullRefresh() {
        // Posted to the main looper so the fragment's refresh runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.xd(UpdateContactsProcessor.this, "size changed full refresh");
                ContactsFragment contactsFragment = new ContactsFragment();
                contactsFragment.refresh();
            }
        });
    }

    /**
     * Nothing is cached; checkUpdateTime writes straight to the database.
     */
    @Override
    public void cache(Context context, DataSourceRequest dataSourceRequest, Void model) throws Exception {

    }

    @Override
    public String getAppServiceKey() {
        return APP_SERVICE_KEY;
    }
}
