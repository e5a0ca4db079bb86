package de.evrizo.im.util.avatars;

import android.graphics.drawable.BitmapDrawable;

import org.apache.commons.lang.StringUtils;

/**
 * Result of image loading, contains drawable image and it hash value
 */
public class ImageLoadResult {

	/** Drawable image */
	private BitmapDrawable mImage;
	
	/** Hash value of image */
	private String mHash;
	
	/**
	 * Constructor
	 * 
	 * @param aImage
	 *            value of {@link #mImage}
	 * @param aHash
	 *            value of {@link #mHash}
	 */
    public ImageLoadResult(BitmapDrawable aImage, String aHash) {
		mImage = aImage;
		mHash = aHash;
	}

	public BitmapDrawable getImage() {
		return mImage;
	}

	public boolean hashGenerated() {
		return StringUtils.isNotEmpty(mHash);
	}

	public String getHash() {
		return mHash;
	}

}
