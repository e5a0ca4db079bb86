package de.evrizo.im.media.tasks;

import de.evrizo.im.media.MediaData;

/**
 * Receives the result of a MediaTask on the task's thread: the preview, or a failed entry with
 * the failure image.
 */
public interface MediaLoaderCallBack {
	void onMediaPreviewLoaded(MediaData data);
}
