/*
 * Binds activity_group_scan_confirm. inflate inflates the layout with no parent and hands the root
 * to bind. bind looks up the scanner and group labels and the confirm and cancel buttons by id,
 * and stores them with the root. ViewBindings.findChildViewById returns null for an id the layout
 * lacks, and bind passes that null straight into the field.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galbedex.app.R;

/**
 * Binding for activity_group_scan_confirm: who scanned, the group, and the join and cancel buttons.
 */
public final class ActivityGroupScanConfirmBinding implements ViewBinding {
    private final LinearLayout root;
    public final TextView scannerTv;
    public final TextView groupNameTv;
    public final Button confirmBtn;
    public final Button cancelBtn;

    private ActivityGroupScanConfirmBinding(LinearLayout root, TextView scannerTv, TextView groupNameTv, Button confirmBtn, Button cancelBtn) {
        this.root = root;
        this.scannerTv = scannerTv;
        this.groupNameTv = groupNameTv;
        this.confirmBtn = confirmBtn;
        this.cancelBtn = cancelBtn;
    }

    public static ActivityGroupScanConfirmBinding inflate(LayoutInflater inflater) {
        // With a null parent and attach false, the root is returned detached; the caller adds it,
        // for example through setContentView.
        return bind(inflater.inflate(R.layout.activity_group_scan_confirm, null, false));
    }

    public static ActivityGroupScanConfirmBinding bind(View view) {
        // The cast requires the layout's root to be a LinearLayout; any other root throws
        // ClassCastException here.
        return new ActivityGroupScanConfirmBinding((LinearLayout) view,
                ViewBindings.findChildViewById(view, R.id.scannerTv),
                ViewBindings.findChildViewById(view, R.id.groupNameTv),
                ViewBindings.findChildViewById(view, R.id.confirmBtn),
                ViewBindings.findChildViewById(view, R.id.cancelBtn));
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }
}
