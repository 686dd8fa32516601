package mobi.cybelia.android.smartcontacts;

import by.eltafen.android.xcore.provider.IDBContentProviderSupport;

import mobi.cybelia.android.smartcontacts.bo.InternalContact;
import mobi.cybelia.android.smartcontacts.bo.RecentCall;

class ContactsUpdateRunnable implements Runnable {

    final PicassoImageService outer;

    final IDBContentProviderSupport support;

    final String value;

    ContactsUpdateRunnable(PicassoImageService outer, IDBContentProviderSupport support, String value) {
        this.outer = outer;
        this.support = support;
        this.value = value;
    }

    /**
     * Updates matching rows in recent calls first, then in contacts. It runs on whichever thread
     * executes it.
     */
    @Override
    public void run() {
        outer.checkAndUpdate(support, this.value, RecentCall.URI);
        outer.checkAndUpdate(support, this.value, InternalContact.URI);
    }
}
