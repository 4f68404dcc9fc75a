/*
 * Binds activity_search_with_member. inflate inflates the layout detached and hands it to bind,
 * which finds the SmartRefreshLayout and the RecyclerView by id and stores them with the root. A
 * field is null when the layout lacks that id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galbedex.app.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * Binding for activity_search_with_member: the pull-up paging layout round the message list.
 */
public final class ActivitySearchWithMemberBinding implements ViewBinding {
    private final LinearLayout root;
    public final SmartRefreshLayout refreshLayout;
    public final RecyclerView recyclerView;

    private ActivitySearchWithMemberBinding(LinearLayout root, SmartRefreshLayout refreshLayout, RecyclerView recyclerView) {
        this.root = root;
        this.refreshLayout = refreshLayout;
        this.recyclerView = recyclerView;
    }

    public static ActivitySearchWithMemberBinding inflate(LayoutInflater inflater) {
        // The null parent means the root's XML layout params are not resolved against a container
        // until the caller attaches it.
        return bind(inflater.inflate(R.layout.activity_search_with_member, null, false));
    }

    public static ActivitySearchWithMemberBinding bind(View view) {
        // The root must be a LinearLayout, or this cast throws ClassCastException.
        return new ActivitySearchWithMemberBinding((LinearLayout) view,
                ViewBindings.findChildViewById(view, R.id.refreshLayout),
                ViewBindings.findChildViewById(view, R.id.recyclerView));
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }
}
