/*
 * Empties the cache folder of the context held by AccountManager. It walks the folder depth-first
 * and deletes each folder's contents before the folder itself; the cache folder itself is kept.
 */
package app.util;

import java.io.File;

import core.AccountManager;

/**
 * Removes the signed-in user's local files: everything under the app's cache folder.
 */
public class LocalDataCleaner {
    private static final LocalDataCleaner INSTANCE = new LocalDataCleaner();

    public static LocalDataCleaner getInstance() {
        return INSTANCE;
    }

    public void clean() {
        File[] files = AccountManager.getInstance().getContext().getCacheDir().listFiles();
        // listFiles returns null when the path is not a readable folder.
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // A directory can only be removed once it is empty, hence children first. A failed delete
        // is ignored.
        file.delete();
    }
}
