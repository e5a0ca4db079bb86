/*
 * Backs the status picker list. It loads stored statuses behind a built-in Online entry and keeps
 * the transport layer's global status message, both once in the constructor. On each call, getView
 * compares that message and live transport state with every row and highlights the row that
 * matches the current status. Positions outside the list yield null items, which render as hidden
 * rows.
 */
package de.evrizo.im.newvisual.model;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class StatusAdapter extends BaseAdapter {

    private final ArrayList<StoredStatus> items = new ArrayList<StoredStatus>();

    private String globalStatusMessage;

    /**
     * Shared by all instances and created from the application on first construction.
     */
    private static LayoutInflater inflater;

    public StatusAdapter() {
        if (inflater == null) {
            inflater = ThemeUtils.getInflater(IMplusApp.getInstance());
        }
        updateStatus();
        fillAdapterWithStatuses();
    }

    /**
     * Rebuilds items: Online first, then each non-null status from the database in order. Statuses
     * whose text is "On Android with IM+" go to the front instead, so one such status gives [that
     * status, Online, ...], start position 1 and count 1. Both counts are then published on
     * StatusManager.
     */
    private void fillAdapterWithStatuses() {
        int startposBuiltInStatuses = 0;
        int countBuiltInStatuses = 0;
        ArrayList<StoredStatus> statuslist = StatusManager.getInstance().getStatusesFromDB();
        // clearAdapter also notifies observers and re-reads the global status message.
        clearAdapter();
        add(new StoredStatus((byte) 1, IMplusApp.getInstance().getString(R.string.st_online)));
        countBuiltInStatuses++;
        if (!isShowShortenedVersion()) {
        }

        Iterator<StoredStatus> it = statuslist.iterator();
        while (it.hasNext()) {
            StoredStatus status = it.next();
            if (status != null) {
                if (StringUtils.equals(status.getText(), "On Android with IM+")) {
                    // Index 0 is always accepted here because Online is already listed; each such
                    // insert shifts Online down one place.
                    insert(0, status);
                    startposBuiltInStatuses++;
                } else {
                    add(status);
                }
            }
        }
        StatusManager.startposBuiltInStatusesParam = startposBuiltInStatuses;
        StatusManager.countBuiltInStatusesParam = countBuiltInStatuses;
    }

    /**
     * True only when a transport manager exists, its Beep account exists and is registered, and
     * either no accounts are enabled or nothing is connected or connecting.
     */
    private boolean isShowShortenedVersion() {
        TransportManager transportManager = IMplusApp.getTransport();
        return transportManager != null &&
               transportManager.isBeepAccountExist() &&
               transportManager.isBeepAccountRegistered() &&
               transportManager.isBeepAccountExist() &&
               transportManager.isBeepAccountRegistered() &&
               (transportManager.enabledAccounts(true) == 0 || !transportManager.hasConnectedOrInProgress());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StoredStatus status = get(position);
        StatusViewHolder holder;
        TransportManager transportManager = IMplusApp.getTransport();
        // Without a transport manager, the error is logged and the passed convertView is returned
        // unchanged.
        if (transportManager == null) {
            Logger.e("NULL TransportManager at StatusAdapter");
            return convertView;
        }
        Vector<TransportDescriptor> connectedAccounts = transportManager.getConnectedAccounts(true);
        if (convertView == null) {
            holder = new StatusViewHolder();
            convertView = inflater.inflate(R.layout.ver4_status_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.checkboxIcon = (ImageView) convertView.findViewById(R.id.checkboxicon);
            holder.statusView = (TextView) convertView.findViewById(R.id.status_label);
            // Row height is 50 when compact mode is disabled and 35 otherwise. It is set only when
            // the row is created, so recycled rows keep it.
            UIUtils.setViewHeight(holder.statusView, SettingsManager.isCompactModeDisabled() ? 50 : 35);
            convertView.setTag(holder);
        } else {
            holder = (StatusViewHolder) convertView.getTag();
            // Reset state left over from the recycled view
            resetStatusViewAttr(holder);
        }
        if (status != null) {
            convertView.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(ResourceManager.getImageByGlobalStatus(items.get(position).getStatus()));
            String text = status.getText();

            byte statusByte = status.getStatus();
            holder.statusView.setText(text);

            // Every row starts unselected, so a recycled row never keeps an earlier highlight; at
            // most one branch below then selects it.
            setSelected(false, convertView, holder);
            // Global status 5 with connected accounts selects every row whose own status byte is
            // 5, whatever its text.
            if (!connectedAccounts.isEmpty() && transportManager.getGlobalStatus() == 5) {
                if (statusByte == 5) {
                    setSelected(true, convertView, holder);
                }
            } else if (!connectedAccounts.isEmpty() && StringUtils.isEmpty(globalStatusMessage)) {
                String strPsm;
                switch (transportManager.getGlobalStatus()) {
                    case 1:
                        strPsm = getString(R.string.st_online);
                        break;
                    case 2:
                        strPsm = getString(R.string.st_away);
                        break;
                    case 3:
                        strPsm = getString(R.string.st_dnd);
                        break;
                    case 4:
                        strPsm = getString(R.string.st_na);
                        break;
                    case 6:
                        strPsm = getString(R.string.st_offline);
                        break;
                    default:
                        strPsm = "";
                }
                if (StringUtils.equals(text, strPsm)) {
                    setSelected(true, convertView, holder);
                }
            } else if (StringUtils.equals(text, globalStatusMessage)) {
                if (!connectedAccounts.isEmpty() && position != 6) {
                    setSelected(true, convertView, holder);
                }
                if (connectedAccounts.isEmpty() && position == 6) {
                    setSelected(true, convertView, holder);
                }
            } else if (!connectedAccounts.isEmpty() && position == 2 && StringUtils.equals(globalStatusMessage, SettingsManager.getPushAutoawayText())) {
                setSelected(true, convertView, holder);
            } else if (connectedAccounts.isEmpty() && position == 6) {
                setSelected(true, convertView, holder);
            }
        } else {
            // A null item, from an out-of-range position, hides the row.
            convertView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Switches a row between two looks. Highlighted has the selector background, bold text, the
     * active color and a visible checked box. Plain has no background, normal text, the inactive
     * color and an invisible unchecked box.
     */
    private void setSelected(boolean isSelected, View convertView, StatusViewHolder holder) {
        if (isSelected) {
            convertView.setBackgroundResource(ThemeUtils.getStatusListSelector());
            holder.statusView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.statusView.setTextColor(IMplusApp.getInstance().getResources().getColor(ThemeUtils.getActiveStatusColor()));
            holder.checkboxIcon.setImageResource(R.drawable.checkbox);
            holder.checkboxIcon.setVisibility(View.VISIBLE);
        } else {
            UIUtils.setBackground(convertView, null);
            holder.statusView.setTypeface(Typeface.DEFAULT);
            holder.statusView.setTextColor(IMplusApp.getInstance().getResources().getColor(ThemeUtils.getUnactiveStatusColor()));
            holder.checkboxIcon.setImageResource(R.drawable.checkbox_white);
            holder.checkboxIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resets only the checkbox image; setSelected(false) in getView resets the rest.
     */
    private void resetStatusViewAttr(StatusViewHolder holder) {
        holder.checkboxIcon.setImageResource(R.drawable.checkbox_white);
    }

    private static String getString(int id) {
        return IMplusApp.getInstance().getResources().getString(id);
    }

    public void add(StoredStatus status) {
        items.add(status);
    }

    /**
     * A location equal to the size is also rejected, so insert cannot append and always fails on
     * an empty list. Rejected statuses are logged and dropped.
     */
    public void insert(int location, StoredStatus status) {
        if (location < 0 || location >= items.size()) {
            Logger.w("StatusAdapter.insert() called with position outsize array size: pos=" + location + "; size="
                             + items.size());
        } else {
            items.add(location, status);
        }
    }

    public void remove(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
        }
    }

    /**
     * Returns null for any out-of-range position, which getView turns into a hidden row and
     * getItemId into -1.
     */
    public StoredStatus get(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public Object getItem(int position) {
        return get(position);
    }

    @Override
    public long getItemId(int position) {
        StoredStatus st = get(position);
        return st != null ? st.getId() : -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void clearAdapter() {
        items.clear();
        notifyDataSetChanged();
        updateStatus();
    }

    /**
     * Sets globalStatusMessage. Global status 7 gives st_iamhere, and without a MainActivity
     * instance it is the PSM for -1. Otherwise it is that PSM while accounts are connected and the
     * st_offline label when none are. Without a transport manager the previous message is kept.
     */
    public void updateStatus() {
        TransportManager transportManager = IMplusApp.getTransport();
        if (transportManager != null) {
            if (transportManager.getGlobalStatus() == 7) {
                globalStatusMessage = IMplusApp.getInstance().getString(R.string.st_iamhere);
            } else if (MainActivity.getInstance() == null) {
                globalStatusMessage = transportManager.getGlobalStatusPsm(-1);
            } else {
                Vector<TransportDescriptor> accounts = transportManager.getConnectedAccounts(true);
                globalStatusMessage = !accounts.isEmpty() ? transportManager.getGlobalStatusPsm(-1)
                        : getString(R.string.st_offline);
            }
        }
    }

}
