/*
 * Draws a wallet card for a red-packet or transfer message, and subclasses pass msgType, which
 * also serves as the view type. In setData the value 21 picks the red-packet path and any other
 * value picks the transfer path. The content counts as valid only if it is of the matching content
 * class and its isValidPointer() returns true. That validity drives the card background, the four
 * labels and the content description, and it gates the click, which opens the matching detail
 * screen with the content's businessId. A long press on the card goes to setLongClick.
 */
package app.chat.ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chat.base.msgitem.WKChatBaseProvider
import com.chat.base.msgitem.WKChatIteMsgFromType
import com.galbedex.wallet.RedPacketContent
import com.galbedex.wallet.TransferContent
import com.galbedex.wallet.WalletRedPacketDetailActivity
import com.galbedex.wallet.WalletTransferDetailActivity
import d4.ChatMsgItemEntity
import d5.FontSupport
import d5.LayoutRes
import d5.ResIds

/**
 * 钱包消息（红包/转账）渲染。
 */
abstract class WalletMessageProvider protected constructor(
    private val msgType: Int
) : WKChatBaseProvider() {

    override val itemViewType: Int get() = msgType

    override fun createContentView(parent: ViewGroup, from: WKChatIteMsgFromType): View {
        return LayoutInflater.from(context).inflate(LayoutRes.chat_item_wallet, parent, false)
    }

    override fun setItemListener(position: Int, parentView: View, msgEntity: ChatMsgItemEntity, from: WKChatIteMsgFromType) {
        super.setItemListener(position, parentView, msgEntity, from)
        // Long presses are bound to the same wallet_card view that setData styles and makes
        // clickable.
        val root = parentView.findViewById<View>(ResIds.wallet_card)
        setLongClick(root, msgEntity)
    }

    override fun setData(position: Int, parentView: View, msgEntity: ChatMsgItemEntity, from: WKChatIteMsgFromType) {
        // Read once here; the click handler below captures this same object.
        val msgContent = msgEntity.message.baseContentMsgModel
        // 类型 21 为红包，其余按转账处理
        val isRedPacket = msgType == 21
        // 校验资金消息内容是否有效
        val isValidOverall = if (isRedPacket) {
            (msgContent as? RedPacketContent)?.isValidPointer() == true
        } else {
            (msgContent as? TransferContent)?.isValidPointer() == true
        }

        // 提取展示文本
        val title = if (isRedPacket && msgContent is RedPacketContent) {
            // The content text is used only when its class matches msgType; any other case yields
            // an empty string.
            msgContent.content
        } else if (!isRedPacket && msgContent is TransferContent) {
            msgContent.content
        } else {
            ""
        }

        // ID 映射
        val cardId = ResIds.wallet_card
        val iconId = ResIds.wallet_icon
        val titleId = ResIds.wallet_title
        val descId = ResIds.wallet_desc
        val typeId = ResIds.wallet_action
        val invalidBg = FontSupport.wallet_card_invalid
        val redPacketBg = FontSupport.wallet_card_red_packet
        val transferBg = FontSupport.wallet_card_transfer

        val root: View = parentView.findViewById(cardId)

        // 根背景（视觉）
        val background = if (!isValidOverall) {
            invalidBg
        } else if (isRedPacket) {
            redPacketBg
        } else {
            transferBg
        }
        root.setBackgroundResource(background)

        // 标签/图标/描述填充
        parentView.findViewById<TextView>(iconId).text = when {
            !isValidOverall -> "!"
            isRedPacket -> "福"
            else -> "¥"
        }
        parentView.findViewById<TextView>(titleId).text = when {
            !isValidOverall -> "资金消息格式无效"
            isRedPacket -> "收到一个红包"
            else -> "收到一笔转账"
        }
        parentView.findViewById<TextView>(descId).text = when {
            !isValidOverall -> "请升级客户端或联系管理员"
            // Blank content text, including text of spaces only, falls back to a default line for
            // the type.
            title.isBlank() -> if (isRedPacket) "恭喜发财，大吉大利" else "转账给你"
            else -> title
        }
        parentView.findViewById<TextView>(typeId).text = when {
            !isValidOverall -> "无法打开"
            isRedPacket -> "领取红包"
            else -> "查看转账详情"
        }

        // 可访问性描述
        root.contentDescription = if (isValidOverall) {
            if (isRedPacket) "红包，点击查看详情" else "转账，点击查看详情"
        } else {
            "资金消息格式无效"
        }

        // 点击打开详情页
        root.setOnClickListener {
            // Taps on invalid cards are ignored, though the listener stays set.
            if (isValidOverall) {
                // These casts cannot fail, because isValidOverall is true only when the content is
                // of the class for this type.
                val businessId = if (isRedPacket) (msgContent as RedPacketContent).businessId
                else (msgContent as TransferContent).businessId
                val cls = if (isRedPacket) WalletRedPacketDetailActivity::class.java
                else WalletTransferDetailActivity::class.java
                // The detail screen receives the ID under the extra key business_id.
                context.startActivity(Intent(context, cls).putExtra("business_id", businessId))
            }
        }
    }
}
