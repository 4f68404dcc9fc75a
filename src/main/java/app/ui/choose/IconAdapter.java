/*
 * Binds icon items to an ImageView. A disabled item is drawn at alpha 100 out of 255, the palette
 * tint is applied, and a checked item shows its checked icon when one is set, otherwise its normal
 * icon.
 */
package app.ui.choose;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import app.model.IconItem;
import app.res.LayoutRes;
import app.res.ResIds;
import theme.Palette;

public class IconAdapter extends BaseQuickAdapter<IconItem, BaseViewHolder> {
    public IconAdapter() {
        super(LayoutRes.ICON_ITEM);
    }

    @Override
    protected void convert(BaseViewHolder holder, IconItem item) {
        ImageView imageView = holder.getView(ResIds.imageView);
        imageView.setImageAlpha(item.isDisabled ? 100 : 255);
        Palette.applyTint(imageView);
        if (item.isChecked) { // use the checked icon when one is set
            // A resource id of 0 means no checked icon was given.
            if (item.checkedIconRes != 0) {
                imageView.setImageResource(item.checkedIconRes);
            } else {
                imageView.setImageResource(item.iconRes);
            }
        } else {
            imageView.setImageResource(item.iconRes);
        }
    }
}
