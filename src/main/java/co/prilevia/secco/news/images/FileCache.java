/*
 * Keeps downloaded images as files in the app's internal files directory, one file per URL string,
 * with the name derived by TexUtils.getFilename. Lookups scan the whole directory listing for that
 * name. The size report counts every file in the directory, whatever it holds.
 */
package co.prilevia.secco.news.images;

import android.content.Context;
import android.util.Log;

import co.prilevia.secco.news.utils.TexUtils;

import java.io.File;

public class FileCache {

	static File getFile(Context context, String url) {
		// getFile, deleteFileByUrl and existsImageForUrl all derive the name this way, so they
		// refer to the same file for the same URL string.
		String filename = TexUtils.getFilename(url);
		File filesDirectory = context.getFilesDir();
		return new File(filesDirectory, filename);
	}

	public static File[] listFiles(Context context) {
 		Log.d("wiadomoscizpabianic", "FileCache listFiles");
		File[] files = context.getFilesDir().listFiles();
		// File.listFiles returns null when the directory cannot be listed; callers treat that as
		// no cached files.
		if (files == null)
			return null;
		for (File file : files)
			Log.v("wiadomoscizpabianic", "listFiles size: " + file.length() + " | path: " + file.getAbsolutePath());
		return files;
	}

	public static String getFilesSize(Context context) {
		Log.d("wiadomoscizpabianic", "FileCache getFilesSize");
		double size = 0;
		int count = 0;
		File[] files = listFiles(context);
		if (files == null)
			return "";
		for (File file : files) {
			count++;
			size = size + file.length();
		}
		// The result is "count|KiB" with the KiB truncated: 3 files totalling 6,500 bytes give
		// "3|6", and an empty directory gives "0|0".
		return count + "|" + ((int) (size / 1024));
	}

	static void deleteFileByUrl(Context context, String url) {
		if ((url == null) || (context == null))
			return;
		String filename = TexUtils.getFilename(url);
		deleteFileByFilename(context, filename);
	}

	public static void deleteFileByFilename(Context context, String filename) {
		if (context == null)
			return;
		File dir = context.getFilesDir();
		File file = new File(dir, filename);
		// File.delete returns false for a file that does not exist, so deleting an uncached URL
		// only logs.
		boolean deleted = file.delete();
		if (deleted)
			Log.v("wiadomoscizpabianic", "!!! FileCache deleteFile deleted");
		else
			Log.v("wiadomoscizpabianic", "!!! FileCache deleteFile NOT deleted");
	}

	static boolean existsImageForUrl(Context context, String url) {
		File[] files = listFiles(context);
		return existsImageForUrl(url, files);
	}

	private static boolean existsImageForUrl(String url, File[] files) {
		String filename;
		if (url == null)
			return false;
		filename = TexUtils.getFilename(url);
		// A URL whose derived file name is null is treated as not cached.
		if (filename == null)
			return false;
		if (files == null)
			return false;
		for (File file : files)
			if (file.getName().equals(filename)) {
				Log.d("wiadomoscizpabianic", "FileCache.existsImageForUrl THIS FILE EXISTS " + filename);
				return true;
			}
		return false;
	}

}
