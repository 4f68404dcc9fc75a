package app.chat.ui

import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.chat.base.msgitem.WKChatBaseProvider
import com.chat.base.msgitem.WKChatIteMsgFromType
import com.chat.base.ui.components.RadialProgressView
import d4.ChatMsgItemEntity
import d5.LayoutRes
import d5.ResIds

/**
 * 说明：该提供者不创建内容视图（T 返回 null），使用 i() 指定的布局，并在 Q 中设置进度视图的大小。
 */
class ProgressMsgProvider : WKChatBaseProvider() {

    override fun h(): Int = -6

    override fun i(): Int = LayoutRes.U

    /**
     * Returning null means no content view is created, and the row uses only the layout from i().
     */
    override fun T(parent: ViewGroup, from: WKChatIteMsgFromType): View? = null

    override fun p0(
        position: Int,
        parentView: View,
        msgEntity: ChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) { /* Nothing to bind. */ }

    override fun Q(helper: com.chad.library.adapter.base.viewholder.BaseViewHolder, item: ChatMsgItemEntity) {
        super.Q(helper, item)
        val progressView = helper.getView<RadialProgressView>(ResIds.y2)
        progressView.setSize(50)
    }

    /**
     * data must be a ChatMsgItemEntity, or the cast throws ClassCastException. Forwarding to Q
     * makes every bind apply the progress size.
     */
    override fun a(helper: com.chad.library.adapter.base.viewholder.BaseViewHolder, data: Any?) {
        val item = data as ChatMsgItemEntity
        this@ProgressMsgProvider.Q(helper, item)
    }
}
