/*
 * Rebuilds the stored recent-call table from a call-log cursor, then copies per-contact call
 * totals into the contact table. proceed walks the calls in order and collapses each run of
 * consecutive calls to a matching number into one RecentCall row that holds the run's call types
 * and any matched contact fields. group then resets l_c on all InternalContact rows and writes the
 * summed c_co back for up to 50 contacts. execute runs both steps in one transaction and notifies
 * both tables' URIs afterwards. The database handles are loaded on a thread started by the
 * constructor, and execute joins that thread before any database work.
 */
package mobi.cybelia.android.smartcontacts.processor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mobi.cybelia.android.smartcontacts.bo.InternalContact;
import mobi.cybelia.android.smartcontacts.bo.RecentCall;
import mobi.cybelia.android.smartcontacts.utils.ColorUtils;

public class RecentProcessor implements IProcessor<Void, Cursor>{

    /**
     * Value returned by getAppServiceKey.
     */
    public static final String APP_SERVICE_KEY = "xcore:recent:processor";

    private IDBConnector connector;
    private DBHelper dbHelper;
    private IDBSupport dbSupport;
    /**
     * Fills dbSupport, dbHelper and connector; it is started in the constructor and joined at the
     * top of execute.
     */
    private final Thread dbSupportLoader;

    /**
     * The database handles are fetched on a separate thread, so these fields stay null until that
     * thread has run. execute waits for it before it uses connector and dbHelper.
     */
    public RecentProcessor(final IDBContentProviderSupport contentProviderSupport) {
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

    /**
     * Replaces the stored recent calls with the given call log cursor and regroups them by contact.
     * The response cursor is closed by this method.
     */
    @Override
    public Void execute(DataSourceRequest dataSourceRequest, IDataSource<Cursor> pDataType, Cursor response) throws Exception {
        // join also makes the loader thread's writes to the fields visible here.
        dbSupportLoader.join();
        // Declared outside the try so the outer finally can close it even when building it or
        // writing fails.
        CursorModel newRecentModel = null;
        try {
            // Always true here, so proceed clears the whole RecentCall table before writing;
            // UpdateContactsProcessor calls proceed with false instead.
            boolean isDelete = true;
            // An empty response returns before any transaction is opened, so the table is left
            // unchanged and no notification is sent; the finally still closes the response.
            if (CursorUtils.isEmpty(response)) return null;
            newRecentModel = new CursorModel(response);
            IDBConnection writableConnection = connector.getWritableConnection();
            try {
                writableConnection.beginTransaction();
                // proceed must come first because group reads the RecentCall rows that proceed has
                // just written.
                proceed(isDelete, dbHelper, newRecentModel, writableConnection);
                group(dbHelper, writableConnection);
                writableConnection.setTransactionSuccessful();
            } finally {
                // Without the setTransactionSuccessful call above, ending the transaction rolls
                // back both steps.
                writableConnection.endTransaction();
                // Called in the finally block, so observers are notified even when the transaction
                // failed and was rolled back.
                notifyRecentUri();
            }
        } finally {
            CursorUtils.close(response);
            CursorUtils.close(newRecentModel);
        }
        return null;
    }

    public static void group(DBHelper pDBHelper, IDBConnection pWritableConnection) {
        // Every contact is reset first, so a contact that does not come back in the query below is
        // left with l_c 0.
        pWritableConnection.execSQL("UPDATE " + InternalContact.TABLE + " SET l_c=0");
        // One row per non-null c_id: dl is the newest dl, l_c is the sum of c_co. Rows are sorted
        // newest first and capped at 50. Recent rows with no matched contact are skipped.
        Cursor lastRecents = pWritableConnection.rawQuery("SELECT c_id, MAX(dl) as dl, c_c, SUM(c_co) as l_c, n, p, c_p FROM " + RecentCall.TABLE + " WHERE c_id IS NOT NULL GROUP BY c_id ORDER BY dl DESC, l_c ASC LIMIT 0, 50", null);
        try {
            if (CursorUtils.isEmpty(lastRecents) || !lastRecents.moveToFirst()) return;
            CursorModel recentCursorModel = new CursorModel(lastRecents);
            int size = recentCursorModel.size();
            ContentValues bufferContentValues = new ContentValues();
            for (int i = 0; i < size; i++) {
                // Cleared on each pass so columns from the previous contact's row do not leak into
                // this one.
                bufferContentValues.clear();
                CursorModel recentCursor = recentCursorModel.get(i);
                Cursor contactCursor = ContentProvider.core(pWritableConnection).table(InternalContact.TABLE).where("_id = ?").whereArgs(recentCursorModel.getAsString("c_id")).cursor();
                if (contactCursor != null) {
                    try {
                        // The whole contact row is copied, so updateOrInsert writes it back with
                        // only l_c replaced.
                        DatabaseUtils.cursorRowToContentValues(contactCursor, bufferContentValues);
                        bufferContentValues.put("l_c", recentCursor.getInt("l_c"));
                        pDBHelper.updateOrInsert(null, pWritableConnection, InternalContact.class, bufferContentValues);
                    } finally {
                        CursorUtils.close(contactCursor);
                    }
                }
            }
            CursorUtils.close(recentCursorModel);
        } finally {
            CursorUtils.close(lastRecents);
        }
    }

    /**
     * Calls with numbers A, A, B, in that order, produce two rows: A with c_log holding two types
     * and c_co 2, then B with one type and c_co 1.
     */
    public static void proceed(boolean isDelete, DBHelper pDBHelper, CursorModel pModel, IDBConnection pWritableConnection) {
        String lastPhoneNumber = null;
        List<Byte> callsLog = new ArrayList<Byte>();
        ContentValues bufferContentValues = new ContentValues();
        int size = pModel.size();
        for (int i = 0; i < size; i++) {
            CursorModel recentCursor = pModel.get(i);
            // The delete happens only once there is a first row, so an empty model never clears
            // the table.
            if (i == 0 && isDelete) {
                pWritableConnection.delete(RecentCall.TABLE, null, null);
            }
            String newPhoneNumber = recentCursor.getString(CallLog.Calls.NUMBER);
            newPhoneNumber = ContactsProcessor.normalizeNumber(newPhoneNumber);
            String phoneNumberShorten = newPhoneNumber;
            // Only the last 7 characters are kept, e.g. "123456789012" becomes "6789012". This
            // shortened form is used for the contact lookup and as a second comparison.
            if (phoneNumberShorten.length() > 7) {
                phoneNumberShorten = phoneNumberShorten.substring(phoneNumberShorten.length() - 7);
            }
            if (i == 0) {
                // store last phone
                PreferenceHelper.set("last_phone", newPhoneNumber);
            }
            byte callType = recentCursor.getByte(CallLog.Calls.TYPE);
            // A new group starts for the first call, or when neither the full nor the shortened
            // number compares equal to the current group's number.
            if (lastPhoneNumber == null || (!PhoneNumberUtils.compare(newPhoneNumber, lastPhoneNumber) && !PhoneNumberUtils.compare(phoneNumberShorten, lastPhoneNumber))) {
                if (lastPhoneNumber != null) {
                    Long date  = CursorUtils.getLong(CallLog.Calls.DATE, recentCursor);
                    bufferContentValues.put("dl", date);
                    // Writes the finished group and empties callsLog, so the type added below
                    // starts the new group.
                    addRow(pDBHelper, pWritableConnection, callsLog, bufferContentValues);
                }
                lastPhoneNumber = newPhoneNumber;
                bufferContentValues.clear();
                // The new group's row is keyed by the call-log _id of its first call.
                bufferContentValues.put(BaseColumns._ID, recentCursor.getLong(BaseColumns._ID));
                bufferContentValues.put(RecentCall.SUB_ID, recentCursor.getInt(RecentCall.SUB_ID));
                bufferContentValues.put("p", lastPhoneNumber);
                Long date  = CursorUtils.getLong(CallLog.Calls.DATE, recentCursor);
                bufferContentValues.put("dl", date);
                bufferContentValues.put("sdl", date);
                // Only the first contact whose p contains the shortened number is used.
                Cursor phoneCursor = getContactByPhone(pWritableConnection, phoneNumberShorten);
                try {
                    if (!CursorUtils.isEmpty(phoneCursor) && phoneCursor.moveToFirst()) {
                        CursorModel phoneCursorModel = new CursorModel(phoneCursor);
                        bufferContentValues.put("n", phoneCursorModel.getAsString("n"));
                        bufferContentValues.put("c_p", phoneCursorModel.getAsString("c_p"));
                        bufferContentValues.put("c_c", phoneCursorModel.getAsInt("c_c"));
                        bufferContentValues.put("c_id", phoneCursorModel.getAsLong("_id"));
                        CursorUtils.close(phoneCursorModel);
                    } else {
                        // With no matching contact, n, c_p and c_id are left out of the row and
                        // c_c is computed from the number.
                        bufferContentValues.put("c_c", ColorUtils.calculateColorBase(lastPhoneNumber));
                    }
                } finally {
                    CursorUtils.close(phoneCursor);
                }
            }
            // Every call's type is appended, including the call that opened a new group.
            callsLog.add(callType);
        }
        Set<String> keys = bufferContentValues.keySet();
        // Keys are present only if at least one row was read; the last group is written here
        // because the loop flushes a group only when the next one begins.
        if (!keys.isEmpty()) {
            addRow(pDBHelper, pWritableConnection, callsLog, bufferContentValues);
        }
    }

    private static Cursor getContactByPhone(IDBConnection pWritableConnection, String pPhoneNumber) {
        // The number is wrapped in % wildcards, so it matches anywhere inside p, and the result is
        // limited to "1" row.
        return pWritableConnection.query(InternalContact.TABLE, CONTACT_SEARCH_PROJECTION, "p like ?",
                new String[]{"%" + pPhoneNumber + "%"}, null, null, null, "1");
    }

    public static final String[] CONTACT_SEARCH_PROJECTION = new String[]{
            "n",
            "c_p",
            "c_c",
            BaseColumns._ID,
            "p"
    };


    /**
     * The byte list becomes c_log and its length becomes c_co. The list is cleared after the
     * write, while the caller's ContentValues keeps its other keys until it is cleared.
     */
    private static void addRow(DBHelper pDBHelper, IDBConnection pIDBConnection, List<Byte> callsLog, ContentValues bufferContentValues) {
        byte[] recentsLogArr = new byte[callsLog.size()];
        for (int i = 0; i < callsLog.size(); i++) {
            recentsLogArr[i] = callsLog.get(i);
        }
        bufferContentValues.put("c_log", recentsLogArr);
        bufferContentValues.put("c_co", callsLog.size());

        pDBHelper.updateOrInsert(null, pIDBConnection, RecentCall.class, bufferContentValues);
        callsLog.clear();
    }



    /**
     * Both URIs are notified because proceed writes RecentCall rows and group writes
     * InternalContact rows.
     */
    public static void notifyRecentUri() {
        ContextHolder.get().getContentResolver().notifyChange(RecentCall.URI, null);
        ContextHolder.get().getContentResolver().notifyChange(InternalContact.URI, null);
    }

    /**
     * Nothing is cached; execute writes straight to the database.
     */
    @Override
    public void cache(Context context, DataSourceRequest dataSourceRequest, Void model) throws Exception {

    }

    @Override
    public String getAppServiceKey() {
        return APP_SERVICE_KEY;
    }
}
