package de.evrizo.im.media.tasks;

import de.evrizo.im.media.MediaData;

/**
 * A photo page (twitpic.com/ID); title and image from the page's og: tags.
 */
public class TwitPicMediaTask extends MediaTask {

	public TwitPicMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	@Override
	public boolean checkUrl() {
		return isWebLink() && getPath().matches("/[A-Za-z0-9]+/?");
	}

	@Override
	protected void loadPreview(MediaData data) throws Exception {
		loadPageMeta(data);
	}
}
