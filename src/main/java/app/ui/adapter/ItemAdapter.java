/*
 * Lists any array of items as single text rows, using each item's toString, and ends with one
 * footer row that shows the item count or an empty message. setItems replaces the array and
 * redraws every row. Row taps send the adapter position to the click listener, and long presses go
 * to an optional second listener.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jsmedia.android.eradio.privera.R;

public class ItemAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private T[] items;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public ItemAdapter(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so a null array still gives one row.
        return items != null ? items.length + 1 : 1;
    }

    public void setLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setItems(T[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The last row is the footer showing the item count
        if (position == getItemCount() - 1) {
            // Returning 1 selects the footer layout in onCreateViewHolder; 0 selects a text row.
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_single_text, parent, false);
            return new TextViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_recylerview_footer, parent, false);
        return new CountViewHolder(view);
    }

    class TextViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;

        TextViewHolder(final View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.txt_title);
            itemView.setOnClickListener(this);

            // This is checked when the holder is built, so a long-click listener set after rows
            // exist only reaches holders created later.
            if (longClickListener != null) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        longClickListener.onItemLongClick(getAdapterPosition(), itemView);
                        return true;
                    }
                });
            }
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at the moment of the tap, not the
            // position it was first bound at.
            clickListener.onItemClick(getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With 4 items the count is 5, so position 4 is the footer and shows "(4)"; every other
        // position indexes straight into items.
        if (position == getItemCount() - 1) {
            ((CountViewHolder)holder).setCount(getItemCount() - 1);
        } else {
            TextViewHolder textHolder = (TextViewHolder) holder;
            T item = items[position];
            textHolder.titleView.setText(item.toString());
        }
    }

    public T getItem(int position) {
        return items[position];
    }
}
