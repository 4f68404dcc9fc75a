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
 * 说明：该提供者不创建内容视图（createContentView 返回 null），使用 layoutId 指定的布局，并在 convert 中设置进度视图的大小。
 */
class ProgressMsgProvider : WKChatBaseProvider() {

    override val itemViewType: Int get() = -6

    override val layoutId: Int get() = LayoutRes.chat_item_loading

    /**
     * Returning null means no content view is created, and the row uses only the layout from layoutId.
     */
    override fun createContentView(parent: ViewGroup, from: WKChatIteMsgFromType): View? = null

    override fun setData(
        position: Int,
        parentView: View,
        msgEntity: ChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) { /* Nothing to bind. */ }

    override fun convert(helper: BaseViewHolder, item: ChatMsgItemEntity) {
        super.convert(helper, item)
        val progressView = helper.getView<RadialProgressView>(ResIds.chat_progress)
        progressView.setSize(50)
    }
}
