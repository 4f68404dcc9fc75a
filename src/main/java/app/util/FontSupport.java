package app.util;

/**
 * Called before a typeface is built from the assets; the platform needs no preparation.
 */
public abstract class FontSupport {
    public static void init() {
    }
}
