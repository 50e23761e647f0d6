// Stand-in for the parking-lock cloud server (see Backend): devices (parking locks, phone holders,
// tyre-pressure sensors), their owners, shares, links, SOS contacts, unlock records and firmware.
package com.dortevex.stub.backend;

import static com.dortevex.stub.backend.Store.fail;
import static com.dortevex.stub.backend.Store.mac;
import static com.dortevex.stub.backend.Store.matches;
import static com.dortevex.stub.backend.Store.obj;
import static com.dortevex.stub.backend.Store.ok;
import static com.dortevex.stub.backend.Store.page;
import static com.dortevex.stub.backend.Store.put;
import static com.dortevex.stub.backend.Store.same;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Devices {

    private static final String[] SUIT = {"platenumber", "leftfronttmpsmac", "rightfronttmpsmac", "leftbacktmpsmac",
            "rightbacktmpsmac", "phoneholdermac"};

    private Devices() {
    }

    static void register(Backend b) {
        final Store s = b.store;

        // ---- parking locks ----
        b.on("queryDeviceInfo", r -> {
            JSONObject device = s.device(r.get("mac"));
            return device == null ? fail(404, "设备不存在") : put(ok(""), "record", lockView(s, device));
        });
        b.on("queryParkingInfoOnMac", r -> {
            JSONObject device = s.device(r.get("mac"));
            return device == null ? fail(404, "设备不存在") : put(ok(""), "record", lockView(s, device));
        });
        b.on("queryAllBindParkinglock", r -> {
            JSONArray records = new JSONArray();
            for (JSONObject lock : owned(s, "parkinglock", r.get("userid"))) {
                records.put(lockView(s, lock));
            }
            return put(ok(""), "records", records);
        });
        b.on("queryFaultParkList", r -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject lock : s.where("devices", "type", "parkinglock")) {
                JSONObject view = lockView(s, lock);
                if (matches(view, r.params)) {
                    found.add(view);
                }
            }
            return page(found, r);
        });
        b.on("addParkinglock", r -> {
            JSONObject lock = s.device(r.get("mac"));
            if (lock == null) {
                lock = s.add("devices", null, "mac", mac(r.get("mac")).replaceAll("(..)(?!$)", "$1:"), "type", "parkinglock", "password", "",
                        "model", "yqds", "productid", "5974e1d8486dabbab427f017566d8a72", "version", "",
                        "parkinglockcode", mac(r.get("mac")).substring(Math.max(0, mac(r.get("mac")).length() - 6)),
                        "master", "", "operatoruserid", "", "wechatqrticket", "", "sharedstatus", "0",
                        "parkinglockleverstatus", "0", "parkinglockbatterypower", "100", "parkinglockfaultstatus", "0",
                        "parkinglockcarparkon", "0");
            }
            if (!lock.optString("master").isEmpty() && !same(lock.opt("master"), r.get("userid"))) {
                return fail(403, "该车位锁已被他人绑定");
            }
            put(lock, "master", r.get("userid"));
            put(lock, "nickname", r.get("name", lock.optString("nickname")));
            return ok("保存成功");
        });
        b.on("removeParkingLock", r -> {
            JSONObject lock = s.device(r.get("mac"));
            if (lock == null || !same(lock.opt("master"), r.get("userid"))) {
                return fail(403, "无权删除该车位锁");
            }
            put(lock, "master", "");
            s.all("shares").removeAll(s.where("shares", "parkinglockmac", mac(r.get("mac"))));
            s.all("relations").removeAll(s.where("relations", "parkinglockmac", mac(r.get("mac"))));
            return ok("删除成功");
        });
        b.on("parkingHasExit", r -> {
            JSONObject lock = s.device(r.get("mac"));
            boolean exist = lock != null && same(lock.opt("master"), r.get("userid"));
            for (JSONObject share : s.where("shares", "parkinglockmac", mac(r.get("mac")))) {
                exist |= same(share.opt("guest"), r.get("userid")) && share.optInt("status") == 1;
            }
            return put(ok(""), "exist", exist ? 1 : 0);
        });
        b.on("unBindParkingLockOperator", r -> {
            JSONObject lock = s.device(r.get("mac"));
            if (lock == null || !same(lock.opt("operatoruserid"), r.get("userid"))) {
                return fail(403, "您不是该车位锁的投资人");
            }
            // the lock leaves its space too, as the app's confirmation says
            JSONObject space = Parking.spaceOfLock(s, lock.optString("mac"));
            if (space != null && Parking.busyOrder(s, space.optString("parkingspaceid")) != null) {
                return fail(400, "车位使用中，不能解绑");
            }
            if (space != null) {
                put(space, "parkinglockmac", "");
            }
            put(lock, "operatoruserid", "");
            return ok("已解除投资人");
        });
        b.on("upDataBluetoothDeviceState", r -> {
            JSONObject lock = s.device(r.get("parkinglockmac"));
            if (lock == null) {
                return fail(404, "设备不存在");
            }
            for (String state : new String[]{"leverstatus", "batterypower", "faultstatus"}) {
                if (r.get(state) != null) {
                    put(lock, "parkinglock" + state, r.get(state));
                }
            }
            pushLockStatus(s, lock);
            return ok("");
        });
        // the NB-IoT lock takes the command at once: its lever follows it, and it reports its state
        b.on("sendControlToNB", r -> {
            JSONObject lock = s.device(r.get("mac"));
            String command = r.get("args", "");
            if (lock == null) {
                return fail(404, "设备不存在");
            }
            if (!command.equals("lock:true") && !command.equals("lock:false") && !command.equals("force:lock")) {
                return fail(400, "指令有误");
            }
            put(lock, "parkinglockleverstatus", command.equals("lock:false") ? "0" : "1");
            pushLockStatus(s, lock);
            return ok("指令已发送");
        });
        b.on("upDateParkinglockOpenLock", r -> {
            s.add("unlocks", "unlockid", "mac", mac(r.get("mac")), "unlocktype", r.get("unlocktype"), "unlocktime", r.get("unlocktime"));
            return ok("");
        });
        b.on("getParkinglockOpenLock", r -> page(Store.newestFirst(s.where("unlocks", "mac", mac(r.get("mac"))), "unlocktime"), r));
        b.on("upDataDeviceVersion", r -> {
            JSONObject device = s.device(r.get("mac"));
            if (device == null) {
                return fail(404, "设备不存在");
            }
            put(device, "version", r.get("version"));
            return ok("");
        });
        b.on("queryDeviceVersionInfo", r -> {
            JSONObject firmware = null;
            for (JSONObject each : s.where("firmwares", "productid", r.get("productid"))) {
                firmware = firmware == null || each.optDouble("version") > firmware.optDouble("version") ? each : firmware;
            }
            return firmware == null ? fail(404, "暂无固件信息") : put(ok(""), "record", firmware);
        });
        // the image behind each firmware url: its product and version, as a stand-in image
        for (JSONObject firmware : s.all("firmwares")) {
            String url = firmware.optString("url");
            b.files.put(url.substring(url.indexOf("/files/") + "/files/".length()),
                    (firmware.optString("productid") + ":" + firmware.optString("version")).getBytes(StandardCharsets.UTF_8));
        }

        // ---- shares of a lock ----
        b.on("addParkinglockShare", r -> {
            JSONObject lock = s.device(r.get("mac"));
            if (lock == null || !same(lock.opt("master"), r.get("userid"))) {
                return fail(403, "只有车位锁主人可以分享");
            }
            if (s.user(r.get("shareUserId")) == null) {
                return fail(404, "该用户不存在");
            }
            if (same(r.get("shareUserId"), r.get("userid"))) {
                return fail(400, "不能分享给自己");
            }
            JSONObject share = null;
            for (JSONObject each : s.where("shares", "parkinglockmac", mac(r.get("mac")))) {
                share = same(each.opt("guest"), r.get("shareUserId")) ? each : share;
            }
            if (share == null) {
                share = s.add("shares", "sid", "parkinglockmac", mac(r.get("mac")), "master", r.get("userid"),
                        "guest", r.get("shareUserId"), "creationtime", System.currentTimeMillis());
            }
            put(share, "nickname", r.get("name", share.optString("nickname")));
            put(share, "status", r.get("status", "1"));
            return ok("分享成功");
        });
        b.on("queryParkinglockShareUser", r -> {
            JSONArray records = new JSONArray();
            for (JSONObject share : s.where("shares", "parkinglockmac", mac(r.get("mac")))) {
                if (same(share.opt("master"), r.get("userid"))) {
                    records.put(obj("sid", share.optString("sid"), "guest", share.optString("guest"),
                            "guestaccount", s.user(share.optString("guest")).optString("account"),
                            "nickname", share.optString("nickname"), "status", share.optString("status")));
                }
            }
            return put(ok(""), "records", records);
        });
        b.on("queryParkinglockMyShare", r -> {
            JSONArray records = new JSONArray();
            for (JSONObject share : s.where("shares", "guest", r.get("userid"))) {
                JSONObject lock = s.device(share.optString("parkinglockmac"));
                JSONObject master = s.user(share.optString("master"));
                records.put(obj("sid", share.optString("sid"), "status", share.optString("status"),
                        "parkinglockmac", share.optString("parkinglockmac"), "parkinglockcode", lock.optString("parkinglockcode"),
                        "masteraccount", master == null ? "" : master.optString("account"), "nickname", lock.optString("nickname"),
                        "creationtime", share.optLong("creationtime"), "password", lock.optString("password")));
            }
            return put(ok(""), "records", records);
        });
        b.on("removeParkinglockShare", r -> s.all("shares").remove(s.find("shares", "sid", r.get("sid")))
                ? ok("删除成功") : fail(404, "分享不存在"));

        // ---- phone holders ----
        b.on("getAllPhoneHolder", r -> {
            JSONArray records = new JSONArray();
            for (JSONObject holder : owned(s, "phoneholder", r.get("userid"))) {
                records.put(obj("role", "master", "name", holder.optString("nickname"), "phoneholdermac", mac(holder.optString("mac"))));
            }
            return put(ok(""), "records", records);
        });
        b.on("changePhoneholderName", r -> {
            JSONObject holder = s.device(r.get("mac"));
            // a holder nobody holds goes to the user who names it: that is how one is bound
            if (holder == null || !holder.optString("master").isEmpty() && !same(holder.opt("master"), r.get("userid"))) {
                return fail(403, "无权修改该设备");
            }
            put(holder, "master", r.get("userid"));
            put(holder, "nickname", r.get("name"));
            return ok("修改成功");
        });
        b.on("removePhoneHolder", r -> {
            JSONObject holder = s.device(r.get("mac"));
            if (holder == null || !same(holder.opt("master"), r.get("userid"))) {
                return fail(403, "无权删除该设备");
            }
            put(holder, "master", "");
            s.all("relations").removeAll(s.where("relations", "phoneholdermac", mac(r.get("mac"))));
            return ok("删除成功");
        });
        b.on("phoneholderRelationParkinglock", r -> {
            if (s.device(r.get("phoneholderMac")) == null || s.device(r.get("parkinglockMac")) == null) {
                return fail(404, "设备不存在");
            }
            if (relation(s, r) == null) {
                s.add("relations", null, "phoneholdermac", mac(r.get("phoneholderMac")),
                        "parkinglockmac", mac(r.get("parkinglockMac")), "userid", r.get("userid"));
            }
            return ok("关联成功");
        });
        b.on("queryPhoneholderRelationParkinglock", r -> {
            JSONArray records = new JSONArray();
            for (JSONObject relation : s.where("relations", "phoneholdermac", mac(r.get("phoneholderMac")))) {
                if (same(relation.opt("userid"), r.get("userid"))) {
                    records.put(obj("parkinglockmac", relation.optString("parkinglockmac")));
                }
            }
            return put(ok(""), "records", records);
        });
        b.on("removeRelationParkinglock", r -> s.all("relations").remove(relation(s, r))
                ? ok("已取消关联") : fail(404, "未关联该车位锁"));
        b.on("getSOSList", r -> put(ok(""), "records", new JSONArray(s.where("sos", "mac", mac(r.get("mac"))))));
        b.on("addSOSUser", r -> {
            for (JSONObject contact : s.where("sos", "mac", mac(r.get("mac")))) {
                if (same(contact.opt("contact"), r.get("friendphone"))) {
                    return fail(400, "该联系人已存在");
                }
            }
            s.add("sos", null, "mac", mac(r.get("mac")), "username", r.get("username"), "myname", r.get("myname"),
                    "contact", r.get("friendphone"), "contactname", r.get("friendname"), "platenumber", r.get("catnumber"));
            return ok("添加成功");
        });
        b.on("removeSOSUser", r -> {
            for (JSONObject contact : s.where("sos", "mac", mac(r.get("mac")))) {
                if (same(contact.opt("contact"), r.get("contactPhone"))) {
                    s.all("sos").remove(contact);
                    return ok("删除成功");
                }
            }
            return fail(404, "联系人不存在");
        });
        b.on("sendSOS", r -> {
            s.add("sosalerts", null, "mac", mac(r.get("mac")), "longitude", r.get("longitude"), "latitude", r.get("latitude"),
                    "creationtime", System.currentTimeMillis());
            // what the server does with it: it texts the holder's SOS contacts
            System.out.println("[backend] 求救 " + mac(r.get("mac")) + " 位置 " + r.get("longitude") + "," + r.get("latitude"));
            for (JSONObject contact : s.where("sos", "mac", mac(r.get("mac")))) {
                System.out.println("[backend] 短信 " + contact.optString("contact") + "：" + contact.optString("myname") + "（"
                        + contact.optString("platenumber") + "）求救，位置 " + r.get("longitude") + "," + r.get("latitude"));
            }
            return ok("求救信息已发送");
        });

        // ---- tyre-pressure sets (a car's four sensors and its phone holders) ----
        b.on("hasPressureDevice", r -> {
            JSONObject sensor = s.device(r.get("mac"));
            return put(ok(""), "valid", sensor != null && "pressure".equals(sensor.optString("type")) ? 1 : 0);
        });
        b.on("addPressureDevice", r -> {
            JSONObject suit = s.find("pressuresuits", "tmpssuitid", r.get("tmpssuitid"));
            if (r.get("tmpssuitid", "").isEmpty()) {
                suit = s.add("pressuresuits", "tmpssuitid", "userid", r.get("userid"), "platenumber", "", "leftfronttmpsmac", "",
                        "rightfronttmpsmac", "", "leftbacktmpsmac", "", "rightbacktmpsmac", "", "phoneholdermac", "");
            }
            if (suit == null || !same(suit.opt("userid"), r.get("userid"))) {
                return fail(404, "车辆不存在");
            }
            for (String field : SUIT) {
                if (r.get(field) != null) {
                    put(suit, field, "null".equals(r.get(field)) ? "" : r.get(field));
                }
            }
            return put(ok("保存成功"), "record", obj("tmpssuitid", suit.optString("tmpssuitid")));
        });
        b.on("queryPressureDevice", r -> put(ok(""), "records", new JSONArray(s.where("pressuresuits", "userid", r.get("userid")))));
        b.on("removePressureDevice", r -> {
            JSONObject suit = s.find("pressuresuits", "tmpssuitid", r.get("tmpssuitid"));
            if (suit == null || !same(suit.opt("userid"), r.get("userid"))) {
                return fail(404, "车辆不存在");
            }
            s.all("pressuresuits").remove(suit);
            return ok("删除成功");
        });
    }

    /** Pushes a lock's state to its owner, its investor and the driver whose order is on its space. */
    static void pushLockStatus(Store s, JSONObject lock) {
        JSONObject space = Parking.spaceOfLock(s, lock.optString("mac"));
        JSONObject order = space == null ? null : Parking.busyOrder(s, space.optString("parkingspaceid"));
        Backend.push(s, obj("parkinglockstatus", obj("mac", mac(lock.optString("mac")),
                "batterypower", lock.optString("parkinglockbatterypower"), "leverstatus", lock.optString("parkinglockleverstatus"),
                "faultstatus", lock.optString("parkinglockfaultstatus"), "carparkon", lock.optString("parkinglockcarparkon"))),
                lock.optString("master"), lock.optString("operatoruserid"), order == null ? null : order.optString("userid"));
    }

    /** A device [L] with the space, lot, order, shares and owner account it has now. */
    static JSONObject lockView(Store s, JSONObject device) {
        JSONObject view = Store.copy(device);
        JSONObject space = Parking.spaceOfLock(s, device.optString("mac"));
        JSONObject ofSpace = space == null ? null : Parking.spaceView(s, space);
        JSONObject master = s.user(device.optString("master"));
        int sharing = 0;
        for (JSONObject share : s.where("shares", "parkinglockmac", mac(device.optString("mac")))) {
            sharing += share.optInt("status") == 1 ? 1 : 0;
        }
        put(view, "mac", mac(device.optString("mac")));
        put(view, "parkinglockmac", mac(device.optString("mac")));
        put(view, "parkingspaceid", space == null ? "" : space.optString("parkingspaceid"));
        put(view, "parkingspacebind", space == null ? "0" : "1");
        put(view, "orderprocess", ofSpace == null ? 0 : ofSpace.optInt("orderprocess"));
        put(view, "sharingusernum", sharing);
        put(view, "masteraccount", master == null ? "" : master.optString("account"));
        put(view, "operatoruserid", device.optString("operatoruserid"));
        // a lock shares as its space does; a lock on no space is its owner's alone
        view.remove("sharedstatus");
        if (ofSpace != null) {
            put(view, "sharedstatus", ofSpace.optString("sharedstatus"));
            for (String field : new String[]{"address", "areacode"}) {
                put(view, field, ofSpace.optString(field));
            }
            put(view, "latitude", ofSpace.optString("parkinglotlatitude"));
            put(view, "longitude", ofSpace.optString("parkinglotlongitude"));
        }
        return view;
    }

    private static List<JSONObject> owned(Store s, String type, String userid) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject device : s.where("devices", "master", userid)) {
            if (type.equals(device.optString("type"))) {
                found.add(device);
            }
        }
        return found;
    }

    private static JSONObject relation(Store s, Backend.Req r) {
        for (JSONObject relation : s.where("relations", "phoneholdermac", mac(r.get("phoneholderMac")))) {
            if (relation.optString("parkinglockmac").equals(mac(r.get("parkinglockMac")))) {
                return relation;
            }
        }
        return null;
    }
}
