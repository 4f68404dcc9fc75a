/*
 * Renders group-invite chat messages as the message text followed by a bold, larger, clickable
 * link, with a rounded background behind both. Tapping the link reads the invite number from the
 * message's JSON content and asks GroupInviteModel for an invite URL for the message's channel. On
 * code 200 with a non-empty result the URL opens in the web view activity. Otherwise the returned
 * data is shown as a toast.
 */
package group.invite;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.act.WKWebViewActivity;
import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKChatIteMsgFromType;
import com.chat.base.ui.components.NormalClickableContent;
import com.chat.base.ui.components.NormalClickableSpan;
import com.chat.base.ui.components.RoundedBackgroundSpan;

import d4.ChatMsgItemEntity;

import app.util.ToastHelper;
import app.util.ViewUtils;
import app.util.ErrorLog;

import org.json.JSONException;
import org.json.JSONObject;

import model.GroupInviteModel;

import res.Colors;
import res.LayoutIds;
import res.ViewIds;
import res.Strings;

public class InviteMessageProvider extends WKChatBaseProvider {

    @Override
    public int getItemViewType() {
        return 1009;
    }

    private void handleInviteResult(int code, String data) {
        // A 200 code with empty data also goes to the toast branch, so only a non-empty URL ever
        // starts the activity.
        if (code == 200 && !TextUtils.isEmpty(data)) {
            Intent intent = new Intent(getContext(), WKWebViewActivity.class);
            intent.putExtra("url", data);
            getContext().startActivity(intent);
        } else {
            ToastHelper.getInstance().show(data);
        }
    }

    private void onInviteClick(ChatMsgItemEntity msg,View view) {
        try {
            // optString yields an empty string when "invite_no" is absent, so the fetch still runs
            // in that case; only content that is not valid JSON stops here and is logged.
            String inviteNo = new JSONObject(msg.message.content).optString("invite_no");
            // The response code and payload are handed to handleInviteResult, which decides
            // between opening the page and showing a toast.
            GroupInviteModel.getInstance().fetchInviteUrl(msg.message.channelID,inviteNo, (code, data) -> handleInviteResult(code, data));
        } catch (JSONException e) {
            ErrorLog.log("解析群邀请数据错误");
        }
    }

    @Override
    protected View createContentView(ViewGroup parentView, WKChatIteMsgFromType fromType) {
        return null;
    }

    @Override
    public void convert(BaseViewHolder helper, ChatMsgItemEntity data) {
        super.convert(helper, data);
        TextView textView = helper.getView(ViewIds.contentTv);
        String text = getShowContent(data.message.content);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // Without LinkMovementMethod the TextView would not deliver taps to the clickable link
        // span.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setShadowLayer(ViewUtils.dpToPxCeil(5.0F),0,0,0);
        String linkText = context.getString(Strings.inviteLinkText);
        // The link is appended right after the text, so it spans text.length() to
        // text.length()+linkText.length(); for a 10-character text and a 4-character link that is
        // 10 to 14.
        spannableStringBuilder.append(text).append(linkText);
        // The span colours the link with inviteLinkColor and sends taps to onInviteClick for this
        // message.
        NormalClickableSpan linkSpan = new NormalClickableSpan(false, ContextCompat.getColor(context, Colors.inviteLinkColor), new NormalClickableContent(NormalClickableContent.NormalClickableTypes.Other, ""), v -> {
            onInviteClick(data,v);
        });
        assert text != null;
        RoundedBackgroundSpan backgroundSpan=new RoundedBackgroundSpan(ContextCompat.getColor(context,Colors.inviteBgColor), ViewUtils.dpToPxCeil(5.0F),ViewUtils.dpToPxCeil(10.0F));
        // The rounded background covers both the text and the link, from index 0 to their combined
        // length.
        spannableStringBuilder.setSpan(backgroundSpan,0,text.length()+linkText.length(),0);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), text.length(), text.length() + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(linkSpan, text.length(), text.length() + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The true flag makes 17 a dp value, so the link text size scales with screen density.
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(17, true), text.length(), text.length() + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableStringBuilder);
    }

    @Override
    protected void onInnerClick(int i, View view, ChatMsgItemEntity msg, WKChatIteMsgFromType fromType) {

    }

    @Override
    public int getLayoutId() {
        return LayoutIds.chatItemInvite;
    }
}
