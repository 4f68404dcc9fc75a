/*
 * Binds the item-button layout, a LinearLayout with a MaterialButton and two text views, to typed
 * fields. inflate loads LayoutIds.itemButton, optionally attaches it, and calls bind. bind
 * resolves the three children by id before the private constructor stores them.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import res.LayoutIds;
import res.ViewIds;

public final class ItemButtonBinding implements ViewBinding {

    private final LinearLayout root;

    /**
     * Filled from the itemButton id. titleView and subtitleView come from itemTitle and
     * itemSubtitle.
     */
    public final MaterialButton actionButton;
    public final TextView titleView;
    public final TextView subtitleView;

    private ItemButtonBinding(
            LinearLayout root,
            MaterialButton actionButton,
            TextView titleView,
            TextView subtitleView
    ) {
        this.root = root;
        this.actionButton = actionButton;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    public static ItemButtonBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemButtonBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        View view = inflater.inflate(LayoutIds.itemButton, parent, false);
        // Needs a non-null parent when true. The view is added before bind, so a failed bind
        // leaves it attached.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ItemButtonBinding bind(View view) {
        int id;

        id = ViewIds.itemButton;
        MaterialButton actionButton = (MaterialButton) ViewBindings.findChildViewById(view, id);
        // A missing id throws here with its resource name. A view of the wrong class fails one
        // line earlier at the cast.
        if (actionButton == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.itemTitle;
        TextView titleView = (TextView) ViewBindings.findChildViewById(view, id);
        if (titleView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.itemSubtitle;
        TextView subtitleView = (TextView) ViewBindings.findChildViewById(view, id);
        if (subtitleView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // The root is cast to LinearLayout last, after all three children were found.
        return new ItemButtonBinding(
                (LinearLayout) view,
                actionButton,
                titleView,
                subtitleView
        );
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }
}
