package mobi.cybelia.android.smartcontacts.responders;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A screen whose header follows the scrolling of a list.
 */
public interface IFloatHeader {

    void attach(RecyclerView.OnScrollListener listener, RecyclerView recyclerView);
}
