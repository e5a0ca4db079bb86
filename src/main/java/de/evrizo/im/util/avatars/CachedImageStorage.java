/*
 * Keeps decoded avatars in an LRU cache and loads missing ones through an AsyncImageLoader, either
 * synchronously or with a callback. Images are keyed by their hash when the loader supplies a
 * non-blank one, and by their path otherwise. Both load paths store a non-null image under that
 * same key choice, so tryGetCachedImage must be given the hash when one was produced.
 */
package de.evrizo.im.util.avatars;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

import org.apache.commons.lang.StringUtils;

public class CachedImageStorage {
	
	private final LruCache<String, BitmapDrawable> mCache;
	
	/**
	 * With LruCache's default entry size of one, aMaxItemCount is the number of drawables kept
	 * before the least recently used one is evicted.
	 */
	public CachedImageStorage(int aMaxItemCount) {
		mCache = new LruCache<String, BitmapDrawable>(aMaxItemCount);
	}

    public BitmapDrawable tryGetCachedImage(String aPath) {

    	if (StringUtils.isEmpty(aPath)) {
    		throw new IllegalArgumentException("cache: path of image can't be empty");
    	}
    	
    	BitmapDrawable lRes = null;
    	lRes = mCache.get(aPath);

        return lRes;
    }
    
    public void removeItemFromCache(String aPath){
    	mCache.remove(aPath);
    }


    public <T> void loadImageAsynch(String aPath, final T aSource,
                                    AsyncImageLoader<T> aImageLoader, 
                                    IImageLoaderCallback aLoadCallback) {
    	// The wrapper caches the loaded image before passing it on, and hands the caller the key
    	// actually used.
    	aImageLoader.loadImage(aSource, new AsyncLoadCallback(aPath, aLoadCallback));
    }

    public <T> ImageLoadResult loadImage(String aPath, final T aSource, 
                                         AsyncImageLoader<T> aImageLoader) {
    	ImageLoadResult lLoadRes = aImageLoader.getBitmap(aSource);
    	
    	String lCacheKey = StringUtils.isNotBlank(lLoadRes.getHash()) ? lLoadRes.getHash() : aPath;
    	if (lLoadRes.getImage() != null) {
    		mCache.put(lCacheKey, lLoadRes.getImage());
    	}
    	
    	return lLoadRes;
    }

	public void clearCache() {
		mCache.evictAll();
	}


	public interface IImageLoaderCallback {
		public void Imageloaded(BitmapDrawable aImage, String aHash);
		public void ImageNotLoaded();
    }

	
	/**
	 * The field named hash holds the path. It is used as the cache key only when the loader
	 * reports a blank hash.
	 */
	private class AsyncLoadCallback implements IImageLoaderCallback {

		private String hash;
		private IImageLoaderCallback callback;

        private AsyncLoadCallback(String aHash, IImageLoaderCallback aCallback) {
			if (aCallback == null) {
				throw new IllegalArgumentException("callback can't be null");
			}
			this.hash = aHash;
			this.callback = aCallback;
		}

		@Override
		public void Imageloaded(BitmapDrawable aImage, String aHash) {
            if (aImage == null) {
	    		throw new IllegalArgumentException("image cant be null");
	    	}
	    	
	    	String lCacheKey = StringUtils.isNotBlank(aHash) ? aHash : hash;
	    	mCache.put(lCacheKey, aImage);
			callback.Imageloaded(aImage, lCacheKey);
		}

		@Override
		public void ImageNotLoaded() {
			callback.ImageNotLoaded();
		}
		
	}
}
