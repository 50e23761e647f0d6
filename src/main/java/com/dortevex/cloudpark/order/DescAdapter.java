package com.dortevex.cloudpark.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortevex.cloudpark.R;

import java.util.List;

/**
 * Lists price description lines (see OrderUtil.getDesc), one text row per line. The adapter
 * shows the list it holds: callers that change that list in place call notifyDataSetChanged,
 * callers with a new list hand it over through setDescList.
 */
public class DescAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<String> mDescList;

    public DescAdapter(Context context, List<String> descList) {
        mInflater = LayoutInflater.from(context);
        mDescList = descList;
    }

    /**
     * Replaces the shown list and refreshes the rows.
     */
    public void setDescList(List<String> descList) {
        mDescList = descList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDescList.size();
    }

    @Override
    public String getItem(int position) {
        return mDescList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.widget_desc_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.widget_desc_text)).setText(mDescList.get(position));
        return convertView;
    }
}
