package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A screen of the app. Call screens say so, so that they can be told apart from the others.
 */
public interface BaseView {

    void onViewAttached(RecyclerView.ViewHolder holder, RecyclerView parent);

    boolean isCallScreen();
}
