/*
 * Builds, for the device's country, two ordered lists of messaging-service entries (a primary and
 * a secondary grid), and converts fixed dip sizes into pixel sizes for laying those grids out.
 * Each list getter first resolves a two-letter country code from the app's country setting, then
 * SIM, then network, then a stored code, then the default locale, and may ask the IP-to-location
 * manager to refresh on the way. The code is then matched to a pair of builder methods, and each
 * builder calls the add helpers in display order. Every helper turns a service char, a label
 * string id and an icon id into one entry. The class keeps no instance state: settings, telephony,
 * the active activity and the app context are read afresh through static accessors on every call.
 */
package de.evrizo.im.util.managers;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

import de.evrizo.im.ads.LocationConfig;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.ConnectivityReceiver;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.util.TelephonyManagerAssistant;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.iptolocation.IpToLocationManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Every public method re-resolves its inputs on each call, so two calls can return lists for
 * different countries if the settings or SIM change in between.
 */
public class TransportsListManager {

	/**
	 * Dip sizes for the grids; the getters below turn them into pixels with the screen density,
	 * for example 60 dip at density 1.5 gives 90 px.
	 */
	private static final int TOP_GRID_ELEMENT_ICON_DIP		 = 60;
	private static final int BOTTOM_GRID_ELEMENT_ICON_DIP	 = 40;
	private static final int TOP_GRID_SPACING				 = 0;
	private static final int BOTTOM_GRID_SPACING			 = 10;
	private static final int TOP_GRID_PADDING				 = 36;
	private static final int BOTTOM_GRID_PADDING			 = 30;
	private static final int TABLE_UI_GRID_PADDING			 = 8;

	/**
	 * ISO-style two-letter codes, matched case-insensitively, so a lowercase code such as "br"
	 * from telephony selects the same branch.
	 */
	private static final String BRAZIL_COUNTRY_CODE = "BR";
	private static final String COLOMBIA_COUNTRY_CODE = "CO";
	private static final String ENGLAND_COUNTRY_CODE = "GB";
	private static final String GERMANY_COUNTRY_CODE = "DE";
	private static final String INDIA_COUNTRY_CODE = "IN";
	private static final String INDONESIA_COUNTRY_CODE = "ID";
	private static final String MEXICO_COUNTRY_CODE = "MX";
	private static final String POLAND_COUNTRY_CODE = "PL";
	private static final String RUSSIA_COUNTRY_CODE = "RU";
	private static final String SAUDIARABIA_COUNTRY_CODE = "SA";
	private static final String SYRIA_COUNTRY_CODE = "SY";
	private static final String THAILAND_COUNTRY_CODE = "TH";
	private static final String UKRAINE_COUNTRY_CODE = "UA";
	private static final String US_COUNTRY_CODE = "US";

	/**
	 * Equals 3,600,000 ms; a stored device location older than this makes updateIP2LocationData
	 * request a reload.
	 */
	private static final long VALID_DEVICE_LOCATION_TIMESTAMP = 1 * 60 * 60 * 1000;// timestamp validation for ip2location data. 1 hour
	/**
	 * Passed unchanged to IpToLocationManager.loadFromIPToLocation; how it is applied is decided
	 * there.
	 */
	private static final long REQUEST_IP2LOCATION_INTERVAL = 1 * 60 * 60 * 1000;// interval between last device location and next update request. 1 hour

	/**
	 * Method responses for retrieving current country code. Returns app selected country, for 'auto' detection returns sim card country or network
	 * country if sim card is empty. If sim card country and network country are empty method gets the stored current country code, and falls back
	 * to the default locale country if that is empty too.
	 * 
	 * @return current country code 2-sybmols format
	 */
	private String retrieveCountryCode() {
		// Any stored value other than "auto" is returned unchecked, so a selected "de" goes
		// straight to the Germany branch and an unknown code falls to the default lists.
		String countryCode = SettingsManager.getStringProperty("SELECTED_COUNTRY", "auto");
		boolean isAutoDetect = StringUtils.equals(countryCode, "auto");

		if (isAutoDetect) {
			// The SIM country wins over the network country; the network is only asked when the
			// SIM gives null or "".
			TelephonyManagerAssistant telephonyManagerAssistant = IMplusApp.getTelephonyManagerAssistant();

			// With no assistant available, the telephony step is skipped and the stored code is
			// tried next.
			if(telephonyManagerAssistant != null) {
				countryCode = telephonyManagerAssistant.getSimCountryCode();
				if(StringUtils.isEmpty(countryCode)) {
					countryCode = telephonyManagerAssistant.getDeviceNetworkCountryIso();
				}
			}

			// The stored CURRENT_COUNTRY_CODE is read only when telephony gave nothing, so a SIM
			// country always takes precedence over it.
			if(StringUtils.isEmpty(countryCode)) {
				countryCode = SettingsManager.getStringProperty("CURRENT_COUNTRY_CODE", StringUtils.EMPTY);
				if(StringUtils.isEmpty(countryCode)) {
					// The refresh is started before the locale fallback, but nothing it yields
					// feeds this call's return value; the locale country is returned either way.
					updateIP2LocationData();
					// Locale.getCountry() can be "" for a locale with only a language, which the
					// dispatchers treat like any unmatched code and so use the default lists.
					countryCode = Locale.getDefault().getCountry();
				}
			}
		}

		// Can return null or "" only from the telephony or locale path; both match no country
		// constant.
		return countryCode;
	}

	/**
	 * Method start request to ip2location service for receiving location of current device. Request starts if wifi connection
	 * available, location is valid and  last results of location discovery are not actual.
	 */
	private void updateIP2LocationData() {
		// Off Wi-Fi nothing happens, so a mobile-data-only device never triggers the lookup from
		// here.
		boolean wifiConnectionEnabled = ConnectivityReceiver.isWifiConnection();

		if(wifiConnectionEnabled) {
			IpToLocationManager ipToLocationManager = IpToLocationManager.getInstance();
			LocationConfig currentLocationConfig = ipToLocationManager.getDeviceLocation();

			// With no stored location at all, no reload is requested; only an existing but aged
			// location leads to one.
			boolean isValidLocation = (currentLocationConfig != null) && (currentLocationConfig.getLocation() != null);

			if(isValidLocation) {
				long currentTime = System.currentTimeMillis();
				// True when the location is older than the limit: a location stamped 5,400,000 ms
				// ago gives 5,400,000 > 3,600,000, so a reload is requested, while one 1,000,000
				// ms old does not.
				boolean validTime = (currentTime - currentLocationConfig.getLocation().getTime()) > VALID_DEVICE_LOCATION_TIMESTAMP;
				if(validTime) {
					ipToLocationManager.loadFromIPToLocation(REQUEST_IP2LOCATION_INTERVAL);
				}
			}
		}
	}

	/**
	 * The import entry is shown when either helper says so; the activity is only handed to the
	 * second check.
	 */
	private boolean isShowImport(Activity activity) {
		boolean isAuthorisedUserOrNative = Utils.isShowDeviceImport();
		boolean isImportSupportedByLite = Utils.isShowLiteImport(activity);
		
		return isAuthorisedUserOrNative || isImportSupportedByLite;
	}

	/**
	 * Returns a new list on each call; the entries are built from scratch, so callers may modify
	 * the list without affecting later calls.
	 */
	public ArrayList<SimpleIconifiedText> getCountryPrimaryTransportsAdapter() {
		ArrayList<SimpleIconifiedText> primaryTransports = null;
		String countryCode = retrieveCountryCode();

		// First match wins; the order of the branches does not matter because the codes are
		// distinct.
		if (StringUtils.equalsIgnoreCase(countryCode, US_COUNTRY_CODE)) {
			primaryTransports = initUsaPrimaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, RUSSIA_COUNTRY_CODE) || StringUtils.equalsIgnoreCase(countryCode, UKRAINE_COUNTRY_CODE)) {	
			primaryTransports = initRussiaPrimaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, GERMANY_COUNTRY_CODE)) {
			primaryTransports = initGermanyPrimaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, SAUDIARABIA_COUNTRY_CODE)) {
			primaryTransports = initSaudiarabiaPrimaryTransports();
		}  else if (StringUtils.equalsIgnoreCase(countryCode, BRAZIL_COUNTRY_CODE)) {
			primaryTransports = initBrazilPrimaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, ENGLAND_COUNTRY_CODE)) {
			primaryTransports = initEnglandPrimaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, INDIA_COUNTRY_CODE)) {
			primaryTransports = initIndiaPrimaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, INDONESIA_COUNTRY_CODE)) {
			primaryTransports = initIndonesiaPrimaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, MEXICO_COUNTRY_CODE)) {
			primaryTransports = initMexicoPrimaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, SYRIA_COUNTRY_CODE)) {
			primaryTransports = initSyriaPrimaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, THAILAND_COUNTRY_CODE)) {
			primaryTransports = initThailandPrimaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, COLOMBIA_COUNTRY_CODE)) {
			primaryTransports = initColombiaPrimaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, POLAND_COUNTRY_CODE)) {
			primaryTransports = initPolandPrimaryTransports();
		} else {
			primaryTransports = initDefaultPrimaryTransports();
		}

		// Checked after the country list is built so the import entry can be placed ahead of every
		// transport.
		if(isShowImport(IMplusApp.getActiveActivity())) {
			// The '?' char and ACTION_SHOW_IMPORT_ACCOUNTS mark this entry as the import action
			// rather than a transport. It has no icon.
			SimpleIconifiedText importSIT = new SimpleIconifiedText(IMplusApp.getInstance().getApplicationContext().getApplicationContext().getString(R.string.import_accounts), '?', null,
					null);
			// The action flag, not the label, is what distinguishes this entry from a transport;
			// it has no icon, so code that draws icons must allow a null image.
			importSIT.setAction(SimpleIconifiedText.ACTION_SHOW_IMPORT_ACCOUNTS);
			// Inserted at index 0, which shifts every transport one position; with the default
			// list the first service moves from index 0 to 1 and the size grows from 6 to 7.
			primaryTransports.add(0, importSIT);
		}
		return primaryTransports;
	}

	/**
	 * Uses the same country resolution and branch order as the primary getter, so both grids
	 * always come from the same builder pair within one resolution; unlike the primary list, this
	 * one never gets the import entry.
	 */
	public ArrayList<SimpleIconifiedText> getCountrySecondaryTransportsAdapter() {
		ArrayList<SimpleIconifiedText> primaryTransports = null;
		String countryCode = retrieveCountryCode();

		if (StringUtils.equalsIgnoreCase(countryCode, US_COUNTRY_CODE)) {
			primaryTransports = initUsaSecondaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, RUSSIA_COUNTRY_CODE) || StringUtils.equalsIgnoreCase(countryCode, UKRAINE_COUNTRY_CODE)) {	
			primaryTransports = initRussiaSecondaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, GERMANY_COUNTRY_CODE)) {
			primaryTransports = initGermanySecondaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, SAUDIARABIA_COUNTRY_CODE)) {
			primaryTransports = initSaudiarabiaSecondaryTransports();
		}  else if (StringUtils.equalsIgnoreCase(countryCode, BRAZIL_COUNTRY_CODE)) {
			primaryTransports = initBrazilSecondaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, ENGLAND_COUNTRY_CODE)) {
			primaryTransports = initEnglandSecondaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, INDIA_COUNTRY_CODE)) {
			primaryTransports = initIndiaSecondaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, INDONESIA_COUNTRY_CODE)) {
			primaryTransports = initIndonesiaSecondaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, MEXICO_COUNTRY_CODE)) {
			primaryTransports = initMexicoSecondaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, SYRIA_COUNTRY_CODE)) {
			primaryTransports = initSyriaSecondaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, THAILAND_COUNTRY_CODE)) {
			primaryTransports = initThailandSecondaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, COLOMBIA_COUNTRY_CODE)) {
			primaryTransports = initColombiaSecondaryTransports();
		} else if (StringUtils.equalsIgnoreCase(countryCode, POLAND_COUNTRY_CODE)) {
			primaryTransports = initPolandSecondaryTransports();
		} else {
			primaryTransports = initDefaultSecondaryTransports();
		}
		return primaryTransports;
	}


	/**
	 * Icon width only; callers add padding to get the full column width.
	 */
	private int getColumnSize(boolean isTopGrid) {
		Context context = IMplusApp.getInstance().getApplicationContext().getApplicationContext();
		float value = isTopGrid ? TOP_GRID_ELEMENT_ICON_DIP : BOTTOM_GRID_ELEMENT_ICON_DIP;
		// The cast truncates, so 60 dip at density 1.33 gives 79.8 px, which becomes 79.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}

	public int getSpacing(boolean isTopGrid) {
		Context context = IMplusApp.getInstance().getApplicationContext().getApplicationContext();
		float value = isTopGrid ? TOP_GRID_SPACING : BOTTOM_GRID_SPACING;
		// The pixel value is truncated first and then halved by the shift: 10 dip at density 2.0
		// gives 20 px and a result of 10, while the top grid's 0 dip always gives 0.
		return ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics())) >> 1;
	}

	public int getPadding(boolean isTopGrid) {
		Context context = IMplusApp.getInstance().getApplicationContext().getApplicationContext();
		float value = isTopGrid ? TOP_GRID_PADDING : BOTTOM_GRID_PADDING;
		// Truncated like the column size, so 36 dip at density 1.5 gives 54 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}

	public int getTopGridColumnSize() {
		// Icon plus padding: at density 1.5, 90 + 54 = 144 px.
		return getColumnSize(true) + getPadding(true);
	}

	public int getBottomGridColumnSize() {
		// At density 1.5, 40 dip and 30 dip give 60 + 45 = 105 px.
		return getColumnSize(false) + getPadding(false);
	}

	public int getTabletUIPadding() {
		Context context = IMplusApp.getInstance().getApplicationContext().getApplicationContext();
		// 8 dip, so 12 px at density 1.5.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TABLE_UI_GRID_PADDING, context.getResources().getDisplayMetrics());
	}

	public int getTabletUIGridColumnSize() {
		// Uses the top-grid icon size with the tablet padding instead: at density 1.5, 90 + 12 =
		// 102 px.
		return getColumnSize(true) + getTabletUIPadding();
	}

	/**
	 * The label is resolved from the string resource when the entry is built, so a list built
	 * before a locale change keeps the old text; the third constructor argument is always null
	 * here.
	 */
	private SimpleIconifiedText createSimpleIconifiedText(char trID, int descrID, int imageID) {
		Context context = IMplusApp.getInstance().getApplicationContext();
		return new SimpleIconifiedText(context.getString(descrID), trID, null, ResourceManager.getImageById(imageID));
	}

	/**
	 * The call order is the display order. For every country, the primary and secondary builders
	 * together add each of the 19 service helpers exactly once, so moving a service into one list
	 * means removing it from the other.
	 */
	private ArrayList<SimpleIconifiedText> initBrazilPrimaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addMSNService(transports);
		addFacebookService(transports);
		addGTalkService(transports);
		addSkypeServiceIfNeeded(transports);
		addYahooService(transports);
		// Every primary builder ends with this call, which adds nothing, so the visible primary
		// list ends with the entry added just before it.
		addBeepServiceIfNeeded(transports);

		return transports;
	}

	/**
	 * Brazil's 5 primary and 14 secondary entries together cover all 19 services.
	 */
	private ArrayList<SimpleIconifiedText> initBrazilSecondaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addJabberService(transports);
		addICQService(transports);
		addAOLService(transports);
		addMailruService(transports);
		addVKontakteService(transports);
		addWeiboService(transports);
		addYandexService(transports);
		addMig33Service(transports);
		addRenRenService(transports);
		addMambaService(transports);
		addOdnoklasnikiService(transports);
		addFetionServices(transports);
		addMeinvzService(transports);
		addGGSerivce(transports);

		return transports;
	}

	/**
	 * Colombia's primary set and order are the same as Brazil's.
	 */
	private ArrayList<SimpleIconifiedText> initColombiaPrimaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addMSNService(transports);
		addFacebookService(transports);
		addGTalkService(transports);
		addSkypeServiceIfNeeded(transports);
		addYahooService(transports);
		addBeepServiceIfNeeded(transports);

		return transports;
	}

	/**
	 * Colombia's set is the same as Brazil's secondary list, in a different order.
	 */
	private ArrayList<SimpleIconifiedText> initColombiaSecondaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addJabberService(transports);
		addAOLService(transports);
		addICQService(transports);
		addMig33Service(transports);
		addMailruService(transports);
		addVKontakteService(transports);
		addRenRenService(transports);
		addYandexService(transports);
		addMambaService(transports);
		addWeiboService(transports);
		addOdnoklasnikiService(transports);
		addFetionServices(transports);
		addMeinvzService(transports);
		addGGSerivce(transports);

		return transports;
	}

	/**
	 * England takes 6 primary services, with ICQ among them, which moves it out of the secondary
	 * list.
	 */
	private ArrayList<SimpleIconifiedText> initEnglandPrimaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addMSNService(transports);
		addFacebookService(transports);
		addSkypeServiceIfNeeded(transports);
		addGTalkService(transports);
		addYahooService(transports);
		addICQService(transports);
		addBeepServiceIfNeeded(transports);

		return transports;
	}

	/**
	 * England's 13 remaining services, starting with AOL.
	 */
	private ArrayList<SimpleIconifiedText> initEnglandSecondaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addAOLService(transports);
		addJabberService(transports);
		addVKontakteService(transports);
		addMailruService(transports);
		addYandexService(transports);
		addWeiboService(transports);
		addRenRenService(transports);
		addOdnoklasnikiService(transports);
		addMig33Service(transports);
		addMambaService(transports);
		addFetionServices(transports);
		addMeinvzService(transports);
		addGGSerivce(transports);

		return transports;
	}

	/**
	 * Germany puts ICQ first and includes Meinvz in the primary grid, giving 7 primary entries.
	 */
	private ArrayList<SimpleIconifiedText> initGermanyPrimaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addICQService(transports);
		addFacebookService(transports);
		addMSNService(transports);
		addSkypeServiceIfNeeded(transports);
		addGTalkService(transports);
		addYahooService(transports);
		addMeinvzService(transports);
		addBeepServiceIfNeeded(transports);

		return transports;
	}

	/**
	 * Germany's 12 remaining services; Meinvz is absent here because it is in the primary list.
	 */
	private ArrayList<SimpleIconifiedText> initGermanySecondaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addJabberService(transports);
		addAOLService(transports);
		addVKontakteService(transports);
		addMailruService(transports);
		addOdnoklasnikiService(transports);
		addWeiboService(transports);
		addRenRenService(transports);
		addYandexService(transports);
		addMig33Service(transports);
		addMambaService(transports);
		addFetionServices(transports);
		addGGSerivce(transports);

		return transports;
	}

	/**
	 * India leads with Facebook and GTalk and has 5 primary entries.
	 */
	private ArrayList<SimpleIconifiedText> initIndiaPrimaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addFacebookService(transports);
		addGTalkService(transports);
		addYahooService(transports);
		addMSNService(transports);
		addSkypeServiceIfNeeded(transports);
		addBeepServiceIfNeeded(transports);

		return transports;
	}

	/**
	 * India's 14 remaining services, starting with Jabber.
	 */
	private ArrayList<SimpleIconifiedText> initIndiaSecondaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addJabberService(transports);
		addAOLService(transports);
		addICQService(transports);
		addVKontakteService(transports);
		addMailruService(transports);
		addOdnoklasnikiService(transports);
		addMig33Service(transports);
		addYandexService(transports);
		addWeiboService(transports);
		addRenRenService(transports);
		addMambaService(transports);
		addFetionServices(transports);
		addMeinvzService(transports);
		addGGSerivce(transports);

		return transports;
	}

	/**
	 * Indonesia has 6 primary entries and includes Mig33 in them.
	 */
	private ArrayList<SimpleIconifiedText> initIndonesiaPrimaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addFacebookService(transports);
		addYahooService(transports);
		addGTalkService(transports);
		addMSNService(transports);
		addSkypeServiceIfNeeded(transports);
		addMig33Service(transports);
		addBeepServiceIfNeeded(transports);

		return transports;
	}

	/**
	 * Indonesia's 13 remaining services; Mig33 is absent because it is in the primary list.
	 */
	private ArrayList<SimpleIconifiedText> initIndonesiaSecondaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addJabberService(transports);
		addICQService(transports);
		addAOLService(transports);
		addMailruService(transports);
		addVKontakteService(transports);
		addRenRenService(transports);
		addYandexService(transports);
		addOdnoklasnikiService(transports);
		addMambaService(transports);
		addWeiboService(transports);
		addFetionServices(transports);
		addMeinvzService(transports);
		addGGSerivce(transports);

		return transports;
	}

	/**
	 * Mexico has 5 primary entries, with Skype fifth, after Yahoo.
	 */
	private ArrayList<SimpleIconifiedText> initMexicoPrimaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addMSNService(transports);
		addFacebookService(transports);
		addGTalkService(transports);
		addYahooService(transports);
		addSkypeServiceIfNeeded(transports);
		addBeepServiceIfNeeded(transports);

		return transports;
	}

	/**
	 * Mexico's 14 remaining services, starting with Jabber.
	 */
	private ArrayList<SimpleIconifiedText> initMexicoSecondaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addJabberService(transports);
		addAOLService(transports);
		addICQService(transports);
		addMailruService(transports);
		addVKontakteService(transports);
		addWeiboService(transports);
		addRenRenService(transports);
		addOdnoklasnikiService(transports);
		addYandexService(transports);
		addMambaService(transports);
		addMig33Service(transports);
		addFetionServices(transports);
		addMeinvzService(transports);
		addGGSerivce(transports);

		return transports;
	}

	/**
	 * Serves both RU and UA and leads with ICQ, VKontakte, Mail.ru and Odnoklassniki, giving 7
	 * primary entries.
	 */
	private ArrayList<SimpleIconifiedText> initRussiaPrimaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addICQService(transports);
		addVKontakteService(transports);
		addSkypeServiceIfNeeded(transports);
		addMailruService(transports);
		addGTalkService(transports);
		addFacebookService(transports);
		addOdnoklasnikiService(transports);
		addBeepServiceIfNeeded(transports);

		return transports;
	}

	/**
	 * MSN and Yahoo sit here for Russia and Ukraine because they are not in the primary list.
	 */
	private ArrayList<SimpleIconifiedText> initRussiaSecondaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addJabberService(transports);
		addMSNService(transports);
		addYandexService(transports);
		addYahooService(transports);
		addAOLService(transports);
		addWeiboService(transports);
		addRenRenService(transports);
		addMig33Service(transports);
		addMambaService(transports);
		addFetionServices(transports);
		addMeinvzService(transports);
		addGGSerivce(transports);

		return transports;
	}

	/**
	 * Saudi Arabia has 6 primary entries and includes Mig33 in them.
	 */
	private ArrayList<SimpleIconifiedText> initSaudiarabiaPrimaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addMSNService(transports);
		addFacebookService(transports);
		addYahooService(transports);
		addGTalkService(transports);
		addSkypeServiceIfNeeded(transports);
		addMig33Service(transports);
		addBeepServiceIfNeeded(transports);

		return transports;
	}

	/**
	 * Saudi Arabia's 13 remaining services, starting with AOL.
	 */
	private ArrayList<SimpleIconifiedText> initSaudiarabiaSecondaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addAOLService(transports);
		addICQService(transports);
		addMailruService(transports);
		addJabberService(transports);
		addVKontakteService(transports);
		addYandexService(transports);
		addOdnoklasnikiService(transports);
		addRenRenService(transports);
		addWeiboService(transports);
		addMambaService(transports);
		addFetionServices(transports);
		addMeinvzService(transports);
		addGGSerivce(transports);

		return transports;
	}

	/**
	 * Syria has 5 primary entries, with Skype placed before GTalk.
	 */
	private ArrayList<SimpleIconifiedText> initSyriaPrimaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addMSNService(transports);
		addFacebookService(transports);
		addYahooService(transports);
		addSkypeServiceIfNeeded(transports);
		addGTalkService(transports);
		addBeepServiceIfNeeded(transports);

		return transports;
	}

	/**
	 * Syria's 14 remaining services, starting with Jabber.
	 */
	private ArrayList<SimpleIconifiedText> initSyriaSecondaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addJabberService(transports);
		addAOLService(transports);
		addICQService(transports);
		addVKontakteService(transports);
		addMig33Service(transports);
		addMailruService(transports);
		addYandexService(transports);
		addOdnoklasnikiService(transports);
		addRenRenService(transports);
		addWeiboService(transports);
		addMambaService(transports);
		addFetionServices(transports);
		addMeinvzService(transports);
		addGGSerivce(transports);

		return transports;
	}

	/**
	 * Thailand's primary set matches Brazil's, but Skype comes before Yahoo.
	 */
	private ArrayList<SimpleIconifiedText> initThailandPrimaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addMSNService(transports);
		addFacebookService(transports);
		addGTalkService(transports);
		addSkypeServiceIfNeeded(transports);
		addYahooService(transports);
		addBeepServiceIfNeeded(transports);

		return transports;
	}

	/**
	 * Thailand's 14 remaining services, starting with ICQ.
	 */
	private ArrayList<SimpleIconifiedText> initThailandSecondaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addICQService(transports);
		addAOLService(transports);
		addJabberService(transports);
		addMailruService(transports);
		addVKontakteService(transports);
		addWeiboService(transports);
		addOdnoklasnikiService(transports);
		addYandexService(transports);
		addMig33Service(transports);
		addRenRenService(transports);
		addMambaService(transports);
		addFetionServices(transports);
		addMeinvzService(transports);
		addGGSerivce(transports);

		return transports;
	}

	/**
	 * The US list leads with GTalk and includes AOL, giving 6 primary entries.
	 */
	private ArrayList<SimpleIconifiedText> initUsaPrimaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addGTalkService(transports);
		addFacebookService(transports);
		addMSNService(transports);
		addYahooService(transports);
		addAOLService(transports);
		addSkypeServiceIfNeeded(transports);
		addBeepServiceIfNeeded(transports);

		return transports;
	}

	/**
	 * The US secondary list has no AOL because AOL is already in the primary list.
	 */
	private ArrayList<SimpleIconifiedText> initUsaSecondaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addJabberService(transports);
		addICQService(transports);
		addMailruService(transports);
		addVKontakteService(transports);
		addWeiboService(transports);
		addOdnoklasnikiService(transports);
		addRenRenService(transports);
		addMig33Service(transports);
		addYandexService(transports);
		addMambaService(transports);
		addFetionServices(transports);
		addMeinvzService(transports);
		addGGSerivce(transports);

		return transports;
	}
	
	/**
	 * Poland leads with Gadu-Gadu and includes Jabber and ICQ, giving 7 primary entries.
	 */
	private ArrayList<SimpleIconifiedText> initPolandPrimaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addGGSerivce(transports);
		addFacebookService(transports);
		addGTalkService(transports);
		addMSNService(transports);
		addJabberService(transports);
		addICQService(transports);
		addSkypeServiceIfNeeded(transports);
		addBeepServiceIfNeeded(transports);

		return transports;
	}

	/**
	 * Poland's 12 remaining services; Gadu-Gadu, Jabber and ICQ are absent because they are in the
	 * primary list.
	 */
	private ArrayList<SimpleIconifiedText> initPolandSecondaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addYahooService(transports);
		addVKontakteService(transports);
		addAOLService(transports);
		addYandexService(transports);
		addWeiboService(transports);
		addMailruService(transports);
		addOdnoklasnikiService(transports);
		addFetionServices(transports);
		addRenRenService(transports);
		addMambaService(transports);
		addMig33Service(transports);
		addMeinvzService(transports);

		return transports;
	}
	
	/**
	 * Used for null, empty and any code without its own branch; it has 6 primary entries.
	 */
	private ArrayList<SimpleIconifiedText> initDefaultPrimaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addMSNService(transports);
		addFacebookService(transports);
		addGTalkService(transports);
		addYahooService(transports);
		addICQService(transports);
		addSkypeServiceIfNeeded(transports);
		addBeepServiceIfNeeded(transports);

		return transports;
	}

	/**
	 * The default secondary list holds the 13 services that the default primary list leaves out.
	 */
	private ArrayList<SimpleIconifiedText> initDefaultSecondaryTransports() {
		ArrayList<SimpleIconifiedText> transports = new ArrayList<SimpleIconifiedText>();

		addAOLService(transports);
		addVKontakteService(transports);
		addJabberService(transports);
		addMailruService(transports);
		addOdnoklasnikiService(transports);
		addYandexService(transports);
		addWeiboService(transports);
		addRenRenService(transports);
		addMig33Service(transports);
		addMambaService(transports);
		addFetionServices(transports);
		addMeinvzService(transports);
		addGGSerivce(transports);

		return transports;
	}

	/**
	 * Each helper appends exactly one new entry to the end of the given list and never checks for
	 * duplicates, so calling a helper twice shows the service twice. The service chars used across
	 * all these helpers are pairwise distinct and differ from the '?' used for the import entry.
	 */
	private void addMSNService(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText msn = createSimpleIconifiedText('M', R.string.service_detailed_name_msn, R.drawable.icon_msn);
		transports.add(msn);
	}

	private void addFacebookService(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText facebook = createSimpleIconifiedText('F', R.string.service_detailed_name_facebook, R.drawable.icon_facebook);
		transports.add(facebook);
	}

	private void addYahooService(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText yahoo = createSimpleIconifiedText('Y', R.string.service_detailed_name_yahoo, R.drawable.icon_yahoo);
		transports.add(yahoo);
	}

	private void addICQService(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText icq = createSimpleIconifiedText('I', R.string.service_detailed_name_icq, R.drawable.icon_icq);
		transports.add(icq);
	}

	private void addAOLService(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText aol = createSimpleIconifiedText('A', R.string.service_detailed_name_aol, R.drawable.icon_aim);
		transports.add(aol);
	}

	private void addGTalkService(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText gtalk = createSimpleIconifiedText('G', R.string.service_detailed_name_gtalk, R.drawable.icon_google);
		transports.add(gtalk);
	}

	private void addVKontakteService(ArrayList<SimpleIconifiedText> transports) {
		// The char is a digit rather than a letter, and it is passed through unchanged like the
		// letter chars.
		SimpleIconifiedText vkontakte = createSimpleIconifiedText('4', R.string.service_detailed_name_vkontakte, R.drawable.icon_vk);
		transports.add(vkontakte);
	}

	private void addJabberService(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText jabber = createSimpleIconifiedText('J', R.string.service_detailed_name_jabber, R.drawable.icon_jabber);
		transports.add(jabber);
	}

	private void addMailruService(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText mailru = createSimpleIconifiedText('R', R.string.service_detailed_name_mailru, R.drawable.icon_mail_ru);
		transports.add(mailru);
	}

	private void addOdnoklasnikiService(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText odnoklasniki = createSimpleIconifiedText('O', R.string.service_detailed_name_odnoklasniki,
				R.drawable.icon_ok);
		transports.add(odnoklasniki);
	}

	private void addYandexService(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText yandex = createSimpleIconifiedText('X', R.string.service_detailed_name_yandex, R.drawable.icon_ya);
		transports.add(yandex);
	}

	private void addRenRenService(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText renren = createSimpleIconifiedText('D', R.string.service_detailed_name_renren, R.drawable.icon_renren);
		transports.add(renren);
	}

	private void addWeiboService(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText weibo = createSimpleIconifiedText('U', R.string.service_detailed_name_weibo, R.drawable.icon_weibo);
		transports.add(weibo);
	}

	private void addMig33Service(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText mig33 = createSimpleIconifiedText('3', R.string.service_detailed_name_mig33, R.drawable.icon_mig33);
		transports.add(mig33);
	}

	private void addMambaService(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText mamba = createSimpleIconifiedText('8', R.string.service_detailed_name_mamba, R.drawable.icon_mamba);
		transports.add(mamba);
	}

	private void addFetionServices(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText fetion = createSimpleIconifiedText('H', R.string.service_detailed_name_fetion, R.drawable.icon_fetion);
		transports.add(fetion);
	}
	
	private void addMeinvzService(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText meinvz = createSimpleIconifiedText('9', R.string.service_detailed_name_meinvz, R.drawable.icon_meinvz);
		transports.add(meinvz);
	}
	
	/**
	 * Uses the char '1'; Poland's primary builder calls this helper first, and every other builder
	 * calls it from its secondary list.
	 */
	private void addGGSerivce(ArrayList<SimpleIconifiedText> transports) {
		SimpleIconifiedText gg = createSimpleIconifiedText('1', R.string.service_detailed_name_gadugadu, R.drawable.icon_gadugadu);
		transports.add(gg);
	}

	/**
	 * Despite the name, Skype is always added with no condition; every primary builder calls this,
	 * so every primary list contains Skype.
	 */
	private void addSkypeServiceIfNeeded(ArrayList<SimpleIconifiedText> transports) {
			SimpleIconifiedText skype = createSimpleIconifiedText('K', R.string.service_detailed_name_skype, R.drawable.icon_skype);
			transports.add(skype);
	}

	// Beep service is currently not offered, so nothing is added.
	private void addBeepServiceIfNeeded(ArrayList<SimpleIconifiedText> transports) {
	}
}
