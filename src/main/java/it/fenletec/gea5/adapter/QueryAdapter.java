package it.fenletec.gea5.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Shows each cursor row as a horizontal strip of text cells, one per column.
 */
public class QueryAdapter extends CursorAdapter
{
    private int viewsPadding;
    private int textsWidth;

    public QueryAdapter(Context context, Cursor c, int padding, int tWidth) {
        // Flags 0 means no auto-requery and no content observer.
        super(context, c, 0);
        viewsPadding = padding;
        textsWidth = tWidth;
    }

    // The newView method is used to create a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LinearLayout view = new LinearLayout(parent.getContext());
        view.setPadding(viewsPadding, viewsPadding, viewsPadding, viewsPadding);
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            TextView tw = new TextView(parent.getContext());
            tw.setLayoutParams(new LinearLayout.LayoutParams(
                    textsWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            tw.setPadding(viewsPadding, viewsPadding, viewsPadding, viewsPadding);
            view.addView(tw);
        }
        return view;
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        LinearLayout ll = (LinearLayout) view;
        // Assumes the row was built with at least as many cells as the cursor has columns;
        // otherwise getChildAt returns null.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            TextView nameTextView = (TextView)ll.getChildAt(i);
            nameTextView.setText(cursor.getString(i));
        }
    }
}
