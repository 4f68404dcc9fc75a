package camera.camera2;

import androidx.camera.camera2.internal.z0_2;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.impl.AdapterCameraInfo;
import androidx.camera.core.impl.a0;

/**
 * 流程，从方法 {@link Camera2CameraInfo#from(CameraInfo)} 获得实例对象
 */
public final class Camera2CameraInfo {

    private z0_2 impl;

    public Camera2CameraInfo(z0_2 impl) {
        this.impl = impl;
    }

    /**
     * 从提供的 {@link CameraInfo} 中构造一个实例。
     */
    public static Camera2CameraInfo from(CameraInfo cameraInfo) {
        // A CameraInfo that is not an a0 throws ClassCastException here.
        a0 implementation =
                ((a0) cameraInfo).getImplementation();
        androidx.core.util.h_2.b(
                implementation instanceof z0_2,
                "CameraInfo doesn't contain Camera2 implementation.");
        // The returned instance is taken from the implementation rather than built from
        // cameraInfo.
        Camera2CameraInfo camera2Info =
                ((z0_2) implementation).C();
        if (cameraInfo instanceof AdapterCameraInfo) {
            ((AdapterCameraInfo) cameraInfo).E();
        }
        return camera2Info;
    }

    /**
     * 返回相机 ID。
     */
    public String getCameraId() {
        // The id is read from impl on every call.
        return this.impl.e();
    }
}
