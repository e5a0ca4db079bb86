/*
 * Turns smiley codes in message text into image spans, maps smiley names to drawable resource ids
 * and converts rage-face codes to and from their URLs. getSmileId, getString,
 * getSmileyItemsByTransport and the span replacement first wait for the background loading thread,
 * so a reload started by updateSmylesImagesSync finishes before they read the tables. A reload
 * clears the bitmap cache, initialises storage and then replaces the name-to-resource table.
 * Bitmaps are decoded on demand, scaled by the user setting and kept in a byte-bounded LRU cache
 * keyed by resource id.
 */
package de.evrizo.im.util.managers;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.SmileyItem;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SmileysStorage;
import de.evrizo.im.util.UIUtils;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Provides smiley items, scaled smiley bitmaps and rage face replacements.
 *
 */
public class SmileysManager {

	/**
	 * Per-transport smiley item lists, built lazily by getSmileyItemsByTransport; nothing in this
	 * class removes entries, so they survive image reloads.
	 */
	private static final Hashtable<Character, ArrayList<SmileyItem>> smileyItems = new Hashtable<Character, ArrayList<SmileyItem>>(); 

	private static final SmileysStorage smileysStorage = new SmileysStorage();

	/** Smileys bitmaps cache */
	private static final LruCache<Integer, Bitmap> smileysBitmapsCache;

	/**
	 * Maps smiley name to drawable resource id. It is empty until the loading thread replaces it,
	 * so earlier lookups give the rose smiley or a null bitmap.
	 */
	private static Hashtable<String, Integer> allSmileys;

	static {
		// Fallback budget of 500,000 bytes, kept when the memory class cannot be read, for example
		// when the app instance is not yet available.
		int cacheSize = 500 * 1000;
		try {
			ActivityManager am = (ActivityManager) IMplusApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
			int memClassInMB = am.getMemoryClass();
			// One sixteenth of the per-app heap limit in bytes: a 64 MB memory class gives
			// 64*1024*1024/16 = 4,194,304.
			cacheSize = memClassInMB * 1024 * 1024 / 16;
		} catch (Exception e) {
		}
		
		Logger.d("Smileys cache size: " + cacheSize);
		
		smileysBitmapsCache = new LruCache<Integer, Bitmap>(cacheSize) {
	        @Override protected int sizeOf(Integer key, Bitmap bitmap) {
				// Sizes entries in bytes, so the budget is a byte limit rather than an entry
				// count; a 30x30 ARGB_8888 bitmap counts 120*30 = 3,600.
				return bitmap.getRowBytes() * bitmap.getHeight();
	        }
		};
		
		allSmileys = new Hashtable<String, Integer>();
	}
	
	/**
	 * Returns smile resid. If smile resid is not known returns the rose smiley.
	 * @param smileid
	 * @return resid
	 */
	public static int getSmileId(String smileid) {
		// Blocks until any running reload finishes, so the lookup sees the fresh table.
		joinSmilesLoadingThread();

		if(allSmileys.containsKey(smileid)) {
			return allSmileys.get(smileid);
		}
		return R.drawable.smiley_rose;
	}

	private static Thread smilesLoadingThread;
	
	/**
	 * Find smile string by smile name.
	 * 
	 * @param transportID
	 * @param si
	 * @return
	 */
	public static String getString(char transportID, SmileyItem si) {
		joinSmilesLoadingThread();
		
		// Returned when no description row matches the item's name; names compare ignoring case
		// and the first match wins.
		String res = ":-)";
		String[][] arr = smileysStorage.getDescToSmileByTransport(transportID);
		for(int i=0; i<arr.length; i++) {
			if(StringUtils.equalsIgnoreCase(arr[i][0], si.getName())) {
				res = arr[i][1];
				break;
			}
		}
		return res;
	}

	/**
	 * Replace smile code by image.
	 * 
	 * @param s
	 * @param context
	 * @param transportID
	 * @return smiles count
	 */
	public static int replaceAllSmileyCodesByImages(final Spannable s, Context context, char transportID) {
		
		joinSmilesLoadingThread();
		
		int smileysCountResult = 0;
		
		// Texts shorter than two characters return 0 without touching their spans.
		if(s.length() < 2) {
			return smileysCountResult;
		}

		// Falls back to the application context; if the app instance is also null, context stays
		// null.
		if (context == null && IMplusApp.getInstance() != null) {
            context = IMplusApp.getInstance().getApplicationContext();
		}
		
		// URL span ranges are captured before any image span is added. A match starting inside
		// one, end inclusive, is left as text.
		Vector<int[]> urlSpansPositions = getUrlSpanPosition(s);
		
		String strUC = s.toString();
		// Lower-cased working copy; indexes found here are used directly as span positions in s.
		StringBuilder str = new StringBuilder(strUC.toLowerCase());
		// Transport-specific codes come first and the shared '$' set follows, so a transport's own
		// code is matched before a shared one.
		String[][] arr = getAvailableSmiles(transportID);
		int arrLenght = arr.length;

		Vector<Integer> smilesIndexes = new Vector<Integer>();

		for(int i = 0; i < arrLenght; i++){
			String smile = arr[i][1];
			if(str.indexOf(smile) >= 0 || str.indexOf(smile.toLowerCase()) >= 0 || str.indexOf(smile.toUpperCase()) >= 0) {
				smilesIndexes.add(i);
			}
		}

		Iterator<Integer> it = smilesIndexes.iterator();
		while (it.hasNext()) {
			int index = it.next();
			// Both the code and the working copy are lower-cased, so matching ignores letter case.
			String smiley = arr[index][1].toLowerCase();
			int smileyLengh = smiley.length();
			
			// there is FB workaround for smiley code http://facebook.com ":/" with much simpler url "http://"
			boolean chechFBWorkaround = false;
			if(transportID == 'F' && StringUtils.equals(smiley, ":/")) {
				chechFBWorkaround = true;
			}
			
			int smileyPos = 0;
			while(true) {
				smileyPos = str.indexOf(smiley, smileyPos);
				if(smileyPos >= 0) {
					boolean isURLlink = false;
					for (int[] urlSpanPosition : urlSpansPositions) {
						int startPosition = urlSpanPosition[0];
						int endPosition = urlSpanPosition[1];
						if(smileyPos >= startPosition && smileyPos <= endPosition) {
							isURLlink = true;
							break;
						}
					}
					
					if(isURLlink) {
						smileysCountResult++;
						smileyPos += smileyLengh;
						continue;
					}
					
					// there is FB workaround for smiley code http://facebook.com ":/" with much simpler url "http://"
					if(chechFBWorkaround && smileyPos >= 4 && StringUtils.equalsIgnoreCase(strUC.substring(smileyPos - 4, smileyPos), "HTTP")) {
						smileyPos += smileyLengh;
						continue;
					}
					
					char[] spaces = new char[smileyLengh];
					Arrays.fill(spaces, ' ');
					String strSpaces = new String(spaces);
					// Blanking the matched code with the same number of spaces keeps later indexes
					// aligned with s and stops another code from matching those characters again.
					str.replace(smileyPos, smileyPos + smileyLengh, strSpaces);
				} else {
					break;
				}
				// The first occurrence decodes the bitmap and later ones read it from the cache. A
				// null bitmap stops the scan for this code, leaving its remaining occurrences as
				// text.
				Bitmap smileBitmap = loadScaledSmileyBitmapByKey(arr[index][0]);
				if(smileBitmap == null)
					break;
				ImageSpan iSpan = new ImageSpan(context, smileBitmap);
				int jend = smileyPos + smileyLengh;
				// Clamps the span end to the text length and the start to the end before setSpan.
				// An out-of-range position is logged and only that occurrence is skipped.
				if(s instanceof SpannableString && jend > ((SpannableString)s).length())
					jend = ((SpannableString)s).length();

				if(smileyPos > jend)
					smileyPos = jend;
				try {
					s.setSpan(iSpan, smileyPos, jend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					smileysCountResult++;
				} catch (IndexOutOfBoundsException ioobe) {
					Logger.e("Error while inserting smile", ioobe);
				}
				smileyPos += smileyLengh;
			}
		}
		
		return smileysCountResult;
	}

	/**
	 * Joins the transport's code-to-description rows with the shared '$' rows: 3 transport rows
	 * and 10 shared rows give a 13-row array, with transport rows at indexes 0-2.
	 */
	private static String[][] getAvailableSmiles(char trID) {

		String[][] trSmiles = smileysStorage.getSmileToDescByTransport(trID);
		String[][] allSmiles = smileysStorage.getSmileToDescByTransport('$');
		String[][] array = new String[trSmiles.length + allSmiles.length][2];
		System.arraycopy(trSmiles, 0, array, 0, trSmiles.length);

		for(int i = trSmiles.length, j = 0; i<array.length; i++,j++) {
			array[i] = allSmiles[j];
		}

		return array;
	}

	/**
	 * If there are some urls in text, there can be smiles in that urls or after them that marks should NOT be replaced by smileys.
	 * So we need to find them to don't do smile replacement of smilys that are included in this URLSpans.
	 *
	 * @param s
	 * @return
	 */
	private static Vector<int[]> getUrlSpanPosition(Spannable s) {
		URLSpan[] urlSpans = s.getSpans(0, s.length(), URLSpan.class);
		Vector<int[]> urlSpansPositions = new Vector<int[]>(urlSpans.length);
		for (URLSpan span : urlSpans) {
			int[] urlSpansPosition = new int[]{s.getSpanStart(span), s.getSpanEnd(span)};
			urlSpansPositions.add(urlSpansPosition);
		}
		return urlSpansPositions;
	}

	/**
	 * Get smile Items for the given transport
	 * @param trcode transport code
	 * @return smile Items list
	 */
	public static ArrayList<SmileyItem> getSmileyItemsByTransport(char trcode) {
		
		joinSmilesLoadingThread();
		
		// The built list is cached per transport and the same instance is returned on later calls,
		// so changes made to it are seen by every caller.
		ArrayList<SmileyItem> items = smileyItems.get(trcode);

		if (items == null) {
			Hashtable<String, String> names = new Hashtable<String, String>();
			items = new ArrayList<SmileyItem>();

			String[][] availSmiles = smileysStorage.getDescToSmileByTransport(trcode);
			for(int i = 0; i < availSmiles.length; i++){
				// Keeps only the first row for each name, so a name with two codes yields one item
				// holding the first code. Its resource id comes from getSmileId, which falls back
				// to the rose smiley.
				if (names.get(availSmiles[i][0]) == null) {
					items.add(new SmileyItem(getSmileId(availSmiles[i][0]), availSmiles[i][0], availSmiles[i][1]));
					names.put(availSmiles[i][0], availSmiles[i][0]);
				}
			}
			smileyItems.put(trcode, items);
		}
		
		return items;
	}
	
	/**
	 * Load smiles images asynchronously. 
	 */
	public static void updateSmylesImagesSync() {
		
		// Waits for a previous reload, so reloads started from one thread run one after another;
		// the worker clears the field itself when it is done.
		joinSmilesLoadingThread();
		
		smilesLoadingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				updateSmylesImages();
				smilesLoadingThread = null;
			}});
		
		smilesLoadingThread.setName("updateSmylesImages");
		smilesLoadingThread.start();
	}
	
	private static void joinSmilesLoadingThread() {
		// Copied into a local because the loading thread sets the field to null when it finishes,
		// which could happen between the check and the join.
		Thread loadingThread = smilesLoadingThread;
		if(loadingThread != null) {
			try {
				loadingThread.join();
			} catch (InterruptedException e) {
				Logger.e("Smiles Loading thread interrupted");
			}
		}
	}
	
	/**
	 * Update smiles images for current settings.
	 */
	private static void updateSmylesImages() {
		// Cached bitmaps are dropped first so none scaled under earlier settings survive; storage
		// is initialised before fillResources replaces the name table.
		clearCache();
		
		smileysStorage.initStorage();
		
		allSmileys = smileysStorage.fillResources();
	}
	
	/**
	 * Load scaled bitmap by smile key
	 * @param smileyKey
	 * @return scaled smile bitmap
	 */
	public static Bitmap loadScaledSmileyBitmapByKey(String smileyKey) {
		if(smileyKey == null)
			return null;
		
		// Does not wait for the loading thread; an unknown key gives a null resource id and
		// therefore a null bitmap.
		Integer bitmapResId = allSmileys.get(smileyKey);
		
		return loadAndScaleSmileyBitmap(smileyKey, bitmapResId);
	}

	/**
	 * Load scaled bitmap by smile resource id
	 * @param bitmapResId
	 * @return scaled smile bitmap
	 */
	public static Bitmap loadAndScaleSmileyBitmapByResId(Integer bitmapResId) {
		return loadAndScaleSmileyBitmap(null, bitmapResId);
	}
	
	/**
	 * Method loads smile by resId, scales it and caches it for next using. The key is only used for logging.
	 */
	private static Bitmap loadAndScaleSmileyBitmap(String smileyKey, Integer bitmapResId) {
		if(bitmapResId == null)
			return null;
		String smileId2log = smileyKey != null ? " key: " + smileyKey : " resId: " + bitmapResId;

		Bitmap smileBitmap = null;
		Bitmap smileBitmapSource = null;
		try {
			// The cache is keyed by resource id only, so a new scale setting takes effect only
			// after clearCache.
			smileBitmap = smileysBitmapsCache.get(bitmapResId);
			if(smileBitmap == null) {
				
				smileBitmapSource = BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), bitmapResId);
				if(smileBitmapSource != null) {
					float scale = SettingsManager.getSmyleStyle();
		
					// Dimensions truncate toward zero: a 19x19 source at scale 1.5 becomes 28x28.
					int scaledWidth = (int) (smileBitmapSource.getWidth()*scale);
					int scaledHeight = (int) (smileBitmapSource.getHeight()*scale);
					
					smileBitmap = Bitmap.createScaledBitmap(smileBitmapSource, scaledWidth, scaledHeight, true);
					
					if(smileBitmap != null) {
						smileysBitmapsCache.put(bitmapResId, smileBitmap);
					}
				} else {
					// can not load smile from bitmapResId
					return null;
				}
				
			}
		} catch (OutOfMemoryError er) {
			// On OutOfMemoryError null is returned and, when smileys are enabled in settings, the
			// user is advised to disable them.
			smileBitmap = null;
			Logger.w("OutOfMemoryError while loading smile: " + smileId2log);
			
			if(SettingsManager.needShowSmiles()) {
				// show advice to disable smiles
				UIUtils.showOutOfMemoryAdviceIfNeeded(IMplusApp.getInstance().getResources().getString(R.string.out_of_memory_advice_disable_smiles));
			}
		} finally {
			// Recycles the unscaled source unless createScaledBitmap returned that same object,
			// which it can do when the size is unchanged.
			if(smileBitmapSource != null &&! smileBitmapSource.isRecycled() && !smileBitmapSource.equals(smileBitmap)) {
				smileBitmapSource.recycle();
			}
		}
		
		return smileBitmap;
	}
	
	
	//---------------------------------------------------------------------------------------------------------------------------
	//------------------ Rage faces -------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------------------------------------
	
	public static boolean isContainsRageFaces(String str) {
		// True if the text holds any rage-face URL or any code of the '#' transport items.
		return isContainsRageFacesUrls(str) || isContainsRageFacesCodes(str);
	}
	public static boolean isContainsRageFacesCodes(String str) {
		ArrayList<SmileyItem> sr = getSmileyItemsByTransport('#');
		Iterator<SmileyItem> it = sr.iterator();
		while(it.hasNext()) {
			SmileyItem si = it.next();
			String rageFaceCode = si.getValue();
			if(StringUtils.indexOf(str, rageFaceCode) != -1) {
				return true;
			}
		}
		return false;
	}
	public static boolean isContainsRageFacesUrls(String str) {
		Hashtable<String, String> rageFacesMap = smileysStorage.getRageFacesUrlMaping();
		Iterator<String> keys = rageFacesMap.keySet().iterator();
		while(keys.hasNext()) {
			String rageFaceCode = keys.next();
			String rageFaceUrl = rageFacesMap.get(rageFaceCode);
			if(StringUtils.contains(str, rageFaceUrl)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds one resource id per occurrence, grouped by item order rather than by position in the
	 * text: a code found twice adds its id twice.
	 */
	public static List<Integer> getRageFaceResId(String msgText) {
		List<Integer> rageFaceResId = new ArrayList<Integer>();		
		
		ArrayList<SmileyItem> sr = getSmileyItemsByTransport('#');
		Iterator<SmileyItem> it = sr.iterator();
		while(it.hasNext()) {
			SmileyItem si = it.next();
			String rageFaceCode = si.getValue();
			int rfcLen = rageFaceCode.length();
			int pos = 0;
			while(true) {
				pos = msgText.indexOf(rageFaceCode, pos);
				if(pos >= 0) {
					rageFaceResId.add(si.getResid());
				} else {
					break;
				}
				pos += rfcLen;
			}
		}
		
		return rageFaceResId;
	}	
			
	public static String replaceUrls2RageFaces(String text) {
		Hashtable<String, String> rageFacesMap = smileysStorage.getRageFacesUrlMaping();
		Iterator<String> keys = rageFacesMap.keySet().iterator();
		while(keys.hasNext()) {
			String rageFaceCode = keys.next();
			String rageFaceUrl = rageFacesMap.get(rageFaceCode);
			// Empty URLs are skipped because every text contains the empty string, and replacing
			// it would insert the code between every character.
			if(StringUtils.isNotEmpty(rageFaceUrl) && StringUtils.contains(text, rageFaceUrl)) {
				text = text.replace(rageFaceUrl, rageFaceCode);
			}
		}
		return text;
	}
	
	/**
	 * Turns codes back into URLs; codes are visited in hash table order, so if one code contains
	 * another the result depends on that order.
	 */
	public static String replaceRageFaces2Urls(String text) {
		Hashtable<String, String> rageFacesMap = smileysStorage.getRageFacesUrlMaping();
		Iterator<String> keys = rageFacesMap.keySet().iterator();
		while(keys.hasNext()) {
			String rageFaceCode = keys.next();
			String rageFaceUrl = rageFacesMap.get(rageFaceCode);
			if(StringUtils.contains(text, rageFaceCode)) {
				text = text.replace(rageFaceCode, rageFaceUrl);
			}
		}
		return text;
	}
	
	/**
	 * Deletes every rage-face code from the text, leaving nothing in its place.
	 */
	public static String replaceRageFaces2Spaces(String text) {
		Hashtable<String, String> rageFacesMap = smileysStorage.getRageFacesUrlMaping();
		Iterator<String> keys = rageFacesMap.keySet().iterator();
		while(keys.hasNext()) {
			String rageFaceCode = keys.next();
			if(StringUtils.contains(text, rageFaceCode)) {
				text = text.replace(rageFaceCode, "");
			}
		}
		return text;
	}
	
	public static void clearCache() {
		// The next load of each smiley decodes and scales it again using the current setting.
		smileysBitmapsCache.evictAll();
	}

}
