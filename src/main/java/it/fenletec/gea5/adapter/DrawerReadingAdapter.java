/*
 * Feeds a RecyclerView navigation drawer with one header at position 0, followed by one row per
 * entry of mNavTitles, each paired by index with mIcons. The header shows the done and to-do
 * reading counts, a button and a spinner over mNavTypeTitles; rows show an icon and a
 * string-resource title. Clicks on rows, the header button and spinner choices all go to one
 * OnItemSelectedListener held in a static field, which setOnItemClickListener must set before any
 * click arrives. Callers change the public counters, titles or mSearchActive and then rebind to
 * refresh the drawer.
 */
package it.fenletec.gea5.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.controls.CircleButton;

import java.util.List;

public class DrawerReadingAdapter extends RecyclerView.Adapter<DrawerReadingAdapter.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Static, so every instance of this adapter and all of its holders report to the last listener
     * set.
     */
    private static OnItemSelectedListener mListener;
    public int[] mNavTitles;
    public int[] mIcons;
    public List<String> mNavTypeTitles;
    public int mReadingDone, mReadingTodo, mReadingNavigationSelected;
    /**
     * When true, the row at position 2 is painted red on bind.
     */
    public boolean mSearchActive = false;
    private Context mContext;

    public DrawerReadingAdapter(Context context, int[] _mNavTitles, int[] _mIcons,
                                List<String> _mNavTypeTitles, int _readingDone, int _readingTodo) {
        mNavTitles = _mNavTitles;
        mIcons = _mIcons;
        mReadingDone = _readingDone;
        mReadingTodo = _readingTodo;
        mContext = context;
        mNavTypeTitles = _mNavTypeTitles;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.drawer_item_row, parent, false);
            ViewHolder vhItem = new ViewHolder(v, viewType);
            return vhItem;
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.drawer_header_view, parent, false);
            ViewHolder vhHeader = new ViewHolder(v, viewType);
            // The spinner's adapter is built once, when the header holder is created, not on each
            // bind.
            ArrayAdapter<String> adapterSpinnerNavTitles = new ArrayAdapter<>(mContext, R.layout.spinner_dropdown_item, mNavTypeTitles);
            vhHeader.mSpinnerNavigation.setAdapter(adapterSpinnerNavTitles);
            return vhHeader;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holderid 1 marks an item row. Items are shifted by the header, so position 3 reads index
        // 2 of mNavTitles and mIcons.
        if (holder.Holderid == 1) {
            Log.d("GEA_LOG_DEBUG", " drawer  item :  " + position);
            Log.d("GEA_LOG_DEBUG", " drawer  item :  " + mNavTitles[position - 1]);
            holder.mItemIconView.setImageResource(mIcons[position - 1]);
            holder.mItemTextView.setText(mContext.getResources().getString(mNavTitles[position - 1]));

            // Position 2 is the second menu entry, and its colour follows mSearchActive. Every
            // other row gets back the background saved when its holder was built, so a recycled
            // holder that was painted red does not keep that colour.
            if (position == 2 && AppContext.mainActivity != null) {
                holder.itemView.setBackgroundColor(mSearchActive ?
                        AppContext.mainActivity.getResources().getColor(R.color.listRowBackgroundRed) :
                        AppContext.mainActivity.getResources().getColor(R.color.white));
            } else {
                holder.itemView.setBackground(holder.mDefaultBackground);
            }
        } else {
            //Start Update Header View
            holder.mTextViewReadingTodo.setText(" " + mReadingTodo);
            // The header counts are refreshed on each bind, each one prefixed by a space.
            holder.mTextViewReadingDone.setText(" " +  mReadingDone);
            //End Update Header View
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header, e.g. four titles give five positions.
        return mNavTitles.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    public void setOnItemClickListener(OnItemSelectedListener onItemSelectedListener) {
        mListener = onItemSelectedListener;
    }

    // references to our items
    public static class ViewHolder extends RecyclerView.ViewHolder {
        int Holderid;
        TextView mTextViewReadingDone, mTextViewReadingTodo, mItemTextView;
        ImageView mItemIconView;
        Spinner mSpinnerNavigation;
        CircleButton mButtonStatistics;
        Drawable mDefaultBackground;

        /**
         * ViewType decides which views are looked up. Header holders get Holderid 0 and their own
         * listeners; item holders get Holderid 1 and keep their original background.
         */
        public ViewHolder(View itemView, int ViewType) {
            super(itemView);
            if (ViewType == TYPE_HEADER) {
                mTextViewReadingDone = itemView.findViewById(R.id.drawer_header_text_first_value);
                mTextViewReadingTodo = itemView.findViewById(R.id.drawer_header_text_second_value);
                mSpinnerNavigation = itemView.findViewById(R.id.drawer_spinner_navigation);
                mButtonStatistics = itemView.findViewById(R.id.drawer_header_button);
                mButtonStatistics.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The statistics button reports position -1, distinct from every row
                        // position, which starts at 1.
                        mListener.onItemSelected(view, -1);
                    }
                });
                mSpinnerNavigation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Reports both the spinner's index and the chosen label text.
                        mListener.onSpinnerSelected(view, position, mSpinnerNavigation.getSelectedItem().toString());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                Holderid = 0;
            } else {
                Holderid = 1;
                mDefaultBackground = itemView.getBackground();
                mItemTextView = itemView.findViewById(R.id.drawerRowText);
                mItemIconView = itemView.findViewById(R.id.drawerRowIcon);
            }

            // Every holder gets a click listener, but only item holders forward the click with
            // their adapter position, so tapping the header body does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("GEA_LOG_DEBUG", "drawer click item :  " + getPosition());
                    if (Holderid == 1) {
                        Log.d("GEA_LOG_DEBUG", "PROPAGATE drawer click item :  " + getPosition());
                        mListener.onItemSelected(view, getPosition());
                    }
                }
            });
        }
    }

    /**
     * onItemSelected receives a row position from 1 up, or -1 for the header button.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(View v, int Position);

        void onSpinnerSelected(View v, int Position, String spinnerLabel);
    }
}
