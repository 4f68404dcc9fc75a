/*
 * Collects capture-request options into a mutable bundle and turns them into a read-only config.
 * Builder.fromConfig copies each option whose id starts with the capture-request prefix, keeping
 * its priority and value. build() then passes the bundle through OptionsBundle.from and wraps the
 * result in a Camera2Config, which exposes it through getConfig().
 */
package camera.camera2;

import androidx.camera.core.ExtendableBuilder;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.MutableConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.ReadableConfig;

/**
 * Holds the built options and exposes them through getConfig().
 */
public class Camera2Config implements ReadableConfig {
    private final Config config;

    public Camera2Config(Config config) {
        this.config = config;
    }

    @Override
    public Config getConfig() {
        return this.config;
    }

    public static final class Builder
            implements ExtendableBuilder<Camera2Config> {

        private final MutableOptionsBundle mutableConfig = MutableOptionsBundle.create();

        public static Camera2Config.Builder fromConfig(Config config) {
            Camera2Config.Builder builder =
                    new Camera2Config.Builder();

            // 复制所有捕获请求选项
            config.findOptions(
                    "camera2.captureRequest.option.",
                    (option) -> {
                        @SuppressWarnings("unchecked")
                        Config.Option<Object> key = (Config.Option<Object>) option;
                        // Copying the source priority along with the value keeps each option's
                        // override level the same as it was in the original config.
                        builder.getMutableConfig().insertOption(
                                key, config.getOptionPriority(key), config.retrieveOption(key));
                        // Returning true tells findOptions to keep searching, so every matching
                        // option is copied, not just the first.
                        return true;
                    });
            return builder;
        }

        @Override
        public MutableConfig getMutableConfig() {
            return mutableConfig;
        }


        public Camera2Config build() {
            return new Camera2Config(OptionsBundle.from(mutableConfig));
        }

    }
}
