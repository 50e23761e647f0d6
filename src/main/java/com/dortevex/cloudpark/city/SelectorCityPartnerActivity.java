/*
 * Shows the partner cities for the current user in a grid and returns the tapped city to the
 * caller. Each time the screen resumes, the list is emptied and ServiceApi.queryPartnerCity is
 * called again. The response's "records" array is parsed in the callback, and the finished list is
 * then swapped into mItems on the UI thread. The grid's adapter reads mItems directly. A tap puts
 * the city's "areaname" and "areacode" into the result intent and leaves the screen. The change
 * button opens ApplyCitySelectorActivity.
 */
package com.dortevex.cloudpark.city;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectorCityPartnerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private GridView mGridView;
    private Button mChangeButton;
    /**
     * Backing list for the grid and the tap handler. It only changes on the UI thread (in onResume
     * and in the posted runnable), so the adapter never sees it change mid-layout.
     */
    private List<JSONObject> mItems = new ArrayList<>();
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new row is inflated once and its TextView cached in a ViewHoder
            // tag, and later uses just read the tag back.
            ViewHoder hoder = null;
            if (convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.item_selector_city_partner,null);
                hoder = new ViewHoder();
                hoder.city = (TextView) convertView.findViewById(R.id.city);
                convertView.setTag(hoder);
            }else{
                hoder = (ViewHoder) convertView.getTag();
            }

            JSONObject item = mItems.get(position);
            // optString yields an empty string when "areaname" is missing, so such a row shows
            // blank text instead of failing.
            hoder.city.setText(item.optString("areaname"));
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("城市选择");
        setContentView(R.layout.activity_selector_city_partner);
        mGridView = (GridView) findViewById(R.id.gridview);
        mChangeButton = (Button)findViewById(R.id.changeButton);

        mGridView.setAdapter(mAdapter);

        mChangeButton.setOnClickListener(this);
        mGridView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the old cities before the request so stale ones are not shown while it runs.
        // notifyDataSetChanged is needed because the adapter counts mItems directly.
        mItems.clear();
        mAdapter.notifyDataSetChanged();
        queryPartnerCity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changeButton:
                startActivity(new Intent(this,ApplyCitySelectorActivity.class));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mItems one to one, because getCount returns mItems.size() and getItemId
        // returns the position.
        JSONObject item = mItems.get(position);
        String name = item.optString("areaname");
        String code = item.optString("areacode");
        Intent intent = new Intent();
        intent.putExtra("city_name",name);
        intent.putExtra("city_code",code);

        // The result must be set before leaving so that the starting activity receives the
        // "city_name" and "city_code" extras with RESULT_OK.
        setResult(RESULT_OK, intent);
        onBackPressed();

    }

    private void queryPartnerCity(){
        ServiceApi.queryPartnerCity(User.get(this).getUserId(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // Expects a JSON object whose "records" field is an array. If the field is
                    // absent, optJSONArray returns null and the empty list clears the grid. A
                    // parse error is caught below, and the grid stays as onResume left it (empty).
                    JSONArray jsonArray = new JSONObject(response.body().string()).optJSONArray("records");
                    final List<JSONObject> items = new ArrayList<>();
                    if (jsonArray != null && jsonArray.length()>0) {
                        for (int index=0;index<jsonArray.length();index++) {
                            items.add(jsonArray.optJSONObject(index));
                        }
                    }

                    // The callback may run off the UI thread, so the list is built here and only
                    // the swap into mItems and the adapter refresh are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mItems.clear();
                            mItems.addAll(items);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Per-row cache of the city TextView, stored as the row view's tag.
     */
    class ViewHoder{
        TextView city;
    }
}
