/*
 * An HttpClient factory that builds a new FixedDigestScheme on each newInstance call and gives it
 * to the EncryptedFileUploader passed in at construction.
 */
package de.evrizo.im.beep.secure.files;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

class FixedDigestSchemeFactory implements AuthSchemeFactory {

	private EncryptedFileUploader fileuploader;
	
	public FixedDigestSchemeFactory(EncryptedFileUploader fileuploader) {
		this.fileuploader = fileuploader;
	}
	
	@Override
	public AuthScheme newInstance(HttpParams params) {
		FixedDigestScheme fixedDigestScheme = new FixedDigestScheme();
		// Each new scheme replaces the one the uploader held before, so the uploader keeps the
		// scheme created most recently.
		fileuploader.setDigestAuth(fixedDigestScheme);
		return fixedDigestScheme;
	}
}
