/*
 * Gives string and long access to the Bundle passed in. Only the reference is kept, so writes show
 * in the caller's Bundle.
 */
package bundle;

import android.os.Bundle;

/**
 * A command's saved state, kept in an android.os.Bundle.
 */
public class BundleWrapper {
    private final Bundle bundle;

    public BundleWrapper(Bundle bundle) {
        this.bundle = bundle;
    }

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

    public void putLong(String key, long value) {
        bundle.putLong(key, value);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    public long getLong(String key, long defaultValue) {
        return bundle.getLong(key, defaultValue);
    }
}
