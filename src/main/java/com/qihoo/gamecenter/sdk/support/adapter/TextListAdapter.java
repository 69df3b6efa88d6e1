/*
 * Adapts a list of strings to an AbsListView. Each row is a single-line TextView sized in
 * density-independent units and ellipsized in the middle. getItem and getItemText both return the
 * string at a position, or null when the position is out of range.
 */
package com.qihoo.gamecenter.sdk.support.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.util.DensityUtil;

import java.util.List;

public class TextListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Raw list: getItemText casts each element to String, so elements are expected to be Strings.
     */
    private List items;

    public Object getItem(int position) {
        return getItemText(position);
    }

    public TextListAdapter(Context context,List items) {
        this.context=context;
        this.items=items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than failing.
        return items != null ? items.size() : 0;
    }

    public String getItemText(int position) {

        if (items != null) {
            int len = items.size();
            // An out-of-range position, such as position 3 in a list of 3, returns null.
            // TextView.setText then shows it as an empty row.
            if (len > 0 && position >= 0 && position < len) {
                return (String)items.get(position);
            }
        }

        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;

        // Recycled rows are reused as they are, because every row comes from createItemView as a
        // TextView, so the cast below holds.
        if (itemView == null) {
            itemView = createItemView();
        }
        TextView textView = (TextView) itemView;
        textView.setText(getItemText(position));
        return itemView;
    }

    private View createItemView() {

        TextView itemView = new TextView(context);
        // Rows fill the parent width at a fixed 43 dp height, and the font size passes through
        // DensityUtil.adjustFontSize before being applied in dip.
        itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                DensityUtil.dipToPx(context, 43f)));

        itemView.setSingleLine(true);
        itemView.setTextColor(0xFF333333);
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.adjustFontSize(context, 13.7f));
        itemView.setPadding(DensityUtil.dipToPx(context, 15f), 0,
                DensityUtil.dipToPx(context, 15f), 0);
        itemView.setEllipsize(TextUtils.TruncateAt.MIDDLE); // 文字过长，用省略号表示
        itemView.setGravity(Gravity.CENTER_VERTICAL);


        return itemView;
    }
}
