/*
 * Binds a mixed list of shoutout rows and divider lines to a RecyclerView. getItemViewType picks
 * the row kind from each entry's class, and onCreateViewHolder inflates the matching layout.
 * onBindViewHolder fills only shoutout rows: their text, an owned label or a formatted price, and
 * a tap handler that reports the row's shoutout to the listener. The list is held by reference, so
 * whoever owns it changes it in place and then notifies the adapter.
 */
package com.lanravo.shoutout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lanravo.R;
import com.lanravo.model.Shoutout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of ShoutoutItem rows and ShoutoutDividerItem lines. Tapping a row calls the
 * listener's onShoutoutClicked.
 */
public class ShoutoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SHOUTOUT = 0;
    private static final int TYPE_DIVIDER = 1;

    /**
     * Raw entries in display order. Anything that is not a ShoutoutItem is shown as a divider.
     */
    private final List<?> mItems;
    private final ShoutoutListener mListener;

    /**
     * Restores an adapter. ShoutoutsFragment saves no shoutouts, so it starts empty until the
     * fragment loads them again.
     */
    public ShoutoutAdapter(FragmentActivity activity, Bundle savedInstanceState, ShoutoutListener listener) {
        this(activity, new ArrayList<>(), listener);
    }

    /**
     * @param activity the host; rows inflate from the RecyclerView's own context
     * @param items    ShoutoutItem and ShoutoutDividerItem entries, in display order
     */
    public ShoutoutAdapter(FragmentActivity activity, List items, ShoutoutListener listener) {
        // A null list becomes an empty one, so getItemCount and getItemViewType never dereference
        // null.
        mItems = items != null ? items : new ArrayList<>();
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any other object, a ShoutoutDividerItem included, maps to TYPE_DIVIDER.
        return mItems.get(position) instanceof ShoutoutItem ? TYPE_SHOUTOUT : TYPE_DIVIDER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SHOUTOUT) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            return new ShoutoutHolder(inflater.inflate(R.layout.item_shoutout, parent, false));
        }
        return new DividerHolder(inflater.inflate(R.layout.item_shoutout_divider, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Divider rows carry no data, so binding stops here.
        if (!(holder instanceof ShoutoutHolder)) {
            return;
        }
        // The cast holds because only a ShoutoutItem position gets a ShoutoutHolder.
        final Shoutout shoutout = ((ShoutoutItem) mItems.get(position)).getShoutout();
        ShoutoutHolder row = (ShoutoutHolder) holder;

        row.mText.setText(shoutout.getText());
        if (shoutout.isOwned()) {
            row.mPrice.setText(R.string.skz_shoutout_owned);
            row.mPrice.setBackgroundResource(R.color.skz_owned);
        } else {
            // Up to two decimals with trailing zeros dropped: 3.0 shows as "3", 2.5 as "2.5" and
            // 4.256 as "4.26".
            String price = new DecimalFormat("0.##").format(shoutout.getPrice());
            row.mPrice.setText(row.itemView.getContext().getString(R.string.skz_shoutout_price, price));
            row.mPrice.setBackgroundResource(R.color.skz_control);
        }
        // The listener is set on every bind because holders are reused. The lambda captures this
        // position's shoutout, so a recycled row never reports the shoutout it showed before.
        row.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onShoutoutClicked(shoutout);
            }
        });
    }

    /**
     * Looks up its two text views once, so each bind only sets values.
     */
    static class ShoutoutHolder extends RecyclerView.ViewHolder {
        final TextView mText;
        final TextView mPrice;

        ShoutoutHolder(View itemView) {
            super(itemView);
            mText = itemView.findViewById(R.id.shoutout_text);
            mPrice = itemView.findViewById(R.id.shoutout_price);
        }
    }

    static class DividerHolder extends RecyclerView.ViewHolder {
        DividerHolder(View itemView) {
            super(itemView);
        }
    }
}
