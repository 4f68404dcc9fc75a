package com.chat.base.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.chat.base.config.ApiConfig;
import com.xinbida.wukongim.entity.WKChannel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import app.network.HttpClientProvider;
import app.util.ErrorLog;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A round avatar of a channel: the picture last given for it through refreshAvatar, else a disc
 * in a colour of the channel id with the first letter of the channel's name.
 */
public class AvatarView extends ImageView {
    /** The picture URL per channel ("type:id"), as given to refreshAvatar. */
    private static final Map<String, String> urls = new ConcurrentHashMap<>();
    private static final Set<AvatarView> shown = Collections.newSetFromMap(new WeakHashMap<>());

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private volatile String key = "";
    private String letter = "";

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Shows the channel's picture; its remark, else its name, gives the letter. */
    public void showAvatar(WKChannel channel) {
        showAvatarById(channel.channelID, channel.channelType);
        String name = TextUtils.isEmpty(channel.channelRemark) ? channel.channelName : channel.channelRemark;
        letter = TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
        invalidate();
    }

    public void showAvatarById(String channelID, byte channelType) {
        key = channelType + ":" + channelID;
        letter = "";
        setImageDrawable(null);
        synchronized (shown) {
            shown.add(this);
        }
        load(urls.get(key));
    }

    /** Records a channel's new picture and shows it on every avatar that shows the channel. */
    public static void refreshAvatar(String channelID, byte channelType, String url) {
        String key = channelType + ":" + channelID;
        urls.put(key, url);
        ArrayList<AvatarView> views;
        synchronized (shown) {
            views = new ArrayList<>(shown);
        }
        for (AvatarView view : views) {
            if (view.key.equals(key)) {
                view.load(url);
            }
        }
    }

    /** Fetches the picture on its own thread; it is shown if the view still shows the same channel. */
    private void load(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String loading = key;
        new Thread(() -> {
            Request request = new Request.Builder().url(ApiConfig.getShowUrl(url)).build();
            try (Response response = HttpClientProvider.getInstance().getClient().newCall(request).execute();
                 InputStream in = response.body().byteStream()) {
                Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(in) : null;
                if (bitmap != null) {
                    post(() -> {
                        if (loading.equals(key)) {
                            setImageBitmap(bitmap);
                        }
                    });
                }
            } catch (Exception e) {
                ErrorLog.log("avatar " + url + ": " + e); // the letter disc stays
            }
        }, "avatar").start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        clip.reset();
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, r, Path.Direction.CW);
        canvas.clipPath(clip);
        if (getDrawable() != null) {
            super.onDraw(canvas);
            return;
        }
        float[] hsv = {(key.hashCode() & 0x7fffffff) % 360, 0.45f, 0.8f};
        canvas.drawColor(Color.HSVToColor(hsv));
        paint.setColor(Color.WHITE);
        paint.setTextSize(r);
        canvas.drawText(letter, getWidth() / 2f, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
