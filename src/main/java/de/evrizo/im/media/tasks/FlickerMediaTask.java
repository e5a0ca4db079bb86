/*
 * Accepts photo-page links by their path shape and fetches title and thumbnail from the oEmbed
 * endpoint on the link's own host.
 */
package de.evrizo.im.media.tasks;

import de.evrizo.im.media.MediaData;

/**
 * A photo page (/photos/USER/ID); title and thumbnail from oEmbed.
 */
public class FlickerMediaTask extends MediaTask {

	public FlickerMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	@Override
	public boolean checkUrl() {
		// "/photos/alice/123" matches, while "/photos/alice" does not.
		return isWebLink() && getPath().matches("/photos/[^/]+/\\d+.*");
	}

	@Override
	protected void loadPreview(MediaData data) throws Exception {
		loadOEmbed(data, "/services/oembed");
	}
}
