/*
 * Footer row that shows either an empty-list message or the row count in parentheses; both list
 * adapters use it.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jsmedia.android.eradio.privera.R;

class CountViewHolder extends RecyclerView.ViewHolder {

    private View emptyView;
    private TextView countView;

    CountViewHolder(View view) {
        super(view);
        emptyView = view.findViewById(R.id.txt_empty);
        countView = (TextView) view.findViewById(R.id.txt_row_count);
    }

    /**
     * Zero shows only the empty view; any other count, 5 for example, hides the empty view and
     * shows "(5)".
     */
    @SuppressLint("SetTextI18n")
    void setCount(int count) {
        if (count == 0) {
            countView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            countView.setText("(" + count + ")");
            countView.setVisibility(View.VISIBLE);
        }
    }
}
