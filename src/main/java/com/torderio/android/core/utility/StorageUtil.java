/*
 * Paths on external storage. mkdir and Util's file helpers format APP_FOLDER with a package name,
 * and copyStream moves bytes between streams for them.
 */
package com.torderio.android.core.utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;
import android.os.Environment;

/**
 * Where the SDK keeps its files on external storage.
 */
public class StorageUtil {

	/**
	 * The SDK's folder; a format pattern whose one %s is the host game's package name.
	 */
	public static final String APP_FOLDER = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/Android/data/%s/torderio";

	/**
	 * The session file of the older game SDK, shared by the games on the device.
	 */
	public static final String OLD_SDK_SESSION_FILE = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/torderio/session.old";

	/**
	 * Makes the SDK's folder for that package.
	 */
	public static boolean mkdir(String packageName) {
		// Example: package com.example.game gives .../Android/data/com.example.game/torderio.
		// mkdirs returns false when the folder already exists, so false alone does not mean
		// failure.
		return new File(String.format(APP_FOLDER, packageName)).mkdirs();
	}

	/**
	 * Looks for a cached file in APP_FOLDER taken as it stands (not formatted), which is where the
	 * notification images are written.
	 * 
	 * @return the file, or null when it does not exist
	 */
	public static File getFile(Context context, String fileName) {
		File file = new File(APP_FOLDER, fileName);
		return file.exists() ? file : null;
	}

	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[4096];
		int read;
		// Reads until read returns -1 and closes neither stream, so callers must close them.
		while ((read = is.read(buffer)) != -1) {
			os.write(buffer, 0, read);
		}
	}
}
