/*
 * Shows a content URI's rows in a RecyclerView and keeps them in step with the data. A
 * LoaderManager loader queries getUri and wraps each cursor in the subclass's model; the first
 * result builds the adapter, and later results are swapped into it. A second path, refresh, fills
 * the store off the main thread from a data source and a processor. A per-URL timestamp in shared
 * preferences decides whether onStart starts that refresh.
 */
package by.eltafen.android.xcore.fragment.collection;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import by.eltafen.android.xcore.model.CursorModel;
import by.eltafen.android.xcore.processor.IProcessor;
import by.eltafen.android.xcore.source.DataSourceRequest;
import by.eltafen.android.xcore.source.IDataSource;
import by.eltafen.android.xcore.utils.AppUtils;

/**
 * A list of the rows of getUri, in the view of getViewLayout whose RecyclerView has the id
 * android.R.id.list. The rows are loaded into the model of getCursorModelCreator and follow the
 * data as it changes. refresh() brings the data up to date from getUrl through the app services of
 * getDataSourceKey and getProcessorKey; it runs by itself when the fragment starts and the last run
 * is older than getCacheExpiration.
 */
public abstract class RecyclerViewFragment<VH extends RecyclerView.ViewHolder, AD extends RecyclerView.Adapter<VH>, M extends CursorModel>
        extends Fragment implements LoaderManager.LoaderCallbacks<M> {

    private static final String TAG = "RecyclerViewFragment";

    /**
     * One preferences file for every subclass, keyed by getUrl, so fragments with the same URL
     * share one refresh timestamp.
     */
    private static final String REFRESH_PREFERENCES = "xcore_refresh";

    private RecyclerView collectionView;

    /**
     * Null until the first load finishes; onLoadFinished and onLoaderReset use that to choose
     * between creating and swapping.
     */
    private AD adapter;

    public abstract int getViewLayout();

    public abstract Uri getUri();

    public abstract CursorModel.CursorModelCreator<M> getCursorModelCreator();

    public abstract int getLoaderId();

    public abstract String getUrl();

    public abstract String getDataSourceKey();

    public abstract String getProcessorKey();

    public abstract AD createAdapter(FragmentActivity activity, M cursor);

    public abstract void swap(AD adapter, M cursor);

    public LoaderManager getSupportLoaderManager() {
        return LoaderManager.getInstance(this);
    }

    /**
     * Minimum age of the last successful refresh before onStart refreshes again; override it to
     * change the interval.
     */
    public long getCacheExpiration() {
        return DateUtils.HOUR_IN_MILLIS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getViewLayout(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The inflated layout must contain a RecyclerView with id android.R.id.list, or the next
        // line fails.
        collectionView = view.findViewById(android.R.id.list);
        collectionView.setLayoutManager(new LinearLayoutManager(getActivity()));
        onViewCreated(view);
        // Runs last, so collectionView is set before onLoadFinished can run and attach the
        // adapter.
        getSupportLoaderManager().initLoader(getLoaderId(), null, this);
    }

    public void onViewCreated(View view) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Default 0 means a URL that has never been refreshed always refreshes on its first start.
        long lastRefresh = preferences(requireContext()).getLong(getUrl(), 0);
        // With the one-hour default, a refresh 30 minutes ago gives 1,800,000 ≤ 3,600,000, so no
        // refresh; one 2 hours ago does.
        if (System.currentTimeMillis() - lastRefresh > getCacheExpiration()) {
            refresh();
        }
    }

    /**
     * Reads getUrl from the data source and hands it to the processor, off the main thread.
     */
    public void refresh() {
        // The application context is taken here because the task can outlive the fragment.
        final Context context = requireContext().getApplicationContext();
        final DataSourceRequest request = new DataSourceRequest(getUrl());
        final IDataSource<Object> dataSource = AppUtils.get(context, getDataSourceKey());
        final IProcessor<Object, Object> processor = AppUtils.get(context, getProcessorKey());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The data source's result goes straight into the processor, then its model
                    // into cache; the stored data's change notifications then reload the list.
                    Object model = processor.execute(request, dataSource, dataSource.getResult(request));
                    processor.cache(context, request, model);
                    // Written only after cache succeeds, so a failed run leaves the old time and
                    // the next onStart tries again.
                    preferences(context).edit().putLong(request.getUri(), System.currentTimeMillis()).apply();
                } catch (Exception e) {
                    Log.e(TAG, "refresh of " + request.getUri() + " failed", e);
                }
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public Loader<M> onCreateLoader(int id, Bundle args) {
        final CursorModel.CursorModelCreator<M> creator = getCursorModelCreator();
        Loader<?> loader = new CursorLoader(requireContext(), getUri(), null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor = super.loadInBackground();
                // A null cursor from the query stays null, and every non-null cursor is wrapped by
                // the creator into the subclass's model type.
                return cursor == null ? null : creator.create(cursor);
            }
        };
        // The cast holds because loadInBackground only returns null or the creator's M.
        return (Loader<M>) loader;
    }

    @Override
    public void onLoadFinished(Loader<M> loader, M cursor) {
        // The first result creates the adapter and attaches it; each later result is swapped into
        // that same adapter.
        if (adapter == null) {
            adapter = createAdapter(getActivity(), cursor);
            collectionView.setAdapter(adapter);
        } else {
            swap(adapter, cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<M> loader) {
        if (adapter != null) {
            // Clears the adapter's cursor so it no longer reads the one the loader is releasing.
            swap(adapter, null);
        }
    }

    public AD getAdapter() {
        return adapter;
    }

    public RecyclerView getCollectionView() {
        return collectionView;
    }

    /**
     * The nearest parent fragment, or else the activity, of the given type; null when none is.
     */
    public <T> T findFirstResponderFor(Class<T> type) {
        // Parents are checked nearest first, so an inner parent of the type is chosen over an
        // outer one or the activity.
        for (Fragment parent = getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            if (type.isInstance(parent)) {
                return type.cast(parent);
            }
        }
        Activity activity = getActivity();
        return type.isInstance(activity) ? type.cast(activity) : null;
    }

    private static SharedPreferences preferences(Context context) {
        // Private mode keeps the timestamps to this app.
        return context.getSharedPreferences(REFRESH_PREFERENCES, Context.MODE_PRIVATE);
    }
}
