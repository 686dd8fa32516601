/*
 * Shows the contacts table as a scrolling list: a SQL query over InternalContact.TABLE becomes a
 * query URI, is loaded through the activity's loader manager, and each row is wrapped in
 * ContactsModel for ContactsAdapter. When the adapter is built, a scroll listener is attached
 * through the IFloatHeader responder; it puts the upper-cased first letter of a row's n column on
 * a card, and a delayed HideRunnable hides the card again. Each finished load stores the row
 * count, which recalculateBottomPadding combines with the measured list height to pad a short
 * list.
 */
package mobi.cybelia.android.smartcontacts.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import by.eltafen.android.xcore.callable.ISuccess;
import by.eltafen.android.xcore.fragment.collection.RecyclerViewFragment;
import by.eltafen.android.xcore.model.CursorModel;
import by.eltafen.android.xcore.provider.ModelContract;
import by.eltafen.android.xcore.utils.CursorUtils;
import by.eltafen.android.xcore.utils.StringUtil;
import by.eltafen.android.xcore.utils.UiUtil;

import java.lang.ref.WeakReference;

import mobi.cybelia.android.smartcontacts.Constants;
import mobi.cybelia.android.smartcontacts.R;
import mobi.cybelia.android.smartcontacts.bo.InternalContact;
import mobi.cybelia.android.smartcontacts.fragments.adapter.ContactsAdapter;
import mobi.cybelia.android.smartcontacts.responders.IFloatHeader;

public class ContactsFragment extends RecyclerViewFragment<ContactsAdapter.Holder,ContactsAdapter,ContactsFragment.ContactsModel>{


    /**
     * Row wrapper over the loaded cursor; columns are read by name, such as getInt("is_s") and
     * getString("n") in the scroll listener.
     */
    public static class ContactsModel extends CursorModel {

        public ContactsModel(Cursor cursor) {
            super(cursor);
        }
    }

    /**
     * Shows the first letter of the contact at the top of the list while scrolling
     * through non-starred contacts, and hides the letter card shortly after.
     */
    private static class CharacterOnScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Both the view and the fragment are held weakly so the listener attached to the
         * RecyclerView does not keep them alive; each reference is checked for null before use.
         */
        private final WeakReference<TextView> mScrollCharacter;

        private final WeakReference<ContactsFragment> mContactsFragmentWeakReference;

        public CharacterOnScrollListener(WeakReference<TextView> scrollCharacter, ContactsFragment contactsFragment) {
            mScrollCharacter = scrollCharacter;
            mContactsFragmentWeakReference = new WeakReference<>(contactsFragment);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                ContactsFragment contactsFragment = mContactsFragmentWeakReference.get();
                if (contactsFragment == null) {
                    return;
                }
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                ContactsAdapter adapter = contactsFragment.getAdapter();
                int pos = firstVisibleItemPosition;
                // The row just below the first visible one is used when it exists: with first
                // visible 3 and 10 items, pos is 4; with only 4 items, pos stays 3.
                if (adapter.getItemCount() > firstVisibleItemPosition +1) {
                    pos = firstVisibleItemPosition + 1;
                }
                ContactsModel modelByPosition = adapter.getModelByPosition(pos);
                if (!CursorUtils.isEmpty(modelByPosition)) {
                    // Only rows with is_s equal to 0 update the card; the query sorts is_s
                    // descending, so these rows come after every row with a nonzero is_s.
                    if (modelByPosition.getInt("is_s") == 0) {
                        HideRunnable hideRunnable = contactsFragment.mHideRunnable;
                        // mHideRunnable is null before createAdapter runs and after onDestroy; the
                        // listener then removes itself rather than firing again.
                        if (hideRunnable == null) {
                            recyclerView.removeOnScrollListener(this);
                            return;
                        }
                        View scrollCharacterCardView = hideRunnable.targetHideView.get();
                        if (scrollCharacterCardView == null) {
                            recyclerView.removeOnScrollListener(this);
                            return;
                        }
                        // Cancelling the pending hide before posting a new one keeps the card
                        // visible until one second after the last qualifying scroll.
                        scrollCharacterCardView.removeCallbacks(hideRunnable);
                        scrollCharacterCardView.setVisibility(View.VISIBLE);
                        scrollCharacterCardView.postDelayed(hideRunnable, 1000);

                        String displayName = modelByPosition.getString("n");
                        TextView scrollCharacterView = mScrollCharacter.get();
                        if (scrollCharacterView == null) {
                            recyclerView.removeOnScrollListener(this);
                            return;
                        }
                        // charAt(0) needs at least one character, so a name that StringUtil
                        // reports empty clears the text instead; a name "anna" shows "A".
                        if (!StringUtil.isEmpty(displayName)) {
                            scrollCharacterView.setText(String.valueOf(Character.toUpperCase(displayName.charAt(0))));
                        } else {
                            scrollCharacterView.setText("");
                        }
                    }
                }
            }
        }
    }

    private static class HideRunnable implements Runnable {

        private WeakReference<View> targetHideView;

        public HideRunnable(View targetHideView) {
            this.targetHideView = new WeakReference<>(targetHideView);
        }

        @Override
        public void run() {
            // Once the view has been collected the reference is dropped, so later runs do nothing.
            if (targetHideView != null) {
                View view = targetHideView.get();
                if (view != null) {
                    view.setVisibility(View.GONE);
                } else {
                    targetHideView = null;
                }
            }
        }
    }

    /**
     * Created in createAdapter, read by the scroll listener through its fragment reference, and
     * cleared in onDestroy.
     */
    private HideRunnable mHideRunnable;

    /**
     * Shared stateless factory that wraps each loaded cursor in a ContactsModel.
     */
    public final static CursorModel.CursorModelCreator<ContactsModel> CURSOR_MODEL_CREATOR = new CursorModel.CursorModelCreator<ContactsModel>() {

        @Override
        public ContactsModel create(Cursor cursor) {
            return new ContactsModel(cursor);
        }
    };

    @Override
    public CursorModel.CursorModelCreator<ContactsModel> getCursorModelCreator() {
        return CURSOR_MODEL_CREATOR;
    }

    /**
     * Rows with a higher is_s come first, then ascending pos, then ascending n; the scroll
     * listener relies on this is_s order.
     */
    public final static String SQL = "SELECT  ic._id, ic.n, ic.c_p, ic.c_c, ic.is_s, ic.pos FROM "
            + InternalContact.TABLE + " as ic ORDER BY ic.is_s desc, ic.pos asc, ic.n asc";


    @Override
    public int getViewLayout() {
        return R.layout.fragment_contacts;
    }

    @Override
    public Uri getUri() {
        // Packs the raw SQL into a query URI tied to InternalContact.URI for the loader.
        return ModelContract.getSQLQueryUri(SQL, InternalContact.URI);
    }

    @Override
    public LoaderManager getSupportLoaderManager() {
        // The loader lives in the activity's loader manager, so CONTACTS_LOADER_ID must not be
        // used by another loader in the same activity.
        return getActivity().getSupportLoaderManager();
    }

    @Override
    public long getCacheExpiration() {
        return super.getCacheExpiration();
    }

    @Override
    public int getLoaderId() {
        return Constants.CONTACTS_LOADER_ID;
    }

    @Override
    public String getDataSourceKey() {
        return "xcore:contacts:data";
    }

    @Override
    public ContactsAdapter createAdapter(FragmentActivity activity, ContactsModel cursor) {
        // If getView() or the IFloatHeader responder is null, the calls below throw a
        // NullPointerException, so the adapter can only be created after the view exists.
        IFloatHeader floatHeader = findFirstResponderFor(IFloatHeader.class);
        View view = getView();
        WeakReference<TextView> scrollCharacter = new WeakReference<TextView>(view.findViewById(R.id.scrollCharacter));
        // Each call replaces the HideRunnable and attaches a new listener; this card is the one
        // the listener shows and HideRunnable hides.
        mHideRunnable = new HideRunnable(view.findViewById(R.id.scrollCharacterCard));
        floatHeader.attach(new CharacterOnScrollListener(scrollCharacter, this), getCollectionView());
        return new ContactsAdapter(getActivity(), cursor);
    }

    @Override
    public void swap(ContactsAdapter smartAdapter, ContactsModel cursor) {
        // Later loads reuse the existing adapter by swapping in the new cursor.
        getAdapter().swap(cursor);
    }

    @Override
    public String getUrl() {
        return "contacts";
    }

    @Override
    public String getProcessorKey() {
        return "xcore:contacts:processor";
    }

    private int itemHeight;

    private int slidingTabHeight;

    private int additionalPadding;

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        // Pixel sizes read once here feed recalculateBottomPadding: the row height, the tab strip
        // height taken off the list height, and the fixed padding used when no extra space is
        // needed.
        itemHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.recent_call_adapter_height);
        slidingTabHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.sliding_tab_height);
        additionalPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.bottom_float_btn_padding);
        // getHeight() is 0 before layout, which recalculateBottomPadding skips, so it runs again
        // once the view has a height.
        UiUtil.waitViewHeight(view, new ISuccess<View>() {
            @Override
            public void success(View entity) {
                recalculateBottomPadding();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing this makes a still-attached scroll listener remove itself on its next scroll.
        mHideRunnable = null;
    }

    private int count;

    @Override
    public void onLoadFinished(Loader<ContactsModel> loader, ContactsModel cursor) {
        super.onLoadFinished(loader, cursor);
        // count drives the padding: 0 for an empty cursor, otherwise the number of rows.
        if (CursorUtils.isEmpty(cursor)) {
            count =  0;
        } else {
            count = cursor.getCount();
        }
        recalculateBottomPadding();
    }

    // when the rows don't fill the visible area, pad the bottom so the list still fills it
    private void recalculateBottomPadding() {
        final RecyclerView collectionView = getCollectionView();
        // The tab strip height is subtracted; if nothing is left, as before layout, the padding is
        // left unchanged.
        int collectionViewHeight = collectionView.getHeight() - slidingTabHeight;
        if (collectionViewHeight > 0) {
            if (count == 0) {
                if (collectionView.getPaddingBottom() != 0) {
                    collectionView.setPadding(collectionView.getPaddingLeft(), collectionView.getPaddingTop(), collectionView.getPaddingRight(), additionalPadding);
                }
            } else {
                // With a 1200 px view, a 100 px tab strip, 120 px rows and 5 rows: 1100 px
                // visible, 600 px used, so 500 px of bottom padding.
                int currentHeight = count * itemHeight;
                if (currentHeight < collectionViewHeight) {
                    int additionalBottomPadding = collectionViewHeight - currentHeight;
                    // Compared first so setPadding runs only when the value changes.
                    if (collectionView.getPaddingBottom() != additionalBottomPadding) {
                        collectionView.setPadding(collectionView.getPaddingLeft(), collectionView.getPaddingTop(), collectionView.getPaddingRight(), additionalBottomPadding);
                    }
                } else if (collectionView.getPaddingBottom() != 0) {
                    // Rows already fill the view, so the fixed additionalPadding from
                    // bottom_float_btn_padding is applied instead.
                    collectionView.setPadding(collectionView.getPaddingLeft(), collectionView.getPaddingTop(), collectionView.getPaddingRight(), additionalPadding);
                }
            }
        }
    }
}
