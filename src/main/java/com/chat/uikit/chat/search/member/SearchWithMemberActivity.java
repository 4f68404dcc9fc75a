/*
 * Pages through the messages one member sent in one channel and opens the chat at a message the
 * user taps. The channel and member ids come from the launching intent. initView looks up the
 * member's display name and avatar key and builds the adapter, so it must run before initListener,
 * which wires load-more and item clicks and fires the first request. The shared page counter
 * drives each request: page 1 replaces the list, later pages append, and a failed later page is
 * rolled back so load-more asks for it again.
 */
package com.chat.uikit.chat.search.member;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.entity.GlobalMessage;
import com.chat.base.entity.GlobalSearchReq;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.entity.WKChannelMember;

import res.UiStrings;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import util.ListUtils;

import java.util.ArrayList;

import databinding.ActivitySearchWithMemberBinding;

import adapter.SearchWithMemberAdapter;

import endpoint.EndpointManager;

import chat.ChatViewRequest;

public class SearchWithMemberActivity extends WKBaseActivity<ActivitySearchWithMemberBinding> {
    /**
     * Both come from intent extras in initPresenter and are null when the extra is missing.
     */
    private String channelId, fromUid;
    /**
     * 1-based page number sent with each search; load-more raises it before each request.
     */
    private int page = 1;
    SearchWithMemberAdapter adapter;

    @Override
    protected ActivitySearchWithMemberBinding getViewBinding() {
        return ActivitySearchWithMemberBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initPresenter() {
        channelId = getIntent().getStringExtra("channelID");
        fromUid = getIntent().getStringExtra("fromUID");

    }

    @Override
    protected void initListener() {
        // Pull-to-refresh is off, so new pages come only from load-more at the bottom of the list.
        wkVBinding.refreshLayout.setEnableRefresh(false);

        wkVBinding.refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {

            }

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                page++;
                requestSearch();
            }

        });
        // adapter is created in initView, and this line relies on that having run first.
        adapter.setOnItemClickListener((baseQuickAdapter, view, i) -> onItemClick(baseQuickAdapter, view, i));
        // Loads the first page, since page is still 1 here.
        requestSearch();

    }

    @Override
    protected void initView() {
        String name = "";
        String logo = "";
        // Looks fromUid up as a member of channelId; when it is not found, name stays empty.
        WKChannelMember entity = WKIM.getInstance().getChannelMembersManager().getMember(channelId, (byte) 2, fromUid);
        if (entity != null) {
            // A member remark, when set, wins over the member name.
            name = TextUtils.isEmpty(entity.memberRemark) ? entity.memberName : entity.memberRemark;
        }
        WKChannel wkChannel = WKIM.getInstance().getChannelManager().getChannel(fromUid, (byte) 1);
        if (wkChannel != null) {
            // A non-empty remark on the sender's own channel overrides the name found above, and
            // the avatar key is read even when the member lookup failed.
            if (!TextUtils.isEmpty(wkChannel.channelRemark)) {
                name = wkChannel.channelRemark;
            }
            logo = wkChannel.avatarCacheKey;
        }
        // The name and logo are passed to the adapter once, when it is created.
        adapter = new SearchWithMemberAdapter(name, logo);
        initAdapter(wkVBinding.recyclerView, adapter);
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(UiStrings.search_member_messages_title);
    }

    private void requestSearch() {
        // message content types included in the search
        ArrayList<Integer> contentTypes = new ArrayList<>();
        contentTypes.add(1);
        contentTypes.add(8);
        // Builds the request for the current page, scoped to channelId and fromUid and limited to
        // the content types listed above.
        GlobalSearchReq searchReq = new GlobalSearchReq(1, "", channelId, (byte) 2, fromUid, "", contentTypes, page, 20, 0L, 0L);
        search.GlobalSearchModel.INSTANCE.search(searchReq, (status, msg, entity) -> {
            // Both loaders are finished on every outcome so the loading indicator does not stay
            // up.
            wkVBinding.refreshLayout.finishLoadMore();
            wkVBinding.refreshLayout.finishRefresh();
            if (status == 200) {
                // An empty later page means the end was reached, so load-more is switched off. An
                // empty first page leaves the list unchanged and load-more still on.
                if (entity == null || ListUtils.isEmpty(entity.messages)) {
                    if (page != 1) {
                        wkVBinding.refreshLayout.setEnableLoadMore(false);
                    }
                    return null;
                }
                ArrayList<GlobalMessage> list = entity.messages;
                // For example, page 1 replaces the list, while page 3 is appended after the two
                // pages already shown.
                if (page == 1) {
                    adapter.setList(list);
                } else {
                    adapter.addData(list);
                }

            } else {
                // A failed page is asked for again by the next load-more.
                if (page > 1) page--;
                // Shows the server's message and leaves the list as it was.
                showToast(msg);
            }
            return null;
        });
    }

    private void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        // The row is read from the adapter's data at the clicked position. A null row skips
        // navigation.
        GlobalMessage entity = (GlobalMessage) baseQuickAdapter.getData().get(position);
        if (entity != null) {
            // Turns the message sequence into an order value, using the channel stored on the
            // result rather than channelId.
            long order = WKIM.getInstance().getMsgManager().getMessageOrderSeq(entity.getMessage_seq(), entity.getChannel().getChannel_id(), entity.getChannel().getChannel_type());
            // Asks the "chat_show_chat_view" endpoint to open channelId, passing that order value.
            EndpointManager.getInstance().invoke("chat_show_chat_view", new ChatViewRequest(this, channelId, (byte) 2, order, false));

        }
    }
}
