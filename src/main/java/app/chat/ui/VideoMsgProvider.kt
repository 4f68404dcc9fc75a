/*
 * Renders a chat video message as a sized cover image with a duration label and an upload progress
 * ring. setData sizes the views from the video's dimensions and shows the ring, fed by
 * UploadManager, while the content has no remote URL. The progress view's tag holds the bound
 * message's clientSeq, and the image view's tag holds its message key. Asynchronous callbacks
 * compare against these tags so that a recycled row ignores results for a message it no longer
 * shows. A click resolves a playable path and passes it to the "play_video" endpoint.
 */
package app.chat.ui

import a4.ImageShowHelper
import android.app.Activity
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.chat.base.config.ApiConfig
import com.chat.base.msgitem.WKChatBaseProvider
import com.chat.base.msgitem.WKChatIteMsgFromType
import com.chat.base.net.ud.ImageLoaderHolder
import com.chat.base.net.ud.UploadManager
import com.chat.base.ui.components.FilterImageView
import com.chat.base.views.CircularProgressView
import com.xinbida.wukongim.msgmodel.WKVideoContent
import d4.ChatMsgItemEntity
import d5.LayoutRes
import d5.ResIds
import app.util.ImageSizeCalc
import r3.DrawableIds
import endpoint.EndpointManager
import z3.VideoPlayEvent
import java.io.File
import java.util.Locale

/**
 * 视频消息渲染：封面 + 时长 + 上传进度。
 * 点击通过 "play_video" 事件播放视频。
 */
class VideoMsgProvider : WKChatBaseProvider() {

    /**
     * Bound to one clientSeq and view. Each callback acts only when both the event key and the
     * view's current tag equal that clientSeq.
     */
    private class ProgressCallback(
        private val clientSeq: Long,
        private val view: CircularProgressView
    ) : UploadManager.UploadListener {
        override fun onProgress(key: Any?, progress: Int) {
            if (key == clientSeq && view.tag == clientSeq) {
                view.setProgress(progress)
                // The ring hides once progress reaches 100 or more. For example, 40 leaves it
                // visible at 40, and 100 hides it.
                view.visibility = if (progress >= 100) View.GONE else View.VISIBLE
            }
        }

        override fun onComplete(key: Any?, url: String?) {
            if (key == clientSeq && view.tag == clientSeq) {
                view.visibility = View.GONE
            }
        }

        override fun onError(key: Any?, message: String?) {
            if (key == clientSeq && view.tag == clientSeq) {
                view.visibility = View.GONE
            }
        }
    }

    override fun createContentView(parentView: ViewGroup, from: WKChatIteMsgFromType): View {
        return LayoutInflater.from(context).inflate(LayoutRes.chat_item_video, parentView, false)
    }

    override val itemViewType: Int get() = 5

    override fun refreshView(
        position: Int,
        parentView: View,
        uiChatMsgItemEntity: ChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
        // Returns silently if the layout has no image view; otherwise it only re-applies the base
        // image binding.
        val imageView = parentView.findViewById<FilterImageView>(ResIds.imageView) ?: return
        bindMsgImageView(imageView, uiChatMsgItemEntity)
    }

    override fun setData(
        position: Int,
        parentView: View,
        uiChatMsgItemEntity: ChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
        val content = uiChatMsgItemEntity.message.baseContentMsgModel as? WKVideoContent ?: return
        val imageContainer = parentView.findViewById<View>(ResIds.imageLayout)
        val containerLayout = parentView.findViewById<LinearLayout>(ResIds.contentLayout)
        containerLayout.gravity = if (from == WKChatIteMsgFromType.RECEIVED)
            Gravity.START else Gravity.END

        val imageView = parentView.findViewById<FilterImageView>(ResIds.imageView)
        val durationView = parentView.findViewById<TextView>(ResIds.durationTv)
        val progressView = parentView.findViewById<CircularProgressView>(ResIds.progressView)

        val msg = uiChatMsgItemEntity.message
        val clientSeq = msg.clientSeq
        val oldTag = progressView.tag
        // A different non-null tag means this view last showed another message, so that key is
        // passed to cancel before the tag is overwritten.
        if (oldTag != null && oldTag != clientSeq) {
            UploadManager.getInstance().cancel(oldTag)
        }
        progressView.tag = clientSeq

        // size[0] is the width and size[1] the height. Both the container and the image view get
        // the same values so the cover fills its frame.
        val size = ImageSizeCalc.getInstance().calc(content.width, content.height)
        val containerParams = imageContainer.layoutParams as LinearLayout.LayoutParams
        containerParams.width = size[0]; containerParams.height = size[1]
        imageContainer.layoutParams = containerParams
        val imageParams = imageView.layoutParams as FrameLayout.LayoutParams
        imageParams.width = size[0]; imageParams.height = size[1]
        imageView.layoutParams = imageParams
        imageView.setAllCorners(10)

        durationView.text = formatDuration(content.second)

        // 上传中：显示进度并监听上传进度
        if (TextUtils.isEmpty(content.url)) {
            // An empty URL is treated as still uploading: the ring restarts at 0 and a new
            // callback observes this clientSeq.
            progressView.setProgress(0)
            progressView.visibility = View.VISIBLE
            UploadManager.getInstance().observe(clientSeq, ProgressCallback(clientSeq, progressView))
        } else {
            // With a URL present, any observation for this clientSeq is cancelled and the ring
            // stays hidden.
            UploadManager.getInstance().cancel(clientSeq)
            progressView.visibility = View.GONE
        }

        // Falls back to messageID when clientMsgNO is empty.
        val msgKey = msg.clientMsgNO.ifEmpty { msg.messageID }
        imageView.tag = msgKey

        // 封面路径选择顺序：优先本地封面 → 远程封面 URL → 占位图
        val coverPath = resolveVideoPath(content.coverLocalPath, content.cover)
        if (coverPath.isEmpty()) {
            imageView.setImageResource(DrawableIds.default_cover)
        } else {
            // The load completes later, so the result is shown only if the view still carries this
            // message's key.
            ImageLoaderHolder.getInstance().load(coverPath) { result ->
                if (msgKey == imageView.tag && result.url.isNotEmpty()) {
                    ImageShowHelper.getInstance().display(context, result.url, result.path,
                        size[0], size[1], imageView)
                }
            }
        }

        // 点击 → 通过 "play_video" 事件播放
        imageView.setOnClickListener {
            // Without an Activity context the click does nothing.
            val activityRef = context as? Activity ?: return@setOnClickListener
            // The path is resolved at click time, not bind time, so a local file that appears
            // after binding is still used.
            val videoPath = resolveVideoPath(content.localPath, content.url)
            if (videoPath.isEmpty()) return@setOnClickListener
            val event = VideoPlayEvent(activityRef, imageView, "", videoPath, coverPath)
            EndpointManager.getInstance().invoke("play_video", event)
        }
        bindMsgImageView(imageView, uiChatMsgItemEntity)
    }

    /**
     * A local path wins only if it names a regular file longer than 0 bytes. Otherwise a non-empty
     * remote value goes through ApiConfig.getShowUrl, and the result is "" when neither applies.
     */
    private fun resolveVideoPath(local: String?, remote: String?): String {
        if (!local.isNullOrEmpty()) {
            val file = File(local)
            if (file.isFile && file.length() > 0) return file.absolutePath
        }
        if (!remote.isNullOrEmpty()) {
            return ApiConfig.getShowUrl(remote)
        }
        return ""
    }

    private fun formatDuration(secondsTotal: Long): String {
        // Non-positive input gives an empty label. For example, 125 gives "02:05", and 3700 gives
        // "61:40" because minutes are not wrapped into hours.
        if (secondsTotal <= 0) return ""
        val m = secondsTotal / 60
        val s = secondsTotal % 60
        return String.format(Locale.getDefault(), "%02d:%02d", m, s)
    }
}
