/*
 * Inflates each listed view binding through its static inflate method and requires a root view and
 * a non-null value in every public instance field. It also checks that bind on a layout lacking
 * the views throws a NullPointerException whose message ends with the missing view's id.
 */
package ui.binding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.galbedex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
    /**
     * Inflation runs in a context themed with AppTheme, so the layouts resolve their theme
     * attributes.
     */
    private final LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

    @Test
    public void eachBindingInflatesItsLayoutAndHoldsEveryView() throws Exception {
        Class<?>[] bindings = {AvatarEditBinding.class, BottomActionBinding.class, ContactListBinding.class,
                DialogInputBinding.class, GroupSettingsBinding.class, ImageItemBinding.class,
                ItemButtonBinding.class, ProfileEditBinding.class};
        for (Class<?> type : bindings) {
            // inflate is static, hence the null receiver.
            ViewBinding binding = (ViewBinding) type.getMethod("inflate", LayoutInflater.class).invoke(null, inflater);
            assertNotNull(type.getSimpleName(), binding.getRoot());
            for (Field field : type.getFields()) {
                // Static fields belong to the class, not to a bound layout, so they are skipped.
                if (!Modifier.isStatic(field.getModifiers())) {
                    assertNotNull(type.getSimpleName() + "." + field.getName(), field.get(binding));
                }
            }
        }
    }

    @Test
    public void bindNamesTheMissingView() {
        try {
            AvatarEditBinding.bind(new LinearLayout(inflater.getContext()));
            fail();
        } catch (NullPointerException e) {
            // The empty layout lacks every view; the message must end with the id of avatarView,
            // the view that bind reports.
            assertTrue(e.getMessage(), e.getMessage().endsWith("id/avatarView"));
        }
    }
}
