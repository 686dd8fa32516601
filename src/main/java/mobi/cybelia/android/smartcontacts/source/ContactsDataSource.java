/*
 * Reads every phone number of the phone's contacts as one cursor, with a contact's rows kept
 * together. The projection fixes the column order that ContactsProcessor reads by index. The
 * request is not used, so each call returns the full list.
 */
package mobi.cybelia.android.smartcontacts.source;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import by.eltafen.android.xcore.source.DataSourceRequest;
import by.eltafen.android.xcore.source.IDataSource;

/**
 * The phone's contacts that have numbers: one row a number, a contact's rows together.
 */
public class ContactsDataSource implements IDataSource<Cursor> {

    public static final String APP_SERVICE_KEY = "xcore:contacts:data";

    /**
     * Index order matters: 0 contact id, 1 name, 2 number, 3 photo URI, 4 starred, 5 pinned, as
     * ContactsProcessor reads them.
     */
    public static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
            ContactsContract.CommonDataKinds.Phone.STARRED,
            ContactsContract.CommonDataKinds.Phone.PINNED
    };

    private final Context context;

    public ContactsDataSource(Context context) {
        // Application passes itself, so the context lives as long as the app.
        this.context = context;
    }

    @Override
    public Cursor getResult(DataSourceRequest request) {
        // Sorting by contact id keeps each contact's numbers adjacent, which ContactsProcessor
        // needs to merge them; a null cursor leaves stored data untouched.
        return context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
                null, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
    }

    @Override
    public String getAppServiceKey() {
        return APP_SERVICE_KEY;
    }
}
