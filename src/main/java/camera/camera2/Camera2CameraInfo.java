/*
 * Wraps the Camera2 implementation behind a generic CameraInfo so callers can read
 * Camera2-specific data such as the camera ID. from() unwraps the internal implementation, checks
 * that it belongs to Camera2 and stores it, and getCameraId() then delegates to that stored
 * object.
 */
package camera.camera2;

import androidx.camera.camera2.internal.Camera2CameraInfoImpl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.impl.AdapterCameraInfo;
import androidx.camera.core.impl.CameraInfoInternal;

/**
 * 流程，从方法 {@link Camera2CameraInfo#from(CameraInfo)} 获得实例对象
 */
public final class Camera2CameraInfo {

    private Camera2CameraInfoImpl impl;

    public Camera2CameraInfo(Camera2CameraInfoImpl impl) {
        this.impl = impl;
    }

    /**
     * 从提供的 {@link CameraInfo} 中构造一个实例。
     */
    public static Camera2CameraInfo from(CameraInfo cameraInfo) {
        // A CameraInfo that is not a CameraInfoInternal throws ClassCastException here.
        CameraInfoInternal implementation =
                ((CameraInfoInternal) cameraInfo).getImplementation();
        // Throws IllegalArgumentException when the unwrapped implementation comes from another
        // camera backend, so the cast on the next statement cannot fail.
        androidx.core.util.Preconditions.checkArgument(
                implementation instanceof Camera2CameraInfoImpl,
                "CameraInfo doesn't contain Camera2 implementation.");
        Camera2CameraInfo camera2Info =
                new Camera2CameraInfo((Camera2CameraInfoImpl) implementation);
        if (cameraInfo instanceof AdapterCameraInfo) {
            ((AdapterCameraInfo) cameraInfo).getSessionProcessor();
        }
        return camera2Info;
    }

    /**
     * 返回相机 ID。
     */
    public String getCameraId() {
        return this.impl.getCameraId();
    }
}
