package camera.camera2;

import androidx.camera.core.b0_2;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.d2_2;
import androidx.camera.core.impl.k2_2;
import androidx.camera.core.impl.x1_2;
import androidx.camera.core.impl.y1_2;

/**
 * Holds the built options and exposes them through m().
 */
public class Camera2Config implements k2_2 {
    private final Config config;

    public Camera2Config(Config config) {
        this.config = config;
    }

    @Override
    public Config m() {
        return this.config;
    }

    public static final class Builder
            implements b0_2 {

        private final y1_2 mutableConfig = y1_2.i0();

        /**
         * Only options whose keys start with "camera2.captureRequest.option." are copied; all
         * others are left out of the new builder.
         */
        public static Camera2Config.Builder fromConfig(Config config) {
            Camera2Config.Builder builder =
                    new Camera2Config.Builder();

            // 复制所有捕获请求选项
            config.findOptions(
                    "camera2.captureRequest.option.",
                    (key) -> {
                        // Each option is copied with both values read from the source config, so
                        // nothing about it is reset.
                        builder.a().q(
                                key, config.h(key), config.a(key));
                        // Returning true continues the search, so every matching option gets
                        // copied.
                        return true;
                    });
            return builder;
        }

        @Override
        public x1_2 a() {
            return mutableConfig;
        }


        public Camera2Config build() {
            // Each build wraps the builder's current options in a new Camera2Config.
            return new Camera2Config(d2_2.h0(mutableConfig));
        }

    }
}
