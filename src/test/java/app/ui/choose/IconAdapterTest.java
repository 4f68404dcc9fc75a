/*
 * Binds IconAdapter into a real RecyclerView under Robolectric, then reads back each cell's
 * drawable resource and image alpha. This pins down how the checked flag, the checked icon and the
 * disabled flag pick the picture and its opacity.
 */
package app.ui.choose;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.model.IconItem;
import app.res.ResIds;

@RunWith(RobolectricTestRunner.class)
public class IconAdapterTest {
    /**
     * Every item has star_off as its normal icon, so a cell can only show star_on when the adapter
     * picks the checked icon.
     */
    private static IconItem item(boolean checked, int checkedIconRes, boolean disabled) {
        IconItem item = new IconItem();
        item.iconRes = android.R.drawable.star_off;
        item.checkedIconRes = checkedIconRes;
        item.isChecked = checked;
        item.isDisabled = disabled;
        return item;
    }

    @Test
    public void showsTheCheckedIconOnlyWhenCheckedAndSet() {
        IconAdapter adapter = new IconAdapter();
        // The three cases are: checked with a checked icon, checked with checkedIconRes 0, and
        // unchecked but disabled.
        adapter.setList(Arrays.asList(item(true, android.R.drawable.star_on, false),
                item(true, 0, false), item(false, android.R.drawable.star_on, true)));
        RecyclerView grid = new RecyclerView(RuntimeEnvironment.getApplication());
        grid.setLayoutManager(new GridLayoutManager(grid.getContext(), 3));
        grid.setAdapter(adapter);
        // Measuring and laying out a 600 by 600 grid makes the RecyclerView bind all three cells,
        // so findViewHolderForAdapterPosition below finds a holder for each.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 600);
        int[] shown = new int[3];
        int[] alpha = new int[3];
        for (int i = 0; i < 3; i++) {
            BaseViewHolder holder = (BaseViewHolder) grid.findViewHolderForAdapterPosition(i);
            ImageView image = holder.getView(ResIds.imageView);
            shown[i] = shadowOf(image.getDrawable()).getCreatedFromResId();
            alpha[i] = image.getImageAlpha();
        }
        // The checked item with checkedIconRes 0 falls back to its normal icon.
        assertEquals(Arrays.toString(new int[]{android.R.drawable.star_on, android.R.drawable.star_off, android.R.drawable.star_off}), Arrays.toString(shown));
        // Only the disabled item is dimmed, to alpha 100; the other two stay fully opaque at 255.
        assertEquals(Arrays.toString(new int[]{255, 255, 100}), Arrays.toString(alpha));
    }
}
