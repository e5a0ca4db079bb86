package de.evrizo.im.net.httpupload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.CustomMultiPartEntity;
import de.evrizo.im.newvisual.HttpUploadNotification;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.UploadDetailsActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class HttpFileUploader implements Runnable {

	private ExecutorService queue;
	private HttpFileDescriptor fileDesc;
	private HttpFileListener listener;
	private HttpUploadNotification notification;
	private int retries;

	private FixedDigestScheme digestAuth = null;

	private static final String serverUrl = "http://upload.example/put.php";

	/**
	 * Indicates if upload was cancelled
	 */
	public static volatile boolean wasCancelled = false;

	public static final String CANCEL_EXCEPTION = "wasCancelled";

	public HttpFileUploader(ExecutorService queue, HttpFileDescriptor desc, HttpFileListener listener, int retries) {
		this.queue = queue;
		this.fileDesc = desc;
		this.listener = listener;
		this.retries = retries;
	}

	public static boolean isUploading() {
		return UploadDetailsActivity.uploadAction != null;
	}

	public static boolean isCancelled() {
		return UploadDetailsActivity.uploadAction != null && UploadDetailsActivity.uploadAction.state == HttpFileDescriptor.UploadingStates.CANCELLED;
	}

	public void setDigestAuth(FixedDigestScheme digestAuth) {
		this.digestAuth = digestAuth;
	}

	public void run() {
		if (listener != null)
			notification = listener.uploadStarted(fileDesc);

		Logger.d("HTTP Uploader: " + fileDesc.convertion);
		
		if (fileDesc.convertion == HttpFileDescriptor.LEAVE_AS_IS || doResize()) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			AuthSchemeRegistry authreq = new AuthSchemeRegistry();
			authreq.register("Basic",	new BasicSchemeFactory());
			authreq.register("Digest", new FixedDigestSchemeFactory(this));

			httpClient.setAuthSchemes(authreq);

			HttpPost postRequest = new HttpPost(SettingsManager.getUploadUrl(serverUrl));

			try {
				File file = new File(fileDesc.filePath);

				CustomMultiPartEntity multiPartEntity = new CustomMultiPartEntity(notification);
				multiPartEntity.addPart("name", new StringBody("userfile"));
				multiPartEntity.addPart("filename", new StringBody(fileDesc.fileName));
				multiPartEntity.addPart("userfile", new FileBody(file));
				HttpParams httpParameters = httpClient.getParams();

				httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				httpParameters.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000); //wait for the {time}mls and then throw an exception
				httpParameters.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000); //wait for the {time}mls and then throw an exception

				// the first request only fetches the digest challenge from the server
				if (digestAuth == null) {
					StringEntity emptyRequest = new StringEntity("EmptyPost");
					postRequest.setEntity(emptyRequest);
					HttpResponse response = httpClient.execute(postRequest);

					StatusLine resp = response.getStatusLine();
					if (resp.getStatusCode() > HttpStatus.SC_CREATED) {
						Logger.d("receive Digest from server");
					}
					// releases the connection for the upload request on this client
					response.getEntity().consumeContent();
				}

				if (digestAuth == null) {
					Logger.d("Failed receive digest from server");
					throw new Exception("Failed upload");
				}
				
				if (digestAuth != null) {
					UsernamePasswordCredentials creds = new UsernamePasswordCredentials("USERNAME", "PASSWORD");
					Header auth = digestAuth.authenticate(creds, postRequest);
					postRequest.setHeader(auth);
					postRequest.setEntity(multiPartEntity);

					HttpResponse response = httpClient.execute(postRequest);
					StatusLine resp = response.getStatusLine();

					if (resp.getStatusCode() > HttpStatus.SC_CREATED) {
						Logger.d("Failed upload request. Code " + resp.getStatusCode());
						throw new Exception("Failed upload");
					}

					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					if (listener != null) {
						try {
							listener.uploadSucceed(reader.readLine());
						} catch (IOException e) {
							Logger.e("Error while reading ref for uploaded file", e);
						}
					}
				}
				httpClient.getConnectionManager().shutdown();

				if (wasCancelled) {
					notification.canceled();
				} else {
					notification.finished();
				}
				wasCancelled = false;
			} catch (Throwable e) {
				// Catch exception. try to reestablish it
				if (e.toString().contains(CANCEL_EXCEPTION)) {
					postRequest.abort();
					httpClient.getConnectionManager().shutdown();
					if (wasCancelled) {
						notification.canceled();
						listener.uploadCanceled();
					}
					wasCancelled = false;
				} else {
					Logger.e("Upload failed with exception", e);
					postRequest.abort();
					httpClient.getConnectionManager().shutdown();
					
					int maxRetries = 0;
					if (IMplusApp.getTransport().isConnectivityAvailable() && retries < maxRetries) {
						notification.canceled();
						queue.execute(new HttpFileUploader(queue, fileDesc, listener, retries++));
					} else {
						notification.failed();
						listener.uploadFailed();
					}
				} //end else		
			} // end catch
		}
	}
	
	private boolean doResize() {
		// resizes images and returns false if needed. return true if all is OK.
		Bitmap bmpholder = decodeFile(fileDesc.filePath, fileDesc.convertion);
		fileDesc.filePath = null;
		if (bmpholder != null) {
			String dst = new File(HttpFileUploaderHelper.getUploadDir(), CONVERTED_FILE_NAME_PREFIX + fileDesc.fileName).getPath();
			try {
				encodeBitmaptoFile(dst, bmpholder);
			} catch (Throwable t) {
				Logger.w("Error while writing converted image " + dst, t);
				dst = null;
			}
		
			fileDesc.filePath = dst;
		}
		
		if (fileDesc.filePath == null) {
			notification.failed();
			listener.uploadFailed();
			return false;
		} else {
			fileDesc.fileSize = (new File(fileDesc.filePath)).length();
		}
		
		return true;
	}
	
	private static final String CONVERTED_FILE_NAME_PREFIX = "converted_";

	private Bitmap decodeFile(final String filepath, final int res) {
		Bitmap bmpwork = null;
		Bitmap bmphold = null;
		int maxw = 0, maxh = 0;
		boolean switcher = false;
		try {

			switch (res) {
				case HttpFileDescriptor.CONVERT_TO_640_480:
					maxw = 640;
					maxh = 480;
					break;

				case HttpFileDescriptor.CONVERT_TO_800_600:
					maxw = 800;
					maxh = 600;
					break;

				case HttpFileDescriptor.CONVERT_TO_1024_768:
					maxw = 1024;
					maxh = 768;
					break;

				case HttpFileDescriptor.CONVERT_TO_1600_1200:
					maxw = 1600;
					maxh = 1200;
					break;

				default:
					return null;
			}

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inTempStorage = new byte[16 * 1024];
			try {
				bmphold = BitmapFactory.decodeFile(filepath, o);
			} catch (OutOfMemoryError oom) {
				Logger.e("HttpFileUploader->decodeFile", oom);
				MainActivity inst = MainActivity.getInstance();
				if(inst!=null) {
					inst.showOutOfMemoryToast();
				}
				bmphold = null;
			}

			if (bmphold != null) {
				if (bmphold.getWidth() < bmphold.getHeight())
					switcher = true;

				float ratio = (float) bmphold.getHeight() / (float) bmphold.getWidth();
				float lastw = bmphold.getWidth();
				float lasth = bmphold.getHeight();

				if (lasth > maxh && !switcher) {    //landscape: limit the height
					lasth = maxh;
					lastw = lasth / ratio;    //and scale width correspondingly to keep the ratio
				} else {
					if (lastw > maxw && !switcher) {
						lastw = maxw;
						lasth = lastw * ratio;
					}
				}

				if (lasth > maxw && switcher) {     //portrait: limit the height by the larger bound
					lasth = maxw;
					lastw = lasth / ratio;    //and scale width correspondingly to keep the ratio
				} else {
					if (lastw > maxh && switcher) {
						lastw = maxh;
						lasth = lastw * ratio;
					}
				}

				try {
					bmpwork = Bitmap.createScaledBitmap(bmphold, (int) lastw, (int) lasth, true);
				} catch (OutOfMemoryError oom) {
					Logger.e("HttpFileUploader->createScaledBitmap", oom);
					MainActivity inst = MainActivity.getInstance();
					if(inst!=null) {
						inst.showOutOfMemoryToast();
					}
					bmphold = null;
				}
			}
		} catch (Throwable e) {
			Logger.w("Error while resizing image with path " + filepath, e);
			return null;
		} finally {
			if (bmphold != null && !bmphold.isRecycled() && !bmphold.equals(bmpwork)) {
				bmphold.recycle();
			}
		}
		
		return bmpwork;
	}
	
	private void encodeBitmaptoFile(final String filepath, final Bitmap b) throws Exception {
		if (null != b) {
			if (null != filepath) {
				try {
					File resultFile = new File(filepath);
					OutputStream out = new FileOutputStream(resultFile);
					try {
						b.compress(Bitmap.CompressFormat.JPEG, 95, out);
						out.flush();
					} finally {
						out.close();
					}
				} catch (Throwable e) {
					Logger.w("Error while resizing image with path " + filepath, e);
					throw new Exception("encoding failed");
				}
			}
		}
	}
}
