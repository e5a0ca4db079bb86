/*
 * Keeps a chat's messages in list order, puts date-separator items between days, and draws each
 * item as a row. add and insert choose where separators go, decide through getShowTime whether a
 * message gets its own row or is glued to the one before it, and move the last-visible flag to the
 * newest shown message. getView picks a row builder by item kind. A hidden follow-on message gets
 * an empty row, and getMessege appends its text to the bubble of the shown message above it. Rows
 * read shared state: the styles loaded by updateStyles, the dialog key, the contact, the search
 * string, and the avatar width measured when a message row is first inflated.
 */
package de.evrizo.im.newvisual.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.secure.files.EncryptedFilesManager;
import de.evrizo.im.media.MediaCache;
import de.evrizo.im.media.MediaData;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.util.ChatMessageLeadingMarginSpan2;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

@SuppressLint("DefaultLocale")
public class ChatMessageAdapter extends ArrayAdapter<Message> {

	/**
	 * Sizes are given in dp and turned into pixels once with the app's screen density, so they are
	 * fixed for the life of the process.
	 */
	private static final int PADDING_LEFT = (int) (5 * IMplusApp.RESDENSITY);
	private static final int LAST_MSG_PADDING_BOTTOM = (int) (12 * IMplusApp.RESDENSITY);
	private static final int GLUING_PADDING_LEFT = (int) (53 * IMplusApp.RESDENSITY);
	/**
	 * Largest gap between two glueable messages that still lets the later one merge without its
	 * own time stamp: 1000 * 60 * 2 = 120000 ms.
	 */
	private static final int GLUING_TIME_LIMIT = 1000 * 60 * 2; // 2min 
	/**
	 * Set once by the static block below. When it is false, updateStyles never turns gluing on and
	 * isGluingEnabled stays at its default of false.
	 */
	private static boolean isLeadingMarginAvailable;
	
	/**
	 * How many messages from the end of the list are compared
	 * with a new message in ChatMessageAdapter.addMessageSafe(Message object)
	 * to avoid duplicate messages
	 */
	public static final int MESSAGES_TO_COMPARE = 40;

	/**
	 * The two view types let the ListView recycle date rows only into date rows. File, voice and
	 * message rows share TYPE_MESSAGE_ITEM, so each builder checks the holder class in the view's
	 * tag before reusing it.
	 */
	private static final int TYPE_DATE_ITEM = 0;
	private static final int TYPE_MESSAGE_ITEM = 1;
	private static final int TYPE_MAX_COUNT = TYPE_MESSAGE_ITEM + 1;
	private LayoutInflater inflater;
	private int incoming_nick_color = 0;
	private int outcoming_nick_color = 0;
	private int system_message_color = 0;
	private int message_color = 0;
	private int date_color = 0;
	private int phone_date_color = 0;
	private int nick_style = 0;
	private int message_style = 0;
	private int time_style = 0;
	/**
	 * When this is true, a head message gets a leading-margin span that wraps its text around the
	 * avatar. When it is false, a fixed left padding is used instead.
	 */
	private boolean isGluingEnabled;
	private boolean showSmiles;
	private int layoutPaddingBottom;
	/**
	 * Avatar width plus its right margin, in pixels. It is measured each time a message row is
	 * inflated and read by the leading-margin span in standartMessage.
	 */
	private int avatarWidth;
	private ChatMessageAdapterListener callback;
	/**
	 * Key of the open dialog. It is used to find the transport for smileys, to tag media previews
	 * and to fill file info. Smiley replacement is skipped while it is empty.
	 */
	private String mDialogKey;
	/**
	 * Read only by isItBeepChat, which decides whether delivery-status icons are shown in full.
	 */
	private ContactListElement cle;
	// search string, stored in lower case
	private String mSearchStringToHighlight;

	static {
		// Probes for the nested LeadingMarginSpan2 class by reflection. Any failure, such as on a
		// platform without it, leaves gluing switched off.
		try {
			Class.forName("android.text.style.LeadingMarginSpan$LeadingMarginSpan2");
			isLeadingMarginAvailable = true;
		} catch (Exception e) {
			isLeadingMarginAvailable = false;
		}
	}

	/**
	 * Theme colours are resolved once, here. Settings-driven styles come from updateStyles, which
	 * can be called again later to pick up changes.
	 */
	public ChatMessageAdapter(Context context, int textViewResourceId, List<Message> objects) {
		super(context, textViewResourceId, objects);
		inflater = ThemeUtils.getInflater(context);
		Resources res = IMplusApp.getInstance().getResources();
		incoming_nick_color = res.getColor(ThemeUtils.getIncomingNickColor());
		outcoming_nick_color = res.getColor(ThemeUtils.getOutgoingNickColor());
		system_message_color = res.getColor(ThemeUtils.getSystemMessageColor());
		message_color = res.getColor(ThemeUtils.getMessageColor());
		phone_date_color = res.getColor(ThemeUtils.getPhoneDateColor());
		date_color = res.getColor(ThemeUtils.getChatDateColor());
		updateStyles();
	}

	public boolean isShowSmiles() {
		return showSmiles;
	}

	/**
	 * Replaces the contact used for the Beep check. Rows built after this call use the new
	 * transport.
	 */
	public void updateCle(ContactListElement newCle) {
		cle = newCle;
	}

	private boolean isItBeepChat() {
		return cle != null && TransportDescriptor.isBeep(cle.getTransport());
	}

	/**
	 * The index must point at an existing item, because getItem(index) is read before anything is
	 * inserted.
	 */
	@Override
	public void insert(final Message object, int index) {
		Message indexMsg = getItem(index);
		// On a different day (and not SYSTEM), a separator is placed at index and the message
		// right after it, under its own day heading.
		if (!indexMsg.getYMDDate().equals(object.getYMDDate()) && object.getType() != Message.SYSTEM) {
			object.setNeedShowTime(true);
			insertDateSeparator(object.getDate(), index);
			super.insert(object, index + 1);
		} else {
			// On the same day, a separator at the target index is stepped over. This keeps the
			// message below its day heading instead of above it.
			if (indexMsg.isDateOnlyMessage()) {
				index++;
			}
			super.insert(object, index);
			// The new message's show-time depends on its new predecessor. The following message's
			// show-time depends on the new message, so both are worked out again.
			if (getCount() > 1) {
				object.setNeedShowTime(getShowTime(index, object));
				if (index + 1 < getCount()) {
					Message nextMsg = getItem(index + 1);
					nextMsg.setNeedShowTime(getShowTime(index + 1, nextMsg));
				}
			} else {
				object.setNeedShowTime(true);
			}
		}

		// continue the processing only if current type of message shows date
		if (!object.isNeedShowTime()) {
			return;
		}

		// Walks from the end to find the message that currently holds the last-visible flag. That
		// message gets the larger bottom padding in getMessageView.
		int prevLastVisibleIndex = -1;
		for (int i = getCount() - 1; i >= 0; i--) {
			Message m = getItem(i);
			if (m.isLastVisibleMsg()) {
				prevLastVisibleIndex = i;
				break;
			}
		}
		// The flag moves only when the new message lands after the current holder. A message
		// inserted earlier in the history leaves the flag where it is.
		if (index > prevLastVisibleIndex) {
			if (prevLastVisibleIndex > -1) {
				getItem(prevLastVisibleIndex).setLastVisibleMsg(false);
			}
			object.setLastVisibleMsg(true);
		}
	}

	/**
	 * A Message built from a timestamp alone serves as the day separator. It is marked as shown,
	 * so getMessege stops merging text when it reaches one.
	 */
	public void insertDateSeparator(final long m_date, final int ind) {
		Message msg = new Message(m_date);
		msg.setNeedShowTime(true);
		super.insert(msg, ind);

	}

	public void addDateSeparator(final long m_date) {
		Message msg = new Message(m_date);
		msg.setNeedShowTime(true);
		super.add(msg);

	}

	/**
	 * Adds the message to the end of the adapter unless it duplicates
	 * one of the last messages
	 * 
	 * @param object to add
	 */
	public void addMessageSafe(final Message object) {
		// Only the last MESSAGES_TO_COMPARE items are searched, so a repeat of an older message is
		// still added.
		boolean duplicate = isThisMessageDuplicate(object);
		if (!duplicate) {
			add(object);
		} else {
			Logger.d("Duplicate message is skiped");
		}
	}

	/**
	 * System message added to the end of adapter
	 * with checking for doubles 
	 * 
	 * @param object to add
	 */
	public void addSystemMsgSafe(final Message object) {
		// The check and the add work exactly as in addMessageSafe, including the 40-item window.
		boolean duplicate = isThisMessageDuplicate(object);
		if (!duplicate) {
			add(object);
		} else {
			Logger.d("Duplicate message is skiped");
		}
	}

	@Override
	public void add(final Message object) {
		// Types SYSTEM to LOCATION_OUTGOING always show their time. They get a separator only when
		// the adapter is empty, and they never take the last-visible flag.
		switch (object.getType()) {
		case Message.SYSTEM:
		case Message.BUY_OTR:
		case Message.FILE_INCOMING:
		case Message.FILE_OUTGOING:
		case Message.VOICE_INCOMING:
		case Message.VOICE_OUTGOING:
		case Message.LOCATION_INCOMING:
		case Message.LOCATION_OUTGOING: {
			// A separator is added here only for the first item. These types never compare days
			// with the item before them.
			if (isEmpty()) {
				addDateSeparator(object.getDate());
			}
			object.setNeedShowTime(true);
			super.add(object);
			break;
		}
		default: {
			// The day is compared with the last item, which may itself be a separator. Either way,
			// a new day gets its own heading before the message.
			if (isEmpty()) {
				addDateSeparator(object.getDate());
			} else {
				Message lastMsg = getItem(getCount() - 1);
				if (!lastMsg.getYMDDate().equals(object.getYMDDate())) {
					addDateSeparator(object.getDate());
				}
			}
			super.add(object);
			// Because an empty adapter first receives a separator, the message is normally at
			// index 1 or later. Its show-time therefore comes from comparison with the item before
			// it.
			if (getCount() > 1) {
				object.setNeedShowTime(getShowTime(getCount() - 1, object));
			} else {
				object.setNeedShowTime(true);
				object.setLastVisibleMsg(true);
				break;
			}

			// continue the processing only if current type of message shows date
			if (!object.isNeedShowTime()) {
				break;
			}

			// Starts one before the new message and clears the first flag it finds, going
			// backwards. It then gives the flag to the new message.
			for (int i = getCount() - 2; i >= 0; i--) {
				Message m = getItem(i);
				if (m.isLastVisibleMsg()) {
					m.setLastVisibleMsg(false);
					break;
				}
			}
			object.setLastVisibleMsg(true);
			break;
		}
		}
	}

	/**
	 * Checks the new message against the last messages in the adapter by
	 * message id and type.
	 * 
	 * @param object
	 *            - Message which need to be added to the adapter
	 * 
	 * @return true if new message is duplicate of one of last X in adapter
	 */
	private boolean isThisMessageDuplicate(final Message object) {
		boolean contains = false;
		// The scan holds the adapter's monitor for its whole length. Other code that synchronizes
		// on the adapter cannot run during it.
		synchronized (this) {
			int lowerIndexToCompare = 0;
			int countOfMessages = getCount();
			// Example: with 100 items, lowerIndexToCompare is 60, so indices 99 down to 60 are
			// checked, which is 40 items. With 30 items, all of them are checked.
			if (countOfMessages > ChatMessageAdapter.MESSAGES_TO_COMPARE) {
				lowerIndexToCompare = countOfMessages - ChatMessageAdapter.MESSAGES_TO_COMPARE;
			}
			Logger.d("Check message " + object + " with last " + (countOfMessages - 1 - lowerIndexToCompare));
			for (int i = countOfMessages - 1; i >= lowerIndexToCompare; i--) {
				Message item = getItem(i);
				// A match needs both an equal msgId and an equal type. StringUtils.equals treats
				// two null ids as equal, so two messages without ids and of the same type also
				// count as duplicates.
				if (item != null && StringUtils.equals(item.getMsgId(), object.getMsgId())) {
					if (item.getType() == object.getType()) {
						contains = true;
						break;
					}
				}
			}
		}

		return contains;
	}

	/**
	 * Provides the view for the item at the given position.
	 * 
	 * @param position
	 *            - position for which needed view
	 * 
	 * @param convertView
	 *            - The old view to reuse, if possible. Note: You should check
	 *            that this view is non-null and of an appropriate type before
	 *            using. If it is not possible to convert this view to display
	 *            the correct data, this method can create a new view.
	 *           
	 * @return A view filled with information from model object
	 * 
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		View view;

		// Dispatch order matters: separators first, then file, then voice. Any other message gets
		// a full row only when it shows its time or carries a preview or rage faces.
		if (position < getCount()) {
			Message item = getItem(position);
			if (item != null && item.isDateOnlyMessage()) {
				view = getDateView(Utils.formatDateOnly(item.getDate()), convertView, parent);
			} else if (item != null && item.isFile()) {
				view = getFileView(item, convertView, parent);
			} else if (item != null && item.isVoice()) {
				view = getVoiceView(item, convertView, parent);
			} else if (item != null
					&& (item.isNeedShowTime() || item.shouldUploadPreview() || item.shouldUploadMediaPreview() || item
							.isContainsRageFaces())) {
				view = getMessageView(position, convertView, item);
			} else {
				// A follow-on message merged into the bubble above gets an empty layout, because
				// getMessege has already put its text there.
				view = inflater.inflate(R.layout.empty, null);
			}
		} else {
			// A position past the end can occur while the list and the ListView are out of step.
			// The recycled view is hidden and returned instead of reading a missing item.
			if (convertView != null) {
				convertView.setVisibility(View.GONE);
			}
			view = (convertView == null) ? inflater.inflate(R.layout.empty, null) : convertView;
		}

		return view;
	}

	@Override
	public int getItemViewType(final int position) {
		// The bounds check keeps getItemViewType safe for positions the ListView asks about
		// outside the current list.
		if (position >= 0 && position < getCount() && getItem(position).isDateOnlyMessage())
			return TYPE_DATE_ITEM;
		return TYPE_MESSAGE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	/**
	 * Example: the previous message is from the same contact at 10:00:00 and this one arrives at
	 * 10:01:00. needGluing is true and the gap is 60000 ms, not above 120000, so the result is
	 * false and the message is merged. At 10:03:00 the gap is 180000 ms, so the result is true.
	 */
	public boolean getShowTime(final int position, final Message message) {
		boolean showTime = true;
		if (position > 0) {
			int prevPosition = position - 1;
			Message previous = getItem(prevPosition);
			showTime = !needGluing(message, previous) || needShowTime(message, previous);
		}
		return showTime;
	}

	public View getDateView(final String date, View convertView, final ViewGroup parent) {
		DateView holder;

		// A recycled view is reused only if its tag is a DateView holder. Otherwise a fresh date
		// layout is inflated.
		if (convertView == null || !(convertView.getTag() instanceof DateView)) {
			convertView = inflater.inflate(R.layout.ver4_chat_date_item, null);
			holder = new DateView();
			holder.dateName = (TextView) convertView.findViewById(R.id.chat_date_name);
			convertView.setTag(holder);
		} else {
			holder = (DateView) convertView.getTag();
		}

		holder.dateName.setTextAppearance(getContext(), message_style);

		// Tablet and phone layouts use different theme colours for the day heading.
		if (IMplusApp.isTabletUI()) {
			holder.dateName.setTextColor(date_color);
		} else {
			holder.dateName.setTextColor(phone_date_color);
		}
		holder.dateName.setText(date);

		convertView.setClickable(false);

		return convertView;
	}

	public View getFileView(final Message message, View convertView, final ViewGroup parent) {
		FileView holder;

		// File and voice rows share this layout and holder, so a recycled file row can be rebound
		// as a voice row, and the other way round.
		if (convertView == null || !(convertView.getTag() instanceof FileView)) {
			convertView = inflater.inflate(R.layout.ver6_chat_file_item, null);
			holder = new FileView();
			holder.dateName = (TextView) convertView.findViewById(R.id.chat_file_name);
			holder.preview = (ImageView) convertView.findViewById(R.id.chat_file_preview);
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.message_avatar);
			holder.nick = (TextView) convertView.findViewById(R.id.message_nick);
			holder.time = (TextView) convertView.findViewById(R.id.message_time);
			holder.statusImage = (ImageView) convertView.findViewById(R.id.message_status_image);
			holder.messageLayout = (RelativeLayout) convertView.findViewById(R.id.message_layout);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.chat_file_progress);
			holder.fileInfoLayoutWithTag = convertView.findViewById(R.id.file_info_layout_with_tag);
			holder.fileActionView = (ImageView) convertView.findViewById(R.id.chat_file_action_button);
			convertView.setTag(holder);
		} else {
			holder = (FileView) convertView.getTag();
		}

		// Outgoing files have their action button made invisible, since the action applies to
		// received files.
		if (message.isIncoming()) {
			holder.messageLayout.setBackgroundResource(ThemeUtils.getChatMessageIncomingSelector());
		} else {
			holder.messageLayout.setBackgroundResource(ThemeUtils.getChatMessageOutgoingSelector());
			holder.fileActionView.setVisibility(ImageView.INVISIBLE);
		}

		holder.dateName.setTextAppearance(getContext(), message_style);
		holder.time.setTextAppearance(getContext(), time_style);
		holder.nick.setTextAppearance(getContext(), nick_style);

		// The reset clears the preview image, progress and action icon left over from the row this
		// view showed before.
		resetAllFileStyle(holder);
		setMessageNickAndTime(message, holder.nick, holder.time);

		holder.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());
		setMessageAvatar(message, holder.avatar);

		int status = message.getMessageStatusEx();

		// The delivery-status icon is updated only in Beep chats.
		if (isItBeepChat()) {
			showAppropriateImageForStatus(holder.statusImage, status);
		}

		// The info area is filled from the original file name, under the current dialog key.
		EncryptedFilesManager.setFileInfo(holder.fileInfoLayoutWithTag, message.getOriginalFileName(), mDialogKey);

		return convertView;
	}

	/**
	 * Builds the row for a voice message in the same way as getFileView, using the same layout,
	 * holder and bindings.
	 */
	public View getVoiceView(final Message message, View convertView, final ViewGroup parent) {
		FileView holder;

		if (convertView == null || !(convertView.getTag() instanceof FileView)) {
			convertView = inflater.inflate(R.layout.ver6_chat_file_item, null);
			holder = new FileView();
			holder.dateName = (TextView) convertView.findViewById(R.id.chat_file_name);
			holder.preview = (ImageView) convertView.findViewById(R.id.chat_file_preview);
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.message_avatar);
			holder.nick = (TextView) convertView.findViewById(R.id.message_nick);
			holder.time = (TextView) convertView.findViewById(R.id.message_time);
			holder.statusImage = (ImageView) convertView.findViewById(R.id.message_status_image);
			holder.messageLayout = (RelativeLayout) convertView.findViewById(R.id.message_layout);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.chat_file_progress);
			holder.fileInfoLayoutWithTag = convertView.findViewById(R.id.file_info_layout_with_tag);
			holder.fileActionView = (ImageView) convertView.findViewById(R.id.chat_file_action_button);
			convertView.setTag(holder);
		} else {
			holder = (FileView) convertView.getTag();
		}

		if (message.isIncoming()) {
			holder.messageLayout.setBackgroundResource(ThemeUtils.getChatMessageIncomingSelector());
		} else {
			holder.messageLayout.setBackgroundResource(ThemeUtils.getChatMessageOutgoingSelector());
			holder.fileActionView.setVisibility(ImageView.INVISIBLE);
		}

		holder.dateName.setTextAppearance(getContext(), message_style);
		holder.time.setTextAppearance(getContext(), time_style);
		holder.nick.setTextAppearance(getContext(), nick_style);

		resetAllFileStyle(holder);
		setMessageNickAndTime(message, holder.nick, holder.time);

		holder.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());
		setMessageAvatar(message, holder.avatar);

		int status = message.getMessageStatusEx();

		if (isItBeepChat()) {
			showAppropriateImageForStatus(holder.statusImage, status);
		}

		EncryptedFilesManager.setFileInfo(holder.fileInfoLayoutWithTag, message.getOriginalFileName(), mDialogKey);

		return convertView;
	}

	/**
	 * Builds a map-style row with avatar, nick, time, optional Beep status icon and the message
	 * text. It uses its own holder type, so a recycled view is only reused if it carries a
	 * LocationView holder.
	 */
	public View getLocationView(final Message message, View convertView, final ViewGroup parent) {
		LocationView holder;

		if (convertView == null || !(convertView.getTag() instanceof LocationView)) {
			convertView = inflater.inflate(R.layout.ver6_chat_map_item, null);
			holder = new LocationView();
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.message_avatar);
			holder.nick = (TextView) convertView.findViewById(R.id.message_nick);
			holder.time = (TextView) convertView.findViewById(R.id.message_time);
			holder.statusImage = (ImageView) convertView.findViewById(R.id.message_status_image);
			holder.messageLayout = (RelativeLayout) convertView.findViewById(R.id.message_layout);
			holder.message = (TextView) convertView.findViewById(R.id.message_text_view);
			convertView.setTag(holder);
		} else {
			holder = (LocationView) convertView.getTag();
		}

		if (message.isIncoming()) {
			holder.messageLayout.setBackgroundResource(ThemeUtils.getChatMessageIncomingSelector());
		} else {
			holder.messageLayout.setBackgroundResource(ThemeUtils.getChatMessageOutgoingSelector());
		}

		holder.time.setTextAppearance(getContext(), time_style);
		holder.nick.setTextAppearance(getContext(), nick_style);
		holder.message.setTextAppearance(getContext(), message_style);

		resetAllStyle(holder);
		setMessageNickAndTime(message, holder.nick, holder.time);

		holder.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());
		setMessageAvatar(message, holder.avatar);

		int status = message.getMessageStatusEx();

		if (isItBeepChat()) {
			showAppropriateImageForStatus(holder.statusImage, status);
		}
		holder.message.setVisibility(View.VISIBLE);
		holder.message.setText(message.getText());
		return convertView;
	}

	private View getMessageView(final int position, View convertView, final Message message) {
		MessageView messageView;

		if (convertView == null || !(convertView.getTag() instanceof MessageView)) {
			// The layout is chosen by Android release and by whether the default language is
			// Arabic. There are separate variants for releases 4.1 and 4.1.1.
			if ("4.1".equals(android.os.Build.VERSION.RELEASE) || "4.1.1".equals(Build.VERSION.RELEASE)) {
				if (StringUtils.equalsIgnoreCase((Locale.getDefault().getLanguage()), "ar")) {
					convertView = inflater.inflate(R.layout.ver4_chat_message_item_os_4_1_1_ar, null);
				} else {
					convertView = inflater.inflate(R.layout.ver4_chat_message_item_os_4_1_1, null);
				}
			} else if (StringUtils.equalsIgnoreCase((Locale.getDefault().getLanguage()), "ar")) {
				convertView = inflater.inflate(R.layout.ver4_chat_message_item_ar, null);
			} else {
				convertView = inflater.inflate(R.layout.ver4_chat_message_item, null);
			}

			messageView = new MessageView();
			messageView.avatar = (CircleImageView) convertView.findViewById(R.id.message_avatar);
			messageView.nick = (TextView) convertView.findViewById(R.id.message_nick);
			messageView.otrIndicator = (ImageView) convertView.findViewById(R.id.message_otr_indicator);
			messageView.otrIndicator.setImageResource(ThemeUtils.getOTRMessageIndicatorIcon());
			messageView.time = (TextView) convertView.findViewById(R.id.message_time);
			messageView.message = (TextView) convertView.findViewById(R.id.message_text_view);
			messageView.gluingTime = (TextView) convertView.findViewById(R.id.gluing_message_time);
			messageView.messageTopPanel = (LinearLayout) convertView.findViewById(R.id.message_top_panel);
			messageView.messageLayout = (RelativeLayout) convertView.findViewById(R.id.message_layout);
			messageView.message_bottom_border = (RelativeLayout) convertView.findViewById(R.id.message_bottom_border);
			messageView.statusImage = (ImageView) convertView.findViewById(R.id.message_status_image);
			messageView.gluintStatusImage = (ImageView) convertView.findViewById(R.id.gluing_message_status_image);
			messageView.preview = (ImageView) convertView.findViewById(R.id.message_content_preview);
			messageView.uploadFileDescription = (TextView) convertView.findViewById(R.id.upload_file_description_view);
			messageView.uploadNotification = (TextView) convertView.findViewById(R.id.upload_notification_view);
			messageView.mediapreview = (LinearLayout) convertView.findViewById(R.id.message_media);

			// The avatar width and its right margin are read from the layout params. avatarWidth
			// is shared by all rows and is refreshed each time a message row is inflated.
			int marginRight = ((RelativeLayout.LayoutParams) messageView.avatar.getLayoutParams()).rightMargin;
			avatarWidth = messageView.avatar.getLayoutParams().width + marginRight;

			convertView.setTag(messageView);
		} else {
			messageView = (MessageView) convertView.getTag();
		}
		// Recycled rows keep the visibility of the message they showed before, so the preview
		// areas are hidden and the text is made visible again before binding.
		messageView.mediapreview.setVisibility(View.GONE);
		messageView.preview.setVisibility(View.GONE);
		messageView.uploadFileDescription.setVisibility(View.GONE);
		messageView.uploadNotification.setVisibility(View.GONE);
		messageView.message.setVisibility(View.VISIBLE);

		messageView.gluingTime.setTextAppearance(getContext(), time_style);
		messageView.time.setTextAppearance(getContext(), time_style);
		messageView.nick.setTextAppearance(getContext(), nick_style);
		messageView.message.setTextAppearance(getContext(), message_style);

		messageView.uploadNotification.setTextAppearance(getContext(), message_style);

		messageView.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());

		if (IMplusApp.isTabletUI()) {
			messageView.message.setLineSpacing(0, (float) 1.1);
		}

		resetAllStyle(messageView);

		if (message != null) {
			// notify the callback every time a message view is built
			if (callback != null) {
				// The listener is told on every bind, not only when a view is first created.
				callback.getViewCalledFor(message);
			}

			convertView.setVisibility(View.VISIBLE);

			// needShowTime is always true here, so a glued row always shows its own time in the
			// gluing time field.
			boolean needShowTime = true;
			boolean gluing = false;
			if (position > 0) {
				int prevPosition = position - 1;
				if (prevPosition >= 0 && prevPosition < getCount()) {
					Message previous = getItem(prevPosition);
					gluing = needGluing(message, previous);
				}
			}

			if (message.isEncrypted()) {
				messageView.otrIndicator.setVisibility(View.VISIBLE);
			} else {
				messageView.otrIndicator.setVisibility(View.GONE);
			}

			switch (message.getType()) {
			case Message.SYSTEM:
				systemMessage(message, messageView);
				break;
			case Message.BUY_OTR:
				configureBuyOTRMessageView(message, messageView, convertView);
				break;
			default: {
				standartMessage(position, message, messageView, gluing, needShowTime);
				break;
			}
			}

			int paddingBottom = layoutPaddingBottom;
			// A glued row has no top padding, so it sits directly under the bubble it continues.
			// The message holding the last-visible flag gets the larger 12 dp bottom padding.
			int paddingTop = gluing ? 0 : layoutPaddingBottom;
			if (message.isLastVisibleMsg()) {
				paddingBottom = LAST_MSG_PADDING_BOTTOM;
			}
			int pLeft = PADDING_LEFT;
			// Tablets drop the bottom border and the left padding.
			if (IMplusApp.isTabletUI()) {
				messageView.message_bottom_border.setVisibility(View.GONE);
				pLeft = 0;
			}

			messageView.messageLayout.setPadding(pLeft, paddingTop, 0, paddingBottom);

			// A glued row has its status icon next to the gluing time rather than in the top
			// panel, which is hidden.
			ImageView im = gluing ? messageView.gluintStatusImage : messageView.statusImage;
			int status = message.getMessageStatusEx();

			if (isItBeepChat()) {
				showAppropriateImageForStatus(im, status);
			} else {
				// Outside Beep chats only MESSAGE_STATUS_SENDING_TO_GATE, MESSAGE_STATUS_FAILED and
				// MESSAGE_STATUS_EXPIRED get an icon. Every other status is drawn as
				// MESSAGE_STATUS_NONE, which hides the image.
				if (status != Message.MESSAGE_STATUS_SENDING_TO_GATE && status != Message.MESSAGE_STATUS_FAILED && status != Message.MESSAGE_STATUS_EXPIRED) {
					showAppropriateImageForStatus(im, Message.MESSAGE_STATUS_NONE);
				} else {
					showAppropriateImageForStatus(im, status);
				}
			}

		} else {
			convertView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Gluing is blocked when either message is a separator, carries a preview, rage faces or
	 * media, or has a failed or expired status. Otherwise both must match on type, sender name and
	 * contact key.
	 */
	private static boolean needGluing(final Message current, final Message previous) {

		// return false what ever values are coming in this cases
		if (previous == null || current == null || previous.isDateOnlyMessage() || current.isDateOnlyMessage()
				|| current.shouldUploadPreview() || previous.shouldUploadPreview() || isBufferMessage(current)
				|| isBufferMessage(previous) || current.isContainsRageFaces() || previous.isContainsRageFaces()
				|| current.shouldUploadMediaPreview() || previous.shouldUploadMediaPreview()) {
			return false;
		}

		boolean equal = current.getType() == previous.getType() && StringUtils.equals(current.getName(), previous.getName())
				&& StringUtils.equals(current.getKey(), previous.getKey());

		return equal;
	}

	private static boolean needShowTime(final Message current, final Message previous) {
		// Failed or expired messages always show their time. Otherwise the time is shown only
		// after a gap of more than 120000 ms.
		return isBufferMessage(current) || current.getDate() - previous.getDate() > GLUING_TIME_LIMIT;
	}

	/**
	 * Statuses MESSAGE_STATUS_FAILED and MESSAGE_STATUS_EXPIRED are the same two that
	 * showAppropriateImageForStatus draws with the error icon.
	 */
	private static boolean isBufferMessage(final Message msg) {
		// The status is read with getMessageStatus, while the row icons are drawn from
		// getMessageStatusEx.
		return msg.getMessageStatus() == Message.MESSAGE_STATUS_FAILED
				|| msg.getMessageStatus() == Message.MESSAGE_STATUS_EXPIRED;
	}

	private void standartMessage(final int position, final Message message, final MessageView messageView,
			final boolean gluing, final boolean needShowTime) {

		// A glued row hides the avatar and the nick-and-time panel. Only the first message of a
		// run shows who sent it.
		if (gluing) {
			messageView.avatar.setVisibility(View.GONE);
			messageView.messageTopPanel.setVisibility(View.GONE);
		} else {

			setMessageAvatar(message, messageView.avatar);
		}

		if (gluing) {
			if (needShowTime) {
				messageView.gluingTime.setVisibility(View.VISIBLE);
				messageView.gluingTime.setText(message.getStringDate());
				if (message.isIncoming()) {
					messageView.gluingTime.setTextColor(incoming_nick_color);
				} else {
					messageView.gluingTime.setTextColor(outcoming_nick_color);
				}
			}
		} else {
			setMessageNickAndTime(message, messageView.nick, messageView.time);
		}

		if (message.isIncoming()) {
			messageView.messageLayout.setBackgroundResource(ThemeUtils.getChatMessageIncomingSelector());
		} else {
			messageView.messageLayout.setBackgroundResource(ThemeUtils.getChatMessageOutgoingSelector());
		}

		if (gluing) {
			messageView.message_bottom_border.setVisibility(View.GONE);
		} else {
			messageView.message_bottom_border.setVisibility(View.VISIBLE);
		}

		String text = "";
		// Each link in the message adds a preview to the media area, keyed by the dialog. The text
		// is built the same way in both branches.
		if (message.shouldUploadMediaPreview()) {
			List<String> urls = message.getLinks();
			for (int i = 0; i < urls.size(); i++) {
				MediaCache.getInstance().setPreviewForMediaInDialog(messageView.mediapreview, urls.get(i), mDialogKey);
			}
			text = getMessege(message, position);
		} else {
			text = getMessege(message, position);
		}

		// Each rage face is loaded as a scaled bitmap into the media area. In the text, the faces
		// are replaced by spaces, and the text view is hidden if nothing is left.
		if (message.isContainsRageFaces()) {
			ArrayList<Integer> rageFaceResIds = (ArrayList<Integer>) SmileysManager.getRageFaceResId(message.getText());
			for (int i = 0; i < rageFaceResIds.size(); i++) {
				MediaData data = new MediaData();
				Integer resId = rageFaceResIds.get(i);
				data.setImage(SmileysManager.loadAndScaleSmileyBitmapByResId(resId));
				MediaCache.getInstance().setPreview(messageView.mediapreview, data);
			}
			text = SmileysManager.replaceRageFaces2Spaces(getMessege(message, position));
			if (StringUtils.isEmpty(text))
				messageView.message.setVisibility(View.GONE);
		}

		// A head row with avatars shown gets a span that indents its first lines by avatarWidth,
		// so the text wraps beside the avatar and then runs below it.
		if (!gluing && isGluingEnabled && SettingsManager.isCompactModeDisabled()) {
			SpannableString ss = new SpannableString(text);
			ss.setSpan(new ChatMessageLeadingMarginSpan2(getMarginLinesCount(), avatarWidth), 0, ss.length(), 0);
			messageView.message.setText(ss);
		} else {
			// With gluing off and avatars shown, the text is indented by 53 dp. In Arabic layouts
			// only glued rows are padded, and on the right side.
			if (!isGluingEnabled && SettingsManager.isCompactModeDisabled()) {
				if (StringUtils.equalsIgnoreCase((Locale.getDefault().getLanguage()), "ar")) {
					if (gluing) {
						messageView.message.setPadding(0, 0, GLUING_PADDING_LEFT, 0);
					}
				} else {
					messageView.message.setPadding(GLUING_PADDING_LEFT, 0, 0, 0);
				}
			}
			messageView.message.setText(text);
		}
		Spannable s = (Spannable) messageView.message.getText();

		// Smiley codes are replaced only when smileys are enabled and the dialog key names a known
		// dialog. That dialog's transport selects the smiley set, and a failure only logs, leaving
		// the text as it was.
		if (showSmiles && StringUtils.isNotEmpty(mDialogKey) && DialogManager.hasDialogByKey(mDialogKey)) {
			try {
				SmileysManager.replaceAllSmileyCodesByImages(s, getContext(), DialogManager
						.getDialogByKey(mDialogKey).getTransport());
			} catch (Exception ex) {
				Logger.e("Insert smile error" + ex);
			}
		}
		// Only the first match is highlighted. It is found in the lowercased text against the
		// already lowercased search string. Example: for "Hello World" and "world", start is 6 and
		// end is 11, so "World" gets a green background and black text.
		if (StringUtils.isNotEmpty(mSearchStringToHighlight)) {
			int startHighlightPosition = text.toLowerCase().indexOf(mSearchStringToHighlight);
			if (startHighlightPosition >= 0) {
				int endHighlightPosition = startHighlightPosition + mSearchStringToHighlight.length();
				if (endHighlightPosition <= text.length()) {
					s.setSpan(new BackgroundColorSpan(0xFF00FF00), startHighlightPosition, endHighlightPosition,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					s.setSpan(new ForegroundColorSpan(0xFF000000), startHighlightPosition, endHighlightPosition,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}

	private void setMessageAvatar(final Message message, final ImageView avatar) {
		// Compact mode hides avatars. Avatars are shown only when isCompactModeDisabled returns
		// true.
		if (!SettingsManager.isCompactModeDisabled()) {
			avatar.setVisibility(View.GONE);
		} else {
			ContactListElement msgCle = IMplusApp.getContactList().get(message.getKey());
			// A sender missing from the contact list gets the default avatar, unless the message
			// is an echo of one of our own messages.
			if (msgCle == null && !message.isItMyEchoMessage()) {
				avatar.setImageDrawable(AvatarManager.AVATAR_DEF);
			} else {
				if (message.isIncoming()) {
					AvatarManager.displayAvatarForContact(msgCle, avatar, this);
				} else {
					// For an outgoing message the account is found either from the echo message's
					// contact key and login, or from the contact's transport and login. If no
					// descriptor is found, the default avatar is used.
					TransportDescriptor tr_desc = null;
					if (message.isItMyEchoMessage()) {
						tr_desc = IMplusApp.getTransport().getDescriptor(
								ContactListElement.getTrFromContactKey(message.getKey()), message.getLogin());
					} else if (msgCle != null) {
						tr_desc = IMplusApp.getTransport().getDescriptor(msgCle.getTransport(), msgCle.getLgn());
					}
					if (tr_desc != null) {
						AvatarManager.displayAvatarForAccount(tr_desc.getLogin(), tr_desc.getTrID(), avatar, this);
					} else {
						avatar.setImageDrawable(AvatarManager.AVATAR_DEF);
					}
				}
			}
		}
	}

	private void setMessageNickAndTime(final Message message, final TextView nick, final TextView time) {
		if (message.isIncoming()) {
			nick.setTextColor(incoming_nick_color);
			time.setTextColor(incoming_nick_color);
			// The nick is the contact-list name when the contact is known, and the name stored in
			// the message otherwise.
			ContactListElement cle = IMplusApp.getContactList().get(message.getKey());
			String actualNick = message.getName();
			if (cle != null) {
				actualNick = cle.getName();
			}
			nick.setText(actualNick);
		} else {
			nick.setTextColor(outcoming_nick_color);
			time.setTextColor(outcoming_nick_color);
			// An outgoing nick falls back to the localized "you" string when no account descriptor
			// matches the message's transport and login.
			String ourNickStr = IMplusApp.getInstance().getString(R.string.you_l);
			TransportDescriptor td = IMplusApp.getTransport().getDescriptor(message.getTr(), message.getLogin());
			if (td != null) {
				ourNickStr = td.getOutgoingMsgAuthorName();
			}
			nick.setText(ourNickStr);
		}
		time.setText(message.getStringDate());
	}

	/**
	 * Number of lines the leading margin covers. It is 2, or 3 when the text-size setting code is
	 * 0, where the smaller text needs more lines to clear the avatar.
	 */
	private int getMarginLinesCount() {
		int defaultMarginLinesCount = 2;
		if (SettingsManager.getMessegeTextSizeCode() == 0) {
			defaultMarginLinesCount++;
		}
		return defaultMarginLinesCount;
	}

	/**
	 * Builds the bubble text from this message plus each following message that gets no row of its
	 * own. Example: if items 6 and 7 are hidden and item 8 shows its time, position 5 yields
	 * "t5\nt6\nt7".
	 */
	private String getMessege(final Message message, final int position) {
		StringBuilder sb = new StringBuilder();
		if (SettingsManager.getBooleanProperty("show_message_id")) {
			sb.append(message.getMsgId());
			sb.append("   ");
		}
		sb.append(message.getText());
		if (position < getCount() - 1) {

			for (int pos = position + 1; pos < getCount(); pos++) {
				Message m = getItem(pos);

				// Stops at the first message that will draw its own row. Separators are marked to
				// show time, so merging also stops at a day boundary.
				if (m.isNeedShowTime() || m.shouldUploadPreview() || m.shouldUploadMediaPreview()
						|| m.isContainsRageFaces()) {
					break;
				}

				sb.append("\n");
				// With the show_message_id setting on, each merged line is prefixed with its id
				// and three spaces, just like the first line.
				if (SettingsManager.getBooleanProperty("show_message_id")) {
					sb.append(m.getMsgId());
					sb.append("   ");
				}
				sb.append(m.getText());
			}
		}
		return sb.toString();
	}

	private void showAppropriateImageForStatus(final ImageView im, final int msgStatus) {
		switch (msgStatus) {
		case Message.MESSAGE_STATUS_UNKNOWN:
		case Message.MESSAGE_STATUS_NONE:
			im.setVisibility(View.GONE);
			break;
		// The sending status shows the theme's animation as the background. Starting the animation
		// is posted to the app handler, so it runs after the current bind has returned.
		case Message.MESSAGE_STATUS_SENDING_TO_GATE: {
			im.setVisibility(View.VISIBLE);
			im.setBackgroundResource(ThemeUtils.getSendingMessageAnimation());

			class StartAnimation implements Runnable {
				public void run() {

					if (im != null) {
						Drawable anim = im.getBackground();
						if (anim != null && anim instanceof AnimationDrawable) {
							((AnimationDrawable) anim).start();
						}
					}
				}
			}

			StartAnimation t = new StartAnimation();
			IMplusApp.mHandler.post(t);
			break;
		}
		// Statuses RECEIVED_ACCEPTED and PUSHED share the half-success icon. DELIVERED has its own
		// success icon.
		case Message.MESSAGE_STATUS_RECEIVED_ACCEPTED:
		case Message.MESSAGE_STATUS_PUSHED: {
			im.setVisibility(View.VISIBLE);
			im.setBackgroundResource(R.drawable.half_success_msg);
			break;
		}
		case Message.MESSAGE_STATUS_FAILED:
		case Message.MESSAGE_STATUS_EXPIRED: {
			im.setVisibility(View.VISIBLE);
			im.setBackgroundResource(R.drawable.error_msg);
			break;
		}
		case Message.MESSAGE_STATUS_DELIVERED: {
			im.setVisibility(View.VISIBLE);
			im.setBackgroundResource(R.drawable.success_msg);
			break;
		}
		// Any status not listed clears the background as well as hiding the view, so a recycled
		// icon does not stay visible.
		default:
			im.setBackgroundResource(0);
			im.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * System notices have no avatar, nick or time, and are drawn in italics in the theme's system
	 * colour. resetAllStyle undoes these changes when the view is reused.
	 */
	private void systemMessage(final Message message, final MessageView messageView) {
		messageView.avatar.setVisibility(View.GONE);
		messageView.nick.setVisibility(View.GONE);
		messageView.time.setVisibility(View.GONE);
		messageView.message.setText(message.getText());
		messageView.message.setTextColor(system_message_color);
		messageView.message.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
	}

	/**
	 * Draws the OTR purchase notice like a system notice and hides the buy button if the layout
	 * contains one.
	 */
	private void configureBuyOTRMessageView(final Message message, final MessageView messageView, final View view) {
		messageView.avatar.setVisibility(View.GONE);
		messageView.nick.setVisibility(View.GONE);
		messageView.time.setVisibility(View.GONE);
		messageView.message.setText(message.getText());
		messageView.message.setTextColor(system_message_color);
		Button buyOTRButton = (Button) view.findViewById(R.id.buy_otr_message_button);
		if (buyOTRButton != null) {
			buyOTRButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Puts back every field that the system, glued or preview branches may have changed on this
	 * recycled view. Old media preview children are removed so they do not build up across binds.
	 */
	private void resetAllStyle(final MessageView messageView) {
		messageView.avatar.setVisibility(View.VISIBLE);
		messageView.nick.setVisibility(View.VISIBLE);
		messageView.time.setVisibility(View.VISIBLE);
		messageView.messageTopPanel.setVisibility(View.VISIBLE);
		messageView.message.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		messageView.message.setPadding(0, 0, 0, 0);
		messageView.message.setTextColor(message_color);
		messageView.gluingTime.setVisibility(View.GONE);
		messageView.gluintStatusImage.setVisibility(View.GONE);
		messageView.messageLayout.setPadding(PADDING_LEFT, 0, 0, 0);
		messageView.preview.setVisibility(View.GONE);

		messageView.mediapreview.removeAllViews();
		messageView.mediapreview.setVisibility(View.GONE);
	}

	/**
	 * Puts back the visibility, padding, typeface and colour that a recycled location row may
	 * still carry from the message it showed before.
	 */
	private void resetAllStyle(final LocationView messageView) {
		messageView.avatar.setVisibility(View.VISIBLE);
		messageView.nick.setVisibility(View.VISIBLE);
		messageView.time.setVisibility(View.VISIBLE);
		messageView.messageLayout.setPadding(PADDING_LEFT, 0, 0, 0);
		messageView.message.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		messageView.message.setPadding(0, 0, 0, 0);
		messageView.message.setTextColor(message_color);
	}

	/**
	 * Puts back the avatar, nick and time visibility and the layout padding, and clears the
	 * preview, progress and action icon left in a recycled file row.
	 */
	private void resetAllFileStyle(final FileView messageView) {
		messageView.avatar.setVisibility(View.VISIBLE);
		messageView.nick.setVisibility(View.VISIBLE);
		messageView.time.setVisibility(View.VISIBLE);
		messageView.messageLayout.setPadding(PADDING_LEFT, 0, 0, 0);
		messageView.preview.setImageDrawable(null);
		messageView.progress.setProgress(0);
		messageView.fileActionView.setImageDrawable(null);
	}

	/**
	 * The listener receives getViewCalledFor for every message row that is bound.
	 */
	public void setCallback(final ChatMessageAdapterListener callback) {
		this.callback = callback;
	}

	/**
	 * Holds the views found once when a message row is inflated, so a recycled row does not have
	 * to look them up again.
	 */
	private static class MessageView {
		CircleImageView avatar;
		TextView nick;
		ImageView otrIndicator;
		TextView time;
		TextView message;
		TextView gluingTime;
		LinearLayout messageTopPanel;
		RelativeLayout messageLayout;
		RelativeLayout message_bottom_border;
		ImageView statusImage;
		ImageView gluintStatusImage;
		ImageView preview;
		TextView uploadFileDescription;
		TextView uploadNotification;
		LinearLayout mediapreview;
	}

	private static class DateView {
		TextView dateName;
	}

	/**
	 * Shared by file and voice rows. Both builders fill the same fields from the same layout.
	 */
	private static class FileView {
		TextView dateName;
		ImageView preview;
		CircleImageView avatar;
		TextView nick;
		TextView time;
		ImageView statusImage;
		RelativeLayout messageLayout;
		ProgressBar progress;
		View fileInfoLayoutWithTag;

		public ImageView fileActionView;

		public TextView message;
	}

	/**
	 * Holds the views of a map-style row. The holder type lets a recycled view be matched to
	 * getLocationView.
	 */
	private static class LocationView {
		CircleImageView avatar;
		TextView nick;
		TextView time;
		ImageView statusImage;
		RelativeLayout messageLayout;
		public TextView message;
	}

	/**
	 * Reloads text styles, smiley display, row padding and the gluing flag from settings. The
	 * bottom padding setting is in dp and is multiplied by the screen density.
	 */
	public void updateStyles() {
		nick_style = SettingsManager.getNickStyle();
		message_style = SettingsManager.getMessageStyle();
		time_style = SettingsManager.getTimeStyle();
		showSmiles = SettingsManager.needShowSmiles();
		layoutPaddingBottom = (int) (SettingsManager.getPaddingMessageStyle() * IMplusApp.RESDENSITY);
		if (isLeadingMarginAvailable) {
			isGluingEnabled = SettingsManager.isGluingEnabled();
		}
	}

	/**
	 * Set's current dialog key for smile handler
	 */
	public void setDialogKey(final String akey) {
		// The key is stored for later binds. Rows already drawn keep their old smileys and
		// previews until they are bound again.
		mDialogKey = akey;
	}

	/**
	 * Set's current dialog search string. If not empty, its first occurrence
	 * in a message will be highlighted
	 */
	@SuppressLint("DefaultLocale")
	public void setSearchPhraze(final String phrase) {
		// The phrase must not be null. It is stored lowercased so standartMessage can match it
		// without regard to case, and an empty phrase turns highlighting off.
		mSearchStringToHighlight = phrase.toLowerCase();
	}

}
