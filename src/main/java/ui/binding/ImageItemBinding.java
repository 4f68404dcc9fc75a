/*
 * Binds the image-item layout, a RelativeLayout row with an icon, a badge icon, a title and an
 * arrow icon, to typed fields. inflate loads LayoutIds.imageItem and delegates to bind. bind looks
 * up the four children by id and throws on the first missing one before the private constructor
 * stores them.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import res.LayoutIds;
import res.ViewIds;

public final class ImageItemBinding implements ViewBinding {

    private final RelativeLayout root;

    public final AppCompatImageView iconView;
    public final AppCompatImageView badgeIcon;
    /**
     * Filled from the label id.
     */
    public final TextView titleView;
    public final AppCompatImageView arrowIcon;

    private ImageItemBinding(
            RelativeLayout root,
            AppCompatImageView iconView,
            AppCompatImageView badgeIcon,
            TextView titleView,
            AppCompatImageView arrowIcon
    ) {
        this.root = root;
        this.iconView = iconView;
        this.badgeIcon = badgeIcon;
        this.titleView = titleView;
        this.arrowIcon = arrowIcon;
    }

    public static ImageItemBinding inflate(LayoutInflater inflater) {
        // With no parent, nothing is attached and no parent layout parameters are applied.
        return inflate(inflater, null, false);
    }

    public static ImageItemBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        View view = inflater.inflate(LayoutIds.imageItem, parent, false);
        // A true flag requires a non-null parent. The view is added before bind, so it stays
        // attached if bind throws.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ImageItemBinding bind(View view) {
        int id;

        id = ViewIds.iconView;
        AppCompatImageView iconView = (AppCompatImageView) ViewBindings.findChildViewById(view, id);
        if (iconView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.badgeIcon;
        // Same class as iconView and arrowIcon, so a swapped id in the layout would pass the cast
        // and bind the wrong image.
        AppCompatImageView badgeIcon = (AppCompatImageView) ViewBindings.findChildViewById(view, id);
        if (badgeIcon == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.label;
        TextView titleView = (TextView) ViewBindings.findChildViewById(view, id);
        if (titleView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.arrowIcon;
        AppCompatImageView arrowIcon = (AppCompatImageView) ViewBindings.findChildViewById(view, id);
        if (arrowIcon == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // The RelativeLayout cast of the root happens only here, after all four children were
        // found.
        return new ImageItemBinding(
                (RelativeLayout) view,
                iconView,
                badgeIcon,
                titleView,
                arrowIcon
        );
    }

    @Override
    public RelativeLayout getRoot() {
        return root;
    }
}
