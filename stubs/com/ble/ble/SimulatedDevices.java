// Stand-in for the devices behind the vendor BLE SDK (no radio here): the parking locks, phone
// holders, tyre-pressure sensors and fingerprint starters that BleService reaches. They are the
// devices of the stand-in backend's seed file (class-path resource com/dortevex/stub/backend/seed.json,
// array "devices" of {"mac", "password", "type"}), keep their state in memory, advertise to LE scans
// once a second and answer the text commands the app writes ("key:value") with "key:value" lines.
package com.ble.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimulatedDevices {

    private static final String SEED = "com/dortevex/stub/backend/seed.json";

    /** Signal strength of every device, in dBm. */
    static final int RSSI = -60;

    /**
     * What each seed type is: its model (the "con:" answer), the name it advertises while its
     * bootloader waits for a firmware image, whether "oad:true" restarts it into that bootloader
     * (otherwise it takes the image over the open link), its starting state, the keys it reports
     * after "us:", the keys "sync:yy" reports and the settings a command may change (answered with
     * the stored value).
     */
    private static final class Kind {
        final String model;
        final String oadName;
        final boolean bootloader;
        final String[] defaults;
        final List<String> report;
        final List<String> sync;
        final List<String> settings;
        /** What the device says of its own accord, when something happens on its side. */
        final List<String> events = new ArrayList<String>();

        Kind(String model, String oadName, boolean bootloader, String[] defaults, String[] report,
             String[] sync, String[] settings) {
            this.model = model;
            this.oadName = oadName;
            this.bootloader = bootloader;
            this.defaults = defaults;
            this.report = Arrays.asList(report);
            this.sync = Arrays.asList(sync);
            this.settings = Arrays.asList(settings);
        }
    }

    private static final Map<String, Kind> KINDS = new HashMap<String, Kind>();

    static {
        KINDS.put("parkinglock", new Kind("pl01", "DS_OAD", true,
                new String[]{"ver", "1.0", "bat", "85", "lock", "true", "buzzer", "true", "dcs", "false",
                        "sensit", "mid", "tilt", "false", "storage", "false", "sharmod", "0"},
                new String[]{"ver", "bat", "lock", "buzzer", "dcs", "sensit", "tilt"},
                new String[]{},
                new String[]{"buzzer", "dcs", "sensit", "tilt", "storage", "sharmod"}));
        KINDS.put("phoneholder", new Kind("m3s", "M2S_OAD", false,
                new String[]{"ver", "1.0", "bat", "90", "charge", "false", "infred", "false", "tone", "true",
                        "speech", "true", "answer", "false", "tauto", "false", "irmode", "01", "mode", "01"},
                new String[]{"ver", "bat"},
                new String[]{"charge", "infred", "tone", "speech", "answer", "tauto", "irmode", "mode"},
                new String[]{"charge", "infred", "tone", "speech", "answer", "tauto", "irmode", "mode",
                        "ty1", "ty2", "ty3", "ty4", "tmaxval", "tminval", "thigtemp",
                        "ma1", "ma2", "ma3", "ma4", "ma5", "add", "lma", "lpw", "advantime", "order"}));
        KINDS.put("finger", new Kind("fs01", null, false,
                new String[]{"ver", "1.0", "bat", "12.6", "fingermode", "01", "start", "false", "autos", "false",
                        "keysign", "true", "brak", "false", "speek", "false", "fin", "00000000000000000000"},
                new String[]{"ver", "bat", "fingermode", "start", "autos", "keysign", "brak", "speek"},
                new String[]{},
                new String[]{"fingermode", "start", "autos"}));
        // A tyre sensor only advertises: pressure in tenths of a bar, temperature in degrees, status 0
        // for normal and 1 to 3 for alarms.
        KINDS.put("pressure", new Kind(null, null, false,
                new String[]{"pressure", "24", "temperature", "25", "status", "0"},
                new String[]{}, new String[]{}, new String[]{}));
        // A phone holder's buttons (SOS, navigation, music, torch, Douyin, open the app) and the
        // phone put in or taken out ("phone:true" / "phone:false").
        KINDS.get("phoneholder").events.addAll(Arrays.asList("sos", "navigate", "music", "light", "douyin",
                "ymapp", "phone"));
    }

    /**
     * One connection from BleService to a device, with the handshake reached on it: 1 after a
     * matching "mac:", 2 once the password is accepted.
     */
    static final class Link {
        final String address;
        final Device device;
        BluetoothGatt gatt;
        boolean ready;
        int level;
        String user;
        boolean restart;

        Link(String address, Device device) {
            this.address = address;
            this.device = device;
        }
    }

    static final class Device {
        final String mac;
        final Kind kind;
        final String model;
        final Map<String, String> state = new HashMap<String, String>();
        final ByteArrayOutputStream image = new ByteArrayOutputStream();

        Device(String mac, String password, Kind kind, String model) {
            this.mac = mac;
            this.kind = kind;
            this.model = model;
            for (int i = 0; i < kind.defaults.length; i += 2) {
                state.put(kind.defaults[i], kind.defaults[i + 1]);
            }
            state.put("password", password);
        }

        boolean connectable() {
            return kind.model != null;
        }

        boolean inBootloader() {
            return "true".equals(state.get("oad"));
        }

        /** The address of the bootloader: the first byte of the MAC inverted. */
        String oadMac() {
            return String.format("%02X", Integer.parseInt(mac.substring(0, 2), 16) ^ 0xff) + mac.substring(2);
        }

        /** The address the device advertises and answers at now. */
        String address() {
            return inBootloader() ? oadMac() : mac;
        }

        /** The replies to one text command written to the device, in order. */
        List<String> handle(Link link, String text) {
            List<String> out = new ArrayList<String>();
            int colon = text.indexOf(':');
            if (inBootloader() || colon < 0) {
                return out;
            }
            String key = text.substring(0, colon);
            String value = text.substring(colon + 1);
            if (key.equals("mac")) {
                if (link.level < 2) {
                    link.level = value.equalsIgnoreCase(mac.replace(":", "")) ? 1 : 0;
                    out.add(link.level == 1 ? "code:400" : "code:401");
                }
                return out;
            }
            if (key.equals("pwd")) {
                if (link.level == 1) {
                    boolean right = value.equals(state.get("password"));
                    link.level = right ? 2 : 1;
                    out.add(right ? "code:200" : "code:201");
                }
                return out;
            }
            if (link.level < 2) {
                return out;
            }
            switch (key) {
                case "con":
                    out.add("con:" + model);
                    break;
                case "us":
                    // The first user to name himself becomes the owner; orders ("public") and shares
                    // ("share") never do.
                    link.user = value;
                    if (state.get("owner") == null && !value.equals("public") && !value.equals("share")) {
                        state.put("owner", value);
                    }
                    out.add("ower:" + value.equals(state.get("owner")));
                    for (String k : kind.report) {
                        out.add(k + ":" + state.get(k));
                    }
                    out.add("oma:" + oadMac().replace(":", ""));
                    break;
                case "lock":
                case "force":
                    if (state.containsKey("lock")) {
                        state.put("lock", Boolean.toString(key.equals("force") || Boolean.parseBoolean(value)));
                        out.add("lock:" + state.get("lock"));
                        // An opened lock reports the unlock: "nt:<seconds>,<1 by the app, 2 by a share>".
                        if (!Boolean.parseBoolean(state.get("lock"))) {
                            out.add("nt:" + System.currentTimeMillis() / 1000 + "," + ("share".equals(link.user) ? 2 : 1));
                        }
                    }
                    break;
                case "oad":
                    out.add("oma:" + oadMac().replace(":", ""));
                    if (kind.bootloader) {
                        state.put("oad", "true");
                        link.restart = true;
                    }
                    break;
                case "sync":
                    for (String k : kind.sync) {
                        out.add(k + ":" + state.get(k));
                    }
                    break;
                case "syncfing":
                case "delfing":
                case "addfing":
                    if (state.containsKey("fin")) {
                        fingerprints(key, value, out);
                    }
                    break;
                case "tdisbind":
                    for (int i = 1; i <= 4; i++) {
                        state.remove("ty" + i);
                    }
                    break;
                case "list":
                    // Only the owner unbinds the device.
                    if (value.equals("del") && link.user != null && link.user.equals(state.get("owner"))) {
                        state.remove("owner");
                    }
                    break;
                default:
                    if (kind.settings.contains(key)) {
                        state.put(key, value);
                        out.add(key + ":" + value);
                    }
                    break;
            }
            return out;
        }

        /**
         * "fin" holds one digit per fingerprint slot 1 to 20. Enrolling needs a finger on the
         * sensor (touchFinger), so "addfing:true" only reports that the device is waiting for it.
         */
        private void fingerprints(String key, String value, List<String> out) {
            char[] slots = state.get("fin").toCharArray();
            if (key.equals("delfing")) {
                int id = Integer.parseInt(value);
                if (id >= 1 && id <= slots.length) {
                    slots[id - 1] = '0';
                    state.put("fin", new String(slots));
                }
            } else if (key.equals("addfing")) {
                state.put("enrol", "0");
                out.add("addfing:true");
            } else {
                out.add("fin1:" + new String(slots, 0, 10));
                out.add("fin2:" + new String(slots, 10, 10));
            }
        }

        /** Advertising data: flags, then the sensor readings or the bootloader's name. */
        byte[] scanRecord() {
            byte[] record = new byte[31];
            record[0] = 2;
            record[1] = 1;
            record[2] = 6;
            if (!connectable()) {
                // Manufacturer data; PressureActivity reads bytes 20, 21 and 24 of the record.
                record[3] = 27;
                record[4] = (byte) 0xff;
                record[5] = (byte) 0xff;
                record[6] = (byte) 0xff;
                String[] bytes = mac.split(":");
                for (int i = 0; i < bytes.length; i++) {
                    record[7 + i] = (byte) Integer.parseInt(bytes[i], 16);
                }
                record[20] = (byte) Integer.parseInt(state.get("pressure"));
                record[21] = (byte) Integer.parseInt(state.get("temperature"));
                record[24] = (byte) Integer.parseInt(state.get("status"));
            } else if (name() != null) {
                byte[] name = name().getBytes();
                record[3] = (byte) (name.length + 1);
                record[4] = 9;
                System.arraycopy(name, 0, record, 5, name.length);
            }
            return record;
        }

        String name() {
            return inBootloader() ? kind.oadName : null;
        }
    }

    private static List<Device> sDevices;

    /** The running services, through which a device tells the app about changes on its side. */
    static final List<BleService> sServices = new CopyOnWriteArrayList<BleService>();

    private SimulatedDevices() {
    }

    /**
     * For tests: forgets every device's state and the services of earlier runs; the next use reads
     * the seed again.
     */
    public static synchronized void reset() {
        sDevices = null;
        sServices.clear();
    }

    /**
     * For tests and the runner: a device's state by key ("lock", "bat", "ver", "password", "owner", "buzzer",
     * "pressure", ...), or null for an unknown MAC or key.
     */
    public static synchronized String getState(String mac, String key) {
        Device device = byMac(mac);
        return device == null ? null : device.state.get(key);
    }

    /**
     * For tests and the runner: something happens on the device side, such as the brake pressed ("brak", "true"),
     * the battery running down ("bat", "10"), a tyre losing air ("pressure", "15") or the SOS
     * button of a phone holder ("sos", "true"). A key the device reports, a setting or an event is
     * sent to an app that has passed the handshake, as "key:value".
     */
    public static synchronized void setState(String mac, String key, String value) {
        Device device = byMac(mac);
        if (device == null) {
            return;
        }
        device.state.put(key, value);
        if (device.kind.report.contains(key) || device.kind.sync.contains(key)
                || device.kind.settings.contains(key) || device.kind.events.contains(key)) {
            say(device, key + ":" + value);
        }
    }

    /**
     * For tests and the runner: a finger laid on a fingerprint starter's sensor. While the starter waits to enrol
     * one ("addfing:true") it takes the finger three times: it answers "fingok:01" and "fingok:02",
     * then keeps the fingerprint in the first free slot and answers "result:<slot>", or
     * "errfing:02" when all slots are taken.
     */
    public static synchronized void touchFinger(String mac) {
        Device device = byMac(mac);
        if (device == null || device.state.get("enrol") == null) {
            return;
        }
        int presses = Integer.parseInt(device.state.get("enrol")) + 1;
        if (presses < 3) {
            device.state.put("enrol", Integer.toString(presses));
            say(device, String.format(Locale.US, "fingok:%02d", presses));
            return;
        }
        device.state.remove("enrol");
        char[] slots = device.state.get("fin").toCharArray();
        int slot = new String(slots).indexOf('0');
        if (slot < 0) {
            say(device, "errfing:02");
        } else {
            slots[slot] = '1';
            device.state.put("fin", new String(slots));
            say(device, "result:" + (slot + 1));
        }
    }

    private static void say(Device device, String line) {
        for (BleService service : sServices) {
            service.deviceSays(device.address(), line);
        }
    }

    /** OADProxy's way to the device: one block of a firmware image, written at offset. */
    public static boolean writeImage(BleService service, String address, int offset, byte[] block) {
        Link link = service.link(address);
        if (link == null || !link.ready) {
            return false;
        }
        if (offset == 0) {
            link.device.image.reset();
        }
        link.device.image.write(block, 0, block.length);
        return true;
    }

    /**
     * OADProxy's way to the device: the image is complete. The device checks it (status 0 when it
     * received one, 1 otherwise), leaves its bootloader and restarts, which drops the link. It then
     * runs the version the image names (the backend's images are "productid:version").
     */
    public static int finishImage(BleService service, String address) {
        Link link = service.link(address);
        if (link == null) {
            return 1;
        }
        int status = link.device.image.size() > 0 ? 0 : 1;
        String image = new String(link.device.image.toByteArray(), StandardCharsets.UTF_8);
        if (status == 0) {
            link.device.state.put("ver", image.substring(image.lastIndexOf(':') + 1));
        }
        link.device.image.reset();
        link.device.state.remove("oad");
        service.restart(link);
        return status;
    }

    static synchronized List<Device> devices() {
        if (sDevices == null) {
            sDevices = load();
        }
        return sDevices;
    }

    /** The connectable device that answers at this address now, or null. */
    static synchronized Device find(String address) {
        for (Device device : devices()) {
            if (device.connectable() && device.address().equalsIgnoreCase(address)) {
                return device;
            }
        }
        return null;
    }

    private static Device byMac(String mac) {
        for (Device device : devices()) {
            if (device.mac.equalsIgnoreCase(mac)) {
                return device;
            }
        }
        return null;
    }

    private static List<Device> load() {
        List<Device> devices = new ArrayList<Device>();
        try {
            InputStream in = SimulatedDevices.class.getClassLoader().getResourceAsStream(SEED);
            if (in == null) {
                return devices;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("devices");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Kind kind = KINDS.get(item.optString("type"));
                if (kind != null) {
                    // The NB-IoT lock, "pl02" to the server too, reports that model; the server's
                    // "yqds" is the plain pl01.
                    String model = "pl02".equals(item.optString("model")) ? "pl02" : kind.model;
                    devices.add(new Device(item.getString("mac").toUpperCase(Locale.US),
                            item.optString("password"), kind, model));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return devices;
    }

    /**
     * One round of advertisements to the app's LE scans. Connected devices stop advertising; tyre
     * sensors never connect and always do. On this JVM the adapter is Robolectric's, whose shadow
     * keeps the scan callbacks the app registered with startLeScan; without it no scan hears them.
     */
    static synchronized void advertise(BluetoothAdapter adapter, Set<String> connected) {
        Object shadow = shadowOf(adapter);
        Set<BluetoothAdapter.LeScanCallback> callbacks = shadow == null ? null
                : SimulatedDevices.<Set<BluetoothAdapter.LeScanCallback>>call(shadow, "getLeScanCallbacks");
        if (callbacks == null || callbacks.isEmpty()) {
            return;
        }
        for (Device device : devices()) {
            if (device.connectable() && connected.contains(device.address())) {
                continue;
            }
            BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(device.address());
            Object deviceShadow = shadowOf(bluetoothDevice);
            if (deviceShadow != null) {
                call(deviceShadow, "setName", device.name());
            }
            for (BluetoothAdapter.LeScanCallback callback
                    : new ArrayList<BluetoothAdapter.LeScanCallback>(callbacks)) {
                // A callback that stopped its scan meanwhile hears nothing more.
                if (callbacks.contains(callback)) {
                    callback.onLeScan(bluetoothDevice, RSSI, device.scanRecord());
                }
            }
        }
    }

    private static Object shadowOf(Object instance) {
        try {
            return Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, instance);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(Object target, String method, String... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            return (T) target.getClass().getMethod(method, types).invoke(target, (Object[]) args);
        } catch (Exception e) {
            return null;
        }
    }
}
