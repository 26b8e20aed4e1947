package com.lanravo.fragment.base;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanravo.fragment.dialog.ProgressModalDialog;

/**
 * Base of the list screens: keeps one RecyclerView and its adapter, and shows the progress modal.
 */
public class RecyclerViewFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private FragmentManager mProgressFragmentManager;

    /**
     * Finds a view under root, or null.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T byId(View root, int id) {
        return root == null ? null : (T) root.findViewById(id);
    }

    /**
     * Finds a view under root and sets its click listener; returns the view, or null.
     */
    protected <T extends View> T byIdWithClick(View root, int id, View.OnClickListener listener) {
        T view = byId(root, id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    /**
     * Sets the list view; an adapter set earlier is attached to it.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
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
            mRecyclerView.swapAdapter(adapter, false);
        }
    }

    /**
     * Shows the shared progress modal.
     */
    public void showProgressModal() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            mProgressFragmentManager = fm;
            ProgressModalDialog.show(fm);
        }
    }

    /**
     * Hides the progress modal, also after this fragment was detached.
     */
    public void hideProgressModal() {
        FragmentManager fm = getFragmentManager() != null ? getFragmentManager() : mProgressFragmentManager;
        if (fm != null) {
            ProgressModalDialog.dismiss(fm);
        }
    }

    /**
     * The screen title; subclasses name themselves.
     */
    public String getTitle() {
        return "";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRecyclerView = null;
    }
}
