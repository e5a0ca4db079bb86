/*
 * Runs one encrypted file upload as a background task and reports each stage to the shared
 * EncryptedFilesManager. run() first encrypts the source file with a freshly generated password
 * into a randomly named copy. It then sends an empty POST so the server's digest challenge can
 * fill digestAuth, and repeats the POST with the multipart body and a digest header. The first
 * line of the reply becomes the message text and is stored with the password before the message is
 * posted. A static flag, set by fileActionCanceled from the manager's listener calls, stops the
 * work before the upload or aborts it during transfer.
 */
package de.evrizo.im.beep.secure.files;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.CustomMultiPartEntity;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;

public class EncryptedFileUploader implements Runnable, FileListener {
    /**
     * Marker searched for in the caught throwable's toString(), so that a cancel raised from the
     * multipart entity is told apart from a real failure.
     */
    public static final String CANCEL_EXCEPTION = "wasCancelled";

    private ExecutorService queue;
    private HttpFileDescriptor fileDesc;
    private int retries;
    private EncryptedFilesManager manager;
    /**
     * Stays null until encryption has finished, which fileActionCanceled relies on before calling
     * cancellUpload().
     */
    private CustomMultiPartEntity multiPartEntity;

    /**
     * Default passed to SettingsManager.getUploadUrl, which picks the address actually posted to.
     */
    private static final String serverUrl = "https://upload.example/put.php";

    /**
     * Static, so a cancel on any uploader is seen by every running uploader; each exit path of
     * run() clears it again.
     */
    public static volatile boolean wasCancelled = false;

    /**
     * Stays null until setDigestAuth is called; run() gives up with "Failed upload" if it is still
     * null after the first request.
     */
    private FixedDigestScheme digestAuth = null;

    private ContactListElement cleToSend;
    private Message msgToSend;
    private DialogContent dialogToSend;

    /**
     * Set server security digest
     * @param digestAuth
     */
    public void setDigestAuth(FixedDigestScheme digestAuth) {
        this.digestAuth = digestAuth;
    }

    /**
     * Leaves cleToSend, msgToSend and dialogToSend null, so only the file and retry count are set.
     */
    public EncryptedFileUploader(ExecutorService queue, HttpFileDescriptor fileDesc, int retries) {
        super();
        this.queue = queue;
        this.fileDesc = fileDesc;
        this.retries = retries;
    }

    public EncryptedFileUploader(ExecutorService queue, HttpFileDescriptor fileDesc, ContactListElement cleToSend, Message msgToSend, DialogContent dialogToSend, int retries) {
        super();
        this.queue = queue;
        this.fileDesc = fileDesc;
        this.retries = retries;
        this.cleToSend = cleToSend;
        this.msgToSend = msgToSend;
        this.dialogToSend = dialogToSend;
    }

    public void run() {
        manager = EncryptedFilesManager.getInstance();

        // Registered before encryption starts, so a cancel issued during encryption already sets
        // the flag that is checked afterwards.
        manager.addFileListener(this);

        manager.encryptionForFileStarted(fileDesc.dialogKey, fileDesc.fileName);

        Logger.d("HTTP Uploader: " + fileDesc.convertion);

        DefaultHttpClient httpclient = new DefaultHttpClient();
        AuthSchemeRegistry authSchemeRegistry = new AuthSchemeRegistry();
        authSchemeRegistry.register("Basic", new BasicSchemeFactory());

        // The digest factory is given this uploader; digestAuth is expected to be set through
        // setDigestAuth while the first request's challenge is handled.
        authSchemeRegistry.register("Digest", new FixedDigestSchemeFactory(this));
        httpclient.setAuthSchemes(authSchemeRegistry);

        HttpPost httppost = new HttpPost(SettingsManager.getUploadUrl(serverUrl));

        File encryptedFile = null;
        // Encrypt file before upload
        try {
            Logger.d("Create encrypted file for upload");

            //  Create encrypted file for upload
            String pathToStoreEncrypted = SecuredFilesPathHelper.composeEncryptedFilePath(fileDesc.tr, fileDesc.cleId);

            String originalFileName = fileDesc.fileName;
            // The extension is kept and only the base name is replaced: "photo.jpg" gives ".jpg"
            // and "SF-<uuid>.jpg", "a.tar.gz" gives ".gz", and a name with no dot gives "" and a
            // bare "SF-<uuid>".
            int extensionStart = originalFileName.lastIndexOf(".");
            String extension = extensionStart >= 0 ? originalFileName.substring(extensionStart) : "";
            String shortFileName = "SF-" + UUID.randomUUID() + extension;

            String encryptedFilePath = pathToStoreEncrypted + "/" + shortFileName;

            encryptedFile = new File(encryptedFilePath);
            // A fresh UUID name makes an existing file unlikely; the parent folders are created
            // first, since createNewFile fails when they are missing.
            if (!encryptedFile.exists()) {
                encryptedFile.getParentFile().mkdirs();
                encryptedFile.createNewFile();
            }

            // Generate password to encrypt file with it
            String fileEncyptionPassword = IMplusApp.getTransport().getBeepSecurity().generarePassword();

            // Encrypt the original file into the new file
            IMplusApp.getTransport().getBeepSecurity().encryptFile(
                    fileDesc.filePath,
                    encryptedFilePath,
                    fileDesc.cleId,
                    fileEncyptionPassword
            );

            manager.encryptionForFileFinished(fileDesc.dialogKey, fileDesc.fileName);

            // File uploading canceled by user
            if (wasCancelled) {
                // Notify the manager and stop before the upload is prepared.
                manager.uploadForFileCanceled(fileDesc.dialogKey, fileDesc.fileName);
                // Cleared here because the flag is shared, so a later upload does not stop at
                // once.
                wasCancelled = false;
                encryptedFile.delete();
                httpclient.getConnectionManager().shutdown();
                return;
            }

            manager.uploadForFileStarted(fileDesc.dialogKey, fileDesc.fileName);

            // Encrypted file ready to upload, remember its size in the manager
            Logger.d("Save to manager file to upload");
            // The stored size is that of the encrypted copy, which is the body actually sent and
            // counted by the progress entity.
            manager.uploadForFileSize(fileDesc.dialogKey, fileDesc.fileName, encryptedFile.length());

            multiPartEntity = new CustomMultiPartEntity(manager, fileDesc);

            // We use FileBody to transfer an encrypted file with fixed short name like SF-xxx-yyy-zzz-www.xxx
            multiPartEntity.addPart("name", new StringBody("userfile"));
            multiPartEntity.addPart("filename", new StringBody(shortFileName));
            multiPartEntity.addPart("userfile", new FileBody(encryptedFile));

            // Both timeouts are in milliseconds, so 30 seconds for the connection and 30 seconds
            // for each socket read.
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);

            Logger.d("Execute post request for upload");

            // First request to the server in order to get the digest
            if (digestAuth == null) {
                // Throwaway body for the challenge round; the real multipart entity is only
                // attached once a digest is known.
                httppost.setEntity(new StringEntity("EmptyPost"));

                HttpResponse response = httpclient.execute(httppost);
                StatusLine responseStatus = response.getStatusLine();
                int statusCode = responseStatus.getStatusCode();

                // A code above 201, such as 401, is the expected challenge here and is only
                // logged.
                if (statusCode > HttpStatus.SC_CREATED) {
                    Logger.d("receive Digest from server");
                }
                // releases the connection for the upload request on this client
                response.getEntity().consumeContent();
            }

            // No digest received from server
            if (digestAuth == null) {
                Logger.d("Failed receive digest from server");
                throw new Exception("Failed upload");
            }

            // Send file via post request, digest is already acquired
            if (digestAuth != null) {
                Logger.d("Start file upload");

                // The digest header is built by digestAuth from these credentials and the request
                // itself, then set on the same HttpPost that is sent next.
                Credentials credentials = new UsernamePasswordCredentials("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");

                Header auth = digestAuth.authenticate(credentials, httppost);

                httppost.setHeader(auth);

                httppost.setEntity(multiPartEntity);

                HttpResponse response = httpclient.execute(httppost);
                StatusLine responseStatus = response.getStatusLine();
                int statusCode = responseStatus.getStatusCode();

                // Only SC_OK and SC_CREATED count as success. Any higher code ends the upload.
                if (statusCode > HttpStatus.SC_CREATED) {
                    Logger.d("Failed upload request. Code " + statusCode);
                    throw new Exception("Failed upload");
                }

                Logger.d("Receive link for upload");
                // Only the first line of the UTF-8 body is used as the link; a read error leaves
                // it null, which then fails the upload.
                BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                String linkToFile = null;
                try {
                    linkToFile = in.readLine();
                } catch (IOException e) {
                    Logger.e("Error while reading ref for uploaded file", e);
                }
                if (linkToFile == null) {
                    throw new Exception("Failed upload");
                }

                // Sending message with link
                msgToSend.setText(linkToFile);
                // The link and the encryption password go out together in one message, so the
                // receiver gets both what to fetch and how to decrypt it.
                msgToSend.setPassword(fileEncyptionPassword);

                // Also store file info
                EncryptedFilesManager.getInstance().storeFile(
                        fileDesc.tr,
                        fileDesc.cleId,
                        originalFileName,
                        fileEncyptionPassword,
                        fileDesc.filePath,
                        encryptedFilePath,
                        linkToFile
                );

                // The manager is told the upload finished before the message is posted, so
                // listeners see the upload as complete before the message is sent.
                manager.uploadForFileFinished(fileDesc.dialogKey, fileDesc.fileName);

                MessageManager.getInstance().postSendFileMessage(cleToSend, msgToSend, dialogToSend);
            }

            httpclient.getConnectionManager().shutdown();

            // Upload canceled after all
            if (wasCancelled)
                manager.uploadForFileCanceled(fileDesc.dialogKey, fileDesc.fileName);
            wasCancelled = false;

            // Delete the encrypted file
            encryptedFile.delete();
        } catch (Throwable ex) {
            // The encrypted copy is removed on every failure or cancel, including a failure during
            // encryption itself.
            if (encryptedFile != null)
                encryptedFile.delete();
            // For a cancel, the request is aborted without logging an error and without reporting
            // failure, and uploadForFileCanceled is only called if the shared flag is still set.
            if (ex.toString().contains(CANCEL_EXCEPTION)) {
                httppost.abort();
                httpclient.getConnectionManager().shutdown();
                // Remove if was really canceled
                if (wasCancelled)
                    manager.uploadForFileCanceled(fileDesc.dialogKey, fileDesc.fileName);
                wasCancelled = false;
            } else {
                Logger.e("Upload failed with exception", ex);

                httppost.abort();
                httpclient.getConnectionManager().shutdown();

                // With maxRetries at 0, a retry is only queued for a negative retries value, so a
                // count of zero or more goes straight to uploadForFileFailed.
                int maxRetries = 0;
                if (IMplusApp.getTransport().isConnectivityAvailable() && retries < maxRetries) {
                    // The new uploader is built with the three-argument constructor, so it carries
                    // no contact, message or dialog.
                    queue.execute(new EncryptedFileUploader(queue, fileDesc, retries++));
                } else {
                    manager.uploadForFileFailed(fileDesc.dialogKey, fileDesc.fileName);
                }
            }
        }
    }

    public void fileStateChanged(String dialogKey, String file) {
    }

    public void fileProgress(String dialogKey, String file) {
    }

    /**
     * Only a cancel for this uploader's dialog key and file name sets the shared flag.
     */
    public void fileActionCanceled(String dialogKey, String file) {
        // The manager notifies every registered listener, so the dialog key and file name must
        // both match this uploader's descriptor before it reacts.
        if (!fileDesc.dialogKey.equals(dialogKey) || !fileDesc.fileName.equals(file)) {
            return;
        }
        wasCancelled = true;
        // The entity exists only once encryption has finished
        if (multiPartEntity != null) {
            // Stops the transfer in progress; run() then catches the resulting exception on the
            // cancel branch.
            multiPartEntity.cancellUpload();
        }
    }
}
