/*
 * A DigestScheme subclass whose two overrides only call the parent versions; HttpFileUploader
 * receives its instances through FixedDigestSchemeFactory.
 */
package de.evrizo.im.net.httpupload;

import org.apache.http.Header;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.DigestScheme;

class FixedDigestScheme extends DigestScheme {

	@Override
	public void processChallenge(Header header)	throws MalformedChallengeException {
		super.processChallenge(header);
	}

	@Override
	public String getParameter(String param) {
		return super.getParameter(param);
	}
}
