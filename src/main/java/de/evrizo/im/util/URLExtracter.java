package de.evrizo.im.util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds links in message text for the media previews. A link starts with http://, https:// or
 * www. and runs to the next white space; closing punctuation at its end is not part of it.
 */
public class URLExtracter {

	private static final Pattern LINK = Pattern.compile("(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+");
	private static final String TRAILING = ".,;:!?)]}'";

	// the same rules as MediaCache.getMediaType: image endings first, then the known hosts
	private static final String[] IMAGE_ENDINGS = { ".jpg", ".jpeg", ".png" };
	private static final String[] MEDIA_HOSTS = { "youtube", "vimeo", "flickr", "gyazo", "twitpic", "tinypic" };

	/** The links in text, in order; a www. link gets http:// in front. Empty for null text. */
	public List<String> extract(String text) {
		List<String> links = new ArrayList<String>();
		if (text != null) {
			Matcher m = LINK.matcher(text);
			while (m.find()) {
				String link = m.group();
				while (link.length() > 0 && TRAILING.indexOf(link.charAt(link.length() - 1)) >= 0) {
					link = link.substring(0, link.length() - 1);
				}
				if (link.regionMatches(true, 0, "www.", 0, 4)) {
					link = "http://" + link;
				}
				links.add(link);
			}
		}
		return links;
	}

	/** True for links that MediaCache can preview. */
	public boolean isSupportedMediaLink(String link) {
		String lower = link.toLowerCase(Locale.US);
		if (lower.contains(".gif")) {
			return true;
		}
		for (String ending : IMAGE_ENDINGS) {
			if (lower.endsWith(ending)) {
				return true;
			}
		}
		String host = Uri.parse(lower).getHost();
		for (String mediaHost : MEDIA_HOSTS) {
			if (host != null && host.contains(mediaHost)) {
				return true;
			}
		}
		return false;
	}
}
