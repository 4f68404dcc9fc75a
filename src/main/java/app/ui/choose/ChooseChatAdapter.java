/*
 * Binds chat rows in a chooser list. Each row shows a styled check box, an avatar, a channel name,
 * and unread and disable-edit labels. A full bind fills the row from the conversation's channel,
 * or, when no channel is loaded, shows the avatar by id and asks for the channel info. A partial
 * bind with a payload only redraws the check state.
 */
package app.ui.choose;

import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.ui.components.AvatarView;
import com.chat.base.ui.components.CheckBox;
import com.chat.uikit.chat.ChooseChatActivity;
import com.xinbida.wukongim.WKIM;

import app.res.DrawableRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.UiColors;
import theme.Palette;
import app.util.ViewUtils;

import java.util.List;

public class ChooseChatAdapter extends BaseQuickAdapter<ChooseChatActivity.ChatItem, BaseViewHolder> {
    public ChooseChatAdapter(List<ChooseChatActivity.ChatItem> list) {
        super(LayoutRes.CHOOSE_CHAT_ITEM, list);
    }

    @Override
    protected void convert(BaseViewHolder holder, ChooseChatActivity.ChatItem item) {
        CheckBox boxView = holder.getView(ResIds.checkbox); // checkbox
        boxView.setNoSelectDrawable(getContext(), DrawableRes.noSelect); //取消选中的noSelectDrawable
        // All check box styling is reapplied on every bind, because recycled holders keep the
        // previous row's state.
        boxView.setDrawBackground(item.isChecked);
        boxView.setHasBorder(true);
        boxView.setStrokeWidth(ViewUtils.dpToPxCeil(2.0F));
        boxView.setBorderColor(ContextCompat.getColor(getContext(), UiColors.border));
        boxView.setSize(24);
        boxView.setColor(Palette.primaryColor, ContextCompat.getColor(getContext(), UiColors.checkMark));
        boxView.setVisibility(View.VISIBLE);
        boxView.setChecked(item.isChecked, true);//选中，有动画

        AvatarView avatarView = holder.getView(ResIds.avatarView);
        if (item.uiConversationMsg.getWkChannel() != null) {
            // A non-empty remark is shown in place of the channel name.
            String showChannelName = item.uiConversationMsg.getWkChannel().channelRemark;
            if (TextUtils.isEmpty(showChannelName)) {
                showChannelName = item.uiConversationMsg.getWkChannel().channelName;
            }
            holder.setText(ResIds.nameTextView, showChannelName);

            avatarView.showAvatar(item.uiConversationMsg.getWkChannel());
            holder.setGone(ResIds.unreadTv, !item.showUnread);
            // setGone with true hides the view, so the check box is visible only when editing is
            // allowed and no unread label is shown.
            if (!item.disableEdit && !item.showUnread) holder.setGone(ResIds.checkbox, false);
            else holder.setGone(ResIds.checkbox, true);
            holder.setGone(ResIds.disableEditTv, !item.disableEdit);


        } else {
            // With no channel loaded, the name stays blank and the check box stays visible.
            // fetchChannelInfo asks the channel manager for the channel so a later bind can fill
            // in the row.
            avatarView.showAvatarById(item.uiConversationMsg.channelID, item.uiConversationMsg.channelType);
            WKIM.getInstance().getChannelManager().fetchChannelInfo(item.uiConversationMsg.channelID, item.uiConversationMsg.channelType);
            holder.setText(ResIds.nameTextView, "");
            holder.setGone(ResIds.unreadTv, !item.showUnread);
            holder.setGone(ResIds.disableEditTv, true);
            holder.setGone(ResIds.checkbox, false);
        }

    }

    @Override
    protected void convert(BaseViewHolder helper, ChooseChatActivity.ChatItem item, List<?> payloads) {
        super.convert(helper, item, payloads);
        ChooseChatActivity.ChatItem payload = (ChooseChatActivity.ChatItem) payloads.get(0);
        if (payload == null) return;
        CheckBox boxView = helper.getView(ResIds.checkbox); // checkbox

        boxView.setChecked(item.isChecked, true);//选中，有动画
        boxView.setDrawBackground(item.isChecked);
    }

}
