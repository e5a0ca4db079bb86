/*
 * Maps the app's saved theme choice to Android style, color, drawable and animation resource IDs.
 * init reads the integer stored under "activity_theme" through SettingsManager into the static
 * sTheme, passing THEME_DEFAULT as the fallback. Every public method other than init then switches
 * on that cached value. So init has to run before the lookups, and a changed setting is seen only
 * after init runs again. Codes outside the named constants land in each switch's default branch,
 * which mostly repeats the THEME_DEFAULT choice. Some lookups also check IMplusApp.isGoogleTV to
 * pick a TV variant, and a few set the theme on an Activity directly instead of returning an ID.
 */
package de.evrizo.im.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

/**
 * All members are static and the only state is sTheme, so one theme choice applies to every caller
 * in the process at once.
 */
public class ThemeUtils {

	/**
	 * Java zero-initialises this field, and zero equals THEME_DEFAULT, so lookups made before init
	 * get the default-theme resources rather than failing.
	 */
	private static int sTheme;

	/**
	 * These are the codes expected in the "activity_theme" setting. init does not range-check the
	 * stored value, so for example a stored 7 is kept as is and takes the default branch
	 * everywhere.
	 */
	public static final int THEME_DEFAULT = 0;
	public static final int THEME_BLACK = 1;
	public static final int THEME_BEEP = 2;

	/**
	 * Returns the value cached by the last init call, not a fresh read of the setting.
	 */
	public static int getTheme() {
		return sTheme;
	}

	/**
	 * Nothing else writes sTheme, so after the user changes the theme setting this must be called
	 * again before new screens are built. Otherwise they keep the old resources.
	 */
	public static void init() {
		sTheme = SettingsManager.getIntProperty("activity_theme", THEME_DEFAULT);
	}

	/**
	 * Activity.setTheme only affects views inflated afterwards, so this belongs in onCreate before
	 * setContentView. Activities that were already created keep their old theme.
	 */
	public static void onActivityCreateSetTheme(Activity activity) {
		switch (sTheme) {
		// THEME_DEFAULT and every unrecognised code share this branch. For example, sTheme 5 on a
		// TV build selects IMplusTV, and on other builds IMplus.
		case THEME_DEFAULT:
		default: {
			activity.setTheme(IMplusApp.isGoogleTV ? R.style.IMplusTV : R.style.IMplus);
			break;
		}
		case THEME_BLACK: {
			activity.setTheme(R.style.IMplusBlack);
			break;
		}
		case THEME_BEEP: {
			activity.setTheme(R.style.IMplusBeep);
			break;
		}
		}
	}
	
	/**
	 * Parses a ColorStateList from an XML color resource and sets it as the text color, so the
	 * text color follows view states such as pressed or selected instead of being a single value.
	 */
	public static void setServicesTextColor(TextView groupName) {
		
		Resources res = IMplusApp.getInstance().getResources();
		XmlResourceParser xpp = null;
		try {
			// THEME_BEEP has no case here, so like any unknown code it uses the default list.
			switch ( sTheme ){
			case THEME_DEFAULT:
			default:
				xpp	= res.getXml( R.color.ver4_transport_color );
				break;
			case THEME_BLACK:
				xpp	= res.getXml( R.color.ver4_transport_color_black );
				break;
				}
			// A failure in getXml or in parsing is caught below and logged, and the TextView keeps
			// whatever text color it had.
			ColorStateList list = ColorStateList.createFromXml( res, xpp );
			groupName.setTextColor( list );
		}
		catch( Exception ex ) {
			Logger.e("Can't set color to services list");
		}
		finally {
			// The parser holds an open XML block, so it is closed in finally on both paths. The
			// null check covers getXml throwing before xpp was assigned.
			if ( xpp != null ) {
				xpp.close();
			}
		}
	}

	/**
	 * Wraps mContext in a ContextThemeWrapper carrying the chosen style, so layouts inflated
	 * through the result resolve theme attributes from that style even if mContext has a different
	 * theme. Each call builds a new wrapper.
	 */
	public static LayoutInflater getInflater(final Context mContext) {
		Context wrappedContext;
		switch (sTheme) {
		case THEME_DEFAULT: {
			wrappedContext = new ContextThemeWrapper(mContext, (IMplusApp.isGoogleTV ? R.style.IMplusTV : R.style.IMplus));
			break;
		}
		case THEME_BLACK: {
			wrappedContext = new ContextThemeWrapper(mContext, (IMplusApp.isGoogleTV ? R.style.IMplusTV : R.style.IMplusBlack));
			break;
		}
		case THEME_BEEP: {
			wrappedContext = new ContextThemeWrapper(mContext, R.style.IMplusBeep);
			break;
		}
		default:
		{
			wrappedContext = new ContextThemeWrapper(mContext, (IMplusApp.isGoogleTV ? R.style.IMplusTV : R.style.IMplus));
			break;
		}
		}
		// The inflater is requested from the wrapper rather than from mContext; that is what binds
		// it to the wrapper's theme.
		return (LayoutInflater) wrappedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Like most getters in this class, this returns a resource ID rather than a resolved color, so
	 * the caller must resolve it through Resources or a view setter. THEME_BEEP takes the default
	 * branch.
	 */
	public static int getAccountListSelectorActive() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.color.ver4_account_label_active_list_selector;
		}
		case THEME_BLACK: {
			return R.color.ver4_account_label_active_list_selector_black;
		}
		default: {
			return R.color.ver4_account_label_active_list_selector;
		}
		}
	}

	/**
	 * Same mapping scheme as the active selector: black variant only for THEME_BLACK, the plain
	 * selector for every other code.
	 */
	public static int getAccountListSelectorUnactive() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.color.ver4_account_label_unactive_list_selector;
		}
		case THEME_BLACK: {
			return R.color.ver4_account_label_unactive_list_selector_black;
		}
		default: {
			return R.color.ver4_account_label_unactive_list_selector;
		}
		}
	}
	
	/**
	 * The audio-recording icon is white for THEME_DEFAULT, THEME_BEEP and unknown codes, and black
	 * only for THEME_BLACK.
	 */
	public static int getUploadFile_AudioResourceId(){
		switch (sTheme) {
		case THEME_DEFAULT: 
		{			
			return R.drawable.sound_rec_white;
		}
		case THEME_BLACK: 
		{
				return R.drawable.sound_rec_black;
		}
		default: {
			return R.drawable.sound_rec_white;
		}
		}
	}

	/**
	 * Disabled-label selector; THEME_BLACK is the only code with its own variant.
	 */
	public static int getAccountListSelectorDisabled() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.color.ver4_account_item_label_disabled_selector;
		}
		case THEME_BLACK: {
			return R.color.ver4_account_item_label_disabled_selector_black;
		}
		default: {
			return R.color.ver4_account_item_label_disabled_selector;
		}
		}
	}

	/**
	 * Background for a disabled account row; every code except THEME_BLACK gets the plain
	 * drawable.
	 */
	public static int getAccountDisabledBackground() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.ver4_account_disabled;
		}
		case THEME_BLACK: {
			return R.drawable.ver4_account_disabled_black;
		}
		default: {
			return R.drawable.ver4_account_disabled;
		}
		}
	}

	/**
	 * Unlike the ID getters, this resolves the color and wraps it in a new ColorDrawable on every
	 * call, so the result can be set directly as a list divider. Callers should not expect the
	 * same instance twice.
	 */
	public static Drawable getDelimiterForContacts() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return new ColorDrawable(IMplusApp.getInstance().getResources().getColor(R.color.contactdelimiter));
		}
		case THEME_BLACK: {
			return new ColorDrawable(IMplusApp.getInstance().getResources().getColor(R.color.chats_divider_bl));
		}
		default: {
			return new ColorDrawable(IMplusApp.getInstance().getResources().getColor(R.color.contactdelimiter));
		}
		}
	}

	/**
	 * The tab selectors are among the few lookups with a THEME_BEEP case. This getter and the next
	 * three follow the same three-way mapping, with unknown codes getting the default drawable.
	 */
	public static int getFirstTabSelector() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.ver4_tab_first_selector;
		}
		case THEME_BLACK: {
			return R.drawable.ver4_tab_first_selector_black;
		}
		case THEME_BEEP: {
			return R.drawable.beep_ver1_tab_first_selector;
		}
		default: {
			return R.drawable.ver4_tab_first_selector;
					}
		}
	}

	public static int getSecondTabSelector() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.ver6_smiles_middle_tab_selector;
		}
		case THEME_BLACK: {
			return R.drawable.ver6_smiles_middle_tab_selector_black;
		}
		case THEME_BEEP: {
			return R.drawable.beep_ver1_smiles_middle_tab_selector;
		}
		default: {
			return R.drawable.ver6_smiles_middle_tab_selector;
		}
		}
	}

	public static int getThirdTabSelector() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.ver4_tab_third_selector;
		}
		case THEME_BLACK: {
			return R.drawable.ver4_tab_third_selector_black;
		}
		case THEME_BEEP: {
			return R.drawable.beep_ver1_tab_third_selector;
		}
		default: {
			return R.drawable.ver4_tab_third_selector;
		}
		}
	}

	public static int getTabSelector() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.ver4_tab_drawable;
		}
		case THEME_BLACK: {
			return R.drawable.ver4_tab_drawable_black;
		}
		case THEME_BEEP: {
			return R.drawable.beep_ver1_tab_drawable;
		}
		default: {
			return R.drawable.ver4_tab_drawable;
		}
		}
	}

	/**
	 * Only the default and unknown-code branches consult isGoogleTV; the black and beep bubbles
	 * are the same on TV and other builds.
	 */
	public static int getChatMessageOutgoingSelector() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return (IMplusApp.isGoogleTV ? R.drawable.ver4_chat_bg_outgoing_selector_google_tv : R.drawable.ver4_chat_bg_outgoing_selector);
		}
		case THEME_BLACK: {
			return R.drawable.ver4_chat_bg_outgoing_selector_black;
		}
		case THEME_BEEP: {
			return R.drawable.beep_ver1_chat_bg_outgoing_selector;
		}
		default: {
			return (IMplusApp.isGoogleTV ? R.drawable.ver4_chat_bg_outgoing_selector_google_tv : R.drawable.ver4_chat_bg_outgoing_selector);
		}
		}
	}

	/**
	 * Mirrors the outgoing selector. Any change to one bubble mapping usually needs the matching
	 * change here so both sides of a chat stay consistent.
	 */
	public static int getChatMessageIncomingSelector() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return (IMplusApp.isGoogleTV ? R.drawable.ver4_chat_bg_incoming_selector_google_tv : R.drawable.ver4_chat_bg_incoming_selector);
		}
		case THEME_BLACK: {
			return R.drawable.ver4_chat_bg_incoming_selector_black;
		}
		case THEME_BEEP: {
			return R.drawable.beep_ver1_chat_bg_incoming_selector;
		}
		default: {
			return (IMplusApp.isGoogleTV ? R.drawable.ver4_chat_bg_incoming_selector_google_tv : R.drawable.ver4_chat_bg_incoming_selector);
		}
		}
	}

	/**
	 * Nick colors have a THEME_BEEP case, but the message body color below does not, so in the
	 * beep theme the nick uses beep colors while the text uses the default one.
	 */
	public static int getIncomingNickColor() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.color.message_nick_incoming;
		}
		case THEME_BLACK: {
			return R.color.message_nick_incoming_bl;
		}
		case THEME_BEEP: {
			return R.color.beep_message_nick_incoming;
		}
		default: {
			return R.color.message_nick_incoming;
		}
		}
	}

	/**
	 * Outgoing counterpart of getIncomingNickColor, with the same three themed variants and the
	 * same default fallback.
	 */
	public static int getOutgoingNickColor() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.color.message_nick_outcoming;
		}
		case THEME_BLACK: {
			return R.color.message_nick_outcoming_bl;
		}
		case THEME_BEEP: {
			return R.color.beep_message_nick_outcoming;
		}
		default: {
			return R.color.message_nick_outcoming;
		}
		}
	}

	public static int getMessageColor() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.color.message_text;
		}
		case THEME_BLACK: {
			return R.color.message_text_bl;
		}
		default: {
			return R.color.message_text;
		}
		}
	}

	/**
	 * System-message text color; THEME_BEEP and unknown codes use the default color.
	 */
	public static int getSystemMessageColor() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.color.message_text_system;
		}
		case THEME_BLACK: {
			return R.color.message_text_system_bl;
		}
		default: {
			return R.color.message_text_system;
		}
		}
	}

	/**
	 * This and getDefaultBigAvatar give each of the three named themes its own placeholder.
	 * Unknown codes get the plain no_avatar drawable.
	 */
	public static int getDefaultAvatar() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.no_avatar;
		}
		case THEME_BLACK: {
			return R.drawable.no_avatar_black;
		}
		case THEME_BEEP: {
			return R.drawable.beep_no_avatar;
		}
		default: {
			return R.drawable.no_avatar;
		}
		}
	}

	public static int getDefaultBigAvatar() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.no_avatar_big;
		}
		case THEME_BLACK: {
			return R.drawable.no_avatar_big_black;
		}
		case THEME_BEEP: {
			return R.drawable.beep_no_avatar_big;
		}
		default: {
			return R.drawable.no_avatar_big;
		}
		}
	}
	
	/**
	 * Every branch returns the same drawable, so the result does not depend on sTheme.
	 */
	public static int getDefaultBlockedAvatar() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.blocked_avatar;
		}
		case THEME_BLACK: {
			return R.drawable.blocked_avatar;
		}
		default: {
			return R.drawable.blocked_avatar;
		}
		}
	}

	/**
	 * Returns a style ID, not a drawable. Only THEME_BLACK gets the dark dialog; THEME_DEFAULT,
	 * THEME_BEEP and unknown codes all get CustomWhiteDialog.
	 */
	public static int getDialogStyle() {
		switch (sTheme) {
		case THEME_BLACK: {
			return R.style.CustomBlackDialog;
		}
		default: {
			return R.style.CustomWhiteDialog;
		}
		}
	}

	/**
	 * Two independent choices are made here: Utils.isGreaterHoneyComb() picks Holo or custom
	 * dialog styles, and the theme picks dark or light. For example, black on a newer platform
	 * gives HoloDarkDialog. As with any setTheme call, it must come before the content view is
	 * set.
	 */
	public static void setSmilesDialogTheme(Activity activity) {
		switch (sTheme) {
		case THEME_BLACK: {
			activity.setTheme(Utils.isGreaterHoneyComb() ? R.style.HoloDarkDialog : R.style.CustomDarkDialog);
			break;
		}
		default: {
			activity.setTheme(Utils.isGreaterHoneyComb() ? R.style.HoloLightDialog : R.style.CustomLightDialog);
		}
		}
	}

	public static int getStatusListSelector() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.ver4_status_list_selector;
		}
		case THEME_BLACK: {
			return R.drawable.ver4_status_list_selector_black;
		}
		default: {
			return R.drawable.ver4_status_list_selector;
		}
		}
	}

	/**
	 * THEME_BLACK has no case here, so it receives the same typing_anim as the default theme.
	 */
	public static int getTypingAnimation() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.typing_anim;
		}
		case THEME_BEEP: {
			return R.drawable.beep_typing_anim;
		}
		default: {
			return R.drawable.typing_anim;
		}
		}
	}

	/**
	 * Returns a color resource ID. The black theme uses form_color_bl, and every other code uses
	 * plain black.
	 */
	public static int getCommonColor() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.color.black;
		}
		case THEME_BLACK: {
			return R.color.form_color_bl;
		}
		default: {
			return R.color.black;
		}
		}
	}

	/**
	 * The flag selects the shadowed variant. For example, THEME_BLACK with isChatOpened true gives
	 * status_panel_selector_shadow_black, and with false gives status_panel_selector_black. The
	 * tablet getters that follow use the same pattern.
	 */
	public static int getStatusPanelTabletSelector(boolean isChatOpened) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return isChatOpened ? R.drawable.status_panel_selector_shadow : R.drawable.status_panel_selector;
		}
		case THEME_BLACK: {
			return isChatOpened ? R.drawable.status_panel_selector_shadow_black : R.drawable.status_panel_selector_black;
		}
		default: {
			return isChatOpened ? R.drawable.status_panel_selector_shadow : R.drawable.status_panel_selector;
		}
		}
	}

	public static int getTabletContactStaticSelector(boolean isChatOpened) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return isChatOpened ? R.drawable.contact_selected_bg_sh : R.drawable.contact_selected_bg;
		}
		case THEME_BLACK: {
			return isChatOpened ? R.drawable.contact_selected_bg_sh_black : R.drawable.contact_selected_bg_black;
		}
		default: {
			return isChatOpened ? R.drawable.contact_selected_bg_sh : R.drawable.contact_selected_bg;
		}
		}
	}

	public static int getTabletContactSelector(boolean isChatOpened) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return isChatOpened ? R.drawable.ver5_contact_list_selector_sh : R.drawable.ver5_contact_list_selector;
		}
		case THEME_BLACK: {
			return isChatOpened ? R.drawable.ver5_contact_list_selector_sh_black : R.drawable.ver5_contact_list_selector_black;
		}
		default: {
			return isChatOpened ? R.drawable.ver5_contact_list_selector_sh : R.drawable.ver5_contact_list_selector;
		}
		}
	}

	/**
	 * Group-row selector for tablets; same shadowed or plain choice keyed on isChatOpened, with
	 * black variants only for THEME_BLACK.
	 */
	public static int getTabletGroupSelector(boolean isChatOpened) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return isChatOpened ? R.drawable.ver6_groups_selector_sh : R.drawable.ver6_groups_selector;
		}
		case THEME_BLACK: {
			return isChatOpened ? R.drawable.ver6_groups_selector_sh_black : R.drawable.ver6_groups_selector_black;
		}
		default: {
			return isChatOpened ? R.drawable.ver6_groups_selector_sh : R.drawable.ver6_groups_selector;
		}
		}
	}

	/**
	 * Works as a two-level lookup. The outer switch picks the light or black icon set, and the
	 * inner switch maps the transport character to that set's offline icon. '4' and 'V' share one
	 * icon, and any unlisted character, in either set, returns status_bar_auth_request.
	 */
	public static int getTransportOfflineIcon(char tr) {
		switch (sTheme) {
		// Placing default beside THEME_DEFAULT sends THEME_BEEP and unknown codes to the light
		// set. Every inner branch returns, so control never falls through into the THEME_BLACK
		// case below.
		case THEME_DEFAULT:
		default: {
			switch (tr) {
			case 'I': {
				return R.drawable.icq_off;
			}
			case 'Y': {
				return R.drawable.yahoo_off;
			}
			case 'M': {
				return R.drawable.msn_off;
			}
			case 'B': {
				return R.drawable.beep_off;
			}
			case 'G': {
				return R.drawable.gtalk_off;
			}
			case 'K': {
				return R.drawable.skype_off;
			}
			case 'A': {
				return R.drawable.aim_off;
			}
			case 'F': {
				return R.drawable.facebook_off;
			}
			case 'S': {
				return R.drawable.sicher_off;
			}
			case 'J': {
				return R.drawable.jabber_off;
			}
			case '1': {
				return R.drawable.gadu_gadu_off;
			}
			case '3': {
				return R.drawable.mig33_off;
			}
			case '4':
			case 'V': {
				return R.drawable.vk_off;
			}
			case 'D': {
				return R.drawable.renren_off;
			}
			case 'O': {
				return R.drawable.ok_off;
			}
			case 'R': {
				return R.drawable.mail_ru_off;
			}
			case 'P': {
				return R.drawable.myspace_off;
			}
			case '8': {
				return R.drawable.mamba_off;
			}
			case '9': {
				return R.drawable.meinvz_off;
			}
			case 'H': {
				return R.drawable.fetion_off;
			}
			case 'X': {
				return R.drawable.yandex_off;
			}
			case 'U': {
				return R.drawable.weibo_off;
			}
			default: {
				return R.drawable.status_bar_auth_request;
			}
			}
		}
		// Black-set counterpart of the table above. When a transport character is added, it needs
		// an entry in both inner switches, or one theme will show the auth-request icon for it.
		case THEME_BLACK: {
			switch (tr) {
			case 'I': {
				return R.drawable.icq_off_black;
			}
			case 'Y': {
				return R.drawable.yahoo_off_black;
			}
			case 'M': {
				return R.drawable.msn_off_black;
			}
			case 'B': {
				return R.drawable.beep_off_black;
			}
			case 'G': {
				return R.drawable.gtalk_off_black;
			}
			case 'K': {
				return R.drawable.skype_off_black;
			}
			case 'A': {
				return R.drawable.aim_off_black;
			}
			case 'F': {
				return R.drawable.facebook_off_black;
			}
			case 'S': {
				return R.drawable.sicher_off;
			}
			case 'J': {
				return R.drawable.jabber_off_black;
			}
			case '1': {
				return R.drawable.gadu_gadu_off_black;
			}
			case '3': {
				return R.drawable.mig33_off_black;
			}
			case '4':
			case 'V': {
				return R.drawable.vk_off_black;
			}
			case 'D': {
				return R.drawable.renren_off_black;
			}
			case 'O': {
				return R.drawable.ok_off_black;
			}
			case 'R': {
				return R.drawable.mail_ru_off_black;
			}
			case 'P': {
				return R.drawable.myspace_off_black;
			}
			case '8': {
				return R.drawable.mamba_off_black;
			}
			case '9': {
				return R.drawable.meinvz_off_black;
			}
			case 'H': {
				return R.drawable.fetion_off_black;
			}
			case 'X': {
				return R.drawable.yandex_off_black;
			}
			case 'U': {
				return R.drawable.weibo_off_black;
			}
			default: {
				return R.drawable.status_bar_auth_request;
			}
			}
		}
		}
	}

	/**
	 * Accounts-screen version of onActivityCreateSetTheme, with the same ordering requirement.
	 * Here the default and unknown branches check isGoogleTV, while THEME_BLACK always uses
	 * AccountsIMplusBlack.
	 */
	public static void onActivityCreateSetAccountsTheme(Activity activity) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			activity.setTheme(IMplusApp.isGoogleTV ? R.style.AccountsIMplusTV : R.style.AccountsIMplus);
			break;
		}
		case THEME_BLACK: {
			activity.setTheme(R.style.AccountsIMplusBlack);
			break;
		}
		default: {
			activity.setTheme(IMplusApp.isGoogleTV ? R.style.AccountsIMplusTV : R.style.AccountsIMplus);
			break;
		}
		}
	}

	/**
	 * Delegates to one of two private tables. Both map the same status codes and differ only in
	 * the drawable family, so a new code must be added to both.
	 */
	public static int getStatusImage(int iconToSignOnIntoId) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return getStatusImageIm(iconToSignOnIntoId);
		}
		case THEME_BLACK: {
			return getStatusImageBlack(iconToSignOnIntoId);
		}
		default: {
			return getStatusImageIm(iconToSignOnIntoId);
		}
		}
	}

	/**
	 * Codes 1, 2, 3, 5 and 7 each have their own drawable. Every other int, including 0, 4, 6 and
	 * negatives, returns the offline drawable; for example, status 4 gives R.drawable.offline.
	 */
	private static int getStatusImageIm(int status) {
		switch (status) {
		case 1: {
			return R.drawable.online;
		}
		case 2: {
			return R.drawable.away;
		}
		case 3: {
			return R.drawable.dnd;
		}
		case 5: {
			return R.drawable.invisible;
		}
		case 7: {
			return R.drawable.location;
		}
		default: {
			return R.drawable.offline;
		}
		}
	}

	/**
	 * Same code set as getStatusImageIm with black drawables; the default branch likewise returns
	 * offline_black for any unlisted code.
	 */
	private static int getStatusImageBlack(int status) {
		switch (status) {
		case 1: {
			return R.drawable.online_black;
		}
		case 2: {
			return R.drawable.away_black;
		}
		case 3: {
			return R.drawable.dnd_black;
		}
		case 5: {
			return R.drawable.invisible_black;
		}
		case 7: {
			return R.drawable.location_black;
		}
		default: {
			return R.drawable.offline_black;
		}
		}
	}

	/**
	 * All three branches return the same pair, so only isGroupOpened affects the result.
	 */
	public static int getGroupArrow(boolean isGroupOpened) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return isGroupOpened ? R.drawable.arrow_opened_black : R.drawable.arrow_closed_black;
		}
		case THEME_BLACK: {
			return isGroupOpened ? R.drawable.arrow_opened_black : R.drawable.arrow_closed_black;
		}
		default: {
			return isGroupOpened ? R.drawable.arrow_opened_black : R.drawable.arrow_closed_black;
		}
		}
	}

	/**
	 * In the light and unknown branches, isGoogleTV matters only when a chat is open. For example,
	 * a TV build with isChatOpened false still gets contacts_background_empty, and with true gets
	 * contacts_background_google_tv.
	 */
	public static int getTabletContactsBackground(boolean isChatOpened) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			if (IMplusApp.isGoogleTV) {
				return isChatOpened ? R.drawable.contacts_background_google_tv : R.drawable.contacts_background_empty;
			} else {
				return isChatOpened ? R.drawable.contacts_background : R.drawable.contacts_background_empty;
			}
		}
		case THEME_BLACK: {
			return isChatOpened ? R.drawable.contacts_background_black : R.drawable.contacts_background_empty_black;
		}
		default: {
			if (IMplusApp.isGoogleTV) {
				return isChatOpened ? R.drawable.contacts_background_google_tv : R.drawable.contacts_background_empty;
			} else {
				return isChatOpened ? R.drawable.contacts_background : R.drawable.contacts_background_empty;
			}
		}
		}
	}

	/**
	 * Selects the light or black conference-icon table. Neither private table has a default label;
	 * unmatched characters leave the switch and reach the return that follows it.
	 */
	public static int getConferenceAvatarByTransport(char tr) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return getConferenceIconIm(tr);
		}
		case THEME_BLACK: {
			return getConferenceIconBlack(tr);
		}
		default: {
			return getConferenceIconIm(tr);
		}
		}
	}

	/**
	 * Characters without a case exit the switch without returning and reach the final return. For
	 * example, 'F' yields status_bar_auth_request, as it does in the black table.
	 */
	private static int getConferenceIconIm(char tr) {
		switch (tr) {
		case 'I': {
			return R.drawable.group_chat_icq;
		}
		case 'Y': {
			return R.drawable.group_chat_yahoo;
		}
		case 'M': {
			return R.drawable.group_chat_msn;
		}
		case 'X': {
			return R.drawable.group_chat_yandex;
		}
		case 'S': {
			return R.drawable.group_chat_beep;
		}
		case 'G': {
			return R.drawable.group_chat_gtalk;
		}
		case 'K': {
			return R.drawable.group_chat_skype;
		}
		case 'A': {
			return R.drawable.group_chat_aim;
		}
		case 'J': {
			return R.drawable.group_chat_jabber;
		}
		}
		return R.drawable.status_bar_auth_request;
	}

	private static int getConferenceIconBlack(char tr) {
		switch (tr) {
		case 'I': {
			return R.drawable.group_chat_icq_black;
		}
		case 'Y': {
			return R.drawable.group_chat_yahoo_black;
		}
		case 'M': {
			return R.drawable.group_chat_msn_black;
		}
		case 'G': {
			return R.drawable.group_chat_gtalk_black;
		}
		case 'X': {
			return R.drawable.group_chat_yandex_black;
		}
		case 'S': {
			return R.drawable.group_chat_skype_black;
		}
		case 'K': {
			return R.drawable.group_chat_skype_black;
		}
		case 'A': {
			return R.drawable.group_chat_aim_black;
		}
		case 'J': {
			return R.drawable.group_chat_jabber_black;
		}
		}
		return R.drawable.status_bar_auth_request;
	}

	public static int getContactOfflineStatusImage() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.cl_offline;
		}
		case THEME_BLACK: {
			return R.drawable.cl_offline_black;
		}
		default: {
			return R.drawable.cl_offline;
		}
		}
	}

	/**
	 * Bottom-button strip background for tablets, shadowed when a chat is open; black variants
	 * only for THEME_BLACK.
	 */
	public static int getTabletBottomButtonsBackground(boolean isChatOpened) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return isChatOpened ? R.drawable.bottom_buttons_background_sh : R.drawable.bottom_buttons_background;
		}
		case THEME_BLACK: {
			return isChatOpened ? R.drawable.bottom_buttons_background_sh_black : R.drawable.bottom_buttons_background_black;
		}
		default: {
			return isChatOpened ? R.drawable.bottom_buttons_background_sh : R.drawable.bottom_buttons_background;
		}
		}

	}

	/**
	 * isPressed selects the pressed drawable. THEME_BLACK has its own pair, and every other code
	 * uses the light pair.
	 */
	public static int getTabletBottomButton(boolean isPressed) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return isPressed ? R.drawable.btn_default_holo_light_pressed : R.drawable.btn_default_holo_light;
		}
		case THEME_BLACK: {
			return isPressed ? R.drawable.btn_default_holo_light_pressed_black : R.drawable.btn_default_holo_light_black;
		}
		default: {
			return isPressed ? R.drawable.btn_default_holo_light_pressed : R.drawable.btn_default_holo_light;
		}
		}
	}

	public static int getChatDateColor() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.color.chat_date_text;
		}
		case THEME_BLACK: {
			return R.color.tablet_date_text_bl;
		}
		default: {
			return R.color.chat_date_text;
		}
		}
	}

	/**
	 * The flag picks between two states of the panel icon. In the light theme, true gives beep_onl
	 * and false gives beep_off; in the black theme they are beep_signed_black and
	 * beep_unsigned_black.
	 */
	public static int getTransportBeepPanelIcon(boolean isChatOpened) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return isChatOpened ? R.drawable.beep_onl : R.drawable.beep_off;
		}
		case THEME_BLACK: {
			return isChatOpened ? R.drawable.beep_signed_black : R.drawable.beep_unsigned_black;
		}
		default: {
			return isChatOpened ? R.drawable.beep_onl : R.drawable.beep_off;
		}
		}
	}

	/**
	 * Every branch returns the same pair, so only isFavorite changes the result; the same holds
	 * for the big variant below.
	 */
	public static int getContactFavoriteStar(boolean isFavorite) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return isFavorite ? R.drawable.user_favorite_black : R.drawable.user_favorite_disabled_black;
		}
		case THEME_BLACK: {
			return isFavorite ? R.drawable.user_favorite_black : R.drawable.user_favorite_disabled_black;
		}
		default: {
			return isFavorite ? R.drawable.user_favorite_black : R.drawable.user_favorite_disabled_black;
		}
		}
	}

	public static int getContactFavoriteStarBig(boolean isFavorite) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return isFavorite ? R.drawable.user_favorite_big_black : R.drawable.user_favorite_disabled_big_black;
		}
		case THEME_BLACK: {
			return isFavorite ? R.drawable.user_favorite_big_black : R.drawable.user_favorite_disabled_big_black;
		}
		default: {
			return isFavorite ? R.drawable.user_favorite_big_black : R.drawable.user_favorite_disabled_big_black;
		}
		}
	}

	public static int getPhoneDateColor() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.color.message_text;
		}
		case THEME_BLACK: {
			return R.color.date_text_bl;
		}
		default: {
			return R.color.white;
		}
		}
	}

	/**
	 * Color resource ID for the active status label; black for every code except THEME_BLACK.
	 */
	public static int getActiveStatusColor() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.color.black;
		}
		case THEME_BLACK: {
			return R.color.active_status_bl;
		}
		default: {
			return R.color.black;
		}
		}
	}

	public static int getUnactiveStatusColor() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.color.ver4_template_item_text;
		}
		case THEME_BLACK: {
			return R.color.ver4_template_item_text_black;
		}
		default: {
			return R.color.ver4_template_item_text;
		}
		}
	}

	/**
	 * Highlight color ID: green_hl for THEME_BLACK and blue for all other codes.
	 */
	public static int getHighLigtColor() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.color.blue;
		}
		case THEME_BLACK: {
			return R.color.green_hl;
		}
		default: {
			return R.color.blue;
		}
		}
	}

	/**
	 * Returns a color resource ID. getWhatsNewTextColor and getHoneyCombTabTextColor below make
	 * the same black or white choice but return resolved color ints.
	 */
	public static int getGeneralTextColor() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.color.black;
		}
		case THEME_BLACK: {
			return R.color.white;
		}
		default: {
			return R.color.black;
		}
		}
	}

	public static void onActivityCreateSetSettingsTheme(Activity activity) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			activity.setTheme(R.style.IMplusSettingsTheme);
			break;
		}
		case THEME_BLACK: {
			break;
		}
		}
	}

	/**
	 * Resolves the color through the application's Resources, so the int can go straight into
	 * setTextColor without another lookup.
	 */
	public static int getWhatsNewTextColor() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return IMplusApp.getInstance().getResources().getColor(R.color.black);
		}
		case THEME_BLACK: {
			return IMplusApp.getInstance().getResources().getColor(R.color.white);
		}
		default: {
			return IMplusApp.getInstance().getResources().getColor(R.color.black);
		}
		}
	}

	/**
	 * Returns a two-character prefix, a symbol followed by a space, for the light and black
	 * themes, and an empty string for THEME_BEEP and unknown codes, so callers can prepend it in
	 * every case.
	 */
	public static String getPointer() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return "\u25CF ";
		}
		case THEME_BLACK: {
			return "\u25CB ";
		}
		default: {
			return "";
		}
		}
	}

	/**
	 * Placeholder shown when an image fails to load; white for all codes except THEME_BLACK.
	 */
	public static int getMediaImageFailed() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.image_img_white;
		}
		case THEME_BLACK: {
			return R.drawable.image_img_black;
		}
		default: {
			return R.drawable.image_img_white;
		}
		}
	}

	public static int getMediaVideoFailed() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.video_img_white;
		}
		case THEME_BLACK: {
			return R.drawable.video_img_black;
		}
		default: {
			return R.drawable.video_img_white;
		}
		}
	}

	/**
	 * Blank placeholder shown while media loads, following the same white or black split as the
	 * failed-media getters.
	 */
	public static int getMediaLoading() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.blank_img_white;
		}
		case THEME_BLACK: {
			return R.drawable.blank_img_black;
		}
		default: {
			return R.drawable.blank_img_white;
		}
		}
	}

	public static int getOTRTextfieldIndicatorIcon() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.textfield_otr_white;
		}
		case THEME_BLACK: {
			return R.drawable.textfield_otr_black;
		}
		case THEME_BEEP: {
			return R.drawable.textfield_otr_beep;
		}
		default: {
			return R.drawable.textfield_otr_beep;
		}
		}
	}

	/**
	 * Timestamp OTR icon; only THEME_BLACK gets the black drawable.
	 */
	public static int getOTRMessageIndicatorIcon() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.timestamp_otr_white;
		}
		case THEME_BLACK: {
			return R.drawable.timestamp_otr_black;
		}
		default: {
			return R.drawable.timestamp_otr_white;
		}
		}
	}

	/**
	 * There is no default label here; unmatched codes drop out of the switch to the final return,
	 * which has the same effect as a default branch. getRageButton, getSmileButton and
	 * getItemInShopButton use the same shape.
	 */
	public static int getHoneyCombTabTextColor() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return IMplusApp.getInstance().getResources().getColor(R.color.black);
		}
		case THEME_BLACK: {
			return IMplusApp.getInstance().getResources().getColor(R.color.white);
		}
		}
		return IMplusApp.getInstance().getResources().getColor(R.color.black);
	}

	public static int getRageButton() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.newdialog_rage_btn;
		}
		case THEME_BLACK: {
			return R.drawable.newdialog_rage_btn_black;
		}
		}
		return R.drawable.newdialog_rage_btn;
	}

	public static int getSmileButton() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.newdialog_smiles_btn;
		}
		case THEME_BLACK: {
			return R.drawable.newdialog_smiles_btn_black;
		}
		// getSmileButton is the only one of these button getters with a THEME_BEEP case.
		case THEME_BEEP: {
			return R.drawable.beep_newdialog_smiles_btn;
		}
		}
		return R.drawable.newdialog_smiles_btn;
	}

	public static int getItemInShopButton() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.drawable.ver6_iap_gray_button;
		}
		case THEME_BLACK: {
			return R.drawable.ver6_iap_gray_button_black;
		}
		}
		return R.drawable.ver6_iap_gray_button;
	}

	/**
	 * The caller passes both IDs, black first. Only THEME_BLACK returns blackResId; THEME_DEFAULT,
	 * THEME_BEEP and unknown codes return whiteResId.
	 */
	public static int getOfflineContactsButton(int blackResId, int whiteResId) {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return whiteResId;
		}
		case THEME_BLACK: {
			return blackResId;
		}
		}
		return whiteResId;
	}

	/**
	 * Returns an animation resource ID. THEME_BLACK has no case and gets the default
	 * message_is_sending animation.
	 */
	public static int getSendingMessageAnimation() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.anim.message_is_sending;
		}
		case THEME_BEEP: {
			return R.anim.beep_message_is_sending;
		}
		default: {
			return R.anim.message_is_sending;
		}
		}

	}

	/**
	 * Every branch returns the same animation. This getter and the next three are therefore
	 * independent of sTheme, although they keep the switch shape.
	 */
	public static int getFileLoadingAnimation() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.anim.file_loading_animation;
		}
		case THEME_BEEP: {
			return R.anim.file_loading_animation;
		}
		default: {
			return R.anim.file_loading_animation;
		}
		}
	}

	public static int getFileUploadingAnimation() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.anim.file_uploading_animation;
		}
		case THEME_BEEP: {
			return R.anim.file_uploading_animation;
		}
		default: {
			return R.anim.file_uploading_animation;
		}
		}
	}

	public static int getFileEncryptionAnimation() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.anim.file_encryption_animation;
		}
		case THEME_BEEP: {
			return R.anim.file_encryption_animation;
		}
		default: {
			return R.anim.file_encryption_animation;
		}
		}
	}

	public static int getFileDecryptionAnimation() {
		switch (sTheme) {
		case THEME_DEFAULT: {
			return R.anim.file_decryption_animation;
		}
		case THEME_BEEP: {
			return R.anim.file_decryption_animation;
		}
		default: {
			return R.anim.file_decryption_animation;
		}
		}
	}

}
