/*
 * Loads an image file into a drawable after checking its dimensions against mMaxImageSize, and
 * every result it returns has a null hash. A missing file, an undecodable one, or one wider or
 * taller than the limit gives an empty result, and an existing file that fails the check is
 * deleted. Out-of-memory errors are logged with the app's memory state, may show advice to enable
 * compact mode, and trigger System.gc at most once every ten seconds.
 */
package de.evrizo.im.util.avatars;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Asynchronous image loader for image files
 */
public class FileAsyncImageLoader extends AsyncImageLoader<String> {
	
    /**
     * Static, so the ten-second gc throttle is shared by all instances of this loader, separately
     * from the one in BeepFileAsyncImageLoader.
     */
    private static long lastGCcall = 0l;
    
    /** Max height/widhth of loaded images */
    int mMaxImageSize;

    public FileAsyncImageLoader(int aMaxImageSize){
        mMaxImageSize = aMaxImageSize;
    }
	
	public ImageLoadResult getBitmap(String aPath) {
		
        Drawable d = null;        
        FileInputStream f = null;
        try {
        	// Deleting an undecodable or oversized file here means the next load finds it missing.
        	if (!isBitmapSizeCorrect(aPath)) {
        		File ava = new File(aPath);
        		if (ava.exists()) {
        			ava.delete();
        		}
        		return new ImageLoadResult(null, null);
        	}
        	
            f = new FileInputStream(aPath);
            d = new BitmapDrawable(IMplusApp.getInstance().getResources(), f);
            return new ImageLoadResult((BitmapDrawable) d, null);
        } catch (OutOfMemoryError oom) {
            Logger.w("OutOfMemory while loading avatar: path=" + aPath);
            Logger.logMemoryState(
                    IMplusApp.getUpTimeStr(),
                    !SettingsManager.isCompactModeDisabled(),
                    SettingsManager.needShowSmiles(),
                    IMplusApp.getContactList() != null ? IMplusApp.getContactList().size() : null);

            if (SettingsManager.isCompactModeDisabled()) {
                UIUtils.showOutOfMemoryAdviceIfNeeded(IMplusApp.getInstance().getResources().getString(R.string.out_of_memory_advice_enable_compact_mode));
            }

            if (System.currentTimeMillis() - lastGCcall > 10000) {
                System.gc();
                lastGCcall = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            Logger.w("avatar not found for path: " + aPath);
        } finally {
            if (f != null) try {
                f.close();
            } catch (IOException ioe) { }
        }
        return new ImageLoadResult(null, null);
	}

	private boolean isBitmapSizeCorrect(String aPath) {
		File img = new File(aPath);
        if (!img.exists()){
        	return false;
        }
				
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	//Decode image size only
    	options.inJustDecodeBounds = true;
    	// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
    	// allocated. outWidth is -1 if decoding fails.
    	BitmapFactory.decodeFile(aPath, options);
    	boolean res = false;
    	if (options.outWidth != -1){
    		if (options.outWidth <= mMaxImageSize && options.outHeight <= mMaxImageSize ) {
    			res = true;
    		} else {
    			Logger.w("!!! Incorrect image size; path: " + aPath + "; width: " + options.outWidth + "; height: " + options.outHeight);
    		}
    	}
    	
		return res;
	}
	
}
