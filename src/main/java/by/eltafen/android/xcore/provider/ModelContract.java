package by.eltafen.android.xcore.provider;

import android.net.Uri;

/**
 * URIs understood by the app's content provider beyond its tables.
 */
public final class ModelContract {

    /** Query parameter holding raw SQL to run instead of a table query. */
    public static final String SQL = "sql";

    /** Query parameter holding the most rows that a table query returns. */
    public static final String LIMIT = "limit";

    private ModelContract() {
    }

    /**
     * A URI that runs the SQL; its cursor is notified of changes to the given URI.
     */
    public static Uri getSQLQueryUri(String sql, Uri uri) {
        return uri.buildUpon().appendQueryParameter(SQL, sql).build();
    }
}
