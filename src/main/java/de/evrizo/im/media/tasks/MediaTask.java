package de.evrizo.im.media.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.media.MediaData;
import de.evrizo.im.media.MediaPathHelper;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Loads the preview (image and title) of one link on a MediaCache worker thread and hands the
 * result to the callback. When nothing can be loaded the entry is marked failed and carries the
 * failure image. Downloaded images are kept on disk (MediaPathHelper) by the hash of their url.
 */
public abstract class MediaTask implements Runnable {
	private static final int TIMEOUT = 15000;
	private static final int MAX_SIZE = 5 * 1024 * 1024;
	// previews are 120x90 dp; bigger images are decoded down towards this size
	private static final int PREVIEW_SIZE = 360;
	private static final Pattern CONTENT = Pattern.compile("content=[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

	protected final String mUrl;
	private final MediaLoaderCallBack mCallBack;

	public MediaTask(String url, MediaLoaderCallBack callBack) {
		mUrl = url;
		mCallBack = callBack;
	}

	/**
	 * @return true if the url is a link of this task's kind
	 */
	public abstract boolean checkUrl();

	/**
	 * Puts the preview image and title into data; no image means the preview failed.
	 */
	protected abstract void loadPreview(MediaData data) throws Exception;

	protected int getFailedImage() {
		return ThemeUtils.getMediaImageFailed();
	}

	@Override
	public void run() {
		MediaData data = new MediaData();
		try {
			loadPreview(data);
		} catch (Throwable t) {
			Logger.w("Media preview failed: " + mUrl, t);
			data.setImage(null);
		}
		if (data.getBitmap() == null) {
			data.setImage(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), getFailedImage()));
			data.setTitle(mUrl);
			data.setFailed(true);
		}
		data.setUrl(mUrl);
		data.setLoading(false);
		mCallBack.onMediaPreviewLoaded(data);
	}

	protected boolean isWebLink() {
		Uri uri = Uri.parse(mUrl);
		return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
				&& uri.getHost() != null && uri.getHost().length() > 0;
	}

	protected String getPath() {
		String path = Uri.parse(mUrl).getPath();
		return path == null ? "" : path;
	}

	/**
	 * Title and thumbnail from the oEmbed endpoint at the given path on the link's own host.
	 */
	protected void loadOEmbed(MediaData data, String endpointPath) throws Exception {
		Uri uri = Uri.parse(mUrl);
		String endpoint = uri.getScheme() + "://" + uri.getEncodedAuthority() + endpointPath
				+ "?format=json&url=" + URLEncoder.encode(mUrl, "UTF-8");
		JSONObject json = new JSONObject(new String(download(endpoint), "UTF-8"));
		data.setTitle(json.optString("title"));
		data.setImage(loadImage(json.getString("thumbnail_url")));
	}

	/**
	 * Title and image named by the og:title / og:image tags of the page at the link.
	 */
	protected void loadPageMeta(MediaData data) throws Exception {
		String page = new String(download(mUrl), "UTF-8");
		String title = findMeta(page, "og:title");
		String image = findMeta(page, "og:image");
		data.setTitle(title == null ? mUrl : Html.fromHtml(title).toString());
		if (image != null) {
			data.setImage(loadImage(new URL(new URL(mUrl), image.replace("&amp;", "&")).toString()));
		}
	}

	private static String findMeta(String page, String property) {
		Matcher tag = Pattern.compile("<meta[^>]*(property|name)=[\"']" + Pattern.quote(property) + "[\"'][^>]*>",
				Pattern.CASE_INSENSITIVE).matcher(page);
		if (tag.find()) {
			Matcher content = CONTENT.matcher(tag.group());
			if (content.find()) {
				return content.group(1);
			}
		}
		return null;
	}

	/**
	 * The image at imageUrl, from the disk cache or downloaded and then cached.
	 */
	protected Bitmap loadImage(String imageUrl) throws Exception {
		File cached = new File(MediaPathHelper.composeMediaPath(
				new BigInteger(1, MessageDigest.getInstance("MD5").digest(imageUrl.getBytes("UTF-8"))).toString(16)));
		if (cached.exists()) {
			Bitmap image = BitmapFactory.decodeFile(cached.getPath());
			if (image != null) {
				return image;
			}
		}
		byte[] bytes = download(imageUrl);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
		opts.inSampleSize = 1;
		while (opts.outWidth / (opts.inSampleSize * 2) >= PREVIEW_SIZE
				&& opts.outHeight / (opts.inSampleSize * 2) >= PREVIEW_SIZE) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
		if (image != null) {
			try {
				FileOutputStream out = new FileOutputStream(cached);
				try {
					image.compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				Logger.w("Media preview not cached: " + imageUrl, e);
			}
		}
		return image;
	}

	protected static byte[] download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int read;
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
				if (out.size() > MAX_SIZE) {
					throw new IOException("Too big: " + url);
				}
			}
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
