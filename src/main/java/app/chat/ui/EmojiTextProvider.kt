/*
 * Renders a text chat message. setData extracts text from the message content, sizes the cell
 * through resetCellLayout, then styles the row by direction: sent rows are right-aligned with the
 * name hidden, and received rows are left-aligned and show the sender name. The text color for the
 * direction is applied before createTintedIcon runs, because the icon takes its tint from the
 * view's current text color. The icon is sized in pixels from dp through dpToPx and attached as a
 * left compound drawable. Every row uses the single bubble background type, whatever its
 * neighbours.
 */
package app.chat.ui

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.emoji2.widget.EmojiTextView
import com.chat.base.msgitem.WKChatBaseProvider
import com.chat.base.msgitem.WKChatIteMsgFromType
import com.chat.base.msgitem.WKMsgBgType
import com.chat.base.views.BubbleLayout
import com.xinbida.wukongim.entity.WKMsg
import d4.ChatMsgItemEntity
import d4.ContentUtils
import d5.DrawableRes
import d5.FontSupport
import d5.LayoutRes
import d5.ResIds
import d5.UiColors

/**
 * 消息渲染：使用 EmojiTextView 显示从消息内容解析出的文本，并在左侧加一个按文字颜色着色的图标。
 */
class EmojiTextProvider : WKChatBaseProvider() {

    /**
     * Returns null if the drawable cannot be loaded. mutate() gives this copy its own state, so
     * the tint does not spread to other drawables loaded from the same resource. Bounds are set by
     * hand because setCompoundDrawables draws with the drawable's existing bounds.
     */
    private fun createTintedIcon(resId: Int, textView: TextView): Drawable? {
        val d = ContextCompat.getDrawable(context, resId)
        if (d == null) return null
        val tinted = d.mutate()
        if (tinted == null) return null
        DrawableCompat.setTint(tinted, textView.currentTextColor)
        val iconSizePx = dpToPx(20)
        tinted.setBounds(0, 0, iconSizePx, iconSizePx)
        return tinted
    }

    override val itemViewType: Int get() = -14

    /**
     * Rounds to the nearest pixel. At density 2.0, 20dp gives 40.5, which truncates to 40. At
     * density 1.5, 6dp gives 9.5, which truncates to 9.
     */
    private fun dpToPx(dp: Int): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    override fun createContentView(parent: ViewGroup, from: WKChatIteMsgFromType): View {
        return LayoutInflater.from(context)
            .inflate(LayoutRes.chat_item_text, parent, false)
    }

    /**
     * Neighbouring messages are ignored, which matches the single outline set in resetCellLayout.
     */
    override fun getMsgBgType(prevMsg: WKMsg?, nowMsg: WKMsg, nextMsg: WKMsg?): WKMsgBgType =
        WKMsgBgType.single

    override fun refreshView(
        position: Int,
        parentView: View,
        msgEntity: ChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
        val tvName = parentView.findViewById<TextView>(ResIds.chat_from_name)
        setFromName(msgEntity, from, tvName!!)
    }

    override fun resetCellLayout(parentView: View, msgEntity: ChatMsgItemEntity, from: WKChatIteMsgFromType) {
        val bubble = parentView.findViewById<BubbleLayout>(ResIds.chat_bubble)
        val constraintLayout = parentView.findViewById<View>(ResIds.chat_content)
        val minWidthView = parentView.findViewById<View>(ResIds.chat_min_width)
        // If any of the three views is missing from the layout, the cell is left unchanged.
        if (bubble == null || constraintLayout == null || minWidthView == null) return
        val contentParams = constraintLayout.layoutParams
        contentParams.width = getViewWidth(from, msgEntity)
        bubble.setOutline(WKMsgBgType.single, from, 1)
        val minWidthParams = minWidthView.layoutParams
        // The content is never narrower than the chat_min_width view's width.
        if (contentParams.width < minWidthParams.width) {
            contentParams.width = minWidthParams.width
        }
    }

    override fun setData(
        position: Int,
        parentView: View,
        msgEntity: ChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
        // When no text can be extracted, nothing in the row is touched.
        val text = ContentUtils.extractText(msgEntity.message.content)
            ?: return

        val tv = parentView.findViewById<EmojiTextView>(ResIds.chat_text)
        val tvName = parentView.findViewById<TextView>(ResIds.chat_from_name)
        val ll = parentView.findViewById<LinearLayout>(ResIds.chat_text_layout)

        resetCellLayout(parentView, msgEntity, from)

        val textColor: Int

        if (from == WKChatIteMsgFromType.SEND) {
            tv.setBackgroundResource(FontSupport.chat_bubble_send)
            ll.gravity = Gravity.END
            tvName.visibility = View.GONE
            textColor = ContextCompat.getColor(context, UiColors.chat_send_text)
        } else {
            tv.setBackgroundResource(FontSupport.chat_bubble_received)
            setFromName(msgEntity, from, tvName!!)
            ll.gravity = Gravity.START
            textColor = ContextCompat.getColor(context, UiColors.chat_received_text)
        }

        // 禁用 EmojiTextView 的链接点击处理
        tv.setTextColor(textColor)
        tv.setText(text)
        tv.setMovementMethod(null)

        // 左侧图标：根据内容选择，并按文字颜色着色
        val iconRes = if (ContentUtils.isFlagged(msgEntity.message.content)) DrawableRes.chat_text_flagged
            else DrawableRes.chat_text_icon
        // Must run after setTextColor, since the tint is read from the view's current text color.
        val icon = createTintedIcon(iconRes, tv)

        tv.setCompoundDrawables(icon, null, null, null)
        tv.setCompoundDrawablePadding(dpToPx(6))
    }
}
