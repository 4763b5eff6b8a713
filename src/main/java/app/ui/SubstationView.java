package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jsmedia.android.eradio.privera.R;

/**
 * List row for a substation; a click passes the view itself, so the listener can read its index
 * and podcast flag.
 */
public class SubstationView extends FrameLayout implements View.OnClickListener {

    private int index;
    private boolean podcast;
    private OnSubstationClickListener listener;

    public SubstationView(Context context) {
        super(context);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated and attached with this view as parent, so findViewById in bind finds the text
        // fields.
        inflater.inflate(R.layout.view_sub_station, this, true);
        setOnClickListener(this);
    }

    /**
     * Rebinding replaces the index and podcast flag, so a reused view reports its latest values.
     */
    public void bind(int index, String name, String location, boolean podcast) {
        this.index = index;
        this.podcast = podcast;

        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        TextView txtSubTitle = (TextView) findViewById(R.id.txt_sub_title);
        txtTitle.setText(name);
        txtSubTitle.setText(location);
    }

    public int getIndex() {
        return index;
    }

    public boolean isPodcast() {
        return podcast;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onItemClick(this);
        }
    }

    public void setOnPlayerItemViewClickListener(OnSubstationClickListener listener) {
        this.listener = listener;
    }

    public interface OnSubstationClickListener {
        void onItemClick(SubstationView substationView);
    }
}
