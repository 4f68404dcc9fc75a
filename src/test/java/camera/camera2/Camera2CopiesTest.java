/*
 * Exercises two camera2 helpers on top of CameraX internals. Camera2CameraInfo.from must reach the
 * camera id whether it gets a Camera2CameraInfoImpl directly or wrapped in an AdapterCameraInfo.
 * Camera2Config.Builder.fromConfig must copy capture-request options with their priority and leave
 * other options out.
 */
package camera.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.camera.camera2.internal.Camera2CameraInfoImpl;
import androidx.camera.camera2.internal.compat.CameraManagerCompat;
import androidx.camera.core.impl.AdapterCameraInfo;
import androidx.camera.core.impl.CameraConfigs;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.MutableOptionsBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class Camera2CopiesTest {

    @Test
    public void cameraInfoGivesBackTheCameraIdOfItsImplementation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Registering a back-facing camera with id "3" on Robolectric's CameraManager lets the
        // implementation be built from that id.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("3", characteristics);
        Camera2CameraInfoImpl impl = new Camera2CameraInfoImpl("3", CameraManagerCompat.from(context));

        assertEquals("3", Camera2CameraInfo.from(impl).getCameraId());
        // The wrapped case shows that the id is looked up through the adapter to the
        // implementation it holds.
        assertEquals("3", Camera2CameraInfo.from(new AdapterCameraInfo(impl, CameraConfigs.defaultConfig())).getCameraId());
    }

    @Test
    public void optionsCopyKeepsCaptureRequestOptionsWithTheirPriority() {
        // The first option is named as a capture-request option and the second is not; the copy
        // keeps only the first.
        Config.Option<Integer> request = Config.Option.create("camera2.captureRequest.option.3", Integer.class);
        Config.Option<String> other = Config.Option.create("camerax.core.other", String.class);
        MutableOptionsBundle source = MutableOptionsBundle.create();
        source.insertOption(request, Config.OptionPriority.ALWAYS_OVERRIDE, 7);
        source.insertOption(other, "x");

        Camera2Config copy = Camera2Config.Builder.fromConfig(source).build();
        assertEquals(Integer.valueOf(7), copy.retrieveOption(request));
        // ALWAYS_OVERRIDE must come through the copy unchanged, not only the value 7.
        assertEquals(Config.OptionPriority.ALWAYS_OVERRIDE, copy.getOptionPriority(request));
        assertFalse(copy.containsOption(other));
    }
}
