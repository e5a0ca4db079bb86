/*
 * Subclasses the Apache HTTP digest authentication scheme, overriding processChallenge and
 * getParameter only to delegate unchanged to DigestScheme.
 */
package de.evrizo.im.beep.secure.files;

import org.apache.http.Header;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.DigestScheme;

class FixedDigestScheme extends DigestScheme {

	@Override
	public void processChallenge(final Header header)
			throws MalformedChallengeException {
		super.processChallenge(header);
	}
	
	@Override
	public String getParameter(String name) {
		return super.getParameter(name);
	}
}
