/*
 * Lists the cities stored in the city content provider, sorted by pinyin, and passes the tapped
 * city's name and code to onCitySelected. onCreate fills mCitys once through queryCitys, and the
 * anonymous adapter reads that list directly. By default onCitySelected returns the name and code
 * to the caller as a RESULT_OK result, and subclasses override it to handle the choice in their
 * own way.
 */
package com.dortevex.cloudpark.city;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市选择：列出CityProvider保存的城市，点击一个城市把名称和编码返回给调用者
 */
public class CitySelectorActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView mListView;
    /**
     * Backing list for mAdapter: positions in the ListView are indexes into this list, so any
     * change to it must be followed by notifyDataSetChanged.
     */
    private List<City> mCitys = new ArrayList<>();
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mCitys.size();
        }

        @Override
        public Object getItem(int position) {
            return mCitys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when the ListView has no recycled view to offer, and the
                // city name is set on every call so a reused row never shows a stale name.
                convertView = getLayoutInflater().inflate(R.layout.item_city_selector, null);
            }
            ((TextView) convertView.findViewById(R.id.cityNameTextView)).setText(mCitys.get(position).getAreaname());
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.city_selector_title);
        setContentView(R.layout.activity_city_selector);
        mListView = (ListView) findViewById(R.id.cityListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        queryCitys();
    }

    /**
     * 读取本地保存的城市，按拼音排序
     */
    private void queryCitys() {
        // Clearing first keeps a repeated call from adding each city twice.
        mCitys.clear();
        // A null projection returns every column, and the columns are then looked up by name;
        // sorting by the pinyin column orders cities by their romanised names.
        Cursor c = getContentResolver().query(CityMetaData.CONTENT_URI, null, null, null,
                CityMetaData.AREAN_NAME_PINYIN + " ASC");
        while (c.moveToNext()) {
            mCitys.add(new City(c.getString(c.getColumnIndex(CityMetaData.AREA_CODE)),
                    c.getString(c.getColumnIndex(CityMetaData.AREA_NAME)),
                    c.getString(c.getColumnIndex(CityMetaData.AREAN_NAME_PINYIN))));
        }
        c.close();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter maps positions one-to-one onto mCitys, so the clicked position indexes the
        // list directly.
        City city = mCitys.get(position);
        onCitySelected(city.getAreaname(), city.getAreacode());
    }

    /**
     * 选中城市后调用。这里把"city_name"和"city_code"作为结果返回，子类改为各自的处理
     */
    protected void onCitySelected(String name, String code) {
        Intent intent = new Intent();
        intent.putExtra("city_name", name);
        intent.putExtra("city_code", code);
        setResult(RESULT_OK, intent);
        // setResult has to come before the activity closes so that the caller receives RESULT_OK
        // together with the name and code extras.
        onBackPressed();
    }
}
