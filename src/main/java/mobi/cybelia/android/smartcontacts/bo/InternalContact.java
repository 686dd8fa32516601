package mobi.cybelia.android.smartcontacts.bo;

import android.net.Uri;

import mobi.cybelia.android.smartcontacts.provider.AppContentProvider;

/**
 * The app's copy of a phone contact: _id, n (name), p (its numbers, normalized, joined with ","),
 * c_p (photo URI), c_c (colour), is_s (starred), pos (pinned position).
 */
public final class InternalContact {

    public static final String TABLE = "internal_contact";

    public static final Uri URI = Uri.parse("content://" + AppContentProvider.AUTHORITY + "/" + TABLE);

    private InternalContact() {
    }
}
