/*
 * Shows the signed-in user's cars from a content provider and keeps that local store in step with
 * the server's tire-pressure records. onResume first shows the stored cars. It then calls
 * queryCarList, which rewrites car, tire-sensor and holder-relation rows on the OkHttp callback
 * thread, pushes tire MACs and limits to online holders through LeProxy, and reloads the list on
 * the UI thread. Row buttons open the settings or relation screens, or delete a car through
 * removeCar, which calls the server before clearing local rows. Each refresh replaces mCarList and
 * then notifies mAdapter, which reads that field on every call.
 */
package com.dortevex.cloudpark.pressure;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PressureCarListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView mListView;
    /**
     * Replaced as a whole on each refresh, never edited in place; the adapter reads the field on
     * every call, so a new list must be followed by notifyDataSetChanged.
     */
    private List<Car> mCarList = new ArrayList<>();
    private MyProgressDialog mMyProgressDialog;
    /**
     * Created on the activity's thread and used only to post the delayed dismiss in
     * showDialogState.
     */
    private Handler mHandler=new Handler();

    /**
     * Count, items and ids all come from the current mCarList, and the id is simply the position.
     */
    private BaseAdapter mAdapter=new BaseAdapter() {
        @Override
        public int getCount() {
            return mCarList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCarList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row is inflated and its views are cached in a ViewHolder
            // stored as the tag, while a reused row takes its holder back from the tag.
            ViewHolder holder=null;
            if (convertView==null){
                convertView=getLayoutInflater().inflate(R.layout.item_pressure_car_list,null);
                holder=new ViewHolder();
                holder.carImageView= (ImageView) convertView.findViewById(R.id.carImageView);
                holder.carIdTextView= (TextView) convertView.findViewById(R.id.carIdTextView);
                holder.carTypeTextView= (TextView) convertView.findViewById(R.id.carTypeTextView);
                holder.phoneholderTextView= (TextView) convertView.findViewById(R.id.phoneholderTextView);
                holder.settingRelativeLayout= (RelativeLayout) convertView.findViewById(R.id.settingRelativeLayout);
                holder.infoRelativeLayout= (RelativeLayout) convertView.findViewById(R.id.infoRelativeLayout);
                holder.deleteRelativeLayout= (RelativeLayout) convertView.findViewById(R.id.deleteRelativeLayout);
                holder.relationRelativeLayout= (RelativeLayout) convertView.findViewById(R.id.relationRelativeLayout);
                convertView.setTag(holder);
            }else {
                holder= (ViewHolder) convertView.getTag();
            }

            Car car=mCarList.get(position);
            holder.carIdTextView.setText(car.getCarID());
            // The type label is the same fixed text for every row, whatever type the Car holds.
            holder.carTypeTextView.setText("轿车");
            // This runs up to two provider queries each time a row is bound, through
            // getBindPhoneHolder.
            holder.phoneholderTextView.setText(getBindPhoneHolder(car.getCarID()));

            // The Car is stored as the tag of each button so that the shared listeners below can
            // tell which row was tapped.
            holder.settingRelativeLayout.setTag(car);
            holder.settingRelativeLayout.setOnClickListener(mSettingListener);
            holder.infoRelativeLayout.setTag(car);
            holder.infoRelativeLayout.setOnClickListener(mInfoListener);
            holder.deleteRelativeLayout.setTag(car);
            holder.deleteRelativeLayout.setOnClickListener(mDeleteListener);

            return convertView;
        }
    };

    /**
     * Opens PressureSettingActivity for the tapped row's car, passing the car id (the plate
     * number) as an extra.
     */
    private View.OnClickListener mSettingListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Car car= (Car) v.getTag();
            Intent it=new Intent(PressureCarListActivity.this,PressureSettingActivity.class);
            it.putExtra("com.dortevex.EXTRA_CAR_ID",car.getCarID());
            startActivity(it);
        }
    };

    /**
     * Opens PressureRelationCarActivity for the tapped row's car, passing the same car-id extra.
     */
    private View.OnClickListener mInfoListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Car car= (Car) v.getTag();
            Intent it=new Intent(PressureCarListActivity.this,PressureRelationCarActivity.class);
            it.putExtra("com.dortevex.EXTRA_CAR_ID",car.getCarID());
            startActivity(it);
        }
    };

    /**
     * Asks for confirmation first; only the OK button calls removeCar, and Cancel just closes the
     * dialog.
     */
    private View.OnClickListener mDeleteListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Car car= (Car) v.getTag();
            // Copied into a final local so that the dialog's anonymous listener can capture it.
            final String carId=car.getCarID();

            new AlertDialog.Builder(PressureCarListActivity.this)
                    .setTitle("删除车辆")
                    .setMessage("删除该车辆，删除的同时会删掉绑定的胎压设备，是否继续？")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeCar(carId);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,null)
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pressure_car_list);
        setToolBarTitle(R.string.pressure_car_list_title);
        setRightButtonResource(R.drawable.ic_add_icon);

        // The activity itself handles taps on the whole row, while the adapter's listeners handle
        // taps on the buttons inside a row.
        mListView= (ListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stored cars are shown at once, before the server answers; queryCarList then reloads the
        // list after syncing, so the screen may change a second time.
        mCarList=getCarList();
        mAdapter.notifyDataSetChanged();
        queryCarList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog left open by an unfinished delete when the activity is
        // destroyed.
        disDialog();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter, so it is the Car at that position in the current
        // mCarList.
        Car car= (Car) parent.getAdapter().getItem(position);
        Intent it=new Intent(this,PressureActivity.class);
        it.putExtra("com.dortevex.EXTRA_CAR_ID",car.getCarID());
        startActivity(it);
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        Intent it=new Intent(this,AddCarActivity.class);
        startActivity(it);
    }

    /**
     * Builds Car objects from the car rows whose add_user is the current username; if there are
     * none, an empty list is returned, and callers rely on it never being null.
     */
    private List<Car> getCarList() {
        List<Car> list = new ArrayList<>();
        Cursor c = getContentResolver().query(CarMetaData.CONTENT_URI, null, "add_user=?", new String[]{User.get(this).getUsername()}, null);
        while (c.moveToNext()) {
            Car car = new Car();
            car.setCarID(c.getString(c.getColumnIndex("car_id")));
            car.setCarType(c.getString(c.getColumnIndex("type")));
            list.add(car);
        }
        c.close();
        return list;
    }

    /**
     * The parameter holds a car id (a plate number) and is matched against the relation table's
     * card_id column.
     */
    private String getBindPhoneHolder(String cardId){
        // Returned when the car has no holder relation, or when the related jid has no device row.
        String name="暂无";
        String jid=null;
        Cursor c=getContentResolver().query(DeviceMetaData.CONTENT_RELATION_URI,null,"card_id=? and add_user=?",new String[]{cardId,User.get(this).getUsername()},null);
        // Only the first relation row is used, so a car with several holders shows the name of
        // just one of them.
        if (c.moveToFirst()){
            jid=c.getString(c.getColumnIndex("jid"));
        }
        c.close();

        if (jid!=null){
            Cursor c1=getContentResolver().query(DeviceMetaData.CONTENT_URI,null,"jid=?",new String[]{jid},null);
            if (c1.moveToFirst()){
                name=c1.getString(c1.getColumnIndex("name"));
            }
            c1.close();
        }
        return name;
    }

    /**
     * Used when a car is deleted: each holder related to the car gets the "tdisbind:true" message
     * if it is online, and then all of this user's relation rows for that holder are removed, not
     * only the rows for this car.
     */
    private void updataPhoneHolder(String carId){
        List<String> macs=new ArrayList<>();
        Cursor c=getContentResolver().query(DeviceMetaData.CONTENT_RELATION_URI,null,"card_id=? and add_user=?",new String[]{carId,User.get(this).getUsername()},null);
        while (c.moveToNext()){
            macs.add(c.getString(c.getColumnIndex("jid")));
        }
        c.close();

        if (macs.size()>0){
            for (int i=0;i<macs.size();i++){
                String mac=macs.get(i);
                if (hasOnline(mac)){
                    LeProxy.getInstance().send(mac,"tdisbind:true".getBytes(),true);
                }
                getContentResolver().delete(DeviceMetaData.CONTENT_RELATION_URI,"jid=? and add_user=?",new String[]{mac,User.get(this).getUsername()});
            }
        }
    }

    /**
     * False both when the device row is missing and when its online column holds any value other
     * than 1.
     */
    private boolean hasOnline(String mac){
        boolean online=false;
        Cursor c=getContentResolver().query(DeviceMetaData.CONTENT_URI,null,"jid=?",new String[]{mac},null);
        if (c.moveToFirst()){
            if (c.getInt(c.getColumnIndex("online"))==1){
                online=true;
            }else {
                online=false;
            }
        }
        c.close();
        return online;
    }

    /**
     * Called from onResume; the callback runs on the OkHttp background thread, so all provider
     * writes and sleeps below happen off the UI thread.
     */
    private void queryCarList() {
        ServiceApi.queryPressureDevice(User.get(this).getUserId(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json=new JSONObject(response.body().string());
                    Log.e("车辆信息","车辆信息="+json);
                    JSONArray array=json.optJSONArray("records");
                    if (array!=null&&array.length()>0){

                        // This must run before the per-record loop. It compares the current user's
                        // stored cars against the server records and drops local cars whose plate
                        // number the server no longer returns.
                        upDataDB(array);

                        // For each record the steps keep this order. The car row is written before
                        // its tire rows, and both are written before anything is sent, so that
                        // sendTirePressure and sendTirePressureSetting read the values just
                        // stored.
                        for (int i=0;i<array.length();i++){
                            JSONObject item=array.optJSONObject(i);

                            // The record's plate number becomes car_id and its tmpssuitid becomes
                            // pressure_id.
                            addCar(item.optString("tmpssuitid"),item.optString("platenumber"));

                            // Each wheel position goes with one MAC field of the record; an empty
                            // field removes the sensor row stored for that car and position.
                            upDataPressureDevice("left_top",item.optString("leftfronttmpsmac"),item);
                            upDataPressureDevice("right_top",item.optString("rightfronttmpsmac"),item);
                            upDataPressureDevice("left_bottom",item.optString("leftbacktmpsmac"),item);
                            upDataPressureDevice("right_bottom",item.optString("rightbacktmpsmac"),item);

                            String phoneholdermacs=item.optString("phoneholdermac");

                            // Stale relations for this car are removed before the record's current
                            // holder list is added back below.
                            updataPhoneholderTire(item);

                            // Treats an empty field and the literal text "null" alike as "no
                            // holders".
                            if (phoneholdermacs!=null&&!phoneholdermacs.equalsIgnoreCase("")&&!phoneholdermacs.equalsIgnoreCase("null")){
                                // For example, "AABBCCDDEEFF,112233445566" gives two MACs, and
                                // each is turned into the colon-separated upper-case form used as
                                // jid in the provider.
                                String[] macs=phoneholdermacs.split(",");
                                for (int j=0;j<macs.length;j++){
                                    addPhoneHolderRelation(BluetoothUtil.addMacColon(macs[j]).toUpperCase(),item.optString("platenumber"));

                                    // Only holders that are marked online are sent the tire MACs
                                    // and limits; offline holders get just the relation row.
                                    if (hasOnline(BluetoothUtil.addMacColon(macs[j]).toUpperCase())){
                                        sendTirePressure(item.optString("platenumber"),BluetoothUtil.addMacColon(macs[j]).toUpperCase());
                                        sendTirePressureSetting(item.optString("platenumber"),BluetoothUtil.addMacColon(macs[j]).toUpperCase());
                                    }
                                }
                            }else {
                                // This must run before the delete on the next line, because it
                                // reads the relation rows to find which holders to send
                                // "tdisbind:true" to.
                                updataRemovePhoneholder(item);
                                getContentResolver().delete(DeviceMetaData.CONTENT_RELATION_URI,"card_id=? and add_user=?",new String[]{item.optString("platenumber"),User.get(PressureCarListActivity.this).getUsername()});
                            }
                        }
                    }else {
                        // With no records, the current user's car, pressure and relation rows are
                        // cleared.
                        getContentResolver().delete(CarMetaData.CONTENT_URI,"add_user=?",new String[]{User.get(PressureCarListActivity.this).getUsername()});
                        getContentResolver().delete(PressureMetaData.CONTENT_URI,"add_user=?",new String[]{User.get(PressureCarListActivity.this).getUsername()});
                        getContentResolver().delete(DeviceMetaData.CONTENT_RELATION_URI,"add_user=?",new String[]{User.get(PressureCarListActivity.this).getUsername()});
                    }

                    // The list is rebuilt on the UI thread, after all provider writes for this
                    // response are done.
                    PressureCarListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCarList = getCarList();
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                }catch (Exception e){
                    // A parse or provider error ends the sync at that point and skips the list
                    // reload, so rows written before the error stay changed.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The server is asked to remove the pressure set by its pressure_id, and local rows are
     * deleted only after a code of 200.
     */
    private void removeCar(final String cardid){

        // Stays null when no car row has this car_id, and is then passed to the server call as
        // null.
        String pressid=null;
        Cursor c=getContentResolver().query(CarMetaData.CONTENT_URI,null,"car_id=?",new String[]{cardid},null);
        if (c.moveToFirst()){
            pressid=c.getString(c.getColumnIndex("pressure_id"));
        }
        c.close();

        showDialog("正在删除车辆");
        ServiceApi.removePressureDevice(User.get(this).getUserId(), pressid, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure leaves every local row in place and only reports the failure.
                PressureCarListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(),"删除失败，请重试",Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json=new JSONObject(response.body().string());

                    PressureCarListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On 200 the sensor jids are gathered first and then deleted one by
                            // one by jid alone, which also removes rows with the same jid under
                            // other users.
                            if (json.optInt("code")==200){
                                disDialog();
                                List<String> mMacs=new ArrayList<>();
                                Cursor c=getContentResolver().query(PressureMetaData.CONTENT_URI,null,"car_id=? and add_user=?",new String[]{cardid,User.get(PressureCarListActivity.this).getUsername()},null);
                                while (c.moveToNext()){
                                    mMacs.add(c.getString(c.getColumnIndex("jid")));
                                }
                                c.close();
                                if (mMacs.size()>0){
                                    for (int i=0;i<mMacs.size();i++){
                                        getContentResolver().delete(PressureMetaData.CONTENT_URI,"jid=?",new String[]{mMacs.get(i)});
                                    }
                                }

                                // Holder relations are cleared, and online holders are sent
                                // "tdisbind:true", before the car row itself is deleted and the
                                // list is reloaded.
                                updataPhoneHolder(cardid);
                                getContentResolver().delete(CarMetaData.CONTENT_URI,"car_id=?",new String[]{cardid});
                                mCarList = getCarList();
                                mAdapter.notifyDataSetChanged();
                            }else {
                                disDialog();
                                // Any other code shows the server's message, and no local row is
                                // changed.
                                Toast.makeText(getApplication(),json.optString("message"),Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    PressureCarListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),"解析异常，请重试",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * For an existing car only type, owner and pressure_id are overwritten, so limits the user has
     * already changed are kept. A new car also gets the defaults 3.3 and 1.8 for max_pressure and
     * min_pressure, and 60 for max_temperature.
     */
    private void addCar(String pressid,String cardid){
        ContentValues values=new ContentValues();
        values.put("type","1");
        values.put("add_user", User.get(this).getUsername());
        values.put("add_user_id", User.get(this).getUserId());
        values.put("pressure_id",pressid);

        // The existence check matches car_id across all users, not only the current one.
        if (hasCarExit(cardid)){
            getContentResolver().update(CarMetaData.CONTENT_URI, values, "car_id=?", new String[]{cardid});
        }else{
            values.put("max_pressure","3.3");
            values.put("min_pressure","1.8");
            values.put("max_temperature",60);
            values.put("pressure_company",0);
            values.put("temperature_company",0);
            values.put("car_id",cardid);
            getContentResolver().insert(CarMetaData.CONTENT_URI,values);
        }
    }

    /**
     * Inserts a relation only when this user has no row for the same holder and car, so syncing
     * the same record again adds no duplicate.
     */
    private void addPhoneHolderRelation(String mac,String cardid){
        ContentValues values=new ContentValues();
        values.put("card_id", cardid);
        values.put("jid", mac);
        values.put("add_user", User.get(this).getUsername());
        if (!hasPhoneholderRelation(mac,cardid)){
            getContentResolver().insert(DeviceMetaData.CONTENT_RELATION_URI,values);
        }
    }

    private boolean hasCarExit(String carid){
        boolean exit=false;
        Cursor c=getContentResolver().query(CarMetaData.CONTENT_URI,null,"car_id=?",new String[]{carid},null);
        if (c.moveToFirst()){
            exit=true;
        }
        c.close();
        return exit;
    }

    private boolean hasPhoneholderRelation(String mac,String cardid){
        boolean exit=false;
        Cursor c=getContentResolver().query(DeviceMetaData.CONTENT_RELATION_URI,null,"jid=? and add_user=? and card_id=?",new String[]{mac,User.get(this).getUsername(),cardid},null);
        if (c.moveToFirst()){
            exit=true;
        }
        c.close();
        return exit;
    }

    /**
     * Only the current user's cars are compared, but the matching sensor and relation rows are
     * deleted by car id alone, whatever their add_user.
     */
    private void upDataDB(JSONArray array){
        List<Car> cars=getCarList();
        if (cars.size()>0){
            for (int i=0;i<cars.size();i++){
                if (!hasServiceDevice(cars.get(i).getCarID(),array)){
                    getContentResolver().delete(CarMetaData.CONTENT_URI,"car_id=?",new String[]{cars.get(i).getCarID()});
                    getContentResolver().delete(PressureMetaData.CONTENT_URI,"car_id=?",new String[]{cars.get(i).getCarID()});
                    getContentResolver().delete(DeviceMetaData.CONTENT_RELATION_URI,"card_id=?",new String[]{cars.get(i).getCarID()});
                }
            }
        }
    }

    /**
     * An exact, case-sensitive linear scan of the records' platenumber values.
     */
    private boolean hasServiceDevice(String cardid,JSONArray array){
        boolean exit=false;
        for (int i=0;i<array.length();i++){
            if (array.optJSONObject(i).optString("platenumber").equals(cardid)){
                exit=true;
                break;
            }
        }
        return exit;
    }

    /**
     * Keeps one sensor row per jid for the given wheel position. An empty mac deletes the existing
     * row for that car and position; otherwise the row is updated or inserted.
     */
    private void upDataPressureDevice(String tiretype,String mac,JSONObject item){
        String cardid=item.optString("platenumber");
        String pressid=item.optString("tmpssuitid");

        if (mac==null||mac.equalsIgnoreCase("")){
            String oldPressureMac=getPressureMac(cardid,tiretype);

            // The stored jid is skipped when it is null or the literal text "null".
            if (oldPressureMac!=null&&!oldPressureMac.equalsIgnoreCase("null")){
                getContentResolver().delete(PressureMetaData.CONTENT_URI,"jid=?",new String[]{oldPressureMac});
            }

            return;
        }

        String devicemac= BluetoothUtil.addMacColon(mac).toUpperCase();

        ContentValues values=new ContentValues();
        values.put("type",tiretype);
        values.put("add_user", User.get(this).getUsername());
        values.put("car_id",cardid);
        values.put("pressure_id",pressid);

        // If the current user already owns the row for this jid, only its type, owner, car and
        // pressure id change, and timestamp is kept.
        if (hasUserPressureExit(devicemac)){
            getContentResolver().update(PressureMetaData.CONTENT_URI, values, "jid=? and add_user=?", new String[]{devicemac,User.get(this).getUsername()});
        }else {
            // When the row is new, or belongs to another user, timestamp is reset to -1.
            values.put("timestamp",-1);

            if (hasPressureExit(devicemac)){
                // A row that another user holds for this jid is taken over by updating it in
                // place, rather than a second row being added for the jid.
                getContentResolver().update(PressureMetaData.CONTENT_URI, values, "jid=?", new String[]{devicemac});
            }else {
                values.put("jid", devicemac);
                getContentResolver().insert(PressureMetaData.CONTENT_URI,values);
            }
        }
    }

    private boolean hasUserPressureExit(String mac){
        boolean exit=false;
        Cursor c=getContentResolver().query(PressureMetaData.CONTENT_URI,null,"jid=? and add_user=?",new String[]{mac,User.get(PressureCarListActivity.this).getUsername()},null);
        if (c.moveToFirst()){
            exit=true;
        }
        c.close();
        return exit;
    }

    private boolean hasPressureExit(String mac){
        boolean exit=false;
        Cursor c=getContentResolver().query(PressureMetaData.CONTENT_URI,null,"jid=?",new String[]{mac},null);
        if (c.moveToFirst()){
            exit=true;
        }
        c.close();
        return exit;
    }

    /**
     * Matches car_id and type for any user and returns the first row's jid, or null when there is
     * none.
     */
    private String getPressureMac(String carid,String type){
        String mac=null;
        Cursor c=getContentResolver().query(PressureMetaData.CONTENT_URI,null,"car_id=? and type=?",new String[]{carid,type},null);
        if (c.moveToFirst()){
            mac=c.getString(c.getColumnIndex("jid"));
        }
        c.close();
        return mac;
    }

    /**
     * Sends "tdisbind:true" to each online holder related to the car for this user, and deletes
     * nothing itself.
     */
    private void updataRemovePhoneholder(JSONObject item){
        Cursor c=getContentResolver().query(DeviceMetaData.CONTENT_RELATION_URI,null,"card_id=? and add_user=?",new String[]{item.optString("platenumber"),User.get(PressureCarListActivity.this).getUsername()},null);
        while (c.moveToNext()){
            String mac=c.getString(c.getColumnIndex("jid"));
            if (hasOnline(mac)){
                LeProxy.getInstance().send(mac,"tdisbind:true".getBytes(),true);
            }
        }
        c.close();
    }

    /**
     * Works only when the record lists holders. Each stored relation whose jid, with colons
     * removed, is missing from that list (compared case-insensitively) is deleted.
     */
    private void  updataPhoneholderTire(JSONObject item){
        String phoneholdermacs=item.optString("phoneholdermac");

        List<String> removeMac=new ArrayList<>();
        if (phoneholdermacs!=null&&!phoneholdermacs.equalsIgnoreCase("")&&!phoneholdermacs.equalsIgnoreCase("null")){
            String[] macs=phoneholdermacs.split(",");
            Cursor c=getContentResolver().query(DeviceMetaData.CONTENT_RELATION_URI,null,"card_id=? and add_user=?",new String[]{item.optString("platenumber"),User.get(PressureCarListActivity.this).getUsername()},null);
            while (c.moveToNext()){
                String mac=c.getString(c.getColumnIndex("jid"));
                if (!hasPhoneholderExit(BluetoothUtil.deleteMacColon(mac),macs)){
                    removeMac.add(mac);
                }
            }
            c.close();
        }

        if (removeMac.size()>0){
            for (int i=0;i<removeMac.size();i++){
                String mac=removeMac.get(i);
                getContentResolver().delete(DeviceMetaData.CONTENT_RELATION_URI,"jid=? and add_user=? and card_id=?",new String[]{mac,User.get(PressureCarListActivity.this).getUsername(),item.optString("platenumber")});
                // A holder is told to unbind only when it is online and has no relation left with
                // any of this user's cars, so a holder still linked to another car keeps working.
                if (!hasAnyPhoneholderRelation(mac)&&hasOnline(mac)){
                    LeProxy.getInstance().send(mac,"tdisbind:true".getBytes(),true);
                }
            }
        }
    }

    private boolean hasAnyPhoneholderRelation(String mac){
        boolean exit=false;
        Cursor c=getContentResolver().query(DeviceMetaData.CONTENT_RELATION_URI,null,"jid=? and add_user=?",new String[]{mac,User.get(this).getUsername()},null);
        if (c.moveToFirst()){
            exit=true;
        }
        c.close();
        return exit;
    }

    private boolean hasPhoneholderExit(String mac,String[] macs){
        boolean exit=false;
        for (int i=0;i<macs.length;i++){
            if (mac.equalsIgnoreCase(macs[i])){
                exit=true;
                break;
            }
        }
        return exit;
    }

    private void sendTirePressure(String cardid,String mac){
        // Starts with all four positions set to null, so each position is always sent: either as a
        // sensor MAC or as "null".
        Map<String,Bundle> mTireAddMap=new HashMap<String,Bundle>();
        mTireAddMap.put("left_top",null);
        mTireAddMap.put("right_top",null);
        mTireAddMap.put("left_bottom",null);
        mTireAddMap.put("right_bottom",null);

        if (cardid!=null){
            Cursor c=getContentResolver().query(PressureMetaData.CONTENT_URI,null,"car_id=? and add_user=?",new String[]{cardid,User.get(this).getUsername()},null);
            while (c.moveToNext()){
                Bundle build=new Bundle();
                String type=c.getString(c.getColumnIndex("type"));
                build.putString("type",type);
                build.putString("jid",c.getString(c.getColumnIndex("jid")));
                build.putString("add_user",c.getString(c.getColumnIndex("add_user")));
                // Rows whose type is not one of the four keys are ignored.
                if (mTireAddMap.containsKey(type)){
                    mTireAddMap.put(type,build);
                }
            }
            c.close();

            String msg=null;
            // The order of a HashMap's entries is not fixed, so the four messages may reach the
            // holder in any order. Each one names its slot: left_top is ty1, right_top ty2,
            // left_bottom ty3, right_bottom ty4.
            for (Map.Entry<String, Bundle> entry:mTireAddMap.entrySet()){
                switch (entry.getKey()){
                    case "left_top":
                        if (entry.getValue()!=null){
                            // The sensor MAC is sent without colons, for example
                            // "ty1:AABBCCDDEEFF".
                            msg="ty1:"+ BluetoothUtil.deleteMacColon(entry.getValue().getString("jid"));
                            LeProxy.getInstance().send(mac,msg.getBytes(),true);
                        }else {
                            msg="ty1:null";
                            LeProxy.getInstance().send(mac,msg.getBytes(),true);
                        }
                        break;
                    case "right_top":
                        if (entry.getValue()!=null){
                            msg="ty2:"+ BluetoothUtil.deleteMacColon(entry.getValue().getString("jid"));
                            LeProxy.getInstance().send(mac,msg.getBytes(),true);
                        }else {
                            msg="ty2:null";
                            LeProxy.getInstance().send(mac,msg.getBytes(),true);
                        }
                        break;
                    case "left_bottom":
                        if (entry.getValue()!=null){
                            msg="ty3:"+ BluetoothUtil.deleteMacColon(entry.getValue().getString("jid"));
                            LeProxy.getInstance().send(mac,msg.getBytes(),true);
                        }else {
                            msg="ty3:null";
                            LeProxy.getInstance().send(mac,msg.getBytes(),true);
                        }
                        break;
                    case "right_bottom":
                        if (entry.getValue()!=null){
                            msg="ty4:"+ BluetoothUtil.deleteMacColon(entry.getValue().getString("jid"));
                            LeProxy.getInstance().send(mac,msg.getBytes(),true);
                        }else {
                            msg="ty4:null";
                            LeProxy.getInstance().send(mac,msg.getBytes(),true);
                        }
                        break;
                }
                // Puts a 100 ms gap after each message; this blocks the calling thread, which in
                // queryCarList is the OkHttp callback thread.
                SystemClock.sleep(100);
            }
        }else {
            // A null car id makes the holder receive "tdisbind:true" in place of tire data.
            LeProxy.getInstance().send(mac,"tdisbind:true".getBytes(),true);
        }
    }

    /**
     * Sends three limits from the car row, 100 ms apart. With the insert defaults they are
     * "tmaxval:3.3", "tminval:1.8" and "thigtemp:60"; if no car row is found, each value is sent
     * as the text "null".
     */
    private void sendTirePressureSetting(String cardid,String mac){
        if (cardid!=null){
            String max_pressure=null;
            String min_pressure=null;
            String max_tem=null;

            Cursor c=getContentResolver().query(CarMetaData.CONTENT_URI,null,"car_id=?",new String[]{cardid},null);
            if (c.moveToFirst()){
                max_pressure=c.getString(c.getColumnIndex("max_pressure"));
                min_pressure=c.getString(c.getColumnIndex("min_pressure"));
                max_tem=c.getInt(c.getColumnIndex("max_temperature"))+"";
            }
            c.close();

            String max=null;
            String min=null;
            String tem=null;

            max="tmaxval:"+max_pressure;
            LeProxy.getInstance().send(mac,max.getBytes(),true);

            SystemClock.sleep(100);

            min="tminval:"+min_pressure;
            LeProxy.getInstance().send(mac,min.getBytes(),true);

            SystemClock.sleep(100);

            tem="thigtemp:"+max_tem;
            LeProxy.getInstance().send(mac,tem.getBytes(),true);
        }else {
            LeProxy.getInstance().send(mac,"tdisbind:true".getBytes(),true);
        }
    }

    //<editor-fold desc="MyProgressDialog">
    private void showDialog(String msg) {
        // The field is simply replaced; a dialog that is already showing is not dismissed here.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Switches the open dialog to a final icon and message, then dismisses it after 1000 ms
     * through mHandler.
     */
    private void showDialogState(int resId, String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
            mMyProgressDialog.setMessage(msg);
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);

    }

    /**
     * Can be called safely more than once or before any dialog is shown, because it only checks
     * for null before dismissing.
     */
    private void disDialog() {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }
    //</editor-fold>

    class ViewHolder{
        /**
         * Holds the row's views, looked up once when the row is inflated, so that a recycled row
         * is bound without calling findViewById again.
         */
        ImageView carImageView;
        TextView carIdTextView;
        TextView carTypeTextView;
        TextView phoneholderTextView;

        RelativeLayout infoRelativeLayout;
        RelativeLayout settingRelativeLayout;
        RelativeLayout deleteRelativeLayout;
        RelativeLayout relationRelativeLayout;
    }
}
