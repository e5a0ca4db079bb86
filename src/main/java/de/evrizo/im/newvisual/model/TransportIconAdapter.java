/*
 * Builds grid views for a list of SimpleIconifiedText items, choosing a layout from each item's
 * icon and action. setItems replaces the shared list, and add and clear change it; getCount,
 * getItem and getView all read it. Each icon view is tagged with its item's char key. Outside
 * tablet UI, getView returns the convertView it was given.
 */
package de.evrizo.im.newvisual.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.sicher.R;

import java.util.ArrayList;

public class TransportIconAdapter extends BaseAdapter {

    protected ArrayList<SimpleIconifiedText> items = new ArrayList<SimpleIconifiedText>();

    private final LayoutInflater inflater = ThemeUtils.getInflater(
                    IMplusApp.getInstance().getApplicationContext());

    public TransportIconAdapter() {

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleIconifiedText item = null;
        View view;
        // Out-of-range positions leave item null, so the empty layout is returned instead of
        // throwing; e.g. position 5 with 3 items.
        if (position >= 0 && position < items.size()) {
            item = items.get(position);
        }

        if (item == null) {
            view = inflater.inflate(R.layout.empty, null);
        } else {
            if (IMplusApp.isTabletUI()) {
                if (item.getOptionalIcon() != null) {
                    // The recycled view is discarded and a new layout is inflated on every call.
                    convertView = inflater.inflate(R.layout.ver6_tablet_transport_grid_item, null);
                    ImageView im = (ImageView) convertView.findViewById(R.id.item_icon);
                    im.setImageDrawable(item.getOptionalIcon());
                    im.setTag(item.getCharKey());
                } else {
                    // Items without an icon use the import layout for ACTION_SHOW_IMPORT_ACCOUNTS and the
                    // "more" layout for any other action.
                    if (item.getAction() == SimpleIconifiedText.ACTION_SHOW_IMPORT_ACCOUNTS) {
                        convertView = inflater.inflate(R.layout.ver6_tablet_import_grid_item, null);
                    } else {
                        convertView = inflater.inflate(R.layout.ver6_tablet_more_grid_item, null);
                    }

                    ImageView im = (ImageView) convertView.findViewById(R.id.item_icon);
                    im.setTag(item.getCharKey());
                }
            }
            view = convertView;
        }


        return view;
    }

    public void setItems(ArrayList<SimpleIconifiedText> items) {
        // The list is kept by reference, so the caller's later changes show up here.
        this.items = items;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getView, there is no bounds check here, so an out-of-range position throws from
        // ArrayList.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are added or removed.
        return position;
    }

    public void add(SimpleIconifiedText it) {
        items.add(it);
    }

    public void clear() {
        items.clear();
    }
}
