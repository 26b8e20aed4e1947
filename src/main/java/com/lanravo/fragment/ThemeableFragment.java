/*
 * Gives subclasses one helper that applies the themed background to a view. A Drawable is set
 * directly as the view's background, while a Uri is loaded by Picasso and only into an ImageView.
 */
package com.lanravo.fragment;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.lanravo.util.LanravoStyleManager;
import com.squareup.picasso.Picasso;

/**
 * A fragment whose background follows the SDK's theme.
 */
public class ThemeableFragment extends Fragment {

    /**
     * Puts the themed background (LanravoStyleManager.getBackground) on the view viewId under root.
     */
    public void setupBackground(View root, int viewId) {
        View target = root == null ? null : root.findViewById(viewId);
        // A null root or an id that is not in the layout is ignored. Any other kind of background,
        // or a Uri with a view that is not an ImageView, also leaves the view unchanged.
        if (target == null) {
            return;
        }
        Object background = LanravoStyleManager.getBackground(getContext());
        if (background instanceof Drawable) {
            target.setBackground((Drawable) background);
        } else if (background instanceof Uri && target instanceof ImageView) {
            Picasso.get().load((Uri) background).into((ImageView) target);
        }
    }
}
