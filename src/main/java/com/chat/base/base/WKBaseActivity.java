/*
 * Base screen that puts a subclass's view binding under a shared title bar. A subclass supplies an
 * inflated binding and fills in the hooks. The base owns the content frame and the title view, and
 * offers toast and list helpers.
 */
package com.chat.base.base;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galbedex.app.R;

import app.util.ToastHelper;

/**
 * A screen with a title bar over the content of its view binding. onCreate shows both, has the
 * screen set its title, then calls initPresenter, initView and initListener in that order.
 */
public abstract class WKBaseActivity<VB extends ViewBinding> extends AppCompatActivity {
    protected VB wkVBinding;

    protected abstract VB getViewBinding();

    protected abstract void initPresenter();

    protected abstract void initView();

    protected abstract void initListener();

    protected abstract void setTitle(TextView titleTv);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wk_base_activity);
        // Runs after setContentView so the frame exists. The binding's root must have no parent
        // yet, since addView throws for a view that already has one.
        wkVBinding = getViewBinding();
        ((FrameLayout) findViewById(R.id.wk_base_content)).addView(wkVBinding.getRoot());
        setTitle((TextView) findViewById(R.id.wk_base_title));
        // The hooks run after the binding is attached, so initView can use the views of
        // wkVBinding.
        initPresenter();
        initView();
        initListener();
    }

    /**
     * Goes through ToastHelper, so it may be called off the main thread.
     */
    protected void showToast(String msg) {
        ToastHelper.getInstance().show(msg);
    }

    /**
     * Gives the list a vertical linear layout before attaching the adapter.
     */
    protected void initAdapter(RecyclerView recyclerView, BaseQuickAdapter<?, ?> adapter) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
}
