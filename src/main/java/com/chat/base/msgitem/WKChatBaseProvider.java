package com.chat.base.msgitem;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.provider.BaseItemProvider;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.config.ConfigManager;
import com.chat.base.ui.components.FilterImageView;
import com.chat.base.views.BubbleLayout;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.entity.WKChannelMember;
import com.xinbida.wukongim.entity.WKMsg;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.util.ViewUtils;
import d4.ChatMsgItemEntity;
import d4.ContentUtils;
import d5.LayoutRes;
import d5.ResIds;

/**
 * The base of the chat rows, one provider per message type. Its row shows the sender's name above
 * a bubble that holds the content view made by createContentView; a row with a layout of its own
 * and no content view fills it in convert. Each bind sizes the bubble (resetCellLayout), fills the
 * content (setData) and sets the listeners (setItemListener); a partial refresh calls refreshView.
 */
public abstract class WKChatBaseProvider extends BaseItemProvider<ChatMsgItemEntity> {

    @Override
    public int getLayoutId() {
        return LayoutRes.chat_item_base;
    }

    /** The content view put in the bubble, or null for none. */
    protected abstract View createContentView(ViewGroup parentView, WKChatIteMsgFromType from);

    @Override
    public void convert(BaseViewHolder helper, ChatMsgItemEntity item) {
        View parentView = helper.itemView;
        WKChatIteMsgFromType from = getFromType(item);
        int position = helper.getBindingAdapterPosition();
        ViewGroup content = parentView.findViewById(ResIds.chat_content);
        if (content != null && content.getTag() != from) {
            content.removeAllViews();
            View view = createContentView(content, from);
            if (view != null) {
                content.addView(view);
            }
            content.setTag(from);
        }
        if (content != null && parentView instanceof LinearLayout) {
            ((LinearLayout) parentView).setGravity(from == WKChatIteMsgFromType.SEND ? Gravity.END : Gravity.START);
        }
        TextView nameView = parentView.findViewById(ResIds.chat_from_name);
        if (nameView != null) {
            setFromName(item, from, nameView);
        }
        resetCellLayout(parentView, item, from);
        setData(position, parentView, item, from);
        setItemListener(position, parentView, item, from);
    }

    @Override
    public void convert(BaseViewHolder helper, ChatMsgItemEntity item, List<?> payloads) {
        refreshView(helper.getBindingAdapterPosition(), helper.itemView, item, getFromType(item));
    }

    /** Fills the row's content from the message. */
    protected void setData(int position, View parentView, ChatMsgItemEntity entity, WKChatIteMsgFromType from) {
    }

    /** Updates a bound row in place. */
    protected void refreshView(int position, View parentView, ChatMsgItemEntity entity, WKChatIteMsgFromType from) {
    }

    /** Shapes the bubble for the message's place among its neighbours. */
    protected void resetCellLayout(View parentView, ChatMsgItemEntity entity, WKChatIteMsgFromType from) {
        BubbleLayout bubble = parentView.findViewById(ResIds.chat_bubble);
        if (bubble == null) {
            return;
        }
        List<ChatMsgItemEntity> data = getAdapter() == null ? Collections.emptyList() : getAdapter().getData();
        int index = data.indexOf(entity);
        WKMsg prev = index > 0 ? data.get(index - 1).message : null;
        WKMsg next = index >= 0 && index + 1 < data.size() ? data.get(index + 1).message : null;
        bubble.setOutline(getMsgBgType(prev, entity.message, next), from, 1);
    }

    /** A run of messages from one sender shares a bubble outline: first, in between, last. */
    protected WKMsgBgType getMsgBgType(WKMsg prevMsg, WKMsg nowMsg, WKMsg nextMsg) {
        boolean withPrev = prevMsg != null && Objects.equals(prevMsg.fromUID, nowMsg.fromUID);
        boolean withNext = nextMsg != null && Objects.equals(nextMsg.fromUID, nowMsg.fromUID);
        if (withPrev) {
            return withNext ? WKMsgBgType.middle : WKMsgBgType.bottom;
        }
        return withNext ? WKMsgBgType.top : WKMsgBgType.single;
    }

    /** A tap on the content goes to onInnerClick. */
    protected void setItemListener(int position, View parentView, ChatMsgItemEntity entity, WKChatIteMsgFromType from) {
        View content = parentView.findViewById(ResIds.chat_content);
        if (content != null) {
            content.setOnClickListener(v -> onInnerClick(position, v, entity, from));
        }
    }

    /** A tap on the row's content. */
    protected void onInnerClick(int position, View view, ChatMsgItemEntity entity, WKChatIteMsgFromType from) {
    }

    /** Shows the sender of a received group message (channel remark, member remark, member name); hides it otherwise. */
    protected void setFromName(ChatMsgItemEntity entity, WKChatIteMsgFromType from, TextView nameView) {
        WKMsg msg = entity.message;
        if (from == WKChatIteMsgFromType.SEND || msg.channelType != 2) {
            nameView.setVisibility(View.GONE);
            return;
        }
        String name = msg.fromUID;
        WKChannelMember member = WKIM.getInstance().getChannelMembersManager().getMember(msg.channelID, msg.channelType, msg.fromUID);
        if (member != null) {
            name = TextUtils.isEmpty(member.memberRemark) ? member.memberName : member.memberRemark;
        }
        WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(msg.fromUID, (byte) 1);
        if (channel != null && !TextUtils.isEmpty(channel.channelRemark)) {
            name = channel.channelRemark;
        }
        nameView.setText(name);
        nameView.setVisibility(View.VISIBLE);
    }

    /** The widest the content may be: the screen less the row's margins. */
    protected int getViewWidth(WKChatIteMsgFromType from, ChatMsgItemEntity entity) {
        return context.getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPxCeil(96);
    }

    /** A long press on view counts as one on the whole row. */
    protected void setLongClick(View view, ChatMsgItemEntity entity) {
        view.setOnLongClickListener(v -> {
            View row = v;
            ViewParent parent = v.getParent();
            while (parent instanceof View && !(parent instanceof RecyclerView)) {
                row = (View) parent;
                parent = parent.getParent();
            }
            return row != v && row.performLongClick();
        });
    }

    /** The picture of a media row: its long press is the row's. */
    protected void bindMsgImageView(FilterImageView imageView, ChatMsgItemEntity entity) {
        setLongClick(imageView, entity);
    }

    /** The text a message's JSON content shows. */
    protected String getShowContent(String content) {
        String text = ContentUtils.extractText(content);
        return text == null ? "" : text;
    }

    protected WKChatIteMsgFromType getFromType(ChatMsgItemEntity entity) {
        return Objects.equals(entity.message.fromUID, ConfigManager.getInstance().getUid())
                ? WKChatIteMsgFromType.SEND : WKChatIteMsgFromType.RECEIVED;
    }
}
