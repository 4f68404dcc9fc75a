/*
 * Binds the input-dialog layout, rooted in a RelativeLayout, to eleven typed child views: an
 * image, a checkbox, a body container, a title, two buttons, three edit fields and two further
 * text views. inflate loads LayoutIds.dialogInput and passes it to bind. bind looks the children
 * up one by one in field order and aborts at the first missing id with a NullPointerException
 * naming that resource. The private constructor stores the references only after every lookup
 * succeeds, so no child field of a returned binding is null.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import res.LayoutIds;
import res.ViewIds;

public final class DialogInputBinding implements ViewBinding {

    private final RelativeLayout root;

    public final AppCompatImageView imageView;
    public final CheckBox checkBox;
    public final LinearLayout bodyLayout;
    /**
     * Filled from the titleText id.
     */
    public final TextView titleView;

    /**
     * positiveButton and negativeButton are declared as plain Button, so any Button subclass
     * placed under these ids passes the cast.
     */
    public final Button positiveButton;
    public final EditText nameEdit;
    public final EditText valueEdit;
    public final TextView hintView;

    public final TextView footerView;
    /**
     * Filled from the cancelButton id.
     */
    public final Button negativeButton;
    /**
     * Filled from the inputEdit id, not from an id named after the field.
     */
    public final EditText footerEdit;

    private DialogInputBinding(
            RelativeLayout root,
            AppCompatImageView imageView,
            CheckBox checkBox,
            LinearLayout bodyLayout,
            TextView titleView,
            Button positiveButton,
            EditText nameEdit,
            EditText valueEdit,
            TextView hintView,
            TextView footerView,
            Button negativeButton,
            EditText footerEdit
    ) {
        this.root = root;
        this.imageView = imageView;
        this.checkBox = checkBox;
        this.bodyLayout = bodyLayout;
        this.titleView = titleView;
        this.positiveButton = positiveButton;
        this.nameEdit = nameEdit;
        this.valueEdit = valueEdit;
        this.hintView = hintView;
        this.footerView = footerView;
        this.negativeButton = negativeButton;
        this.footerEdit = footerEdit;
    }

    public static DialogInputBinding inflate(LayoutInflater inflater) {
        // With no parent, the root is created without parent layout parameters and is not
        // attached.
        return inflate(inflater, null, false);
    }

    public static DialogInputBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // The parent, if any, only supplies layout parameters, because attachment is always false
        // here.
        View view = inflater.inflate(LayoutIds.dialogInput, parent, false);
        // Requires a non-null parent. The add happens before bind, so the view stays attached if a
        // lookup later fails.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Lookup order matches field order, so the first failing id decides which exception and
     * message the caller sees.
     */
    public static DialogInputBinding bind(View view) {
        int id;

        id = ViewIds.imageView;
        AppCompatImageView imageView = (AppCompatImageView) ViewBindings.findChildViewById(view, id);
        // getResourceName turns the numeric id into its resource name for the message.
        if (imageView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.checkBox;
        CheckBox checkBox = (CheckBox) ViewBindings.findChildViewById(view, id);
        if (checkBox == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.bodyLayout;
        LinearLayout bodyLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
        if (bodyLayout == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.titleText;
        TextView titleView = (TextView) ViewBindings.findChildViewById(view, id);
        if (titleView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.positiveButton;
        Button positiveButton = (Button) ViewBindings.findChildViewById(view, id);
        if (positiveButton == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.nameEdit;
        EditText nameEdit = (EditText) ViewBindings.findChildViewById(view, id);
        if (nameEdit == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.valueEdit;
        EditText valueEdit = (EditText) ViewBindings.findChildViewById(view, id);
        if (valueEdit == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.hintView;
        TextView hintView = (TextView) ViewBindings.findChildViewById(view, id);
        if (hintView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.footerView;
        TextView footerView = (TextView) ViewBindings.findChildViewById(view, id);
        if (footerView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // The field is negativeButton, but the id used is cancelButton.
        id = ViewIds.cancelButton;
        Button negativeButton = (Button) ViewBindings.findChildViewById(view, id);
        if (negativeButton == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.inputEdit;
        EditText footerEdit = (EditText) ViewBindings.findChildViewById(view, id);
        if (footerEdit == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // The RelativeLayout cast of the root runs here, after all eleven children were found.
        return new DialogInputBinding(
                (RelativeLayout) view,
                imageView,
                checkBox,
                bodyLayout,
                titleView,
                positiveButton,
                nameEdit,
                valueEdit,
                hintView,
                footerView,
                negativeButton,
                footerEdit
        );
    }

    /**
     * Narrows the interface's View return type to RelativeLayout, so callers need no cast.
     */
    @Override
    public RelativeLayout getRoot() {
        return root;
    }
}
