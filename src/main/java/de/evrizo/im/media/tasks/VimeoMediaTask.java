package de.evrizo.im.media.tasks;

import de.evrizo.im.media.MediaData;
import de.evrizo.im.util.ThemeUtils;

/**
 * A video page (a numeric video id in the path); title and thumbnail from oEmbed.
 */
public class VimeoMediaTask extends MediaTask {

	public VimeoMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	@Override
	public boolean checkUrl() {
		return isWebLink() && getPath().matches("(/.*)?/\\d+/?");
	}

	@Override
	protected void loadPreview(MediaData data) throws Exception {
		loadOEmbed(data, "/api/oembed.json");
	}

	@Override
	protected int getFailedImage() {
		return ThemeUtils.getMediaVideoFailed();
	}
}
