/*
 * Callback that receives a long-pressed row's adapter position and its view.
 */
package app.ui.adapter;

import android.view.View;

public interface OnItemLongClickListener {
    void onItemLongClick(int position, View view);
}
