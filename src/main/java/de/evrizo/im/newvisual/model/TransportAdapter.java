/*
 * Supplies grid cells for transport items and inflates a fresh view on every getView call. The
 * layout depends on whether the item has an optional icon and whether the adapter serves primary
 * transports. Positions without an item get the empty layout.
 */
package de.evrizo.im.newvisual.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.sicher.R;

import java.util.ArrayList;

public class TransportAdapter extends BaseAdapter {

    private ArrayList<SimpleIconifiedText> items = new ArrayList<SimpleIconifiedText>();

    private final LayoutInflater inflater;

    /**
     * Chooses between the top and bottom grid layouts for items that have an optional icon.
     */
    private boolean isForPrimaryTransports;

    public TransportAdapter(boolean isForPrimaryTransports_) {
        inflater = ThemeUtils.getInflater(IMplusApp.getInstance().getApplicationContext());
        isForPrimaryTransports = isForPrimaryTransports_;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getView, throws for positions outside the list, as ArrayList.get does.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void add(SimpleIconifiedText it) {
        items.add(it);
    }

    /**
     * Indexes outside 0 to size − 1 are ignored, so insert cannot append.
     */
    public void insert(int i, SimpleIconifiedText it) {
        if (i >= 0 && i < items.size()) {
            items.add(i, it);
        }
    }

    /**
     * Keeps the passed list itself, so later changes to it show in the adapter; no change
     * notification is sent.
     */
    public void setItems(ArrayList<SimpleIconifiedText> tsp) {
        items = tsp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleIconifiedText item = null;
        View view;
        if (position >= 0 && position < items.size()) {
            item = items.get(position);
        }

        if (item == null) {
            view = inflater.inflate(R.layout.empty, null);
        } else {
            // Items without an optional icon use the import layout, and their icon view is left
            // untouched.
            if (item.getOptionalIcon() != null) {
                if (isForPrimaryTransports) {
                    view = inflater.inflate(R.layout.ver6_top_transport_grid_item, null);
                } else {
                    view = inflater.inflate(R.layout.ver6_bottom_transport_grid_item, null);
                }
            } else {
                view = inflater.inflate(R.layout.ver6_import_transport_grid_item, null);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.item_icon);
            if (item != null && icon != null && item.getOptionalIcon() != null) {
                icon.setImageDrawable(item.getOptionalIcon());
            }
            // Every layout used here must contain item_label, because label is dereferenced
            // without a null check.
            TextView label = (TextView) view.findViewById(R.id.item_label);
            label.setText(items.get(position).getText());
        }


        return view;
    }

}
