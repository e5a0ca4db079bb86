/*
 * Holds a status row's looked-up views, stored as the row's tag by StatusAdapter.
 */
package de.evrizo.im.newvisual.model;

import android.widget.ImageView;
import android.widget.TextView;

class StatusViewHolder {
    ImageView checkboxIcon;
    TextView statusView;
    ImageView icon;
}
