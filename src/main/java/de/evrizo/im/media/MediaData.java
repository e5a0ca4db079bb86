/*
 * Mutable holder for one media preview: a bitmap, a title, the source url, and loading and failed
 * flags that stay false until set. MediaCache stores one per url and sizes it by its bitmap.
 */
package de.evrizo.im.media;

import android.graphics.Bitmap;

public class MediaData {

	private Bitmap mBitmap;
	private String mTitle;
	private String mUrl;
	private boolean mLoading = false;
	private boolean mFailed = false;
	
	public void setFailed(boolean failed){
		mFailed = failed;
	}
	
	public boolean isFailed(){
		return mFailed;
	}
	
	public boolean isLoading(){
		return mLoading;
	}
	
	public void setLoading(boolean loading){
		mLoading = loading;
	}

	public void setTitle(String title){
		mTitle = title;
	}
	
	public void setImage(Bitmap image){
		mBitmap = image;
	}
	
	public Bitmap getBitmap(){
		return mBitmap;
	}
	
	public String getTitle(){
		return mTitle;
	}

	public String getUrl() {
		return mUrl;
	}
	
	public void setUrl(String url){
		mUrl = url;
	}
}
