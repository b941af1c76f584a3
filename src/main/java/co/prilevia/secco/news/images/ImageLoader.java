/*
 * Puts article images for FeedMessage items into ImageViews through two caches: a shared in-memory
 * bitmap cache keyed by image link, and files in internal storage. displayImage serves a memory
 * hit directly, or else shows a stub and starts a PhotoAsyncLoader. Its background step calls
 * getBitmap, which runs preloadPhoto and then decodes the cached file downsampled. preloadPhoto
 * fills in a missing link by scraping the article page, also filling missing content or a video
 * link, and then downloads the image over HTTPS. The NO_ARTICLE_IMAGE marker records that a page
 * was checked and has no image.
 */
package co.prilevia.secco.news.images;

import android.content.Context;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import co.prilevia.secco.commons.MyAsyncTask;
import co.prilevia.secco.news.constant.FeedDefinitions;
import co.prilevia.secco.news.datamodel.FeedMessage;
import co.prilevia.secco.news.datamodel.NewsHandler;
import co.prilevia.secco.news.utils.TexUtils;
import co.prilevia.secco.news.utils.Utils;

import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class ImageLoader {
	/**
	 * Static, so every load in the process shares one cache and its byte budget.
	 */
	private static final MemoryCache memoryCache = new MemoryCache();
	/**
	 * Minimum side, in pixels, that downsampling in decodeFile keeps both dimensions at or above.
	 */
	final private static int IMAGE_LOADER_REQUESTED_IMAGE_SIZE = 500;
	/**
	 * Stored as the image link when the page has no cover image or returned 404. It tells
	 * "checked, none" apart from null, which means not yet extracted.
	 */
	final static public String NO_ARTICLE_IMAGE = "NO IMAGE";
	private static Bitmap stub = null;

	/**
	 * The stub is decoded once, from the first resourceId passed; later calls return that same
	 * bitmap whatever id they pass.
	 */
	private static Bitmap getStub(Context context, int resourceId) {
		if (stub == null) {
			Log.d("wiadomoscizpabianic", "ImageLoader.getStubBitmap CREATE NEW");
			stub = BitmapFactory.decodeResource(context.getResources(), resourceId);
		}
		Log.d("wiadomoscizpabianic", "ImageLoader.getStubBitmap display cached");
		return stub;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the
	 * caller's try-with-resources closes the output.
	 */
	private static void copyStream(InputStream is, OutputStream os) throws IOException {
		try {
			int bytes_read;
			byte[] buffer = new byte[1024];
			while ((bytes_read = is.read(buffer, 0, 1024)) != -1)
				os.write(buffer, 0, bytes_read);
		} catch (IOException e) {
			Log.e("wiadomoscizpabianic", "ImageLoader.copyStream Exception");
			throw e;
		}
	}

	private static void setHeightToImageView(ImageView imageView, int imageWidth, int imageHeight) {
		// Example: an 800×600 bitmap gives ratio 0.75, and on a 1080-pixel-wide display the view
		// becomes 1080×810 pixels.
		float ratio = (float) imageHeight / imageWidth;

		int dpImageWidth = imageView.getContext().getResources().getDisplayMetrics().widthPixels;
		int dpImageHeight = (int) (dpImageWidth * ratio);
		Log.d("wiadomoscizpabianic", "ImageLoader.setHeightToImageView dpImageHeight: " + dpImageHeight + " dpImageWidth " + dpImageWidth + " ratio " + ratio);
		// The view must already have layout params, or this throws NullPointerException.
		imageView.getLayoutParams().height = dpImageHeight;
		imageView.getLayoutParams().width = dpImageWidth;
		imageView.requestLayout();
	}

	/**
	 * Makes sure the image for the message exists as a cached file, doing network I/O, which is
	 * why it runs from the loader's background step. It returns quietly when no image can be
	 * found, and resets the link on download failure.
	 */
	public static void preloadPhoto(Context context, FeedMessage feedMessage) throws Utils.AppOutOfMemoryException {
		// ambitious image preloading/caching
		String urlString = feedMessage.getImageLink();
		Log.d("wiadomoscizpabianic", "ImageLoader.preloadPhoto urlString " + urlString);
		// A null link means the page was never scraped; after extraction the link is read again
		// and can still be null, for example when the page fetch threw IOException.
		if (urlString == null) {
			extractImageLink(context, feedMessage);
			urlString = feedMessage.getImageLink();
		}
		Log.d("wiadomoscizpabianic", "ImageLoader.preloadPhoto after extractImageLink urlString " + urlString);
		if (urlString == null)
			return;
		if (NO_ARTICLE_IMAGE.equals(urlString)) {
			Log.i("wiadomoscizpabianic", "ImageLoader.preloadPhoto NO_ARTICLE_IMAGE");
			return;
		}
		// A file already present is never downloaded again here; refreshImage deletes it first to
		// force a new download.
		if (!FileCache.existsImageForUrl(context, urlString)) {
			Log.d("wiadomoscizpabianic", "ImageLoader.preloadPhoto from web for: " + urlString);
			HttpsURLConnection urlConnection = null;
			try {
				if (urlString.startsWith("http:")) {
					urlString = urlString.replaceFirst("http", "https");
					Log.i("wiadomoscizpabianic", "ImageLoader.preloadPhoto REPLACING with HTTPS " + urlString);
				}
				// The link is requested as written: decoding its escapes would name another file.
				URL url = new URL(urlString);
				// Asks Google Play services to update the security provider; it throws when that
				// is not possible, and the catch below handles it.
				ProviderInstaller.installIfNeeded(context);
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, null, null);
				urlConnection = (HttpsURLConnection) url.openConnection();
				// Connect and read each give up after 30 seconds, surfacing as exceptions in the
				// catch.
				urlConnection.setConnectTimeout(1000 * 30);
				urlConnection.setReadTimeout(1000 * 30);
				urlConnection.setRequestProperty("Accept-Encoding", "gzip");
				urlConnection.setInstanceFollowRedirects(true);
				//this prevents our content from being gzipped
				urlConnection.setRequestProperty("Accept-Encoding", "identity");
				// The status is only logged. For a status of 400 or above, getInputStream throws,
				// which sends control to the catch.
				int responseCode = urlConnection.getResponseCode();
				Log.d("wiadomoscizpabianic", "ImageLoader.preloadPhoto responseCode: "+responseCode);
				InputStream is = urlConnection.getInputStream();
				File f = FileCache.getFile(context, urlString);
				try (OutputStream os = new FileOutputStream(f)) {
					copyStream(is, os);
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				// The catch takes any Throwable, including errors. After removing the file, it
				// sets the stored link to null, so a later preload scrapes the article page again.
				Log.e("wiadomoscizpabianic", "ImageLoader.preloadPhoto from web EXCEPTION for: " + urlString + " " + ex.getMessage());
				// A download cut short leaves no partial file that would count as cached.
				FileCache.deleteFileByUrl(context, urlString);
				(new NewsHandler(context)).updateFeedMessageImageLink(feedMessage, null);
			} finally {
				// Runs on success and failure alike, releasing the connection.
				if (urlConnection != null)
					urlConnection.disconnect();
			}
		}
	}

	/**
	 * Returns null when there is no usable image, so the loader falls back to the stub.
	 * AppOutOfMemoryException from preloadPhoto is not caught here and reaches the caller.
	 */
	private static Bitmap getBitmap(Context context, FeedMessage feedMessage) throws Utils.AppOutOfMemoryException {
		preloadPhoto(context, feedMessage);
		String urlString = feedMessage.getImageLink();
		if (NO_ARTICLE_IMAGE.equals(urlString)) {
			Log.i("wiadomoscizpabianic", "ImageLoader.getBitmap NO_ARTICLE_IMAGE return");
			return null;
		}
		if (urlString == null) {
			Log.i("wiadomoscizpabianic", "ImageLoader.getBitmap null return");
			return null;
		}
		try {
			Log.d("wiadomoscizpabianic", "ImageLoader.getBitmap from file cache for: " + urlString);
			File file = FileCache.getFile(context, urlString);
			// A missing file makes decodeFile hit FileNotFoundException and return null.
			return decodeFile(file);
		} catch (Throwable ex) {
			ex.printStackTrace();
			// On OutOfMemoryError, the whole memory cache is emptied to release bitmaps before
			// giving up on this image.
			if (ex instanceof OutOfMemoryError) {
				Log.e("wiadomoscizpabianic", "ImageLoader.getBitmap OutOfMemoryError " + ex.getMessage());
				memoryCache.clear();
			}
			return null;
		}
	}

	private static Bitmap decodeFile(File f) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// This first pass reads only outWidth and outHeight without allocating pixels. The
			// file is opened again below because this stream has been consumed.
			o.inJustDecodeBounds = true;
			try (FileInputStream stream = new FileInputStream(f)) {
				BitmapFactory.decodeStream(stream, null, o);
			}

			// find the correct scale value. It should be the power of 2.
			int scale = 1;
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			// The loop halves both sides while both halves stay at 500 or more. For 2400×1600, it
			// goes to 1200×800 with scale 2, then stops because 800/2 = 400 is below 500, so the
			// image decodes at about 1200×800. A 900×900 image keeps scale 1.
			while (true) {
				if (width_tmp / 2 < IMAGE_LOADER_REQUESTED_IMAGE_SIZE || height_tmp / 2 < IMAGE_LOADER_REQUESTED_IMAGE_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			try (FileInputStream stream = new FileInputStream(f)) {
				// decodeStream returns null when the file is not a decodable image.
				return BitmapFactory.decodeStream(stream, null, o2);
			}
		} catch (IOException e) {
			Log.e("wiadomoscizpabianic", "ImageLoader.decodeFile IOException");
		}
		return null;
	}

	/**
	 * Fetches the article page once and uses it for the cover image link, the missing content and
	 * the video link. It stores NO_ARTICLE_IMAGE when no cover image is found.
	 */
	private static void extractImageLink(Context context, FeedMessage feedMessage) throws Utils.AppOutOfMemoryException {
		Log.d("wiadomoscizpabianic", "ImageLoader.extractImageLink for gid: " + feedMessage.getGuid());
		try {
			String pageContent = Utils.httpConnect(context, feedMessage.getLink());
			String coverImage = TexUtils.getCoverImageFromPage(pageContent);
			Log.d("wiadomoscizpabianic", "ImageLoader.extractImageLink Extract image for gid: " + feedMessage.getGuid() + " | imageLink " + coverImage);
			if (coverImage == null)
				coverImage = NO_ARTICLE_IMAGE;
			NewsHandler newsHandler = new NewsHandler(context);
			newsHandler.updateFeedMessageImageLink(feedMessage, coverImage);

			// Page content is only taken when the message has none of its own.
			if (feedMessage.hasNoContent()) {
				//continue extraction for message content
				Log.d("wiadomoscizpabianic", "ImageLoader.extractImageLink - no content for gid: " + feedMessage.getGuid());
				String extractedMessageContent = TexUtils.getContentsFromPage(pageContent);
				if (extractedMessageContent != null) {
					Log.d("wiadomoscizpabianic", "ImageLoader.extractImageLink - extracted for gid: " + feedMessage.getGuid());
					newsHandler.updateFeedMessageContent(feedMessage, extractedMessageContent);
				}
			}

			extractVideoLink(context, pageContent, feedMessage);
		} catch (IOException ex) {
			// An IOException from the page fetch happens before any update, so the link stays null
			// and a later preload tries the page again.
			Log.e("wiadomoscizpabianic", "ImageLoader.extractImageLinks IOException for: " + feedMessage.getGuid() + " | error: " + ex.getMessage());
		} catch (SQLException ex) {
			Log.e("wiadomoscizpabianic", "ImageLoader.extractImageLinks SQLException for: " + feedMessage.getGuid() + " | error: " + ex.getMessage());
		} catch (Utils.Response404Exception ex) {
			//no sense for continuous cyclic checking for not existing web page
			new NewsHandler(context).updateFeedMessageImageLink(feedMessage, NO_ARTICLE_IMAGE);
			Log.e("wiadomoscizpabianic", "ImageLoader.extractImageLinks Response404Exception for: " + feedMessage.getGuid() + " | error: " + ex.getMessage());
		}
	}

	/**
	 * Only feed definitions flagged for cover videos are handled. A successful
	 * getCoverVideoFromMessageContent, whose result is ignored, means the content already has a
	 * video link. Its ParseException means there is none, so the page's video snippet is appended
	 * to the content and saved.
	 */
	private static void extractVideoLink(Context context, String pageContent, FeedMessage feedMessage) {
		//extract video
		if (FeedDefinitions.getSEARCH_FOR_COVER_VIDEO_LINK(feedMessage.getFeedDefinitionId())) {
			String messageContent = feedMessage.getContent();
			try {
				TexUtils.getCoverVideoFromMessageContent(messageContent);
				Log.d("wiadomoscizpabianic", "ImageLoader.extractVideoLink message already has the video link!!");
			} catch (TexUtils.ParseException exp) {
				Log.d("wiadomoscizpabianic", "ImageLoader.extractVideoLink Extract video for gid: " + feedMessage.getGuid() + " | there was no link attached to the message yet");
				try {
					// If the page has no video either, ParseException is thrown before anything is
					// saved.
					messageContent = messageContent + TexUtils.getCoverVideoFromPage(pageContent);
					Log.d("wiadomoscizpabianic", "ImageLoader.extractVideoLink newContentWithVideo: " + messageContent);
					(new NewsHandler(context)).updateFeedMessageContent(feedMessage, messageContent);
				} catch (TexUtils.ParseException e) {
					Log.d("wiadomoscizpabianic", "ImageLoader.extractVideoLink Extract video for gid: " + feedMessage.getGuid() + " | message.getImageLink(): " + feedMessage.getImageLink() + " | " + e.getMessage());
				} catch (SQLException ex) {
					Log.e("wiadomoscizpabianic", "ImageLoader.extractVideoLink SQLException for: " + feedMessage.getGuid() + " | error: " + ex.getMessage() + " while setting to messageContent" + messageContent);
				}
			}
		} else {
			Log.d("wiadomoscizpabianic", "ImageLoader.extractVideoLink Extract video for gid: " + feedMessage.getGuid() + " | video iframe already at the end of the article or not WZP");
		}
	}

	/**
	 * Forces a fresh load: drops the file and the memory entry for the current link and clears the
	 * link, so preloadPhoto scrapes the page again. It then displays with view resizing turned on.
	 */
	public static void refreshImage(Context context, ImageView holderImage, FeedMessage feedMessage, int defaultImageId) {
		String imageLink = feedMessage.getImageLink();
		if (imageLink != null) {
			Log.v("wiadomoscizpabianic", "ImageLoader.refreshImage url " + imageLink);
			FileCache.deleteFileByUrl(context, imageLink);
			memoryCache.delete(imageLink);
		}
		feedMessage.setImageLink(null);
		displayImage(context, feedMessage, holderImage, defaultImageId, true);
	}

	public static void displayImage(Context context, FeedMessage feedMessage, ImageView imageView, int defaultImageId) {
		displayImage(context, feedMessage, imageView, defaultImageId, false);
	}

	/**
	 * The checks run in order: a null view, then the no-image marker, then a memory hit, and
	 * otherwise the stub plus a background load. A null link misses the memory cache, because get
	 * returns null for a null key, and goes to the background load.
	 */
	private static void displayImage(Context context, FeedMessage feedMessage, ImageView imageView, int defaultImageId, boolean rescaleImageViewAfter) {
		// look in cache
		String url = feedMessage.getImageLink();
		if (imageView == null) {
			Log.e("wiadomoscizpabianic", "ImageLoader.displayImage ImageView NULL for: " + url);
			return;
		} else if (NO_ARTICLE_IMAGE.equals(url)) {
			Log.e("wiadomoscizpabianic", "ImageLoader.displayImage No image for the article " + feedMessage.getGuid());
			imageView.setImageBitmap(getStub(context, defaultImageId));
			return;
		}
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			Log.d("wiadomoscizpabianic", "ImageLoader.displayImage from memory cache for: " + url);
			imageView.setImageBitmap(bitmap);
			return;
		}
		// load image
		Log.d("wiadomoscizpabianic", "ImageLoader.displayImage queue and stub for: " + url);
		imageView.setImageBitmap(getStub(context, defaultImageId));
		// The constructor starts the task itself, so no reference is kept.
		new PhotoAsyncLoader(context, feedMessage, imageView, defaultImageId, rescaleImageViewAfter);
	}

	//Async Task
	static private class PhotoAsyncLoader extends MyAsyncTask {

		final Context context;
		final FeedMessage feedMessage;
		final ImageView imageView;
		final int stubDrawable;
		final boolean rescaleImageViewAfter;
		/**
		 * Holds the result of doInBackground for onPostExecute; it is set to the stub when no
		 * image could be decoded.
		 */
		Bitmap bmp = null;

		PhotoAsyncLoader(Context context, FeedMessage feedMessage, ImageView imageView, int stubDrawable, boolean rescaleImageViewAfter) {
			this.context = context;
			this.feedMessage = feedMessage;
			this.imageView = imageView;
			this.stubDrawable = stubDrawable;
			this.rescaleImageViewAfter = rescaleImageViewAfter;
			execute();
		}

		@Override
		protected void doInBackground() {
			Log.d("wiadomoscizpabianic", "ImageLoader PhotoAsyncLoader.doInBackground");
			try {
				bmp = getBitmap(context, feedMessage);
			} catch (Utils.AppOutOfMemoryException e) {
				Log.e("wiadomoscizpabianic", "ImageLoader PhotoAsyncLoader AppOutOfMemoryException " + e.getMessage());
			}
			if (bmp != null) {
				// The key is read after getBitmap, because preloadPhoto may have filled in or
				// reset the link.
				memoryCache.put(feedMessage.getImageLink(), bmp);
				Log.d("wiadomoscizpabianic", "ImageLoader PhotoAsyncLoader memoryCache.put");
			} else {
				Log.d("wiadomoscizpabianic", "ImageLoader PhotoAsyncLoader NOT put as it is NULL - STUB");
				// The stub is not stored in the memory cache, so a later display tries the real
				// image again.
				bmp = getStub(context, stubDrawable);
			}
		}

		@Override
		protected void onProgressUpdate(int progress) {
		}

		@Override
		protected void onPostExecute() {
			Log.d("wiadomoscizpabianic", "ImageLoader PhotoAsyncLoader.onPostExecute");
			if (imageView == null)
				Log.e("wiadomoscizpabianic", "ImageLoader PhotoAsyncLoader imageview NULL");
			else if (bmp != null) {
				Log.d("wiadomoscizpabianic", "ImageLoader PhotoAsyncLoader bitmap");
				imageView.setImageBitmap(bmp);
				// Only refreshImage asks for this, resizing the view to full display width at the
				// bitmap's aspect ratio.
				if (rescaleImageViewAfter)
					setHeightToImageView(imageView, bmp.getWidth(), bmp.getHeight());
			}
		}

	}

}
