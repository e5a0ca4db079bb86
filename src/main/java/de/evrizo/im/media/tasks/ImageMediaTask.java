package de.evrizo.im.media.tasks;

import android.net.Uri;

import de.evrizo.im.media.MediaData;

/**
 * A link to an image file (.jpg, .png, .gif), or a gyazo page that shows one.
 */
public class ImageMediaTask extends MediaTask {

	public ImageMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	@Override
	public boolean checkUrl() {
		return isWebLink();
	}

	@Override
	protected void loadPreview(MediaData data) throws Exception {
		String name = Uri.parse(mUrl).getLastPathSegment();
		if (name != null && name.indexOf('.') > 0) {
			// the link is the image itself
			data.setTitle(name);
			data.setImage(loadImage(mUrl));
		} else {
			loadPageMeta(data);
		}
	}
}
