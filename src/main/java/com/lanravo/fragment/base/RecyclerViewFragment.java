/*
 * Keeps one RecyclerView and its adapter for list screens, and either can be set first. Whichever
 * setter runs second attaches the adapter to the list. The view reference is dropped in
 * onDestroyView, but the adapter is kept, so a view created later can be given the same adapter
 * through setRecyclerView.
 */
package com.lanravo.fragment.base;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the list screens hosted by HomeActivity: keeps one RecyclerView and its adapter.
 */
public class RecyclerViewFragment extends BaseHomeFragment {

    /**
     * Held only while the fragment's view exists.
     */
    private RecyclerView mRecyclerView;
    /**
     * Outlives the view, so a recreated list gets the same adapter back.
     */
    private RecyclerView.Adapter mAdapter;

    /**
     * Sets the list view; an adapter set earlier is attached to it.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        // Covers an adapter that was set before the view was created.
        if (mRecyclerView != null && mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * Sets the adapter, and attaches it to the list view when there is one.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * The adapter, or null until one is set.
     */
    public RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Replaces the adapter, reusing the list's existing item views.
     */
    public void swapAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
        if (mRecyclerView != null) {
            // Passing false tells RecyclerView not to remove and recycle the current item views,
            // so they are reused by the new adapter.
            mRecyclerView.swapAdapter(adapter, false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view is released here; mAdapter stays for the next view.
        mRecyclerView = null;
    }
}
