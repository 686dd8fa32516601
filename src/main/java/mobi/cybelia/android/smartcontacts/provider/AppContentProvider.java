/*
 * Stores the app's contacts in one SQLite table and serves it through query, insert and delete. A
 * sql query parameter switches query to raw SQL, and a limit parameter caps table queries. Each
 * cursor is told about changes to the base URI without its query, and batches run in one
 * transaction with a change notice at the end.
 */
package mobi.cybelia.android.smartcontacts.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import by.eltafen.android.xcore.provider.ModelContract;

import java.util.ArrayList;

import mobi.cybelia.android.smartcontacts.bo.InternalContact;

/**
 * The app's own data: the InternalContact table, and raw SQL through ModelContract's URIs.
 */
public class AppContentProvider extends ContentProvider {

    public static final String AUTHORITY = "mobi.cybelia.android.smartcontacts.pro.provider";

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "smartcontacts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id INTEGER PRIMARY KEY is the row id, so inserting an _id that already exists
            // fails.
            db.execSQL("CREATE TABLE " + InternalContact.TABLE + " (_id INTEGER PRIMARY KEY, n TEXT, p TEXT,"
                    + " c_p TEXT, c_c INTEGER, is_s INTEGER NOT NULL DEFAULT 0, pos INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; the first get call does that.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String sql = uri.getQueryParameter(ModelContract.SQL);
        Cursor cursor;
        // SQL takes priority: projection, selection and sortOrder are ignored, and selectionArgs
        // fill the ? marks in the SQL.
        if (sql != null) {
            cursor = helper.getReadableDatabase().rawQuery(sql, selectionArgs);
        } else {
            // A missing limit parameter gives null, meaning no limit; URIs other than the table
            // throw in table().
            cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
                    null, null, sortOrder, uri.getQueryParameter(ModelContract.LIMIT));
        }
        // Without the query, a ?sql= URI on the table path is notified by every insert and delete
        // on that table.
        cursor.setNotificationUri(getContext().getContentResolver(), uri.buildUpon().clearQuery().build());
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Throws on a constraint failure such as a repeated _id, which ends and rolls back a
        // surrounding batch.
        long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row and returns how many there were.
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Rows change only through delete and insert, as ContactsProcessor.cache does.
        throw new UnsupportedOperationException("Not used by the app");
    }

    /**
     * Applies all the operations in one transaction, so readers see all of them or none.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The default applyBatch calls this provider's insert and delete on the same thread
            // and database, so each one joins the open transaction.
            ContentProviderResult[] results = super.applyBatch(operations);
            // Skipped when an operation throws, so endTransaction rolls back every operation in
            // the batch.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
            // Runs after commit or rollback, so loaders query again and see the final state.
            notifyChange(InternalContact.URI);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static String table(Uri uri) {
        if (!InternalContact.TABLE.equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return InternalContact.TABLE;
    }
}
