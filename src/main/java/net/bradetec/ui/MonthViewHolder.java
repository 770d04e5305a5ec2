/*
 * Holds a month row's label text and circle view, looked up once when the holder is created so
 * binding avoids repeated lookups.
 */
package net.bradetec.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.bradetec.R;

class MonthViewHolder extends RecyclerView.ViewHolder {
    TextView monthText;
    View monthCircle;

    public MonthViewHolder(View itemView) {
        super(itemView);
        monthText = (TextView) itemView.findViewById(R.id.month_text);
        monthCircle = itemView.findViewById(R.id.month_circle);

    }

}
