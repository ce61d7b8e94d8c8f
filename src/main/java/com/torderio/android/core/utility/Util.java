/*
 * Static helpers used across the SDK; none of them keeps state between calls. The manifest readers
 * share getMetaData. The SDK file helpers share getStoreFile, which formats StorageUtil.APP_FOLDER
 * with a package name. The time helpers share newFullTimeFormat, so parseFullTime and
 * getFullUnixTime agree on one format. rotateBitmap reads EXIF from the path that
 * getPickedImagePath finds, and writeBitmapToFile saves into the SDK folder.
 */
package com.torderio.android.core.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

/**
 * Static helpers of the SDK: the host game's manifest meta-data, the SDK's files, time stamps,
 * device and app facts, bitmaps and views.
 */
public class Util {

	private static final String META_API_KEY = "com.torderio.android.ApiKey";
	private static final String META_GAME_ID = "com.torderio.android.GameId";
	private static final String META_TWITTER_KEY = "com.torderio.android.TwitterConsumerKey";
	private static final String META_TWITTER_SECRET = "com.torderio.android.TwitterConsumerSecret";

	private static final String FULL_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static final String WEB_URL = "https://app.appota.com/";

	private static Bundle getMetaData(Context context) throws PackageManager.NameNotFoundException {
		ApplicationInfo info = context.getPackageManager().getApplicationInfo(
				context.getPackageName(), PackageManager.GET_META_DATA);
		// An app with no meta-data gives null here. The empty Bundle makes the getters return
		// null, or "" for the game id, instead of throwing.
		return info.metaData == null ? new Bundle() : info.metaData;
	}

	public static String getApiKey(Context context) throws PackageManager.NameNotFoundException {
		// Bundle.getString returns null when the value is absent or is not a string.
		return getMetaData(context).getString(META_API_KEY);
	}

	/**
	 * @return the game id of the manifest meta-data, or "" when it is absent
	 */
	public static String getGameId(Context context) {
		try {
			// Uses get and String.valueOf rather than getString, because the manifest stores a
			// numeric value such as 12345 as an Integer, which getString would report as null.
			Object gameId = getMetaData(context).get(META_GAME_ID);
			return gameId == null ? "" : String.valueOf(gameId);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getTwitterConsumerKey(Context context) throws PackageManager.NameNotFoundException {
		return getMetaData(context).getString(META_TWITTER_KEY);
	}

	public static String getTwitterAPIConsumerSecret(Context context) throws PackageManager.NameNotFoundException {
		return getMetaData(context).getString(META_TWITTER_SECRET);
	}

	private static File getStoreFile(String packageName, String fileName) {
		return new File(String.format(StorageUtil.APP_FOLDER, packageName), fileName);
	}

	private static void writeString(File file, String content) {
		// Makes any missing folders first, because FileOutputStream cannot create them.
		file.getParentFile().mkdirs();
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				os.write(content.getBytes("UTF-8"));
			} finally {
				os.close();
			}
		} catch (IOException e) {
			// Write errors are printed and not passed on, so the caller cannot tell that the write
			// failed.
			e.printStackTrace();
		}
	}

	/**
	 * Writes the content to the named file of the SDK's folder for that package.
	 */
	public static void writeToFile(String packageName, String content, String fileName) {
		writeString(getStoreFile(packageName, fileName), content);
	}

	/**
	 * @return the content of the named file of the SDK's folder, or "" when there is no such file
	 */
	public static String getStringFromFile(String packageName, String fileName) throws IOException {
		File file = getStoreFile(packageName, fileName);
		// A missing file reads as "", while a file that exists but cannot be read throws
		// IOException.
		if (!file.exists()) {
			return "";
		}
		InputStream is = new FileInputStream(file);
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			StorageUtil.copyStream(is, os);
			return os.toString("UTF-8");
		} finally {
			is.close();
		}
	}

	public static void deleteStoreFile(String packageName, String fileName) {
		getStoreFile(packageName, fileName).delete();
	}

	/**
	 * Writes the session for the older game SDK to its file.
	 */
	public static void writeToOldFile(String content, String path) {
		writeString(new File(path), content);
	}

	/**
	 * Registers a receiver that only this app's own broadcasts reach (on Android 13 and later, where
	 * a receiver can say so).
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
	}

	public static boolean checkAppInstalled(Context context, String packageName) {
		try {
			// Flags 0 asks for no extra info; only whether the lookup throws matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * @return the app's versionName, or "" when it has none
	 */
	public static String getAppVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getAppName(Context context) {
		return context.getPackageManager().getApplicationLabel(
				context.getApplicationInfo()).toString();
	}

	public static String getDeviceId(Context context) {
		// The ANDROID_ID setting, which can change after a factory reset.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * @return the time as ISO-8601 in UTC with milliseconds, e.g. 2026-12-16T05:50:36.123Z
	 */
	public static String parseFullTime(long millis) {
		// Uses a new format per call, because SimpleDateFormat is not safe to share between
		// threads.
		return newFullTimeFormat().format(new Date(millis));
	}

	/**
	 * Reads a time stamp written by parseFullTime, or a plain number of epoch seconds (below
	 * 100000000000) or milliseconds.
	 * 
	 * @return epoch milliseconds, or 0 when the time stamp is null or unreadable
	 */
	public static long getFullUnixTime(String timestamp) {
		if (timestamp == null) {
			return 0;
		}
		try {
			long number = Long.parseLong(timestamp);
			// Example: "1700000000" is below the threshold, so it is taken as seconds and gives
			// 1700000000000. "1700000000000" is already milliseconds and is kept as it is.
			return number < 100000000000L ? number * 1000 : number;
		} catch (NumberFormatException e) {
			// not a number: the ISO form
		}
		try {
			// Uses the same UTC, Locale.US format as parseFullTime, so that method's output reads
			// back to the same milliseconds.
			return newFullTimeFormat().parse(timestamp).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	private static SimpleDateFormat newFullTimeFormat() {
		SimpleDateFormat format = new SimpleDateFormat(FULL_TIME_FORMAT, Locale.US);
		// UTC matches the literal Z in the pattern, and Locale.US keeps the digits ASCII whatever
		// the device language.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * @return the MD5 of the UTF-8 bytes, as lowercase hex
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xFF turns each byte into 0..255, so -1 prints as ff. %02x keeps a leading
				// zero, so 10 prints as 0a.
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void goToTordeRioWeb(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_URL));
		// NEW_TASK is needed when the context is not an Activity, for example an application
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static int convertDPToPixels(Context context, int dp) {
		return DeviceUtil.convertDpToPixel(context, dp);
	}

	public static Bitmap decodeBitmapFromBase64(String base64) {
		return ResourceUtil.decodeBitmapFromBase64(base64);
	}

	public static void setViewId(View view) {
		ResourceUtil.setViewId(view);
	}

	public static void setViewBackground(View view, Drawable drawable) {
		ResourceUtil.setViewBackground(view, drawable);
	}

	/**
	 * @return a drawable of the pressed colour while pressed, else of the normal colour
	 */
	public static Drawable createButtonColorSelector(Context context, int pressedColor, int normalColor) {
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));
		// The empty state set matches every state, and StateListDrawable uses the first match.
		// This entry must therefore stay after the pressed entry.
		selector.addState(new int[] {}, new ColorDrawable(normalColor));
		return selector;
	}

	/**
	 * @return Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE
	 */
	public static int getScreenOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	public static String generateRandomString() {
		// A random UUID without its four dashes, which leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * @return the file path that MediaStore gives for the picked image, else the uri's path
	 */
	public static String getPickedImagePath(Context context, Uri uri) {
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		// No cursor, no row, or a null column falls back to the uri's own path.
		return path == null ? uri.getPath() : path;
	}

	/**
	 * @return the largest power of two that keeps both sides at least the requested size
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		// An image no larger than the request on both sides keeps a sample size of 1.
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			// Example: a 4000x3000 image requested at 1000x750 has halves of 2000x1500. At sizes 1
			// and 2 the halved sides still reach the request, so the size doubles to 4. There 500
			// falls short and the loop stops, and 4 decodes to 1000x750.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Turns the bitmap upright as the EXIF orientation of the picked file says.
	 * 
	 * @return the turned bitmap, or the same bitmap when the file gives no turn
	 */
	public static Bitmap rotateBitmap(Context context, Bitmap bitmap, Uri uri) throws IOException {
		ExifInterface exif = new ExifInterface(getPickedImagePath(context, uri));
		// A file without an orientation tag reads as normal, so the bitmap is returned as it is.
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		int degrees;
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = 270;
			break;
		// Mirrored orientations also land here and are left unchanged.
		default:
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Returns a new, filtered bitmap; the passed bitmap is not recycled here.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Writes the bitmap as a JPEG to the named file of the SDK's folder for that package.
	 */
	public static void writeBitmapToFile(String packageName, Bitmap bitmap, String fileName) throws IOException {
		// The SDK folder must already exist, for example from StorageUtil.mkdir, because this
		// method does not create it. 90 is the JPEG quality setting.
		OutputStream os = new FileOutputStream(getStoreFile(packageName, fileName));
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
		} finally {
			os.close();
		}
	}

	/**
	 * @return the display name that MediaStore gives for the uri, else its last path segment
	 */
	public static String getFileNameFromMediaStore(Context context, Uri uri) {
		String name = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		// Falls back to the last path segment when MediaStore gives no cursor, no row or no name.
		return name == null ? uri.getLastPathSegment() : name;
	}
}
