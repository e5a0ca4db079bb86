/*
 * Maps a contact's transport character and numeric status code to Android drawable or string
 * resource ids, and wraps some of those ids as Drawable objects through the application's
 * Resources. The int-returning lookups are plain nested switch tables. getImageByStatus chains
 * getImageResIdByStatus into getDrawable. Many offline branches delegate to ThemeUtils, so the
 * offline art comes from there rather than from a fixed drawable. Every lookup has a default
 * branch, so an unknown transport or status still yields some resource id instead of failing. All
 * resource access goes through IMplusApp.getInstance(), so the application instance must exist
 * before any member is used, including the static icon field loaded at class initialisation.
 */
package de.evrizo.im.util.managers;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.sicher.R;

/**
 * ResourceManager simplifies the process of choosing the correct image according
 * to the transport and status of the contact
 */

public class ResourceManager {

    /**
     * Built once, in the static initialiser, the first time the class is touched. It decodes the
     * bitmap through IMplusApp.getInstance(), so touching ResourceManager before the application
     * instance exists breaks class initialisation for every member. Being static final, every
     * reader gets the same Drawable object.
     */
    public static final BitmapDrawable STATUS_BLOCKED_ICON = new BitmapDrawable(
            IMplusApp.getInstance().getResources(),
            BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), R.drawable.lock_icon));

    /**
     * A literal string, not a resource id, so unlike the labels from getPsmByStatus it is not
     * looked up in the string resources.
     */
    public static final String DEFAULT_STATUS_MSG = "On Android with IM+";

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private ResourceManager() {

    }

    static public Drawable getImageById(int resId) {
        // Resources.getDrawable throws Resources.NotFoundException when resId does not name a
        // drawable, so callers must pass a real resource id.
        return IMplusApp.getInstance().getResources().getDrawable(resId);
    }

    /**
     * Returns the image corresponding to the pair (transportId, contactStatus)
     */
    static public Drawable getImageByStatus(char tr, int status) {
        // For transport '4' or 'V' with a status other than 1 the lookup returns the transport's
        // offline icon.
        int resId = getImageResIdByStatus(tr, status);
        // resId is always some drawable id, because getImageResIdByStatus falls back to
        // status_bar_auth_request for unknown transports.
        return IMplusApp.getInstance().getResources().getDrawable(resId);
    }

    /**
     * Returns the image corresponding to the Global Status id
     */
    static public Drawable getImageByGlobalStatus(int status) {
        // ThemeUtils picks the id for the global status, so this only adds the Drawable wrapping
        // on top of it.
        return IMplusApp.getInstance().getResources().getDrawable(ThemeUtils.getStatusImage(status));
    }

    /**
     * Returns the resource id of the image for the pair (transportId, contactStatus)
     */
    static public int getImageResIdByStatus(char tr, int status) {
        // The outer switch selects the transport and the inner switch selects the status. Most
        // transports show their online icon only for a few listed statuses and use ThemeUtils'
        // offline icon for everything else. For example, ('G', 5) gives gtalk_onl, but ('J', 5)
        // falls to the default and gives the themed offline icon. Callers that need the same
        // answer as the contact list must go through this method rather than
        // getTransportIconByStatus, which uses the opposite rule.
        int resId;
        switch (tr) {
        // Jabber counts statuses 1 and 7 as online; every other status, including 6, gives the
        // offline icon.
        case 'J':
            switch (status) {
            case 1:
                resId = R.drawable.jabber_onl;
                break;
            case 7:
                resId = R.drawable.jabber_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        // Google Talk also treats status 5 as online, so ('G', 5) shows gtalk_onl where most
        // transports would show offline.
        case 'G':
            switch (status) {
            case 1:
                resId = R.drawable.gtalk_onl;
                break;
            case 5:
                resId = R.drawable.gtalk_onl;
                break;
            case 7:
                resId = R.drawable.gtalk_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        // Yahoo treats 1, 7 and 8 as online; for example ('Y', 8) gives yahoo_onl, while ('Y', 2)
        // gives the offline icon.
        case 'Y':
            switch (status) {
            case 1:
                resId = R.drawable.yahoo_onl;
                break;
            case 7:
                resId = R.drawable.yahoo_onl;
                break;
            case 8:
                resId = R.drawable.yahoo_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        // The explicit cases 3, 4 and 5 pick the same offline icon as the default, so only
        // statuses 1 and 7 show facebook_onl.
        case 'F':
            switch (status) {
            case 1:
                resId = R.drawable.facebook_onl;
                break;
            case 3:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            case 4:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            case 5:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            case 7:
                resId = R.drawable.facebook_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        // Same shape as the 'F' table: only 1 and 7 are online, and 3, 4 and 5 give the same
        // result as the default.
        case '8':
            switch (status) {
            case 1:
                resId = R.drawable.mamba_onl;
                break;
            case 3:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            case 4:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            case 5:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            case 7:
                resId = R.drawable.mamba_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        // Status 8 uses the fixed R.drawable.offline instead of the ThemeUtils icon. So ('I', 8)
        // always gives that drawable, while ('I', 2) gives whatever ThemeUtils returns for 'I'.
        case 'I':
            switch (status) {
            case 1:
                resId = R.drawable.icq_onl;
                break;
            case 8:
                resId = R.drawable.offline;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        // Inverted rule: every status except 6 shows sicher_onl. For example ('S', 2) and ('S', 0)
        // both give the online icon, and only ('S', 6) gives the offline one.
        case 'S':
            switch (status) {
            case 1:
                resId = R.drawable.sicher_onl;
                break;
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.sicher_onl;
            }
            break;

        // Skype counts 1 through 5 and 7 as online. Only 6, 8 and statuses not listed, such as 0,
        // give the offline icon.
        case 'K':
            switch (status) {
            case 1:
                resId = R.drawable.skype_onl;
                break;
            case 2:
                resId = R.drawable.skype_onl;
                break;
            case 3:
                resId = R.drawable.skype_onl;
                break;
            case 4:
                resId = R.drawable.skype_onl;
                break;
            case 5:
                resId = R.drawable.skype_onl;
                break;
            case 7:
                resId = R.drawable.skype_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        // MSN shows online only for statuses 1 and 7.
        case 'M':
            switch (status) {
            case 1:
                resId = R.drawable.msn_onl;
                break;
            case 7:
                resId = R.drawable.msn_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        // Same inverted rule as 'S': only status 6 is offline, and any other value, even one not
        // listed, gives beep_onl.
        case 'B':
            switch (status) {
            case 1:
                resId = R.drawable.beep_onl;
                break;
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.beep_onl;
            }
            break;

        // AIM shows online for statuses 1 and 8, so a contact with status 7 gets the offline icon
        // here.
        case 'A':
            switch (status) {
            case 1:
                resId = R.drawable.aim_onl;
                break;
            case 8:
                resId = R.drawable.aim_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        // MySpace counts 1, 3 and 7 as online; for example ('P', 3) gives myspace_onl, while ('P',
        // 2) gives offline.
        case 'P':
            switch (status) {
            case 1:
                resId = R.drawable.myspace_onl;
                break;
            case 3:
                resId = R.drawable.myspace_onl;
                break;
            case 7:
                resId = R.drawable.myspace_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        // From here on, each single-character transport ('X', '1', 'O', 'D', 'H', 'R', '9', 'U',
        // '3') shows its online icon only for status 1 and the themed offline icon for every other
        // status.
        case 'X':
            switch (status) {
            case 1:
                resId = R.drawable.yandex_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        case '1':
            switch (status) {
            case 1:
                resId = R.drawable.gadu_gadu_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        // Both characters share the VK icons. Every status other than 1 gives the offline icon.
        case '4':
        case 'V':
            switch (status) {
            case 1:
                resId = R.drawable.vk_onl;
                break;
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                // other statuses use the offline icon
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        case 'O':
            switch (status) {
            case 1:
                resId = R.drawable.ok_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        case 'D':
            switch (status) {
            case 1:
                resId = R.drawable.renren_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        case 'H':
            switch (status) {
            case 1:
                resId = R.drawable.fetion_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        case 'R':
            switch (status) {
            case 1:
                resId = R.drawable.mail_ru_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        case '9':
            switch (status) {
            case 1:
                resId = R.drawable.meinvz_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        case 'U':
            switch (status) {
            case 1:
                resId = R.drawable.weibo_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        case '3':
            switch (status) {
            case 1:
                resId = R.drawable.mig33_onl;
                break;
            default:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
            }
            break;

        // A transport character not listed above gets status_bar_auth_request whatever the status;
        // no branch returns an invalid id.
        default:
            resId = R.drawable.status_bar_auth_request;
        }
        return resId;
    }

    /**
     * Uses the opposite rule to getImageResIdByStatus: for each known transport, every status
     * except 6 gives the online icon. For example ('J', 2) gives jabber_onl here, but the offline
     * icon from getImageResIdByStatus. Both methods cover the same set of transport characters and
     * share the same fallback for unknown ones.
     */
    static public int getTransportIconByStatus(char tr, int status) {
        int resId;
        switch (tr) {
        case 'I':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.icq_onl;
            }
            break;

        case 'Y':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.yahoo_onl;
            }
            break;

        case 'M':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.msn_onl;
            }
            break;

        case 'A':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.aim_onl;
            }
            break;

        case 'P':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.myspace_onl;
            }
            break;

        case 'J':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.jabber_onl;
            }
            break;

        case 'G':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.gtalk_onl;
            }
            break;

        case 'K':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.skype_onl;
            }
            break;

        case 'B':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.beep_onl;
            }
            break;

        case 'S':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.sicher_onl;
            }
            break;

        case 'F':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.facebook_onl;
            }
            break;

        case '8':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.mamba_onl;
            }
            break;

        case 'X':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.yandex_onl;
            }
            break;

        case '1':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.gadu_gadu_onl;
            }
            break;

        // '4' and 'V' share one table, so both map to vk_onl unless the status is 6.
        case '4':
        case 'V':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.vk_onl;
            }
            break;

        case 'O':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.ok_onl;
            }
            break;

        case 'D':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.renren_onl;
            }
            break;

        case 'H':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.fetion_onl;
            }
            break;

        case 'R':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.mail_ru_onl;
            }
            break;

        case '9':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.meinvz_onl;
            }
            break;

        case 'U':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.weibo_onl;
            }
            break;

        case '3':
            switch (status) {
            case 6:
                resId = ThemeUtils.getTransportOfflineIcon(tr);
                break;
            default:
                resId = R.drawable.mig33_onl;
            }
            break;
        // Unknown transports fall back to status_bar_auth_request, matching getImageResIdByStatus.
        default:
            resId = R.drawable.status_bar_auth_request;
        }
        return resId;
    }

    /**
     * Returns a string resource id for the status label, not a drawable. Statuses 2 and 4 get
     * separate labels here, although getContactStatusImage gives both the same cl_away icon.
     */
    public static int getPsmByStatus(int status) {
        int psm;
        switch (status) {
        case 2:
            psm = R.string.st_away;
            break;
        case 3:
            psm = R.string.st_dnd;
            break;
        case 5:
            psm = R.string.st_invisible;
            break;
        case 4:
            psm = R.string.st_na;
            break;
        case 8:
            psm = R.string.st_onmobile;
            break;
        case 6:
            psm = R.string.st_offline;
            break;
        // The default label sits directly above case 1 with no break, so any unlisted status (for
        // example 7 or 0) falls through and gets st_online.
        default:
        case 1:
            psm = R.string.st_online;
        }
        return psm;
    }

    /**
     * Returns resourceId corresponding to the contact status icon for the
     * contactlist
     */
    public static int getContactStatusImage(int status) {
        // Picks the contact-list status icon from the status alone, without the transport. Only
        // status 6 goes through ThemeUtils; all other results are fixed drawables. For example
        // status 4 gives cl_away, the same as 2.
        int resId;
        switch (status) {
        case 1:
            resId = R.drawable.cl_online;
            break;
        case 2:
            resId = R.drawable.cl_away;
            break;
        case 3:
            resId = R.drawable.cl_dnd;
            break;
        case 5:
            resId = R.drawable.cl_invisible;
            break;
        // Offline is the only status whose icon is chosen by ThemeUtils, so it can differ from the
        // fixed cl_* drawables used for the other statuses.
        case 6:
            resId = ThemeUtils.getContactOfflineStatusImage();
            break;
        case 4:
            resId = R.drawable.cl_away;
            break;
        case 8:
            resId = R.drawable.cl_onmobile;
            break;
        case 7:
            resId = R.drawable.cl_location;
            break;
        // Any status not listed, such as 0 or a negative value, shows the online icon instead of
        // failing.
        default:
            resId = R.drawable.cl_online;
            break;
        }
        return resId;
    }

    /**
     * Returns the corresponding icon for the transport. Used in conference
     * element
     */
    public static int getConferenceIconByTransport(char trChar) {
        // Ignores status and always returns an online-style icon. Only twelve transport characters
        // are listed; others known elsewhere in this class, such as 'V', '8' or '1', fall to
        // status_bar_auth_request.
        int res;
        switch (trChar) {
        case 'A':
            res = R.drawable.aim_onl;
            break;
        case 'B':
            res = R.drawable.beep_onl;
            break;
        case 'F':
            res = R.drawable.facebook_onl;
            break;
        case 'G':
            res = R.drawable.gtalk_onl;
            break;
        case 'I':
            res = R.drawable.icq_onl;
            break;
        case 'J':
            res = R.drawable.jabber_onl;
            break;
        case 'M':
            res = R.drawable.msn_onl;
            break;
        case 'P':
            res = R.drawable.myspace_onl;
            break;
        case 'S':
            res = R.drawable.sicher_onl;
            break;
        case 'K':
            res = R.drawable.skype_onl;
            break;
        case 'Y':
            res = R.drawable.yahoo_onl;
            break;
        case 'X':
            res = R.drawable.yandex_onl;
            break;
        default:
            res = R.drawable.status_bar_auth_request;
            break;
        }
        return res;
    }

    /**
     * Returns the corresponding icon for the transport. Used in shortcutIcons
     * on Android
     */
    static public int getShortcutIconByTransport(char trId) {
        // Covers the same 23 transport characters as getImageResIdByStatus, but its fallback for
        // an unknown character is beep_icon, not status_bar_auth_request.
        int resId;
        switch (trId) {
        case 'A':
            resId = R.drawable.icon_aim;
            break;
        case 'B':
            resId = R.drawable.icon_beep;
            break;
        case 'F':
            resId = R.drawable.icon_facebook;
            break;
        case 'G':
            resId = R.drawable.icon_google;
            break;
        case 'I':
            resId = R.drawable.icon_icq;
            break;
        case 'J':
            resId = R.drawable.icon_jabber;
            break;
        case 'M':
            resId = R.drawable.icon_msn;
            break;
        case 'P':
            resId = R.drawable.icon_myspace;
            break;
        // 'S' maps to icon_beep_new rather than to an icon of its own, unlike the status lookups,
        // which use sicher_onl for 'S'.
        case 'S':
            resId = R.drawable.icon_beep_new;
            break;
        case 'K':
            resId = R.drawable.icon_skype;
            break;
        case 'Y':
            resId = R.drawable.icon_yahoo;
            break;
        case 'X':
            resId = R.drawable.icon_ya;
            break;
        case '1':
            resId = R.drawable.icon_gadugadu;
            break;
        // '4' and 'V' share icon_vk, matching their shared tables in the status lookups.
        case '4':
        case 'V':
            resId = R.drawable.icon_vk;
            break;
        case 'O':
            resId = R.drawable.icon_ok;
            break;
        case 'D':
            resId = R.drawable.icon_renren;
            break;
        case 'H':
            resId = R.drawable.icon_fetion;
            break;
        case 'R':
            resId = R.drawable.icon_mail_ru;
            break;
        case '9':
            resId = R.drawable.icon_meinvz;
            break;
        case 'U':
            resId = R.drawable.icon_weibo;
            break;
        case '8':
            resId = R.drawable.icon_mamba;
            break;
        case '3':
            resId = R.drawable.icon_mig33;
            break;
        default:
            resId = R.drawable.beep_icon;
            break;
        }
        return resId;
    }

}
