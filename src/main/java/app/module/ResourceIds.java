package app.module;

/**
 * The id is hardcoded and goes stale if regenerated resources get different ids.
 */
public abstract class ResourceIds {
    // Generated Android resource id
    public static final int stringResId = 2131951663;
}
