/*
 * Builds the app's contact rows from the phone's number rows and stores them. execute walks the
 * cursor from ContactsDataSource, merging consecutive rows of one contact into one ContentValues.
 * cache then replaces the InternalContact table with these in one batch.
 */
package mobi.cybelia.android.smartcontacts.processor;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import by.eltafen.android.xcore.processor.IProcessor;
import by.eltafen.android.xcore.source.DataSourceRequest;
import by.eltafen.android.xcore.source.IDataSource;

import java.util.ArrayList;

import mobi.cybelia.android.smartcontacts.bo.InternalContact;
import mobi.cybelia.android.smartcontacts.provider.AppContentProvider;

import unnamed.NumberNormalizer;

/**
 * Turns the phone's contact numbers (ContactsDataSource) into one InternalContact row a contact,
 * and puts those rows in place of the stored ones.
 */
public class ContactsProcessor implements IProcessor<ArrayList<ContentValues>, Cursor> {

    public static final String APP_SERVICE_KEY = "xcore:contacts:processor";

    /**
     * The contact's numbers, normalized, are joined with "," in p. A contact that is not pinned
     * (pinned 0, or -1 when demoted) sorts after the pinned ones.
     */
    @Override
    public ArrayList<ContentValues> execute(DataSourceRequest dataSourceRequest, IDataSource<Cursor> dataSource, Cursor cursor) {
        if (cursor == null) {
            // cache ignores null, so the stored contacts stay as they were.
            return null;
        }
        ArrayList<ContentValues> contacts = new ArrayList<>();
        try {
            ContentValues contact = null;
            // Rows are merged only with the one before, so a contact's rows must be adjacent;
            // ContactsDataSource sorts by contact id for that.
            while (cursor.moveToNext()) {
                // Column indexes 0 to 5 follow the order of ContactsDataSource.PROJECTION.
                long id = cursor.getLong(0);
                String number = NumberNormalizer.normalize(cursor.getString(2));
                if (contact != null && contact.getAsLong("_id") == id) {
                    // For contact 7 with numbers A and B, the second row makes p "A,B" after
                    // normalizing each one.
                    contact.put("p", contact.getAsString("p") + "," + number);
                    continue;
                }
                contact = new ContentValues();
                contact.put("_id", id);
                contact.put("n", cursor.getString(1));
                contact.put("p", number);
                contact.put("c_p", cursor.getString(3));
                contact.put("is_s", cursor.getInt(4));
                int pinned = cursor.getInt(5);
                // Pinned 3 gives pos 3; 0 or -1 give Integer.MAX_VALUE, so sorting by pos
                // ascending puts unpinned contacts last.
                contact.put("pos", pinned > 0 ? pinned : Integer.MAX_VALUE);
                contacts.add(contact);
            }
        } finally {
            // The processor closes the cursor it is given, even when reading fails.
            cursor.close();
        }
        return contacts;
    }

    /**
     * Replaces the stored contacts with these, in one transaction.
     */
    @Override
    public void cache(Context context, DataSourceRequest dataSourceRequest, ArrayList<ContentValues> contacts) throws Exception {
        if (contacts == null) {
            return;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The delete has no selection and runs first, so the table ends up holding exactly these
        // contacts; an empty list leaves it empty.
        operations.add(ContentProviderOperation.newDelete(InternalContact.URI).build());
        for (ContentValues contact : contacts) {
            operations.add(ContentProviderOperation.newInsert(InternalContact.URI).withValues(contact).build());
        }
        // AppContentProvider applies the batch in one transaction; a failure throws to the caller,
        // and no rows change.
        context.getContentResolver().applyBatch(AppContentProvider.AUTHORITY, operations);
    }

    @Override
    public String getAppServiceKey() {
        return APP_SERVICE_KEY;
    }
}
