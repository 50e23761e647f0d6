package com.dortevex.address.address;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortevex.cloudpark.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The four-level area picker inside AddressSelectorDialog. It loads nothing itself: the caller
 * feeds each level with retrieve...(areas), where an area is a JSONObject with areacode and
 * areaname. Picking an area (or preselecting it with onFirstLoad...) clears the levels below,
 * shows the next level as loading and reports the pick through OnAddressSelectorChangeListener,
 * whose handler loads that next level. Picking a street reports onStreetsChange. The confirm
 * button reports the areas picked so far through OnAddressSelectedListener, null for a level not
 * picked. After each level is fed, OnAddressValueListener is told which levels hold areas.
 */
public class AddressSelector implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final int PROVINCE = 0;
    private static final int CITY = 1;
    private static final int COUNTY = 2;
    private static final int STREET = 3;
    private static final int LEVELS = 4;

    private LayoutInflater mInflater;
    private View mView;
    private TextView[] mTabs = new TextView[LEVELS];
    private ListView mListView;
    private ProgressBar mProgressBar;
    private AreaAdapter mAdapter = new AreaAdapter();

    /** Areas of each level; null while a level has not been fed since it was last cleared. */
    private List<List<JSONObject>> mAreas = new ArrayList<>();
    /** Position of the picked area in each level, -1 when none is picked. */
    private int[] mSelected = new int[LEVELS];
    /** The level whose list is shown. */
    private int mLevel = PROVINCE;

    private OnAddressSelectedListener mOnAddressSelectedListener;
    private OnAddressSelectorChangeListener mOnAddressSelectorChangeListener;
    private OnAddressValueListener mOnAddressValueListener;

    public AddressSelector(Context context) {
        mInflater = LayoutInflater.from(context);
        mView = mInflater.inflate(R.layout.widget_address_selector, null);
        mTabs[PROVINCE] = (TextView) mView.findViewById(R.id.widget_address_province);
        mTabs[CITY] = (TextView) mView.findViewById(R.id.widget_address_city);
        mTabs[COUNTY] = (TextView) mView.findViewById(R.id.widget_address_county);
        mTabs[STREET] = (TextView) mView.findViewById(R.id.widget_address_street);
        mListView = (ListView) mView.findViewById(R.id.widget_address_list);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.widget_address_progress);
        for (int i = 0; i < LEVELS; i++) {
            mAreas.add(null);
            mSelected[i] = -1;
            mTabs[i].setOnClickListener(this);
        }
        mView.findViewById(R.id.widget_address_confirm).setOnClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        updateView();
    }

    public View getView() {
        return mView;
    }

    public void setOnAddressSelectedListener(OnAddressSelectedListener listener) {
        mOnAddressSelectedListener = listener;
    }

    public void setOnAddressSelectorChangeListener(OnAddressSelectorChangeListener listener) {
        mOnAddressSelectorChangeListener = listener;
    }

    public void setOnAddressValueListener(OnAddressValueListener listener) {
        mOnAddressValueListener = listener;
    }

    public void retrieveProvinces(List<JSONObject> provinces) {
        retrieve(PROVINCE, provinces);
    }

    public void retrieveCitiesWith(List<JSONObject> cities) {
        retrieve(CITY, cities);
    }

    public void retrieveCountiesWith(List<JSONObject> counties) {
        retrieve(COUNTY, counties);
    }

    public void retrieveStreetsWith(List<JSONObject> streets) {
        retrieve(STREET, streets);
    }

    /**
     * Picks the province with this areacode as if the user had tapped it. Nothing happens if the
     * provinces hold no such code (or the code is null).
     */
    public void onFirstLoadProvince(String areacode) {
        selectCode(PROVINCE, areacode);
    }

    public void onFirstLoadCity(String areacode) {
        selectCode(CITY, areacode);
    }

    public void onFirstLoadCounty(String areacode) {
        selectCode(COUNTY, areacode);
    }

    /**
     * Keeps a copy of the areas, since callers refill one list for every level.
     */
    private void retrieve(int level, List<JSONObject> areas) {
        mAreas.set(level, new ArrayList<>(areas));
        mSelected[level] = -1;
        updateView();
        if (mOnAddressValueListener != null) {
            mOnAddressValueListener.onAddressValue(hasAreas(PROVINCE), hasAreas(CITY), hasAreas(COUNTY), hasAreas(STREET));
        }
    }

    private boolean hasAreas(int level) {
        return mAreas.get(level) != null && !mAreas.get(level).isEmpty();
    }

    private void selectCode(int level, String areacode) {
        List<JSONObject> areas = mAreas.get(level);
        if (areas == null || areacode == null) {
            return;
        }
        for (int i = 0; i < areas.size(); i++) {
            if (areacode.equals(areas.get(i).optString("areacode"))) {
                select(level, i);
                return;
            }
        }
    }

    /**
     * Picks an area: the levels below are emptied and the next one is shown, loading, until the
     * change listener's handler feeds it. The selector always asks for the next level, so the
     * change listener is told that one exists.
     */
    private void select(int level, int position) {
        mSelected[level] = position;
        for (int i = level + 1; i < LEVELS; i++) {
            mAreas.set(i, null);
            mSelected[i] = -1;
        }
        if (level < STREET) {
            mLevel = level + 1;
        }
        updateView();

        JSONObject area = mAreas.get(level).get(position);
        if (mOnAddressSelectorChangeListener == null) {
            return;
        }
        switch (level) {
            case PROVINCE:
                mOnAddressSelectorChangeListener.onProvincesChange(area, true);
                break;
            case CITY:
                mOnAddressSelectorChangeListener.onCitiesChange(area, true);
                break;
            case COUNTY:
                mOnAddressSelectorChangeListener.onCountiesChange(area, true);
                break;
            default:
                mOnAddressSelectorChangeListener.onStreetsChange(area);
                break;
        }
    }

    private JSONObject selectedArea(int level) {
        return mSelected[level] < 0 ? null : mAreas.get(level).get(mSelected[level]);
    }

    /**
     * A tab shows its picked area's name, or "请选择"; tabs below the first unpicked level are
     * hidden. The list shows the current level, with a spinner while it is not fed yet.
     */
    private void updateView() {
        for (int i = 0; i < LEVELS; i++) {
            boolean reachable = i == PROVINCE || mSelected[i - 1] >= 0;
            mTabs[i].setVisibility(reachable ? View.VISIBLE : View.GONE);
            JSONObject area = selectedArea(i);
            if (area != null) {
                mTabs[i].setText(area.optString("areaname"));
            } else {
                mTabs[i].setText(R.string.widget_address_select);
            }
            mTabs[i].setTextColor(i == mLevel ? 0xFF3E9CD6 : 0xFF333333);
        }
        mProgressBar.setVisibility(mAreas.get(mLevel) == null ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        select(mLevel, position);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.widget_address_confirm) {
            if (mOnAddressSelectedListener != null) {
                mOnAddressSelectedListener.onAddressSelected(selectedArea(PROVINCE), selectedArea(CITY),
                        selectedArea(COUNTY), selectedArea(STREET));
            }
            return;
        }
        for (int i = 0; i < LEVELS; i++) {
            if (v == mTabs[i]) {
                mLevel = i;
                updateView();
            }
        }
    }

    private class AreaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            List<JSONObject> areas = mAreas.get(mLevel);
            return areas == null ? 0 : areas.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return mAreas.get(mLevel).get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView item = (TextView) convertView;
            if (item == null) {
                item = (TextView) mInflater.inflate(R.layout.widget_address_item, parent, false);
            }
            item.setText(getItem(position).optString("areaname"));
            item.setTextColor(position == mSelected[mLevel] ? 0xFF3E9CD6 : 0xFF333333);
            return item;
        }
    }
}
