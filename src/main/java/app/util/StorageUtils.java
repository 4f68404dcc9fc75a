/*
 * Finds or creates a writable media folder for the app. It first tries the app-specific external
 * directory for the given subfolder. If that directory cannot be used, it falls back to an
 * "enterprise_media" folder under internal storage. If neither works, the result is null.
 */
package app.util;

import android.content.Context;

import java.io.File;

public abstract class StorageUtils
{
	/**
	 * Returns false for null input, or when a non-directory already occupies the path. Checking
	 * isDirectory after mkdirs also gives true when another caller created the folder at the same
	 * moment.
	 */
	private static boolean ensureDirectory(File targetDirectory) {
		if (targetDirectory == null) {
			return false;
		}
		if (targetDirectory.isDirectory()) {
			return true;
		}
		if (targetDirectory.exists()) {
			return false;
		}
		try {
			return targetDirectory.mkdirs() || targetDirectory.isDirectory();
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static File getMediaDir(Context context, String subdir) {
		if (context == null) {
			return null;
		}
		File publicMedia = null;
		try {
			publicMedia = context.getExternalFilesDir(subdir);
		} catch (RuntimeException ignore) {
		}
		File privateRoot = null;
		try {
			privateRoot = context.getFilesDir();
		} catch (RuntimeException ignore) {
		}
		return resolveDir(publicMedia, privateRoot, subdir);
	}

	/**
	 * Example: if the public directory cannot be used and subdir is "img", the result is
	 * filesDir/enterprise_media/img; a null or empty subdir gives filesDir/enterprise_media.
	 */
	static File resolveDir(File publicMedia, File privateRoot, String subdir) {
		if (ensureDirectory(publicMedia)) {
			return publicMedia;
		}
		if (privateRoot == null) {
			return null;
		}
		File privateMedia = new File(privateRoot, "enterprise_media");
		if (subdir != null && !subdir.isEmpty()) {
			privateMedia = new File(privateMedia, subdir);
		}
		return ensureDirectory(privateMedia) ? privateMedia : null;
	}
}
