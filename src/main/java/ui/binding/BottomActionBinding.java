/*
 * Binds the bottom-action layout, a LinearLayout root holding two buttons, a text view and an
 * input field, to typed fields. inflate loads LayoutIds.bottomAction and delegates to bind. bind
 * resolves the four children in the order confirm, message, cancel, input, and stops at the first
 * one that is absent. The private constructor only stores references, so every instance comes from
 * bind.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import res.LayoutIds;
import res.ViewIds;

public final class BottomActionBinding implements ViewBinding {

    private final LinearLayout root;

    public final MaterialButton confirmButton;
    /**
     * Filled from the messageText id.
     */
    public final TextView messageView;
    public final MaterialButton cancelButton;
    public final AppCompatEditText inputEdit;

    private BottomActionBinding(
            LinearLayout root,
            MaterialButton confirmButton,
            TextView messageView,
            MaterialButton cancelButton,
            AppCompatEditText inputEdit
    ) {
        this.root = root;
        this.confirmButton = confirmButton;
        this.messageView = messageView;
        this.cancelButton = cancelButton;
        this.inputEdit = inputEdit;
    }

    public static BottomActionBinding inflate(LayoutInflater inflater) {
        // No parent is given, so nothing is attached and the root takes no layout parameters from
        // a parent.
        return inflate(inflater, null, false);
    }

    public static BottomActionBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        View view = inflater.inflate(LayoutIds.bottomAction, parent, false);
        // Needs a non-null parent when true. Adding happens before bind, so a failed bind leaves
        // the view attached.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static BottomActionBinding bind(View view) {
        int id;

        // id is reassigned before each lookup so the exception message can name the resource that
        // was not found.
        id = ViewIds.confirmButton;
        MaterialButton confirmButton = (MaterialButton) ViewBindings.findChildViewById(view, id);
        if (confirmButton == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.messageText;
        TextView messageView = (TextView) ViewBindings.findChildViewById(view, id);
        if (messageView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.cancelButton;
        MaterialButton cancelButton = (MaterialButton) ViewBindings.findChildViewById(view, id);
        if (cancelButton == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.inputEdit;
        AppCompatEditText inputEdit = (AppCompatEditText) ViewBindings.findChildViewById(view, id);
        if (inputEdit == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // Reached only when all four lookups returned non-null. The LinearLayout cast of the root
        // is the last check.
        return new BottomActionBinding(
                (LinearLayout) view,
                confirmButton,
                messageView,
                cancelButton,
                inputEdit
        );
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }
}
