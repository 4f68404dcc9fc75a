/*
 * Registers a capture entry in the chat function panel category with order 10; tapping it opens
 * the capture launcher for the chat the panel belongs to. Only results of type 2 go on, to
 * sendVideo. It builds a local video message, hands it to the SDK's message manager, and starts an
 * upload keyed by the message's clientSeq. When that upload finishes, it writes the url into the
 * content and encodes the message content again.
 */
package com.galbedex.capture;

import android.content.Context;

import com.chat.base.config.ConfigManager;
import com.chat.base.net.ud.FileUploader;
import com.chat.base.net.ud.UploadManager;
import com.galbedex.app.R;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKMsg;
import com.xinbida.wukongim.msgmodel.WKVideoContent;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import actions.ActionRunnable;
import app.module.ComponentInitializer;
import capture.CaptureResult;
import chat.ChatFunctionEntry;
import chat.ChatViewRequest;
import endpoint.EndpointManager;

/**
 * Starts capture: the chat function panel's capture entry. A confirmed video becomes a local video
 * message in that chat whose file is uploaded, and the message takes the uploaded file's url; a
 * photo goes no further (no chat row shows photos).
 */
public final class CaptureInitializer implements ComponentInitializer {
    @Override
    public List<Class<? extends ComponentInitializer>> dependencies() {
        return Collections.emptyList();
    }

    @Override
    public Object create(Context context) {
        EndpointManager.getInstance().registerInCategory("capture_panel", ChatFunctionEntry.CATEGORY, 10, param -> {
            // The endpoint's parameter is the chat whose panel asks for entries; the cast assumes
            // every caller of this category passes a ChatViewRequest.
            ChatViewRequest chat = (ChatViewRequest) param;
            return new ChatFunctionEntry(R.drawable.chat_panel_capture, "拍摄", new ActionRunnable(() ->
                    CaptureLauncher.getInstance().start(chat.activity, new CaptureLauncher.CaptureCallback() {
                        @Override
                        public void onResult(CaptureResult result) {
                            // Any other result type, photos included, is dropped here with nothing
                            // sent.
                            if (result.type == 2) {
                                sendVideo(chat, result.path);
                            }
                        }

                        @Override
                        public void onCancelled() {
                        }
                    })));
        });
        // Nothing from this initializer needs to be kept, so it returns null.
        return null;
    }

    /** Stores the video as this user's newest message in the chat and uploads its file. */
    static void sendVideo(ChatViewRequest chat, String path) {
        WKVideoContent content = new WKVideoContent();
        content.localPath = path;
        WKMsg msg = new WKMsg();
        msg.channelID = chat.channelId;
        msg.channelType = chat.channelType;
        msg.fromUID = ConfigManager.getInstance().getUid();
        // The current time in milliseconds serves both as the client sequence and as the upload's
        // key, so whenFinished below finds this upload by the same value.
        msg.clientSeq = System.currentTimeMillis();
        msg.clientMsgNO = UUID.randomUUID().toString();
        msg.messageID = "";
        msg.type = content.type;
        msg.content = content.encodeMsg().toString();
        msg.baseContentMsgModel = content;
        List<WKMsg> history = WKIM.getInstance().getMsgManager().getChannelMessages(chat.channelId, chat.channelType);
        // Orders the message after the last one stored: if that one has orderSeq 41, this one gets
        // 42; a chat with no stored messages starts at 1.
        msg.orderSeq = history.isEmpty() ? 1 : history.get(history.size() - 1).orderSeq + 1;
        WKIM.getInstance().getMsgManager().receive(msg);
        UploadManager.getInstance().upload(msg.clientSeq, path, "video/mp4", chat.channelId, chat.channelType);
        UploadManager.getInstance().whenFinished(msg.clientSeq, new FileUploader.UploadCallback() {
            @Override
            public void onUploaded(String url) {
                content.url = url;
                // Encoding again makes msg.content, the string form, carry the url as well as the
                // content object.
                msg.content = content.encodeMsg().toString();
            }

            @Override
            public void onFailed() {
            }
        });
    }
}
