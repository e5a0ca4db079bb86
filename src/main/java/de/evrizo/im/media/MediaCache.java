/*
 * Singleton that loads and caches preview data for media links in dialogs.
 * setPreviewForMediaInDialog classifies the URL and builds the matching MediaTask.
 * startMediaTaskIfNecessary then either reuses the cached entry, or stores a loading placeholder
 * and runs the task on a two-thread pool. When a task reports its result, the callback overwrites
 * the placeholder in the shared static LruCache and tells each registered MediaListener which
 * dialog and URL changed, so the listener can redraw through setPreview.
 */
package de.evrizo.im.media;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.media.tasks.FlickerMediaTask;
import de.evrizo.im.media.tasks.ImageMediaTask;
import de.evrizo.im.media.tasks.MediaLoaderCallBack;
import de.evrizo.im.media.tasks.MediaTask;
import de.evrizo.im.media.tasks.TinyPicMediaTask;
import de.evrizo.im.media.tasks.TwitPicMediaTask;
import de.evrizo.im.media.tasks.VimeoMediaTask;
import de.evrizo.im.media.tasks.YoutubeMediaTask;
import de.evrizo.im.media.views.MediaView;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang.StringUtils;

public class MediaCache {
	public final static String GYAZOHOST = "gyazo";
	public final static String VIMEOHOST = "vimeo";
	public final static String FLICKRHOST = "flickr";
	public final static String YOUTUBEHOST = "youtube";
	public final static String TWITPICHOST = "twitpic";
	public final static String TINYPICHOST = "tinypic";

	/**
	 * Размер буфера для картинок.
	 */
	public static final int MEDIACACHE_SIZE = 4 * 1024 * 1024; // 4 mb

	private static final String JPEG = ".jpeg";
	private static final String JPG = ".jpg";
	private static final String PNG = ".png";
	private static final String GIF = ".gif";
	
	/**
	 * Internal media kinds returned by getMediaType; for UNKNOWN, setPreviewForMediaInDialog only
	 * logs.
	 */
	private static final int YOUTUBE = 0;
	private static final int IMAGE = 1;
	private static final int VIMEO =  2;
	private static final int FLICKR = 3;
	private static final int TWITPIC = 4;
	private static final int TINYPIC = 5;
	private static final int UNKNOWN = -1;
	private static final MediaCache instance = new MediaCache();

	private ArrayList<MediaListener> listeners = new ArrayList<MediaListener>();

	public static MediaCache getInstance() {
		return instance;
	}

	/**
	 * Capacity and sizeOf use the same unit, bytes. A 100x100 ARGB_8888 bitmap costs 400 row bytes
	 * times 100 rows, which is 40000 of the 4194304 budget; an entry without a bitmap counts as
	 * 1024. The least recently used entries are evicted once the total passes the limit.
	 */
	private static final LruCache<String, MediaData> mCacheTable = new LruCache<String, MediaData>(MEDIACACHE_SIZE) {
		@Override
		protected int sizeOf(String key, final MediaData value) {
			// значение по умолчанию
			return value.getBitmap() != null ? value.getBitmap().getRowBytes() * value.getBitmap().getHeight() : 1024;
		}
	};

	/**
	 * At most two downloads run at once; further tasks wait in the pool's queue.
	 */
	private static final Executor mExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "Media download Thread");
		}
	});

	/**
	 * Add media preview to layout 
	 * @param layout -the view where the preview will be added
	 * @param url - the url of media
	 * @param dialogID - the id of the dialog which contains this media
	 */
	public void setPreviewForMediaInDialog(final ViewGroup layout, final String url, final String dialogID) {	
					
		// The branches differ only in the task class. Every callback stores the finished MediaData
		// under the same url key and notifies listeners with the dialogID.
		final int mediaType = getMediaType(url);
		if(mediaType == YOUTUBE){
			startMediaTaskIfNecessary(url, layout, new YoutubeMediaTask(url, new MediaLoaderCallBack() {

				@Override
				public void onMediaPreviewLoaded(MediaData data) {
					mCacheTable.put(url, data);
					mediaDownloaded(dialogID, url);
				}
			}));
		}else if(mediaType == IMAGE){
			startMediaTaskIfNecessary(url, layout,  new ImageMediaTask(url, new MediaLoaderCallBack() {

				@Override
				public void onMediaPreviewLoaded(MediaData data) {
					mCacheTable.put(url, data);
					mediaDownloaded(dialogID, url);
				}
			}));
		}else if(mediaType == VIMEO){
			startMediaTaskIfNecessary(url, layout, new VimeoMediaTask(url, new MediaLoaderCallBack() {

				@Override
				public void onMediaPreviewLoaded(MediaData data) {
					mCacheTable.put(url, data);
					mediaDownloaded(dialogID, url);
				}
			}));
		}else if(mediaType == FLICKR){

			startMediaTaskIfNecessary(url, layout, new FlickerMediaTask(url, new MediaLoaderCallBack() {

				@Override
				public void onMediaPreviewLoaded(MediaData data) {
					mCacheTable.put(url, data);
					mediaDownloaded(dialogID, url);
				}
			}));
		}else if(mediaType == TWITPIC){
			startMediaTaskIfNecessary(url, layout, new TwitPicMediaTask(url, new MediaLoaderCallBack() {

				@Override
				public void onMediaPreviewLoaded(MediaData data) {
					mCacheTable.put(url, data);
					mediaDownloaded(dialogID, url);
				}
			}));
		}else if(mediaType == TINYPIC){
			startMediaTaskIfNecessary(url, layout,  new TinyPicMediaTask(url, new MediaLoaderCallBack() {

				@Override
				public void onMediaPreviewLoaded(MediaData data) {
					mCacheTable.put(url, data);
					mediaDownloaded(dialogID, url);
				}
			}));
		}else{
			Logger.i("Media type unknown");
		}
	}

	/**
	 * Notifies listeners in registration order and skips null entries.
	 */
	private void mediaDownloaded(String dialogID, String url) {
		for(int i=0; i<listeners.size(); i++){
			MediaListener mListener = listeners.get(i);
			if(mListener != null){
				//you need to update the dialog element which contains this media 
				mListener.mediaDownloaded(dialogID, url);
			}
		}
	}

	/**
	 * Start if necessary of the media download task
	 * @param url - the url of the media
	 * @param layout - the view where the media will be added
	 * @param task
	 */
	private  void startMediaTaskIfNecessary(final String url,final ViewGroup layout, 
			MediaTask task) {
		// If a task's checkUrl rejects the url, nothing is cached or shown.
		if(task.checkUrl()){
			//check if the media is downloaded earlier
			
			MediaData mediaData = mCacheTable.get(url);
			// Any present entry, whether a loading placeholder or a finished result, means a task
			// already ran or is running for this url, so no second download starts. After
			// eviction, a later call downloads again.
			if(mediaData == null) {
				// если в кэше нет, ставим в очередь на загрузку
				mCacheTable.put(url, generateProcessData(url));
				mExecutor.execute(task);
			}
			// Reads the cache again so that a placeholder stored just above is shown at once.
			setPreview(layout, mCacheTable.get(url));
		}
			
	}

	/**
	 * Builds the placeholder entry: the theme's loading bitmap, a loading title and isLoading
	 * true. It counts toward the cache size like any other bitmap.
	 */
	private MediaData generateProcessData(String url) {
		MediaData data  = new MediaData();
		data.setImage(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(),
                ThemeUtils.getMediaLoading()));
		data.setTitle(IMplusApp.getInstance().getResources().getString(R.string.message_loading_media_preview));
		data.setUrl(url);
		data.setLoading(true);
		return data;
	}

	
	/**
	 * Adds a new MediaView only when a bitmap exists; entries without one leave the layout
	 * unchanged.
	 */
	public void setPreview(ViewGroup layout, MediaData mediaData){
		if(mediaData != null && mediaData.getBitmap() !=null){
			MediaView mediaview  = new MediaView(mediaData);
			layout.addView(mediaview.createView());
			layout.setVisibility(View.VISIBLE);
		}
		
	}
	
	private int getMediaType(String url){
		if(url.toLowerCase().endsWith(JPG) || url.toLowerCase().endsWith(JPEG) || url.toLowerCase().contains(GIF) || url.toLowerCase().endsWith(PNG)){
			return IMAGE;
		}
		Uri u = Uri.parse(url);
		if(StringUtils.isNotEmpty(u.getHost())){
			if(u.getHost().contains(YOUTUBEHOST)){
				return YOUTUBE;
			}else if(u.getHost().contains(VIMEOHOST)){
				return VIMEO;
			}else if(u.getHost().contains(FLICKRHOST)){
				return FLICKR;
			}else if(u.getHost().contains(GYAZOHOST)){
				return IMAGE;
			}else if(u.getHost().contains(TWITPICHOST)){
				return TWITPIC;
			}else if(u.getHost().contains(TINYPICHOST)){
				return TINYPIC;
			}
		}
		return UNKNOWN;
	}

	public void clearCache() {
		mCacheTable.evictAll();
	}
	
	/**
	 * contains compares with equals, so a listener is registered only once however often it is
	 * added.
	 */
	public void addMediaListener(MediaListener listener){
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	
	public void removeMediaListener(MediaListener listener){
		listeners.remove(listener);
	}

	/**
	 * Fills an existing row's fields from the cache; a miss leaves the view untouched and starts
	 * no download.
	 */
	public void setPreview(View layout, String url){
		MediaData mediaData = mCacheTable.get(url);
		if(mediaData != null){
			MediaView.setMediaViewFields(layout, mediaData);
		}
		
	}

}
