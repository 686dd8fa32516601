package by.eltafen.android.xcore.model;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor whose columns are read by name.
 */
public class CursorModel extends CursorWrapper {

    /**
     * Makes the model of a loaded cursor.
     */
    public interface CursorModelCreator<T extends CursorModel> {

        T create(Cursor cursor);
    }

    public CursorModel(Cursor cursor) {
        super(cursor);
    }

    public String getString(String column) {
        return getString(getColumnIndexOrThrow(column));
    }

    public int getInt(String column) {
        return getInt(getColumnIndexOrThrow(column));
    }
}
