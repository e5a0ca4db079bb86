/*
 * Accepts video links by a v query parameter or an embed, v or shorts path, loads title and
 * thumbnail from the host's /oembed endpoint, and shows the video failure image when loading
 * fails.
 */
package de.evrizo.im.media.tasks;

import android.net.Uri;

import de.evrizo.im.media.MediaData;
import de.evrizo.im.util.ThemeUtils;

/**
 * A video page (watch?v=ID, /embed/ID, /v/ID, /shorts/ID); title and thumbnail from oEmbed.
 */
public class YoutubeMediaTask extends MediaTask {

	public YoutubeMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	@Override
	public boolean checkUrl() {
		// "/shorts/abc/" matches, while "/shorts/abc/def" does not.
		return isWebLink() && (Uri.parse(mUrl).getQueryParameter("v") != null || getPath().matches("/(embed|v|shorts)/[^/]+/?"));
	}

	@Override
	protected void loadPreview(MediaData data) throws Exception {
		loadOEmbed(data, "/oembed");
	}

	@Override
	protected int getFailedImage() {
		return ThemeUtils.getMediaVideoFailed();
	}
}
