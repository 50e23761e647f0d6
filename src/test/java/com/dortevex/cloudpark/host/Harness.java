package com.dortevex.cloudpark.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.activity.MyApplocation;
import com.dortevex.cloudpark.activity.NormalMainActivity;
import com.dortevex.cloudpark.activity.OperatorMainActivity;
import com.dortevex.cloudpark.device.AppService;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.device.UpDataDeviceServiceUtil;
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.cloudpark.util.ImageLoaderUtil;
import com.dortevex.life.user.User;
import com.dortevex.stub.backend.Backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device gives the app and Robolectric doesn't: the stand-in backend on loopback, the services
 * the app starts (run, and bound when the app binds them), and waiting for the app's network calls.
 * Used by the tests and by {@link AppHost}.
 */
public final class Harness {

    private Harness() {
    }

    /**
     * Starts the stand-in backend and the services the application has started, with the permissions
     * the app asks for granted, as a user allows them, Bluetooth on, external storage mounted, a camera and
     * sounds that play.
     */
    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true); // it has a camera
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the sounds play
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Backend.stop(); // each start begins from the seed; the start command's from the state kept in backend.data
        String kept = System.getProperty("backend.data");
        Backend.start(kept == null ? null : new File(kept));
        SimulatedDevices.reset();
        newInstall();
        running.clear();
        try { // the app's providers exist from the start, as on a phone
            for (ProviderInfo provider : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /**
     * Robolectric makes a new application for each test but keeps the classes: the app's singletons
     * that hold a context or the stored user are dropped and their flags cleared, as on a fresh install.
     */
    private static void newInstall() {
        Object[][] singletons = {{User.class, "mUser"}, {LeProxy.class, "mInstance"}, {LeProxy.class, "mContext"},
                {BluetoothControl.class, "mInstance"}, {BluetoothControl.class, "mContext"},
                {UpDataDeviceServiceUtil.class, "mInstance"}, {UpDataDeviceServiceUtil.class, "mContext"},
                {ImageLoaderUtil.class, "mInstance"}, {BluetoothControl.class, "mIsInit"}, {BluetoothControl.class, "mIsStart"},
                {AppService.class, "mIsConnectionStart"}, {AppService.class, "mIsFirstConnection"}, {AppService.class, "mIsScand"},
                {AppService.class, "mScan"}, {AppService.class, "mFirstScan"}, {LocalBroadcastManager.class, "mInstance"}};
        try {
            for (Object[] singleton : singletons) {
                Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        MyApplocation.mListActivity.clear();
    }

    /**
     * Signs a seeded user in (password 123456) and stores what the sign-in screens store, so that a test
     * can open a screen the way a signed-in user reaches it.
     */
    public static void signIn(String phone) {
        try {
            JSONObject certificate = call("getCertificateOnPassword", "account", phone, "password", "123456");
            String userid = certificate.getJSONObject("user").getString("userid");
            JSONArray records = call("queryUserInfo", "userid", userid).getJSONArray("records");
            User user = User.get(RuntimeEnvironment.getApplication());
            user.setIsWelcome(true);
            user.setUsername(phone);
            user.setPassword("123456");
            user.setUserId(userid);
            user.setCertificate(certificate.getString("token"));
            user.setUserInfo(records.toString());
            user.setUserType(UserType.getUserTypeId(records).equals(UserType.TYPE_LEASE) ? "normal" : "operator");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs a seeded user in and opens the main screen the sign-in screens open for his role; it binds
     * the Bluetooth services, which then connect the user's devices.
     */
    public static void signInOnMainScreen(String phone) {
        signIn(phone);
        Class<? extends Activity> main = User.USER_TYPE_NORMAL.equals(User.get(RuntimeEnvironment.getApplication())
                .getUsertype()) ? NormalMainActivity.class : OperatorMainActivity.class;
        Robolectric.buildActivity(main).setup();
        settle();
    }

    /** The driver (10001) leased a space for some minutes and settled the lease, as his order screen does. */
    public static void settledLease(String parkingspaceid, String minutes) throws IOException, JSONException {
        String orderId = call("normalLeaseParking", "userid", "10001", "parkingspaceid", parkingspaceid, "minutes", minutes)
                .getJSONObject("record").getString("parkingspaceorderid");
        call("normalFinishOrder", "userid", "10001", "orderId", orderId);
    }

    /** Calls the stand-in backend as the app does, e.g. for what a user did before the test. */
    public static JSONObject call(String method, String... namesAndValues) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < namesAndValues.length; i += 2) form.add(namesAndValues[i], namesAndValues[i + 1]);
        Request request = new Request.Builder().url("http://127.0.0.1:" + Backend.PORT + "/" + method).post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Runs posted work, started services and background loopers until the app's network calls have come back. */
    public static void settle() {
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = runStartedServices() | networkBusy();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 50 : 10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the app's time pass in 100 ms steps, settling after each (its timers, Bluetooth exchanges, calls). */
    public static void pass(Duration time) {
        for (long t = 0; t < time.toMillis(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    private static final Set<ComponentName> running = new HashSet<>();

    private static boolean runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            Class<? extends Service> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Robolectric records a bind as a start too; a service that runs already is not made again
            if (!running.add(intent.getComponent())) continue;
            Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
            IBinder binder = service.onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            }
        }
        return any;
    }

    /** OkHttp names a dispatcher thread after the call while it runs one. */
    private static boolean networkBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("OkHttp http")) return true;
        }
        return false;
    }
}
