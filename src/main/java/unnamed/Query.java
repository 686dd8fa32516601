/*
 * Collects a content URI, projection, selection, arguments and an optional row limit through the
 * QueryBuilder setters. It then runs them through the application's ContentResolver and wraps the
 * cursor in a ResultRow placed on its first row. The setters may be called in any order, but the
 * URI must be set before query().
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;

import by.eltafen.android.xcore.provider.ModelContract;

/**
 * A content-resolver query, built step by step.
 */
public final class Query {

    private Query() {
    }

    public static QueryBuilder newBuilder() {
        return new QueryBuilder();
    }

    public static final class QueryBuilder {

        private Uri uri;
        private String[] projection;
        private String selection;
        private Object[] selectionArgs;
        private int limit;

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setProjection(String[] projection) {
            this.projection = projection;
        }

        public void setSelection(String selection) {
            this.selection = selection;
        }

        public void setSelectionArgs(Object[] selectionArgs) {
            this.selectionArgs = selectionArgs;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        /**
         * Runs the query; the result is on its first row, or null when the provider gave no cursor.
         */
        public ResultRow query() {
            Uri target = uri;
            // A limit of 0 (the default) or less adds no parameter; e.g. limit 1 appends
            // ModelContract.LIMIT with "1" to the URI.
            if (limit > 0) {
                target = uri.buildUpon().appendQueryParameter(ModelContract.LIMIT, String.valueOf(limit)).build();
            }
            String[] args = null;
            if (selectionArgs != null) {
                args = new String[selectionArgs.length];
                // String.valueOf turns each argument into text, so 5 becomes "5" and a null
                // argument becomes "null".
                for (int i = 0; i < args.length; i++) {
                    args[i] = String.valueOf(selectionArgs[i]);
                }
            }
            // No sort order is passed, so the provider's default decides which row comes first.
            Cursor cursor = ApplicationHolder.get().getContentResolver().query(target, projection, selection, args, null);
            return cursor == null ? null : new ResultRow(cursor);
        }
    }
}
