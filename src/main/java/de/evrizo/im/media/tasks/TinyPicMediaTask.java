package de.evrizo.im.media.tasks;

import de.evrizo.im.media.MediaData;

/**
 * A photo page (tinypic.com/r/ID/N or view.php?pic=ID); title and image from the page's og: tags.
 */
public class TinyPicMediaTask extends MediaTask {

	public TinyPicMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	@Override
	public boolean checkUrl() {
		return isWebLink() && getPath().length() > 1;
	}

	@Override
	protected void loadPreview(MediaData data) throws Exception {
		loadPageMeta(data);
	}
}
