/*
 * Callback that receives the adapter position of a tapped row.
 */
package app.ui.adapter;

public interface OnItemClickListener {
    void onItemClick(int position);
}
