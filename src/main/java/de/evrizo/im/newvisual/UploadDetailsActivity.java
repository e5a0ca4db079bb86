/*
 * Shows the details of one HTTP file upload: the dialog owner's name and avatar, a progress bar
 * and percentage, a status line, and buttons to go back to the chat, retry or cancel. The upload
 * state lives in static fields shared with the uploader. The descriptor to display comes from
 * uploadAction and falls back to uploadFinishedAction. The live activity is published in the
 * static instance so that updateProgress can post redraws through the app handler. getListener
 * records the executor that a retry later reuses, and updateButtons sets button visibility from
 * the descriptor's state.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.NotificationTypes;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileListener;
import de.evrizo.im.net.httpupload.HttpFileUploader;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.sicher.R;

import java.util.concurrent.ExecutorService;

public class UploadDetailsActivity extends IMplusActivity {
    /**
     * Set at the end of onCreate and cleared in onDestroy only while it still points at that
     * activity, so an older instance's teardown cannot clear a newer one.
     */
    private static  UploadDetailsActivity instance = null;
    /**
     * Upload that retry and cancel act on; getUploadDescriptor prefers it over
     * uploadFinishedAction.
     */
    public static HttpFileDescriptor uploadAction = null;
    public static HttpFileDescriptor uploadFinishedAction = null;
    public static HttpActionNotification notification = null;
    /**
     * Executor stored by getListener; the retry button submits a new HttpFileUploader to it.
     */
    private static ExecutorService queue = null;
    /**
     * A single listener instance is handed out to every caller of getListener.
     */
    private static HttpFileListener listener = new HttpFileListenerImpl();
    
    /**
     * Each call replaces the stored executor before returning the shared listener.
     */
    public static HttpFileListener getListener(ExecutorService queue){
    	UploadDetailsActivity.queue = queue;
    	return listener;
    }
    
    static public UploadDetailsActivity getInstance() {
        return instance;
    }

    
    @Override
    public void onResume() {
        super.onResume();
        // The view is refilled every time the activity comes to the front, so changes made while
        // it was hidden show up.
        HttpFileDescriptor uploadDescriptor = getUploadDescriptor();

        if (uploadDescriptor != null) {
        	String dialogKey = uploadDescriptor.dialogKey;
        	
            DialogContent dialogByID = DialogManager.getDialogByKey(dialogKey);
        	
            if (dialogByID != null) {
            	String cleOwnerDialog = dialogByID.getCleOwnerDialog();
            	
            	ContactListElement owner = IMplusApp.getContactList().getElement(cleOwnerDialog);
            	TextView cleInfo = (TextView) findViewById(R.id.contactinfo);
                ImageView avatar = (ImageView) findViewById(R.id.avatarimage);
                // The avatar is resized to the big avatar size even when no owner is found and no
                // image is set.
                avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H_BIG;
                avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H_BIG;
            	
            	if (owner != null) {
            		if (cleInfo != null) {
            			cleInfo.setText(owner.getName());
            		}
            		avatar.setImageDrawable(AvatarManager.getAvatarForContactInfo(owner));
            	}
            }
            updateProgressText(uploadDescriptor);
            updateProgressCounter(uploadDescriptor);
            ProgressBar progress = (ProgressBar) findViewById(R.id.uploadBar);
            progress.setProgress(uploadDescriptor.progress);
        }

        // Runs even with no descriptor, and in that case hides both action buttons.
        updateButtons(uploadDescriptor);
    }

    
    public void updateProgressCounter(HttpFileDescriptor uploadDescriptor) {
    	
    	// Writes the percentage, e.g. progress 42 becomes "42%"; a null descriptor leaves the
    	// counter unchanged.
    	if (uploadDescriptor != null) {
    		
    		TextView uploadCounter = (TextView) findViewById(R.id.uploadCounter); 
    		uploadCounter.setText(uploadDescriptor.progress + "%");
    	}
    }
    
    public void updateProgressText(HttpFileDescriptor uploadDescriptor) {
        TextView uploadText = (TextView) findViewById(R.id.uploadText);
        String userInfoText="";
    	Resources resources = IMplusApp.getInstance().getResources();

    	// Each known state picks a prefix string followed by a space; any other state, such as
    	// NOT_STARTED, leaves the prefix empty so only the file name shows, e.g. FAILED with file
    	// a.jpg shows the failed string, a space, then a.jpg.
    	switch(uploadDescriptor.state) {
		case IN_PROGRESS:
			userInfoText = resources.getString(R.string.uploading)+" ";
			break;
		case FINISHED:
			userInfoText = resources.getString(R.string.uploaded)+" ";
			break;
		case CANCELLED:
			userInfoText = resources.getString(R.string.upload_canceled)+" ";
			break;
		case FAILED:
			userInfoText = resources.getString(R.string.upload_failed)+" ";
			break;
		default:
			break;
		}
        uploadText.setText(userInfoText + uploadDescriptor.fileName);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);
        Button backToChatButton = null;
        String uploadDescriptorDlgKey = null;
        HttpFileDescriptor uploadDescriptor = getUploadDescriptor();
        if (uploadDescriptor != null) {
        	uploadDescriptorDlgKey = uploadDescriptor.dialogKey;
        }

        backToChatButton = (Button) findViewById(R.id.switch_but);
        // Without a dialog key there is no chat to return to, so all three buttons start hidden;
        // onResume's updateButtons later sets retry and cancel from the state.
        if (uploadDescriptorDlgKey == null ) {
        	backToChatButton.setVisibility(View.GONE);
        }
        backToChatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the main activity on the chat tab of the upload's dialog; NEW_TASK is
                // needed because the start goes through the application context rather than this
                // activity. The screen closes in every case.
                if (uploadDescriptor != null) {
                	Intent in = new Intent(IMplusApp.getInstance(), MainActivity.class);
                	in.putExtra("open_tab", "chat");
                	in.putExtra("DIALOG_ID", uploadDescriptor.dialogKey);
				    in.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				    IMplusApp.getInstance().startActivity(in);
                }
                finish();
            }
        });

        
        Button buttonRetry = (Button) findViewById(R.id.retry_but);
        if (uploadDescriptorDlgKey == null ) {
        	buttonRetry.setVisibility(View.GONE);
        }
        buttonRetry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (uploadAction != null) {
            		// Retry runs the same descriptor again in a new uploader on the stored
            		// executor, passing 0 as the last argument.
            		queue.execute(new HttpFileUploader(queue, uploadAction, UploadDetailsActivity.getListener(queue), 0));
            	}
            }
        });
        
        Button buttonCancel = (Button) findViewById(R.id.cancel_but);
        if (uploadDescriptorDlgKey == null ) {
        	buttonCancel.setVisibility(View.GONE);
        }
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (uploadAction != null) {
                	// A running or not-yet-started upload is stopped by raising HttpFileUploader's
                	// static wasCancelled flag. A failed upload is marked CANCELLED directly, the
                	// view is refreshed and the screen closes. Finished or cancelled uploads
                	// ignore the click.
                	if (uploadAction.state == HttpFileDescriptor.UploadingStates.IN_PROGRESS || uploadAction.state == HttpFileDescriptor.UploadingStates.NOT_STARTED ) {
                		HttpFileUploader.wasCancelled = true;
                		Toast.makeText(UploadDetailsActivity.this, "Cancelling", Toast.LENGTH_LONG).show();
                		
                	} else if (uploadAction.state == HttpFileDescriptor.UploadingStates.FAILED) {
                		uploadAction.state = HttpFileDescriptor.UploadingStates.CANCELLED;
            			if (getInstance() != null) {
            				updateButtons(getUploadDescriptor());
            				updateProgressText(getUploadDescriptor());
            			}
                		finish();
                	}
                }
            }
        });
        // Published last, so updateProgress only reaches an activity whose view is fully set up.
        instance = this;
    }

    public void updateButtons(HttpFileDescriptor uploadDescriptor) {
    	Button buttonRetry = (Button) findViewById(R.id.retry_but);
        Button buttonCancel = (Button) findViewById(R.id.cancel_but);
        
        // Retry and cancel both show only for FAILED; FINISHED or CANCELLED hide both; any other
        // state, e.g. IN_PROGRESS, shows cancel alone.
        if (uploadDescriptor == null) {
        	buttonRetry.setVisibility(View.GONE);
        	buttonCancel.setVisibility(View.GONE);
        } else if (uploadDescriptor.state == HttpFileDescriptor.UploadingStates.FAILED) {
        	buttonRetry.setVisibility(View.VISIBLE);
        	buttonCancel.setVisibility(View.VISIBLE);
        } else if (uploadDescriptor.state == HttpFileDescriptor.UploadingStates.FINISHED || uploadDescriptor.state == HttpFileDescriptor.UploadingStates.CANCELLED) {
        	buttonRetry.setVisibility(View.GONE);
        	buttonCancel.setVisibility(View.GONE);
        } else {
        	buttonRetry.setVisibility(View.GONE);
        	buttonCancel.setVisibility(View.VISIBLE);
        }
    }

    
    static public HttpFileDescriptor getUploadDescriptor() {
        HttpFileDescriptor uploadData;
        // Prefers the active upload; with none, returns the last finished one, which may itself be
        // null.
        if (uploadAction != null) {
            uploadData = uploadAction;
        } else {
            uploadData = uploadFinishedAction;
        }
        return uploadData;
    }

    @Override
    public void onStart() {
        super.onStart();
        // close notification messages in the message area
        Informer.cancel(NotificationTypes.CONNECTION_FAILED_NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    static public void setUploadAction(HttpFileDescriptor uploadAction) {
    	UploadDetailsActivity.uploadAction = uploadAction;
    }

    /**
     * The value is stored on the active descriptor at once, and the widget update is posted to the
     * app handler. Inside the runnable, instance and uploadAction are checked again because either
     * can be cleared before it runs.
     */
    static public void updateProgress(int progress) {
        uploadAction.progress = progress;
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                if (instance != null) {
                    ProgressBar progress = (ProgressBar) instance
                            .findViewById(R.id.uploadBar);
                    if (progress != null && uploadAction != null) {
                        progress
                                .setProgress(uploadAction.progress);
                    }
                    instance.updateProgressCounter(uploadAction);
                }
            }
        });
    }

    public void clickHandler(View target) {
        switch (target.getId()) {
        case R.id.avatarimage:
        	HttpFileDescriptor uploadDescriptor = getUploadDescriptor();
        	// Tapping the avatar shows the dialog owner's contact info; the owner stays null when
        	// the contact list has no element for the key and is passed on unchanged.
        	if (uploadDescriptor != null) {
            	String dialogKey = uploadDescriptor.dialogKey;
                DialogContent dialogByID = DialogManager.getDialogByKey(dialogKey);
                ContactListElement owner = null;
                if (dialogByID != null) {
                	String cleOwnerDialog = dialogByID.getCleOwnerDialog();
                	owner = IMplusApp.getContactList().getElement(cleOwnerDialog);
                	showContactInfo(this, owner);
                }
        	}
            break;
        }
    }
    
}
