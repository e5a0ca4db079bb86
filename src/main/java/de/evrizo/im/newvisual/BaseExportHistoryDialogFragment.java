/*
 * Helpers for export-history dialogs that read and set the checked flag on each DialogContent item
 * in the subclass's adapter; null items are skipped throughout.
 */
package de.evrizo.im.newvisual;

import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.ExportContactHistoryAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseExportHistoryDialogFragment extends BaseDialogFragment {

    /**
     * Set by the subclass. While it is null, checkAll does nothing and selectedItems returns 0.
     */
    protected ExportContactHistoryAdapter adapter = null;

    /**
     * Sets each non-null item to isChecked, then notifies the adapter so the list redraws its
     * checkboxes.
     */
    protected void checkAll(boolean isChecked) {
        if (adapter == null) {
            return;
        }
        final int size = adapter.getCount();

        for (int i = 0; i < size; i++) {
            final DialogContent dialog = adapter.getItem(i);
            if (dialog != null) {
                dialog.setChecked(isChecked);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns a new list of the checked items in adapter order, empty when none are checked;
     * adapter must be set first.
     */
    protected List<DialogContent> getCheckedUsers() {
        List<DialogContent> checkedUsers = new ArrayList<DialogContent>();
        final int size = adapter.getCount();
        for (int i = 0; i < size; i++) {
            final DialogContent dialog = adapter.getItem(i);
            if (dialog != null) {
                if (dialog.isChecked()) {
                    checkedUsers.add(dialog);
                }
            }
        }
        return checkedUsers;
    }

    /**
     * Counts the checked items and returns 0 for a null or empty adapter.
     */
    protected int selectedItems() {
        if (adapter == null) {
            return 0;
        }
        int items = 0;
        final int size = adapter.getCount();
        for (int i = 0; i < size; i++) {
            final DialogContent dialog = adapter.getItem(i);
            if (dialog != null) {
                if (dialog.isChecked()) {
                    items++;
                }
            }
        }
        return items;
    }

}
