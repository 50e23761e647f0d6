package com.dortevex.cloudpark.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortevex.cloudpark.R;

import org.json.JSONObject;

import java.util.List;

/**
 * Rows of the main screens' search list: places suggested by the map search and parking lots
 * found by name, each a JSONObject with name, address, longitude and latitude. A row shows name
 * and address; its location button hands the row's object to the OnLocationStateListener.
 */
public class SearchAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<JSONObject> mList;
    private OnLocationStateListener mOnLocationStateListener;

    public SearchAdapter(Context context, List<JSONObject> list) {
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    /**
     * Shows the given list and refreshes the rows.
     */
    public void setList(List<JSONObject> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public void setOnLocationStateListener(OnLocationStateListener listener) {
        mOnLocationStateListener = listener;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.widget_search_item, parent, false);
        }
        final JSONObject object = mList.get(position);
        ((TextView) convertView.findViewById(R.id.widget_search_name)).setText(object.optString("name"));
        ((TextView) convertView.findViewById(R.id.widget_search_address)).setText(object.optString("address"));
        convertView.findViewById(R.id.widget_search_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnLocationStateListener != null) {
                    mOnLocationStateListener.onLocationListener(object);
                }
            }
        });
        return convertView;
    }

    /**
     * Told which search result the user wants to see on the map.
     */
    public interface OnLocationStateListener {
        void onLocationListener(JSONObject object);
    }
}
