/*
 * Builds a FixedDigestScheme whenever the HTTP client needs a Digest scheme and hands each new
 * instance to the HttpFileUploader. The uploader later uses that instance to sign its upload
 * request.
 */
package de.evrizo.im.net.httpupload;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

class FixedDigestSchemeFactory implements AuthSchemeFactory {

		private HttpFileUploader fileuploader;
		public FixedDigestSchemeFactory(HttpFileUploader fileuploader){
			this.fileuploader = fileuploader;
		}
		
		@Override
		public AuthScheme newInstance(HttpParams params) {
			FixedDigestScheme digest = new FixedDigestScheme();
			fileuploader.setDigestAuth(digest);
			return digest;
		}	
}
