package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backs up the phone's call log as JSON text, an array of entries (number, date, duration, type,
 * name), and puts such a backup back into the call log.
 */
public class BackupManager {

    private static final String[] COLUMNS = {
            CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME
    };

    /**
     * The call log as JSON text, or null when it can't be read.
     */
    public String export() {
        ContentResolver resolver = ApplicationHolder.get().getContentResolver();
        Cursor cursor;
        try {
            cursor = resolver.query(CallLog.Calls.CONTENT_URI, COLUMNS, null, null, CallLog.Calls.DATE + " ASC");
        } catch (SecurityException e) {
            Logger.log(this, "call log not readable: " + e.getMessage());
            return null;
        }
        if (cursor == null) {
            return null;
        }
        try {
            JSONArray entries = new JSONArray();
            while (cursor.moveToNext()) {
                JSONObject entry = new JSONObject();
                entry.put(CallLog.Calls.NUMBER, cursor.getString(0));
                entry.put(CallLog.Calls.DATE, cursor.getLong(1));
                entry.put(CallLog.Calls.DURATION, cursor.getLong(2));
                entry.put(CallLog.Calls.TYPE, cursor.getInt(3));
                entry.put(CallLog.Calls.CACHED_NAME, cursor.getString(4));
                entries.put(entry);
            }
            return entries.toString();
        } catch (JSONException e) {
            Logger.log(this, "call log not written: " + e.getMessage());
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Puts the backup's entries into the call log; nothing is put when the text is not a backup.
     */
    public void restore(String content) throws JSONException {
        JSONArray entries = new JSONArray(content);
        ContentValues[] values = new ContentValues[entries.length()];
        for (int i = 0; i < values.length; i++) {
            JSONObject entry = entries.getJSONObject(i);
            values[i] = new ContentValues();
            values[i].put(CallLog.Calls.NUMBER, entry.getString(CallLog.Calls.NUMBER));
            values[i].put(CallLog.Calls.DATE, entry.getLong(CallLog.Calls.DATE));
            values[i].put(CallLog.Calls.DURATION, entry.getLong(CallLog.Calls.DURATION));
            values[i].put(CallLog.Calls.TYPE, entry.getInt(CallLog.Calls.TYPE));
            if (!entry.isNull(CallLog.Calls.CACHED_NAME)) {
                values[i].put(CallLog.Calls.CACHED_NAME, entry.getString(CallLog.Calls.CACHED_NAME));
            }
        }
        ApplicationHolder.get().getContentResolver().bulkInsert(CallLog.Calls.CONTENT_URI, values);
    }
}
