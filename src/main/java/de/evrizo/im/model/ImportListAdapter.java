/*
 * Feeds a list of ImportListItem objects into a list widget, building each row from the
 * import_list_item layout with the item's name, icon and tag.
 */
package de.evrizo.im.model;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.sicher.R;

import java.util.List;

public class ImportListAdapter extends ArrayAdapter<ImportListItem> {
    private Activity context;
    private List<ImportListItem> accountTypes;

    public ImportListAdapter(Activity context, List<ImportListItem> accountTypes) {
        super(context, R.layout.import_list_item, accountTypes);
        this.context = context;
        this.accountTypes = accountTypes;
    }

    /**
     * Inflates a fresh row for each position and does not use convertView, then fills the text and
     * icon. It stores the item's int tag on the row view, where View.getTag() returns it boxed as
     * an Integer. The position must be a valid index into accountTypes.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = context.getLayoutInflater();
        View listViewItem = layoutInflater.inflate(R.layout.import_list_item, parent, false);
        TextView textViewItem = (TextView) listViewItem.findViewById(R.id.import_item_text);
        textViewItem.setText(accountTypes.get(position).getItemName());
        ImageView imageViewItem = (ImageView) listViewItem.findViewById(R.id.import_item_icon);
        imageViewItem.setImageDrawable(accountTypes.get(position).getIcon());
        listViewItem.setTag(accountTypes.get(position).getTag());
        return listViewItem;
    }
}
