/*
 * Binds the profile-edit layout, rooted in a FrameLayout, to seventeen public view fields plus the
 * private root. contentLayout is the root itself rather than a looked-up child. inflate loads
 * LayoutIds.profileEdit and passes it to bind, which checks sixteen child ids in a fixed order,
 * casting the root midway, and then calls the private constructor. Nine fields take their view
 * from an id with a different name, and the layout holds both a platform CheckBox and the library
 * CheckBox. Every field is final, so the binding keeps the references found when bind ran.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import res.LayoutIds;
import res.ViewIds;

public final class ProfileEditBinding implements ViewBinding {

    /**
     * Same object as contentLayout, because bind passes the root view for both.
     */
    private final FrameLayout root;

    public final TextView titleView;
    public final AppCompatImageView iconView;

    /**
     * This is the platform CheckBox from the import. switchBox below is the library CheckBox,
     * written with its full name to avoid the clash.
     */
    public final CheckBox checkBox;
    public final com.chat.base.ui.components.CheckBox switchBox;

    public final TextView subtitleView;
    public final MaterialButton actionButton;

    public final TextView labelView;
    /**
     * Not found by id. It is the root view, so it is the same object getRoot() returns.
     */
    public final FrameLayout contentLayout;

    public final TextView hintView;
    public final AppCompatEditText nameEdit;

    /**
     * A separate FrameLayout found by the footerLayout id, distinct from the root and
     * contentLayout.
     */
    public final FrameLayout footerLayout;
    /**
     * valueView, captionView and summaryView come from the valueText, captionText and summaryText
     * ids.
     */
    public final TextView valueView;
    public final AppCompatEditText valueEdit;
    public final TextView captionView;
    public final TextView summaryView;
    public final LinearLayout detailsLayout;
    public final TextView footerText;

    /**
     * Parameter order must match the call at the end of bind, where root appears twice. Many
     * adjacent parameters share the TextView type, so a misordered argument would still compile.
     */
    private ProfileEditBinding(
            FrameLayout root,
            TextView titleView,
            AppCompatImageView iconView,
            CheckBox checkBox,
            com.chat.base.ui.components.CheckBox switchBox,
            TextView subtitleView,
            MaterialButton actionButton,
            TextView labelView,
            FrameLayout contentLayout,
            TextView hintView,
            AppCompatEditText nameEdit,
            FrameLayout footerLayout,
            TextView valueView,
            AppCompatEditText valueEdit,
            TextView captionView,
            TextView summaryView,
            LinearLayout detailsLayout,
            TextView footerText
    ) {
        this.root = root;
        this.titleView = titleView;
        this.iconView = iconView;
        this.checkBox = checkBox;
        this.switchBox = switchBox;
        this.subtitleView = subtitleView;
        this.actionButton = actionButton;
        this.labelView = labelView;
        this.contentLayout = contentLayout;
        this.hintView = hintView;
        this.nameEdit = nameEdit;
        this.footerLayout = footerLayout;
        this.valueView = valueView;
        this.valueEdit = valueEdit;
        this.captionView = captionView;
        this.summaryView = summaryView;
        this.detailsLayout = detailsLayout;
        this.footerText = footerText;
    }

    public static ProfileEditBinding inflate(LayoutInflater inflater) {
        // With no parent, nothing is attached and no parent layout parameters are applied.
        return inflate(inflater, null, false);
    }

    public static ProfileEditBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // The parent, if any, only supplies layout parameters. Attaching depends on the flag
        // below.
        View view = inflater.inflate(LayoutIds.profileEdit, parent, false);
        // A true flag requires a non-null parent. The view is added before bind, so it stays
        // attached if bind throws.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ProfileEditBinding bind(View view) {
        int id;

        // titleView comes from the headerText id. id is reassigned before each lookup so the
        // failure message names the current resource.
        id = ViewIds.headerText;
        TextView titleView = (TextView) ViewBindings.findChildViewById(view, id);
        if (titleView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.iconImage;
        AppCompatImageView iconView = (AppCompatImageView) ViewBindings.findChildViewById(view, id);
        if (iconView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // Cast to the platform CheckBox imported above.
        id = ViewIds.checkBox;
        CheckBox checkBox = (CheckBox) ViewBindings.findChildViewById(view, id);
        if (checkBox == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // Cast to the library CheckBox. A platform CheckBox with this id would fail here with
        // ClassCastException.
        id = ViewIds.switchBox;
        com.chat.base.ui.components.CheckBox switchBox = (com.chat.base.ui.components.CheckBox) ViewBindings.findChildViewById(view, id);
        if (switchBox == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.subtitleText;
        TextView subtitleView = (TextView) ViewBindings.findChildViewById(view, id);
        if (subtitleView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // actionButton comes from the primaryButton id.
        id = ViewIds.primaryButton;
        MaterialButton actionButton = (MaterialButton) ViewBindings.findChildViewById(view, id);
        if (actionButton == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // labelView comes from the label id.
        id = ViewIds.label;
        TextView labelView = (TextView) ViewBindings.findChildViewById(view, id);
        if (labelView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // The root view doubles as the content layout
        FrameLayout root = (FrameLayout) view;

        // Runs after the root cast above, so a root that is not a FrameLayout fails before this
        // and the later ids are checked. hintView comes from hintText.
        id = ViewIds.hintText;
        TextView hintView = (TextView) ViewBindings.findChildViewById(view, id);
        if (hintView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.nameEdit;
        AppCompatEditText nameEdit = (AppCompatEditText) ViewBindings.findChildViewById(view, id);
        if (nameEdit == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // Looked up by id, unlike contentLayout, so this must be a FrameLayout child inside the
        // root.
        id = ViewIds.footerLayout;
        FrameLayout footerLayout = (FrameLayout) ViewBindings.findChildViewById(view, id);
        if (footerLayout == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.valueText;
        TextView valueView = (TextView) ViewBindings.findChildViewById(view, id);
        if (valueView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.valueEdit;
        AppCompatEditText valueEdit = (AppCompatEditText) ViewBindings.findChildViewById(view, id);
        if (valueEdit == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.captionText;
        TextView captionView = (TextView) ViewBindings.findChildViewById(view, id);
        if (captionView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.summaryText;
        TextView summaryView = (TextView) ViewBindings.findChildViewById(view, id);
        if (summaryView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.detailsLayout;
        LinearLayout detailsLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
        if (detailsLayout == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // This is the last lookup. Once it passes, the constructor runs with no further checks.
        id = ViewIds.footerText;
        TextView footerText = (TextView) ViewBindings.findChildViewById(view, id);
        if (footerText == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // The blank lines group the arguments. root is passed first as root and again, after
        // labelView, as contentLayout.
        return new ProfileEditBinding(
                root,
                titleView,
                iconView,
                checkBox,
                switchBox,
                subtitleView,
                actionButton,
                labelView,

                root,
                hintView,
                nameEdit,

                footerLayout,
                valueView,
                valueEdit,
                captionView,
                summaryView,
                detailsLayout,
                footerText
        );
    }

    /**
     * Returns FrameLayout rather than View, and it is the same object as contentLayout.
     */
    @Override
    public FrameLayout getRoot() {
        return root;
    }
}
