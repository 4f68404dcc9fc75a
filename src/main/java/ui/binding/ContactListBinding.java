/*
 * Gives typed access to the contact-list layout: a LinearLayout root with a side-bar tips view, a
 * side bar, a RecyclerView and a search input. inflate loads LayoutIds.contactList, optionally
 * adds it to a parent, then calls bind. bind finds each child by id and throws
 * NullPointerException naming the first missing one. Fields are final and set once, so a binding
 * stays tied to the view it was built from.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.views.sidebar.QuickSideBarTipsView;
import com.chat.base.views.sidebar.QuickSideBarView;

import res.LayoutIds;
import res.ViewIds;

public final class ContactListBinding implements ViewBinding {

    private final LinearLayout root;

    public final QuickSideBarTipsView tipsView;
    public final QuickSideBarView sideBar;
    public final RecyclerView recyclerView;
    public final AppCompatEditText searchInput;

    private ContactListBinding(
            LinearLayout root,
            QuickSideBarTipsView tipsView,
            QuickSideBarView sideBar,
            RecyclerView recyclerView,
            AppCompatEditText searchInput
    ) {
        this.root = root;
        this.tipsView = tipsView;
        this.sideBar = sideBar;
        this.recyclerView = recyclerView;
        this.searchInput = searchInput;
    }

    public static ContactListBinding inflate(LayoutInflater inflater) {
        // Single-argument form. With no parent, no layout parameters are taken from one and
        // nothing is attached.
        return inflate(inflater, null, false);
    }

    public static ContactListBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing the parent with attach set to false lets the inflater build layout parameters
        // for the root, while the flag below decides attachment.
        View view = inflater.inflate(LayoutIds.contactList, parent, false);
        if (attachToParent) {
            // Runs only when the flag is true, which needs a non-null parent. The view is added
            // before bind, so it stays attached if a lookup fails.
            parent.addView(view);
        }
        return bind(view);
    }

    public static ContactListBinding bind(View view) {
        int id;

        id = ViewIds.tipsView;
        QuickSideBarTipsView tipsView = (QuickSideBarTipsView) ViewBindings.findChildViewById(view, id);
        // A view with the right id but another class fails at the cast with ClassCastException
        // before this null check.
        if (tipsView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.sideBar;
        QuickSideBarView sideBar = (QuickSideBarView) ViewBindings.findChildViewById(view, id);
        if (sideBar == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.recyclerView;
        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, id);
        if (recyclerView == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        id = ViewIds.searchInput;
        AppCompatEditText searchInput = (AppCompatEditText) ViewBindings.findChildViewById(view, id);
        if (searchInput == null) throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));

        // The LinearLayout cast of the root happens here, after all four children were found.
        return new ContactListBinding(
                (LinearLayout) view,
                tipsView,
                sideBar,
                recyclerView,
                searchInput
        );
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }
}
