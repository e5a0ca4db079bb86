/*
 * Binds a chat file row's progress bar, preview image, name label and action button to a
 * FileMetaData's transfer state. setFileViewFields does a full bind, including the progress
 * maximum and a background frame animation chosen by state. updateFileViewFields refreshes
 * progress and click handlers for a row already bound that way. When no action is running, both go
 * through a shared path that shows a type icon and, for files not yet loaded that have a link, a
 * download button. setFileViewFields stops any earlier background animation before it chooses a
 * new one.
 */
package de.evrizo.im.beep.secure.files;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.sicher.R;

import org.apache.commons.lang.StringUtils;

public class FileViewUtils {

	/**
	 * Full bind for a row being shown. States are checked in the order loading, uploading,
	 * encrypting, decrypting, so the first true one picks the animation. If actions are performing
	 * but none of these is true, the row keeps its name and progress with no animation.
	 */
	public static void setFileViewFields(View rootView, final FileMetaData data, final String dialogKey) {
		final ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.chat_file_progress);
		final ImageView preview = (ImageView) rootView.findViewById(R.id.chat_file_preview);
		final TextView name = (TextView) rootView.findViewById(R.id.chat_file_name);
		final ImageView action = (ImageView) rootView.findViewById(R.id.chat_file_action_button);
		// Clears any type icon left from an earlier bind so the animated background shows through;
		// the idle path sets an icon again.
		preview.setImageDrawable(null);
		if (data.isActionsPerfoming()) {
			// Stops the old frame animation first so a recycled row does not keep running frames
			// from a previous state.
			stopViewAnimation(preview);
			
			name.setText(data.getFileName());
			progress.setVisibility(View.VISIBLE);
			// Size is the maximum and progress is the current value, so a size of 2000 with
			// progress 500 shows a quarter-filled bar.
			progress.setMax(data.getSize());
			progress.setProgress(data.getProgress());
			action.setVisibility(View.INVISIBLE);
			action.setImageResource(R.drawable.beep_ver1_file_cancel_button);
			
			if (data.isLoading()) {
				setLoadingAnimation(preview);
				action.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (StringUtils.isNotEmpty(data.getFileName())) {
						}
					}
				});
			} else if (data.isUploading()) {
				setUploadingAnimation(preview);
				action.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (StringUtils.isNotEmpty(data.getFileName())) {
						}
					}
				});
			} else if (data.isEncrypting()) {
				// Encryption shows no byte progress here; the animation alone signals it, so the
				// bar is removed from layout with GONE rather than left as blank space.
				progress.setVisibility(View.GONE);
				setEncryptionAnimation(preview);
				action.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (StringUtils.isNotEmpty(data.getFileName())) {
						}
					}
				});
			} else if (data.isDecrypting()) {
				progress.setVisibility(View.GONE);
				setDecryptionAnimation(preview);
				action.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (StringUtils.isNotEmpty(data.getFileName())) {
						}
					}
				});
			}
		} else {
			stopViewAnimation(preview);
			
			setDownloadedFileInformationAndActions(preview, name, progress, action, data, dialogKey);
		}
	}

	/**
	 * Light refresh for a row already bound by setFileViewFields. It sets the progress but not its
	 * maximum or the name, and starts no animation, so it relies on those from the earlier full
	 * bind. Cancel handlers match the state: downloads stop via stopFileDownload, and uploads and
	 * encryption stop via stopFileUpload.
	 */
	public static void updateFileViewFields(View rootView, final FileMetaData data, final String dialogKey) {
		final ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.chat_file_progress);
		final ImageView preview = (ImageView) rootView.findViewById(R.id.chat_file_preview);
		final TextView name = (TextView) rootView.findViewById(R.id.chat_file_name);
		final ImageView action = (ImageView) rootView.findViewById(R.id.chat_file_action_button);
		if (data.isActionsPerfoming()) {
			progress.setVisibility(View.VISIBLE);
			progress.setProgress(data.getProgress());
			action.setVisibility(View.INVISIBLE);
			action.setImageResource(R.drawable.beep_ver1_file_cancel_button);
			
			if (data.isLoading()) {
				action.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (StringUtils.isNotEmpty(data.getFileName())) {
							// The file name and dialog key together identify the transfer to stop;
							// an empty name makes the click do nothing.
							EncryptedFilesManager.getInstance().stopFileDownload(data.getFileName(), dialogKey);
						}
					}
				});
			} else if (data.isUploading()) {
				action.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (StringUtils.isNotEmpty(data.getFileName())) {
							EncryptedFilesManager.getInstance().stopFileUpload(data.getFileName(), dialogKey);
						}
					}
				});
			} else if (data.isEncrypting()) {
				progress.setVisibility(View.GONE);
				action.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (StringUtils.isNotEmpty(data.getFileName())) {
							// Encryption is cancelled through the same stopFileUpload call as an
							// upload.
							EncryptedFilesManager.getInstance().stopFileUpload(data.getFileName(), dialogKey);
						}
					}
				});
			} else if (data.isDecrypting()) {
				progress.setVisibility(View.GONE);
				action.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (StringUtils.isNotEmpty(data.getFileName())) {
						}
					}
				});
				action.setVisibility(View.INVISIBLE);
			}
		} else {
			// Only the idle path stops the animation here; active states keep the one started by
			// the full bind.
			stopViewAnimation(preview);
			
			setDownloadedFileInformationAndActions(preview, name, progress, action, data, dialogKey);
		}
	}

	/**
	 * Shared idle-state binding: an icon chosen by file extension, a download button only for
	 * files not yet loaded, and no progress bar.
	 */
	private static void setDownloadedFileInformationAndActions(ImageView preview, TextView name, ProgressBar progress, ImageView action, 
			final FileMetaData data, final String dialogKey) {
		preview.setImageResource(SecuredFilesPathHelper.getFileImageIconByType(data.getFileName()));
		preview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (StringUtils.isNotEmpty(data.getFileName())) {
				}
			}
		});
		// A loaded file needs no action, so the button is hidden.
		if (data.isLoaded()) {
			action.setVisibility(View.INVISIBLE);
		} else {
			// Only a file with a link (a received one) can be downloaded.
			action.setVisibility(StringUtils.isNotEmpty(data.getWeblinkToFile()) ? View.VISIBLE : View.INVISIBLE);
			action.setImageResource(R.drawable.beep_ver1_file_download_button_selector);
			action.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (StringUtils.isNotEmpty(data.getFileName())) {
						// Starts the download keyed by file name and dialog key, the same pair the
						// cancel handler in updateFileViewFields passes to stopFileDownload.
						EncryptedFilesManager.getInstance().startFileDownload(data.getFileName(), dialogKey);
					}
				}
			});
		}
		// Progress is removed with GONE for every idle row, whether loaded or not.
		progress.setVisibility(View.GONE);
		
		name.setText(data.getFileName());
	}

	/**
	 * The lint suppression covers setBackground, which is called only when Utils.isJellyBean is
	 * true; other devices use setBackgroundDrawable.
	 */
	@SuppressLint("NewApi")
	private static void stopViewAnimation(final ImageView imageView) {
		if (imageView != null) {
			// The background must be null or an AnimationDrawable; any other drawable makes this
			// cast throw ClassCastException.
			AnimationDrawable loadingAnimation = ((AnimationDrawable) imageView
					.getBackground());
			if (loadingAnimation != null)
				loadingAnimation.stop();
			
			if (Utils.isJellyBean()) {
				imageView.setBackground(null);
			} else {
				imageView.setBackgroundDrawable(null);
			}
		}
	}
	
	/**
	 * Follows the same pattern as the other three set*Animation methods, which differ only in
	 * their ThemeUtils resource. That resource must inflate to an AnimationDrawable for the cast
	 * and start to work.
	 */
	private static void setLoadingAnimation(final ImageView imageView) {
		if (imageView != null) {
			imageView.setBackgroundResource(ThemeUtils.getFileLoadingAnimation());
			AnimationDrawable loadingAnimation = ((AnimationDrawable) imageView
					.getBackground());
			// Starts the frame animation at once. The posted runnable then starts any view
			// Animation attached to the preview through IMplusApp.mHandler, so it runs later
			// rather than inside this call.
			loadingAnimation.start();
			class StartAnimation implements Runnable {
				public void run() {
					Animation anim = imageView.getAnimation();
					if (anim != null)
						anim.start();
				}
			}
			StartAnimation startAnimation = new StartAnimation();
			IMplusApp.mHandler.post(startAnimation);
		}
	}

	private static void setUploadingAnimation(final ImageView imageView) {
		if (imageView != null) {
			imageView.setBackgroundResource(ThemeUtils.getFileUploadingAnimation());
			AnimationDrawable loadingAnimation = ((AnimationDrawable) imageView
					.getBackground());
			loadingAnimation.start();
			class StartAnimation implements Runnable {
				public void run() {
					Animation anim = imageView.getAnimation();
					if (anim != null)
						anim.start();
				}
			}
			StartAnimation startAnimation = new StartAnimation();
			IMplusApp.mHandler.post(startAnimation);
		}
	}

	private static void setDecryptionAnimation(final ImageView imageView) {
		if (imageView != null) {
			imageView.setBackgroundResource(ThemeUtils.getFileDecryptionAnimation());
			AnimationDrawable loadingAnimation = ((AnimationDrawable) imageView
					.getBackground());
			loadingAnimation.start();
			class StartAnimation implements Runnable {
				public void run() {
					Animation anim = imageView.getAnimation();
					if (anim != null)
						anim.start();
				}
			}
			StartAnimation startAnimation = new StartAnimation();
			IMplusApp.mHandler.post(startAnimation);
		}
	}

	private static void setEncryptionAnimation(final ImageView imageView) {
		if (imageView != null) {
			imageView.setBackgroundResource(ThemeUtils.getFileEncryptionAnimation());
			AnimationDrawable loadingAnimation = ((AnimationDrawable) imageView
					.getBackground());
			loadingAnimation.start();
			class StartAnimation implements Runnable {
				public void run() {
					Animation anim = imageView.getAnimation();
					if (anim != null)
						anim.start();
				}
			}
			StartAnimation startAnimation = new StartAnimation();
			IMplusApp.mHandler.post(startAnimation);
		}
	}

}
