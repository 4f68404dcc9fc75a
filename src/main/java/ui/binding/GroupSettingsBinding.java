/*
 * Binds the group-settings layout to twenty-one typed fields, where the FrameLayout root fills two
 * of them, root and contentLayout. inflate loads LayoutIds.groupSettings, optionally attaches it,
 * and hands it to bind. bind checks nineteen child ids in a fixed order before calling the private
 * constructor. Several fields take their view from an id with a different name, and two divider
 * views are held as plain View with no cast. Every field is final and set only in the constructor,
 * so the binding's references match the tree passed to bind.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.CheckBox;
import com.google.android.material.button.MaterialButton;

import res.LayoutIds;
import res.ViewIds;

/**
 * Binding for the group settings layout, with a FrameLayout root. Here CheckBox means
 * com.chat.base.ui.components.CheckBox (selectCheckBox); the platform checkbox is held separately
 * as checkBox.
 */
public final class GroupSettingsBinding implements ViewBinding {

    /**
     * Same object as contentLayout, because bind passes the root view for both.
     */
    private final FrameLayout root;

    public final CheckBox selectCheckBox;
    public final AppCompatImageView imageView;

    /**
     * Written in full because the bare name CheckBox refers to the imported library class in this
     * file.
     */
    public final android.widget.CheckBox checkBox;
    public final AppCompatEditText textEdit;
    public final MaterialButton actionButton;

    public final AppCompatEditText secondEdit;
    public final LinearLayout listLayout;
    /**
     * dividerView and bottomDivider are declared as View, so bind applies no cast and any view
     * class with those ids is accepted.
     */
    public final View dividerView;

    public final TextView titleView;
    /**
     * Not found by id. It is the root view itself, so it is the same object getRoot() returns.
     */
    public final FrameLayout contentLayout;
    public final TextView subtitleView;
    public final AppCompatEditText nameEdit;
    public final TextView labelView;
    public final AppCompatEditText noteEdit;

    public final TextView hintView;
    /**
     * Filled from the submitButton id.
     */
    public final MaterialButton confirmButton;
    public final LinearLayout bottomLayout;
    public final View bottomDivider;
    public final TextView bottomTextView;
    public final AppCompatEditText inputEdit;

    /**
     * Argument order must match the call at the end of bind, which passes the root twice: first
     * for root, then for contentLayout. Several neighbouring parameters share a type, so swapping
     * them would still compile but bind the wrong views.
     */
    private GroupSettingsBinding(
            FrameLayout root,
            CheckBox selectCheckBox,
            AppCompatImageView imageView,
            android.widget.CheckBox checkBox,
            AppCompatEditText textEdit,
            MaterialButton actionButton,
            AppCompatEditText secondEdit,
            LinearLayout listLayout,
            View dividerView,
            TextView titleView,
            FrameLayout contentLayout,
            TextView subtitleView,
            AppCompatEditText nameEdit,
            TextView labelView,
            AppCompatEditText noteEdit,
            TextView hintView,
            MaterialButton confirmButton,
            LinearLayout bottomLayout,
            View bottomDivider,
            TextView bottomTextView,
            AppCompatEditText inputEdit
    ) {
        this.root = root;
        this.selectCheckBox = selectCheckBox;
        this.imageView = imageView;
        this.checkBox = checkBox;
        this.textEdit = textEdit;
        this.actionButton = actionButton;
        this.secondEdit = secondEdit;
        this.listLayout = listLayout;
        this.dividerView = dividerView;
        this.titleView = titleView;
        this.contentLayout = contentLayout;
        this.subtitleView = subtitleView;
        this.nameEdit = nameEdit;
        this.labelView = labelView;
        this.noteEdit = noteEdit;
        this.hintView = hintView;
        this.confirmButton = confirmButton;
        this.bottomLayout = bottomLayout;
        this.bottomDivider = bottomDivider;
        this.bottomTextView = bottomTextView;
        this.inputEdit = inputEdit;
    }

    public static GroupSettingsBinding inflate(LayoutInflater inflater) {
        // With no parent, nothing is attached and no parent layout parameters are applied to the
        // root.
        return inflate(inflater, null, false);
    }

    public static GroupSettingsBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // The parent only supplies layout parameters here, and attachment is handled by the flag
        // below.
        View view = inflater.inflate(LayoutIds.groupSettings, parent, false);
        // A true flag needs a non-null parent. The view is added before bind, so it remains
        // attached even if bind throws.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Resolves nineteen required child views in order and stops at the first one that is missing
     * (NullPointerException with the resource name) or of the wrong type (ClassCastException).
     * imageView comes from iconImage and titleView from contentTitle.
     */
    public static GroupSettingsBinding bind(View view) {
        // Holds the id currently being checked so the failure message can name it.
        int id;

        id = ViewIds.selectCheckBox;
        CheckBox selectCheckBox = (CheckBox) ViewBindings.findChildViewById(view, id);
        // getResourceName turns the numeric id into a resource name for the message.
        if (selectCheckBox == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.iconImage;
        AppCompatImageView imageView = (AppCompatImageView) ViewBindings.findChildViewById(view, id);
        if (imageView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.checkBox;
        android.widget.CheckBox checkBox = (android.widget.CheckBox) ViewBindings.findChildViewById(view, id);
        if (checkBox == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.textEdit;
        AppCompatEditText textEdit = (AppCompatEditText) ViewBindings.findChildViewById(view, id);
        if (textEdit == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // actionButton and confirmButton are both MaterialButton but come from different ids,
        // actionButton and submitButton.
        id = ViewIds.actionButton;
        MaterialButton actionButton = (MaterialButton) ViewBindings.findChildViewById(view, id);
        if (actionButton == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.secondEdit;
        AppCompatEditText secondEdit = (AppCompatEditText) ViewBindings.findChildViewById(view, id);
        if (secondEdit == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.listLayout;
        LinearLayout listLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
        if (listLayout == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.divider;
        // No cast is applied, because the field is declared as View.
        View dividerView = ViewBindings.findChildViewById(view, id);
        if (dividerView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.contentTitle;
        TextView titleView = (TextView) ViewBindings.findChildViewById(view, id);
        if (titleView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // The root view doubles as the content layout
        FrameLayout root = (FrameLayout) view;

        // The root cast above runs before this lookup, so a non-FrameLayout root fails before the
        // remaining ids are checked. From here on, fields and ids have different names:
        // subtitleView from hintText, labelView from valueText and noteEdit from valueEdit.
        id = ViewIds.hintText;
        TextView subtitleView = (TextView) ViewBindings.findChildViewById(view, id);
        if (subtitleView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.nameEdit;
        AppCompatEditText nameEdit = (AppCompatEditText) ViewBindings.findChildViewById(view, id);
        if (nameEdit == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.valueText;
        TextView labelView = (TextView) ViewBindings.findChildViewById(view, id);
        if (labelView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.valueEdit;
        AppCompatEditText noteEdit = (AppCompatEditText) ViewBindings.findChildViewById(view, id);
        if (noteEdit == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // hintView comes from the hintView id, which is separate from hintText, the id that
        // already filled subtitleView.
        id = ViewIds.hintView;
        TextView hintView = (TextView) ViewBindings.findChildViewById(view, id);
        if (hintView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.submitButton;
        MaterialButton confirmButton = (MaterialButton) ViewBindings.findChildViewById(view, id);
        if (confirmButton == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.bottomLayout;
        LinearLayout bottomLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
        if (bottomLayout == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.bottomDivider;
        View bottomDivider = ViewBindings.findChildViewById(view, id);
        if (bottomDivider == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // bottomTextView comes from footerText.
        id = ViewIds.footerText;
        TextView bottomTextView = (TextView) ViewBindings.findChildViewById(view, id);
        if (bottomTextView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // This is the last lookup. Once it succeeds the constructor runs with no further checks,
        // because the root was already cast.
        id = ViewIds.inputEdit;
        AppCompatEditText inputEdit = (AppCompatEditText) ViewBindings.findChildViewById(view, id);
        if (inputEdit == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // Arguments follow the constructor's parameter order exactly. The eleventh argument is the
        // root again.
        return new GroupSettingsBinding(
                root,
                selectCheckBox,
                imageView,
                checkBox,
                textEdit,
                actionButton,
                secondEdit,
                listLayout,
                dividerView,
                titleView,
                root,
                subtitleView,
                nameEdit,
                labelView,
                noteEdit,
                hintView,
                confirmButton,
                bottomLayout,
                bottomDivider,
                bottomTextView,
                inputEdit
        );
    }

    /**
     * Narrows the return type to FrameLayout, so callers get the same object as contentLayout
     * without a cast.
     */
    @Override
    public FrameLayout getRoot() {
        return root;
    }
}
