/*
 * Binds an array of trophies to RecyclerView rows, either as given or rebuilt from a saved Bundle
 * with claimed trophies filtered out. Each row shows the name, or the id when the name is null,
 * and the description; only trophies whose state is AWARDED, in any letter case, get a visible
 * Claim button, and its tap is passed to the listener. The adapter holds the array it was given
 * and offers no way to replace it.
 */
package com.lanravo.trophies;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lanravo.R;
import com.lanravo.model.Trophy;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows trophies, one row each with name and description. An AWARDED trophy gets a Claim button that calls the listener's
 * onTrophyClaim.
 */
public class TrophyAdapter extends RecyclerView.Adapter<TrophyAdapter.TrophyHolder> {

    /**
     * The key under which TrophyHomeFragment saves its Trophy[].
     */
    private static final String TROPHIES = ".userTrophies";

    private final Trophy[] mTrophies;
    private final OnTrophyClickListener mListener;

    /**
     * Hears taps on a trophy's Claim button.
     */
    public interface OnTrophyClickListener {
        void onTrophyClaim(Trophy trophy);
    }

    /**
     * @param activity the host; rows inflate from the RecyclerView's own context
     * @param trophies the trophies to show, in display order
     */
    public TrophyAdapter(FragmentActivity activity, Trophy[] trophies, OnTrophyClickListener listener) {
        // A null array becomes an empty one, so getItemCount returns 0 and no row is ever bound.
        mTrophies = trophies != null ? trophies : new Trophy[0];
        mListener = listener;
    }

    /**
     * Restores the list from TrophyHomeFragment's saved state. The fragment opens on its Upcoming
     * tab, so the trophies not yet claimed are shown.
     */
    public TrophyAdapter(FragmentActivity activity, Bundle savedInstanceState, OnTrophyClickListener listener) {
        this(activity, readUnclaimed(savedInstanceState), listener);
    }

    private static Trophy[] readUnclaimed(Bundle savedInstanceState) {
        List<Trophy> unclaimed = new ArrayList<>();
        // A null bundle or a missing key leaves the list empty, so the adapter shows no rows.
        Parcelable[] saved = savedInstanceState != null ? savedInstanceState.getParcelableArray(TROPHIES) : null;
        if (saved != null) {
            for (Parcelable parcelable : saved) {
                // Non-Trophy entries and trophies whose state is CLAIMED, ignoring case, are
                // dropped; a null state is kept, since equalsIgnoreCase returns false for it. A
                // saved array of AWARDED, CLAIMED and claimed yields just the AWARDED trophy.
                if (parcelable instanceof Trophy && !"CLAIMED".equalsIgnoreCase(((Trophy) parcelable).getState())) {
                    unclaimed.add((Trophy) parcelable);
                }
            }
        }
        return unclaimed.toArray(new Trophy[0]);
    }

    @Override
    public int getItemCount() {
        return mTrophies.length;
    }

    @NonNull
    @Override
    public TrophyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trophy, parent, false);
        return new TrophyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TrophyHolder holder, int position) {
        final Trophy trophy = mTrophies[position];
        holder.mTitle.setText(trophy.getName() != null ? trophy.getName() : trophy.getId());
        holder.mDescription.setText(trophy.getDescription());

        if ("AWARDED".equalsIgnoreCase(trophy.getState())) {
            holder.mClaim.setVisibility(View.VISIBLE);
            // The lambda captures this row's trophy, and the else branch clears the handler,
            // because a recycled holder would otherwise keep a Claim action from the trophy it
            // showed before.
            holder.mClaim.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onTrophyClaim(trophy);
                }
            });
        } else {
            holder.mClaim.setVisibility(View.GONE);
            holder.mClaim.setOnClickListener(null);
        }
    }

    /**
     * Looks up the three row views once, when the row is inflated, so binding only sets their
     * values.
     */
    public static class TrophyHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final TextView mDescription;
        final Button mClaim;

        TrophyHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.trophy_title);
            mDescription = itemView.findViewById(R.id.trophy_description);
            mClaim = itemView.findViewById(R.id.trophy_claim_button);
        }
    }
}
