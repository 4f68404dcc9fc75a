/*
 * Wraps the avatar-edit layout, whose root must be a LinearLayout, and exposes four of its
 * descendants as typed final fields. Both inflate overloads inflate LayoutIds.avatarEdit and pass
 * the result to bind. bind finds each child by id, casts it and checks it for null before the
 * private constructor stores the references. Callers can get an instance only through inflate or
 * bind, and each instance refers to one inflated view tree.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.AvatarView;
import com.google.android.material.button.MaterialButton;

import res.LayoutIds;
import res.ViewIds;

public final class AvatarEditBinding implements ViewBinding {

    private final LinearLayout root;

    public final AvatarView avatarView;
    public final AppCompatImageView avatarIcon;
    public final AppCompatEditText nameEdit;
    /**
     * Filled from the cancelButton id rather than from an id matching its own name, so a change to
     * that id in the layout changes this field.
     */
    public final MaterialButton actionButton;

    private AvatarEditBinding(
            LinearLayout root,
            AvatarView avatarView,
            AppCompatImageView avatarIcon,
            AppCompatEditText nameEdit,
            MaterialButton actionButton
    ) {
        this.root = root;
        this.avatarView = avatarView;
        this.avatarIcon = avatarIcon;
        this.nameEdit = nameEdit;
        this.actionButton = actionButton;
    }

    public static AvatarEditBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToParent false, this path never calls parent.addView, and
        // the root gets no layout parameters from a parent.
        return inflate(inflater, null, false);
    }

    public static AvatarEditBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Attachment is always passed as false here. The parent only supplies layout parameters,
        // and attaching is done by hand just below.
        View view = inflater.inflate(LayoutIds.avatarEdit, parent, false);
        // A true flag needs a non-null parent. The view is added before bind runs, so it stays in
        // the parent even if bind then throws.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static AvatarEditBinding bind(View view) {
        int id;

        id = ViewIds.avatarView;
        AvatarView avatarView = (AvatarView) ViewBindings.findChildViewById(view, id);
        if (avatarView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.avatarIcon;
        AppCompatImageView avatarIcon = (AppCompatImageView) ViewBindings.findChildViewById(view, id);
        if (avatarIcon == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.nameEdit;
        AppCompatEditText nameEdit = (AppCompatEditText) ViewBindings.findChildViewById(view, id);
        if (nameEdit == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.cancelButton;
        MaterialButton actionButton = (MaterialButton) ViewBindings.findChildViewById(view, id);
        if (actionButton == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // The root cast comes last, so a root that is not a LinearLayout fails with
        // ClassCastException only after all four children were found.
        return new AvatarEditBinding(
                (LinearLayout) view,
                avatarView,
                avatarIcon,
                nameEdit,
                actionButton
        );
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }
}
