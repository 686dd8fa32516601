package unnamed;

import android.database.Cursor;

import by.eltafen.android.xcore.model.CursorModel;

/**
 * A query result placed on its first row.
 */
public class ResultRow extends CursorModel {

    public ResultRow(Cursor cursor) {
        super(cursor);
        moveToFirst();
    }

    /**
     * Null when the column holds null.
     */
    public Integer getInteger(String column) {
        int index = getColumnIndexOrThrow(column);
        return isNull(index) ? null : getInt(index);
    }
}
