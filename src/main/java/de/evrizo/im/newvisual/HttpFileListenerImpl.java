/*
 * Receives HTTP file-transfer callbacks and mirrors each transfer in static fields of
 * UploadDetailsActivity. The start callbacks store the descriptor as the current action and post a
 * status-bar notification. The success callbacks move the descriptor to uploadFinishedAction and
 * clear the current action. Upload success also sends the server URI as a chat message to the
 * dialog's contact. Failure and cancel only change the descriptor's state. Every callback then
 * posts a refresh of the details screen, and both start callbacks overwrite the same fields and
 * reuse one notification id, so only one transfer is tracked at a time.
 */
package de.evrizo.im.newvisual;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.secure.files.SecuredFilesPathHelper;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.NotificationTypes;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileDescriptor.UploadingStates;
import de.evrizo.im.net.httpupload.HttpFileListener;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;

class HttpFileListenerImpl implements HttpFileListener {

    @Override
    public HttpUploadNotification uploadStarted(final HttpFileDescriptor fileDesc) {
        Logger.d("uploadStarted(), fileName=" + fileDesc.fileName + "; fileSize=" + fileDesc.fileSize);

        // set current state of upload action
        fileDesc.state = UploadingStates.IN_PROGRESS;

        // set global action var
        UploadDetailsActivity.uploadAction = fileDesc;
        // make a notification in status bar
        UploadDetailsActivity.notification = new HttpUploadNotification(IMplusApp.getInstance(), NotificationTypes.UPLOADING_NOTIFICATION_ID,
                UploadDetailsActivity.uploadAction);
        Informer.setIconInStatusBar();

        
        // set up view data
        updateUploadData();

        // The cast matches the HttpUploadNotification created just above.
        return (HttpUploadNotification) UploadDetailsActivity.notification;
    }
    
    @Override
    public HttpDownloadNotification downloadStarted(final HttpFileDescriptor fileDesc) {
        Logger.d("uploadStarted(), fileName=" + fileDesc.fileName + "; fileSize=" + fileDesc.fileSize);

        // set current state of upload action
        fileDesc.state = UploadingStates.IN_PROGRESS;

        // set global action var
        UploadDetailsActivity.uploadAction = fileDesc;
        // make a notification in status bar
        UploadDetailsActivity.notification = new HttpDownloadNotification(IMplusApp.getInstance(), NotificationTypes.UPLOADING_NOTIFICATION_ID,
                UploadDetailsActivity.uploadAction);
        Informer.setIconInStatusBar();

        // set up view data
        updateUploadData();

        return (HttpDownloadNotification) UploadDetailsActivity.notification;
    }

    @Override
    public void uploadSucceed(final String httpFileURI) {
        
        Logger.d("Got response from server " + httpFileURI);
        // if global variables is null - something happened, don't handle it!
        if (httpFileURI != null && UploadDetailsActivity.uploadAction != null) {
            UploadDetailsActivity.uploadAction.state = UploadingStates.FINISHED;
            UploadDetailsActivity.uploadAction.progress = 100;
            UploadDetailsActivity.uploadAction.targetUri = httpFileURI;

            final String filePath = UploadDetailsActivity.uploadAction.filePath;
            final String fileName = UploadDetailsActivity.uploadAction.fileName;

            // The target dialog is found by the key stored on the descriptor. A message is sent
            // only if that dialog still exists and its owner is still in the contact list.
            final DialogContent sendDialog = DialogManager.getDialogByKey(UploadDetailsActivity.uploadAction.dialogKey);
            // if we still have dialog with target cle, send message to it
            if (sendDialog != null && IMplusApp.getContactList().containsKey(sendDialog.getCleOwnerDialog())) {
                final ContactListElement cle = IMplusApp.getContactList().get(sendDialog.getCleOwnerDialog());

                UploadDetailsActivity.updateProgress(100);
                // send message to the target client
                final Message msg = new Message("",
                						getMessageType(cle.getTransport(), filePath, fileName),
                                        cle.getKey(),
                                        cle.getLgn(),
                                        cle.getTransport(),
                                        cle.getName(),
                                        UploadDetailsActivity.uploadAction.targetUri,
                                        System.currentTimeMillis(),
                                        false, true);
                // set original file path and file name to properties
                msg.setUploadSourcePath(filePath);
                // Stores the local source path and the original file name in the message's secured
                // params.
                msg.setOriginalPathToSecuredParams(filePath);
                msg.setOriginalFileNameToSecuredParams(fileName);
                MessageManager.getInstance().sendMessage(cle, msg, sendDialog);    
                // When this dialog's chat is the one open, the message is also added to its
                // adapter. This is posted to mHandler so the list changes on the handler's thread.
                if (ChatFragment.isCurrentDialog(UploadDetailsActivity.uploadAction.dialogKey)) {
                		IMplusApp.mHandler.post(new Runnable() {
                			@Override
                			public void run() {
                				final ChatMessageAdapter messageAdapter = ChatFragment.getInstance().getMessageAdapter();
                				if (messageAdapter != null) {
		                			messageAdapter.add(msg);
		                			messageAdapter.notifyDataSetChanged();
                				}
                			}
                		});
                }
            } else {           
                // no target dialog: request the avatar of the beep account after a delay
                IMplusApp.mHandler.postDelayed(new Runnable() {
                    public void run() {
                        TransportManager transportManager = IMplusApp.getTransport();
                        if (transportManager.isBeepAccountExist()) {
                            TransportDescriptor beepDescriptor = transportManager.getBeepDescriptors().firstElement();
                            transportManager.requestAvatar(beepDescriptor.getTrID(), beepDescriptor.getLogin(), beepDescriptor.getLogin());
                        }
                    }
                }, 3000);
            }

            // The descriptor must be copied to uploadFinishedAction before uploadAction is
            // cleared, or the finished transfer would be lost to the details screen.
            UploadDetailsActivity.uploadFinishedAction = UploadDetailsActivity.uploadAction;
            // set up uploadAction instance
            UploadDetailsActivity.uploadAction = null;
            
            // set up buttons
            updateUploadData();
        }

    }
    
    @Override
    public void downloadSucceed(final String pathToEncryptedFile, final String fileName) {

        // if global variables is null - something happened, don't handle it!
        if (pathToEncryptedFile != null && UploadDetailsActivity.uploadAction != null) {
            UploadDetailsActivity.uploadAction.state = UploadingStates.FINISHED;
            UploadDetailsActivity.uploadAction.progress = 100;
            UploadDetailsActivity.uploadAction.targetUri = pathToEncryptedFile;
            UploadDetailsActivity.updateProgress(100);

            UploadDetailsActivity.uploadFinishedAction = UploadDetailsActivity.uploadAction;
            // set up uploadAction instance
            UploadDetailsActivity.uploadAction = null;

            // set up buttons
            updateUploadData();
        }
    }

    /**
     * For a beep transport, SecuredFilesPathHelper decides the type from the path and name. Any
     * other transport char gives Message.OUTGOING regardless of the file.
     */
    private byte getMessageType(char tr, String filepath, String fileName) {
    	// Non-beep transports always get type OUTGOING. Beep transports derive the type from the
    	// path and name.
    	return (TransportDescriptor.isBeepNew(tr)) ? SecuredFilesPathHelper.getFileType(filepath, fileName) : Message.OUTGOING;
	}

	/**
	 * Only the state changes. uploadAction is not cleared, so the failed descriptor stays current
	 * until the next start replaces it.
	 */
	@Override
    public void uploadFailed() {
        // set up uploadAction instance
        if (UploadDetailsActivity.uploadAction != null)
            UploadDetailsActivity.uploadAction.state = UploadingStates.FAILED;

        // set up buttons
        updateUploadData();
    }
    
    @Override
    public void uploadCanceled() {
        // set up uploadAction instance
        if (UploadDetailsActivity.uploadAction != null)
            UploadDetailsActivity.uploadAction.state = UploadingStates.CANCELLED;

        // set up buttons
        updateUploadData();
    }
    
    /**
     * Update all view data after some actions
     */
    private void updateUploadData() {
        // The refresh is posted to mHandler rather than run on the calling thread. It is skipped
        // when no UploadDetailsActivity instance exists.
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                if (UploadDetailsActivity.getInstance() != null) {
                    UploadDetailsActivity.getInstance().updateButtons(UploadDetailsActivity.getUploadDescriptor());

                    UploadDetailsActivity.getInstance().updateProgressText(UploadDetailsActivity.getUploadDescriptor());
                }
            }
        });
    }
    
}
