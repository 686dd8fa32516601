/*
 * Rewrites, first in the recent-call table and then in the internal-contact table, every row whose
 * c_p column equals the given value, through PicassoImageService.checkAndUpdate.
 */
package mobi.cybelia.android.smartcontacts;

import by.eltafen.android.xcore.provider.IDBContentProviderSupport;

import mobi.cybelia.android.smartcontacts.bo.InternalContact;
import mobi.cybelia.android.smartcontacts.bo.RecentCall;

class ContactsUpdateRunnable implements Runnable {

    final PicassoImageService imageService;

    final IDBContentProviderSupport support;

    final String value;

    ContactsUpdateRunnable(PicassoImageService imageService, IDBContentProviderSupport support, String value) {
        this.imageService = imageService;
        this.support = support;
        this.value = value;
    }

    @Override
    public void run() {
        // Each call queries and rewrites its own table on its own.
        imageService.checkAndUpdate(support, this.value, RecentCall.URI);
        imageService.checkAndUpdate(support, this.value, InternalContact.URI);
    }
}
