package a4;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.File;

import r3.DrawableIds;

/**
 * Shows a picture with Glide at a given size. A remote url is cached under its path, so a signed
 * url that changes still hits the same cache entry.
 */
public class ImageShowHelper {
    private static final ImageShowHelper INSTANCE = new ImageShowHelper();

    public static ImageShowHelper getInstance() {
        return INSTANCE;
    }

    public void display(Context context, String url, String path, int width, int height, ImageView imageView) {
        Object model = new File(url).isFile() ? new File(url) : new GlideUrl(url) {
            @Override
            public String getCacheKey() {
                return path;
            }
        };
        Glide.with(context).load(model).override(width, height).placeholder(DrawableIds.default_cover).into(imageView);
    }
}
