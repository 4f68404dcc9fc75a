package app.chat.ui

import android.view.View
import android.view.ViewGroup
import com.chat.base.msgitem.WKChatBaseProvider
import com.chat.base.msgitem.WKChatIteMsgFromType
import d4.ChatMsgItemEntity
import d5.LayoutRes

/**
 * 占位 Provider：不创建内容视图（createContentView 返回 null），只使用 layoutId 指定的布局。
 */
class EmptyMsgProvider : WKChatBaseProvider() {

    override fun createContentView(parent: ViewGroup, from: WKChatIteMsgFromType): View? = null

    /**
     * Type -12 messages show the fixed layout from layoutId without any per-message data.
     */
    override val itemViewType: Int get() = -12

    override val layoutId: Int get() = LayoutRes.chat_item_empty

    override fun setData(
        position: Int,
        parentView: View,
        msgEntity: ChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
        // 不渲染任何内容
    }
}
