package de.evrizo.im.media;

/**
 * The default does nothing; subclasses override mediaDownloaded to refresh the dialog.
 */
public class MediaListener {
	public void mediaDownloaded(String dialogKey, String url){
		//add the media preview to the dialog with the dialogKey
	}
}
