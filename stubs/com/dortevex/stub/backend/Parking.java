// Stand-in for the parking-lock cloud server (see Backend): parking lots and spaces, orders and
// their settlement, profit statistics and fault reports.
package com.dortevex.stub.backend;

import static com.dortevex.stub.backend.Store.fail;
import static com.dortevex.stub.backend.Store.mac;
import static com.dortevex.stub.backend.Store.matches;
import static com.dortevex.stub.backend.Store.money;
import static com.dortevex.stub.backend.Store.newestFirst;
import static com.dortevex.stub.backend.Store.obj;
import static com.dortevex.stub.backend.Store.ok;
import static com.dortevex.stub.backend.Store.page;
import static com.dortevex.stub.backend.Store.put;
import static com.dortevex.stub.backend.Store.same;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Parking {

    /** Per role: the user-id key of its queries, its profit and share fields, its role code. */
    static final String[] ROLE_KEYS = {"operatoruserid", "owneruserid", "propertyuserid", "citypartneruserid"};
    private static final String[] PROFITS = {"operatorprofit", "ownerprofit", "propertyprofit", "citypartnerprofit"};
    private static final String[] SHARES = {"operatorprofitsharing", "ownerprofitsharing", "propertyprofitsharing", "citypartnerProfitfit"};
    private static final String[] ROLE_CODES = {"1", "0", "6", "5"};
    /** Lease price tiers: from minute, to minute, minutes per charged block, price field. */
    private static final int[][] TIERS = {{0, 30, 15}, {30, 180, 30}, {180, 360, 60}, {360, 720, 60}, {720, Integer.MAX_VALUE, 60}};
    private static final String[] TIER_PRICES = {"rentperiodprice1st", "rentperiodprice2nd", "rentperiodprice3rd",
            "rentperiodprice4th", "rentperiodprice5th"};

    private Parking() {
    }

    static void register(Backend b) {
        final Store s = b.store;

        // ---- lots and spaces ----
        b.on("getAreaParkingInfoNew", r -> page(lots(s, r), r));
        b.on("queryOperatorParking", r -> page(lots(s, r), r));
        b.on("queryTotalParkingLot", r -> page(lots(s, r), r));
        b.on("queryParkingInfo", r -> {
            JSONObject lot = s.find("parkinglots", "parkinglotid", r.get("parkinglotid"));
            return lot == null ? fail(404, "停车场不存在") : put(ok(""), "record", lotView(s, lot));
        });
        b.on("getParkingList", r -> {
            List<JSONObject> spaces = spaces(s, where(r));
            spaces.sort(Comparator.comparing((JSONObject space) -> space.optString("serialnumber")));
            return page(spaces, r);
        });
        b.on("getParkingInfoOnId", r -> {
            JSONObject space = s.find("parkingspaces", "parkingspaceid", r.get("parkingspaceid"));
            return space == null ? fail(404, "车位不存在") : put(ok(""), "record", spaceView(s, space));
        });
        b.on("getParkingInfoOnCityCode", r -> {
            JSONObject lock = s.find("devices", "parkinglockcode", r.get("parkinglockcode"));
            JSONObject space = lock == null ? null : spaceOfLock(s, lock.optString("mac"));
            if (lock == null || space != null && !inArea(s, spaceView(s, space).optString("areacode"), r.get("cityCode"))) {
                return fail(404, "未找到该车位锁");
            }
            return put(ok(""), "record", lockAnswer(s, lock, space));
        });
        b.on("getParkingInfoOnWEXIN", r -> {
            for (JSONObject lock : s.all("devices")) {
                String ticket = lock.optString("wechatqrticket");
                if (!r.get("wexinid", "").isEmpty() && ticket.substring(ticket.lastIndexOf('/') + 1).equals(r.get("wexinid"))) {
                    return put(ok(""), "record", lockAnswer(s, lock, spaceOfLock(s, lock.optString("mac"))));
                }
            }
            return fail(404, "无效的二维码");
        });
        b.on("oneKeyParking", r -> {
            List<JSONObject> spaces = spaces(s, obj("parkinglotid", r.get("parkinglotid")));
            spaces.sort(Comparator.comparing((JSONObject space) -> space.optString("serialnumber")));
            for (JSONObject space : spaces) {
                if (refuseSpace(space) == null && space.optInt("canappoint") == 1) {
                    return put(ok(""), "record", obj("parkingspace", space));
                }
            }
            return fail(404, "暂无空闲车位");
        });
        b.on("queryParkingMap", r -> {
            JSONObject lot = s.find("parkinglots", "parkinglotmapid", r.get("mapId"));
            return lot == null ? fail(404, "暂无停车场地图") : put(ok(""), "record", obj("mappicurl", lot.optString("mappicurl")));
        });
        b.on("getParkingLotAllMac", r -> {
            JSONArray macs = new JSONArray();
            for (JSONObject space : s.where("parkingspaces", "parkinglotid", r.get("parkinglotid"))) {
                if (!space.optString("parkinglockmac").isEmpty()) {
                    macs.put(mac(space.optString("parkinglockmac")));
                }
            }
            return put(ok(""), "records", macs);
        });
        b.on("setParkingLockInfo", r -> {
            JSONObject space = s.find("parkingspaces", "parkingspaceid", r.get("parkingspaceid"));
            if (space == null) {
                return fail(404, "车位不存在");
            }
            for (Map.Entry<String, String> field : r.params.entrySet()) {
                String key = field.getKey();
                if (key.equals("parkinglockmac")) {
                    JSONObject lock = s.device(field.getValue());
                    JSONObject bound = lock == null ? null : spaceOfLock(s, lock.optString("mac"));
                    if (lock == null) {
                        return fail(404, "车位锁不存在");
                    }
                    if (bound != null && bound != space) {
                        return fail(400, "该车位锁已绑定其他车位");
                    }
                    put(space, key, lock.optString("mac"));
                } else if (space.has(key) && !key.endsWith("id")) {
                    put(space, key, field.getValue());
                }
            }
            if (r.get("sharedstatus") != null) {
                JSONObject lock = s.device(space.optString("parkinglockmac"));
                Backend.push(s, obj("parkingspace", spaceView(s, space)), r.get("userid"),
                        lock == null ? null : lock.optString("master"), lock == null ? null : lock.optString("operatoruserid"));
            }
            return ok("设置成功");
        });
        b.on("unBindParkingLock", r -> {
            JSONObject space = s.find("parkingspaces", "parkingspaceid", r.get("parkingspaceid"));
            if (space == null) {
                return fail(404, "车位不存在");
            }
            if (busyOrder(s, space.optString("parkingspaceid")) != null) {
                return fail(400, "车位使用中，不能解绑");
            }
            put(space, "parkinglockmac", "");
            return ok("解绑成功");
        });
        b.on("getCurrentTime", r -> put(ok(""), "timestamp", System.currentTimeMillis()));
        b.on("getServiceTime", r -> put(ok(""), "timestamp", System.currentTimeMillis()));
        b.on("getBespeakPrice", r -> put(ok(""), "records", new JSONArray(s.all("bespeakprices"))));

        // ---- orders ----
        b.on("bespeakOrLeaseParking", r -> {
            JSONObject space = s.find("parkingspaces", "parkingspaceid", r.get("parkingspaceid"));
            int bespeak = r.getInt("bespeakMinutes", 0);
            int lease = r.getInt("leaseMinutes", 0);
            JSONObject refusal = refuseOrder(s, r.get("userid"), space, bespeak);
            if (refusal == null && spaceView(s, space).optInt("canappoint") != 1) {
                refusal = fail(400, "该车位不支持预约");
            }
            double fee = 0;
            for (JSONObject price : s.where("bespeakprices", "period", String.valueOf(bespeak))) {
                fee = price.optDouble("price", 0);
            }
            double projected = fee + leaseCost(space, lease);
            if (refusal == null && s.user(r.get("userid")).optDouble("balance", 0) < projected) {
                refusal = fail(400, "余额不足，请先充值");
            }
            if (refusal != null) {
                return refusal;
            }
            long now = System.currentTimeMillis();
            charge(s, r.get("userid"), fee, "1");
            JSONObject order = s.add("orders", "parkingspaceorderid", "userid", r.get("userid"),
                    "parkingspaceid", r.get("parkingspaceid"), "orderprocess", 1, "appointmentstarttime", now,
                    "appointmentduration", bespeak, "appointmentfee", money(fee), "rentstarttime", 0, "rentendtime", 0,
                    "rentduration", lease, "projectedtotalcost", money(projected), "actualtotalcost", "0",
                    "phoneholdersync", "0", "creationtime", now, "modificationtime", now);
            return orderAnswer(s, "预约成功", order, space);
        });
        b.on("normalLeaseParking", r -> {
            JSONObject space = s.find("parkingspaces", "parkingspaceid", r.get("parkingspaceid"));
            int minutes = r.getInt("minutes", 0);
            JSONObject refusal = refuseOrder(s, r.get("userid"), space, minutes);
            if (refusal == null && s.user(r.get("userid")).optDouble("balance", 0) < leaseCost(space, minutes)) {
                refusal = fail(400, "余额不足，请先充值");
            }
            if (refusal != null) {
                return refusal;
            }
            long now = System.currentTimeMillis();
            JSONObject order = s.add("orders", "parkingspaceorderid", "userid", r.get("userid"),
                    "parkingspaceid", r.get("parkingspaceid"), "orderprocess", 11, "appointmentstarttime", 0,
                    "appointmentduration", 0, "appointmentfee", "0", "rentstarttime", now, "rentendtime", 0,
                    "rentduration", minutes, "projectedtotalcost", money(leaseCost(space, minutes)), "actualtotalcost", "0",
                    "phoneholdersync", "0", "creationtime", now, "modificationtime", now);
            return orderAnswer(s, "租赁成功", order, space);
        });
        b.on("leaseParkingLock", r -> {
            JSONObject order = order(s, r, 1);
            if (order == null) {
                return fail(400, "预约已失效");
            }
            put(order, "orderprocess", 2);
            put(order, "rentstarttime", System.currentTimeMillis());
            put(order, "modificationtime", System.currentTimeMillis());
            pushOrder(s, order);
            return ok("租赁成功");
        });
        b.on("cancelBespeakOrder", r -> {
            JSONObject order = order(s, r, 1);
            if (order == null) {
                return fail(400, "预约已失效");
            }
            settle(s, order, 4, 0);
            return ok("取消成功");
        });
        b.on("finishOrder", r -> finish(s, order(s, r, 2), 3));
        b.on("normalFinishOrder", r -> finish(s, order(s, r, 11), 12));
        b.on("addLeaseTime", r -> {
            JSONObject order = order(s, r, 2);
            order = order != null ? order : order(s, r, 11);
            int minutes = r.getInt("minutes", 0);
            if (order == null || minutes <= 0) {
                return fail(400, "延时失败");
            }
            JSONObject space = s.find("parkingspaces", "parkingspaceid", order.optString("parkingspaceid"));
            int duration = order.optInt("rentduration") + minutes;
            put(order, "rentduration", duration);
            put(order, "projectedtotalcost", money(order.optDouble("appointmentfee", 0) + leaseCost(space, duration)));
            return ok("延时成功，共租赁" + duration + "分钟");
        });
        b.on("getCurrentOrder", r -> {
            for (JSONObject order : s.where("orders", "userid", r.get("userid"))) {
                if (isBusy(order)) {
                    return put(ok(""), "record", orderView(s, order));
                }
            }
            return ok("");
        });
        b.on("getOrderList", r -> page(orderViews(s, s.where("orders", "userid", r.get("userid"))), r));
        b.on("getOrderOnId", r -> {
            JSONObject order = s.find("orders", "parkingspaceorderid", r.get("orderId"));
            return order == null ? fail(404, "订单不存在") : put(ok(""), "record", orderView(s, order));
        });
        b.on("upDataPhoneHonderOrderState", r -> {
            JSONObject order = s.find("orders", "parkingspaceorderid", r.get("orderId"));
            if (order == null) {
                return fail(404, "订单不存在");
            }
            put(order, "phoneholdersync", r.get("state"));
            return ok("同步成功");
        });

        // ---- profit statistics (by the role key of the request) ----
        b.on("queryParkingLockOperatorList", r -> {
            Map<String, String> where = where(r);
            List<JSONObject> rows = orders(s, where);
            int role = role(where);
            for (JSONObject row : rows) {
                put(row, "amount", role < 0 ? row.optString("actualtotalcost") : row.optString(PROFITS[role]));
                put(row, "ratio", role < 0 ? "100" : row.optString(SHARES[role]));
            }
            return page(rows, r);
        });
        b.on("queryParkingLotOperator", r -> {
            Map<String, String> where = where(r);
            List<JSONObject> rows = spaces(s, where);
            for (JSONObject row : rows) {
                Map<String, String> ofSpace = new HashMap<>(where);
                ofSpace.put("parkingspaceid", row.optString("parkingspaceid"));
                addProfits(row, orders(s, ofSpace));
            }
            return page(rows, r);
        });
        b.on("queryParkListTotalOperator", r -> {
            Map<String, String> where = where(r);
            List<JSONObject> rows = lotsOf(s, spaces(s, where));
            for (JSONObject row : rows) {
                Map<String, String> ofLot = new HashMap<>(where);
                ofLot.put("parkinglotid", row.optString("parkinglotid"));
                addProfits(row, orders(s, ofLot));
            }
            return page(rows, r);
        });
        b.on("queryTotalOperator", r -> {
            Map<String, String> where = where(r);
            int role = role(where);
            double total = 0;
            for (JSONObject order : orders(s, where)) {
                total += order.optDouble(role < 0 ? "actualtotalcost" : PROFITS[role], 0);
            }
            return put(ok(""), "totalamount", money(total));
        });
        b.on("queryOrderDayNumber", r -> put(ok(""), "number", orders(s, where(r)).size()));
        b.on("queryParkingTotalNumber", r -> {
            int total = 0;
            int faults = 0;
            for (JSONObject space : s.all("parkingspaces")) {
                JSONObject view = spaceView(s, space);
                if (role(view, r.get("userid")) >= 0) {
                    total++;
                    faults += view.optInt("parkinglockfaultstatus") != 0 ? 1 : 0;
                }
            }
            return put(ok(""), "records", new JSONArray().put(obj("typename", "totalNum", "countnum", total))
                    .put(obj("typename", "faultNum", "countnum", faults)));
        });
        b.on("queryParkingLockStateAll", r -> {
            int on = 0;
            int off = 0;
            for (JSONObject lock : s.where("devices", "type", "parkinglock")) {
                if (same(lock.opt("master"), r.get("userid")) || same(lock.opt("operatoruserid"), r.get("userid"))) {
                    on += lock.optInt("parkinglockleverstatus") == 1 ? 1 : 0;
                    off += lock.optInt("parkinglockleverstatus") == 1 ? 0 : 1;
                }
            }
            return put(ok(""), "records", new JSONArray().put(obj("typename", "on", "countnum", on))
                    .put(obj("typename", "off", "countnum", off)));
        });

        // ---- faults ----
        b.on("upDataFault", r -> {
            JSONObject space = s.find("parkingspaces", "parkingspaceid", r.get("parkingspaceid"));
            if (space == null) {
                return fail(404, "车位不存在");
            }
            JSONObject view = spaceView(s, space);
            JSONObject fault = s.add("faults", "parkingspacefaultid", "declareuserid", r.get("declareuserid"),
                    "parkingspaceid", r.get("parkingspaceid"), "parkingspaceorderid", r.get("parkingspaceorderid", ""),
                    "parkinglockcode", view.optString("parkinglockcode"), "parkinglockmac", view.optString("parkinglockmac"),
                    "operatoruserid", view.optString("operatoruserid"), "indicatorlightcolor", r.get("indicatorlightcolor"),
                    "occupied", r.get("occupied"), "contactname", r.get("contactname"), "contactmobile", r.get("contactmobile"),
                    "description", r.get("description", ""), "dealprocess", "0", "creationtime", System.currentTimeMillis());
            String[] pictures = {"pic1sturl", "pic2ndurl", "pic3rdurl"};
            for (int i = 0; i < pictures.length; i++) {
                byte[] picture = r.files.get("file" + (i + 1));
                String name = "faults/" + fault.optString("parkingspacefaultid") + "-" + (i + 1) + ".jpg";
                if (picture != null) {
                    b.files.put(name, picture);
                }
                put(fault, pictures[i], picture == null ? "" : r.base + "files/" + name);
            }
            JSONObject lock = s.device(view.optString("parkinglockmac"));
            if (lock != null) {
                put(lock, "parkinglockfaultstatus", "1");
                Devices.pushLockStatus(s, lock);
            }
            message(s, view.optString("operatoruserid"), "1", "6", "车位" + view.optString("serialnumber") + "报修：" + r.get("description", ""));
            return ok("提交成功，我们会尽快处理");
        });
        b.on("finishFaultParkList", r -> {
            JSONObject fault = s.find("faults", "parkingspacefaultid", r.get("faultId"));
            if (fault != null && !same(fault.opt("operatoruserid"), r.get("userid"))) {
                return fail(403, "无权处理该故障");
            }
            return closeFault(s, fault);
        });
        b.on("finishFault", r -> closeFault(s, s.find("faults", "parkingspacefaultid", r.get("parkingspacefaultid"))));
        b.on("queryFaultHistoryParkList", r -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject fault : s.all("faults")) {
                if (matches(fault, r.params)) {
                    found.add(fault);
                }
            }
            return page(newestFirst(found, "creationtime"), r);
        });
    }

    // ---- views: stored records with the fields callers read, computed from related records ----

    static JSONObject spaceOfLock(Store s, String mac) {
        for (JSONObject space : s.all("parkingspaces")) {
            if (!mac(mac).isEmpty() && mac(space.optString("parkinglockmac")).equals(mac(mac))) {
                return space;
            }
        }
        return null;
    }

    static JSONObject busyOrder(Store s, String parkingspaceid) {
        for (JSONObject order : s.where("orders", "parkingspaceid", parkingspaceid)) {
            if (isBusy(order)) {
                return order;
            }
        }
        return null;
    }

    private static boolean isBusy(JSONObject order) {
        int process = order.optInt("orderprocess");
        return process == 1 || process == 2 || process == 11;
    }

    /** A space [P] with its lot, lock, current order and the user ids of its roles. */
    static JSONObject spaceView(Store s, JSONObject space) {
        JSONObject view = Store.copy(space);
        JSONObject lot = s.find("parkinglots", "parkinglotid", space.optString("parkinglotid"));
        lot = lot != null ? lot : new JSONObject();
        JSONObject lock = s.device(space.optString("parkinglockmac"));
        JSONObject order = busyOrder(s, space.optString("parkingspaceid"));
        put(view, "parkinglotname", lot.optString("name"));
        put(view, "address", lot.optString("address"));
        put(view, "areacode", lot.optString("areacode"));
        put(view, "parkinglotlatitude", lot.optString("latitude"));
        put(view, "parkinglotlongitude", lot.optString("longitude"));
        put(view, "parkinglotmapid", lot.optString("parkinglotmapid"));
        put(view, "parkinglockmac", lock == null ? "" : mac(lock.optString("mac")));
        put(view, "parkinglockcode", lock == null ? "" : lock.optString("parkinglockcode"));
        for (String state : new String[]{"parkinglockfaultstatus", "parkinglockbatterypower", "parkinglockleverstatus", "parkinglockcarparkon"}) {
            put(view, state, lock == null ? 0 : lock.optInt(state));
        }
        put(view, "orderprocess", order == null ? 0 : order.optInt("orderprocess"));
        int appointments = 0;
        int rents = 0;
        for (JSONObject each : s.where("orders", "parkingspaceid", space.optString("parkingspaceid"))) {
            appointments += each.optInt("orderprocess") < 11 ? 1 : 0;
            rents += each.optLong("rentstarttime") > 0 ? 1 : 0;
        }
        put(view, "appointtimes", appointments);
        put(view, "renttimes", rents);
        put(view, "operatoruserid", lock == null ? "" : lock.optString("operatoruserid"));
        put(view, "owneruserid", lot.optString("owneruserid"));
        put(view, "propertyuserid", lot.optString("propertyuserid"));
        JSONObject city = s.area(lot.optString("areacode"));
        while (city != null && city.optInt("level") > 2) {
            city = s.area(city.optString("superiorcode"));
        }
        put(view, "citypartneruserid", city == null ? "" : city.optString("citypartneruserid"));
        return view;
    }

    /** A lot with its space counts: all, shared (open to the public) and shared and free now. */
    static JSONObject lotView(Store s, JSONObject lot) {
        JSONObject view = Store.copy(lot);
        int total = 0;
        int shared = 0;
        int free = 0;
        for (JSONObject space : s.where("parkingspaces", "parkinglotid", lot.optString("parkinglotid"))) {
            JSONObject each = spaceView(s, space);
            total++;
            shared += each.optInt("sharedstatus") == 0 && each.optInt("puton") == 1 ? 1 : 0;
            free += refuseSpace(each) == null ? 1 : 0;
        }
        put(view, "parkingspacetotalnum", total);
        put(view, "parkingspacesharingtotalnum", shared);
        put(view, "parkingspacesharingvalidnum", free);
        return view;
    }

    /** An order [O] with its space, its remaining seconds and each role's profit. */
    static JSONObject orderView(Store s, JSONObject order) {
        JSONObject view = Store.copy(order);
        JSONObject space = s.find("parkingspaces", "parkingspaceid", order.optString("parkingspaceid"));
        JSONObject ofSpace = space == null ? new JSONObject() : spaceView(s, space);
        for (String field : new String[]{"parkinglotid", "parkinglotname", "parkinglockcode", "parkinglockmac", "serialnumber",
                "operatoruserid", "owneruserid", "propertyuserid", "citypartneruserid"}) {
            put(view, field, ofSpace.optString(field));
        }
        int process = order.optInt("orderprocess");
        long now = System.currentTimeMillis();
        put(view, "type", process >= 11 ? "1" : "0");
        put(view, "appointmentexpireperoid", process != 1 ? 0
                : Math.max(0, (order.optLong("appointmentstarttime") + order.optLong("appointmentduration") * 60000 - now) / 1000));
        put(view, "rentexpireperiod", process != 2 && process != 11 ? 0
                : Math.max(0, (order.optLong("rentstarttime") + order.optLong("rentduration") * 60000 - now) / 1000));
        for (int i = 0; i < ROLE_KEYS.length; i++) {
            put(view, SHARES[i], ofSpace.optString(SHARES[i]));
            put(view, PROFITS[i], money(order.optDouble("actualtotalcost", 0) * ofSpace.optDouble(SHARES[i], 0) / 100));
        }
        return view;
    }

    private static List<JSONObject> orderViews(Store s, List<JSONObject> orders) {
        List<JSONObject> views = new ArrayList<>();
        for (JSONObject order : newestFirst(orders, "creationtime")) {
            views.add(orderView(s, order));
        }
        return views;
    }

    /** Spaces whose view matches the request fields. */
    private static List<JSONObject> spaces(Store s, Map<String, String> where) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject space : s.all("parkingspaces")) {
            JSONObject view = spaceView(s, space);
            if (matches(view, where)) {
                found.add(view);
            }
        }
        return found;
    }

    private static List<JSONObject> spaces(Store s, JSONObject where) {
        Map<String, String> fields = new HashMap<>();
        for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, where.optString(key));
        }
        return spaces(s, fields);
    }

    private static List<JSONObject> lotsOf(Store s, List<JSONObject> spaces) {
        Map<String, JSONObject> lots = new LinkedHashMap<>();
        for (JSONObject space : spaces) {
            JSONObject lot = s.find("parkinglots", "parkinglotid", space.optString("parkinglotid"));
            if (lot != null && !lots.containsKey(lot.optString("parkinglotid"))) {
                lots.put(lot.optString("parkinglotid"), lotView(s, lot));
            }
        }
        return new ArrayList<>(lots.values());
    }

    /** Lots with a space matching the request, in its area, named like it and within its distance. */
    private static List<JSONObject> lots(Store s, Backend.Req r) {
        List<JSONObject> found = new ArrayList<>();
        double longitude = r.getDouble("longitude", Double.NaN);
        double latitude = r.getDouble("latitude", Double.NaN);
        for (JSONObject lot : lotsOf(s, spaces(s, where(r)))) {
            if ((r.get("areacode") == null || inArea(s, lot.optString("areacode"), r.get("areacode")))
                    && lot.optString("name").contains(r.get("name", ""))
                    && (Double.isNaN(longitude) || Double.isNaN(latitude) || distance(latitude, longitude,
                    lot.optDouble("latitude"), lot.optDouble("longitude")) <= r.getDouble("distance", 5000))) {
                found.add(lot);
            }
        }
        return found;
    }

    /** Orders whose view matches the request fields and its period (creationYearMonthDay, ...). */
    private static List<JSONObject> orders(Store s, Map<String, String> where) {
        List<JSONObject> found = new ArrayList<>();
        String[][] periods = {{"creationYearMonthDay", "yyyy-MM-dd"}, {"creationYearMonth", "yyyy-MM"}, {"creationYear", "yyyy"}};
        for (JSONObject view : orderViews(s, s.all("orders"))) {
            boolean in = matches(view, where);
            for (String[] period : periods) {
                if (where.get(period[0]) != null) {
                    in &= new SimpleDateFormat(period[1]).format(new Date(view.optLong("creationtime"))).equals(where.get(period[0]));
                }
            }
            if (in) {
                found.add(view);
            }
        }
        return found;
    }

    private static void addProfits(JSONObject row, List<JSONObject> orders) {
        for (int i = 0; i < ROLE_KEYS.length; i++) {
            double sum = 0;
            for (JSONObject order : orders) {
                sum += order.optDouble(PROFITS[i], 0);
            }
            put(row, PROFITS[i], money(sum));
        }
    }

    /**
     * The request fields with the role's user-id key spelled as on the records: the profit-share
     * spellings some lists use, or userid + userrole code, become that key.
     */
    private static Map<String, String> where(Backend.Req r) {
        Map<String, String> where = new HashMap<>(r.params);
        if (where.containsKey("propertyprofitsharing")) {
            where.put("propertyuserid", where.remove("propertyprofitsharing"));
        }
        if (where.containsKey("citypartnerprofitsharing")) {
            where.put("citypartneruserid", where.remove("citypartnerprofitsharing"));
        }
        for (int i = 0; i < ROLE_CODES.length; i++) {
            if (role(where) < 0 && ROLE_CODES[i].equals(where.get("userrole")) && where.containsKey("userid")) {
                where.put(ROLE_KEYS[i], where.remove("userid"));
            }
        }
        return where;
    }

    /** Index of the role whose user-id key the request has, or -1. */
    private static int role(Map<String, String> where) {
        for (int i = 0; i < ROLE_KEYS.length; i++) {
            if (where.containsKey(ROLE_KEYS[i])) {
                return i;
            }
        }
        return -1;
    }

    private static int role(JSONObject view, String userid) {
        for (int i = 0; i < ROLE_KEYS.length; i++) {
            if (same(view.opt(ROLE_KEYS[i]), userid)) {
                return i;
            }
        }
        return -1;
    }

    static boolean inArea(Store s, String areacode, String ancestor) {
        for (JSONObject area = s.area(areacode); area != null; area = s.area(area.optString("superiorcode"))) {
            if (same(area.opt("areacode"), ancestor)) {
                return true;
            }
        }
        return false;
    }

    /** Metres between two points. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ---- orders ----

    /** Why a space view can't be taken now, or null when it is shared, listed, locked, sound and free. */
    private static JSONObject refuseSpace(JSONObject space) {
        if (space.optString("parkinglockmac").isEmpty()) {
            return fail(400, "该车位未安装车位锁");
        }
        if (space.optInt("sharedstatus") != 0 || space.optInt("puton") != 1) {
            return fail(400, "该车位暂不对外开放");
        }
        if (space.optInt("parkinglockfaultstatus") != 0) {
            return fail(400, "该车位故障，暂停使用");
        }
        if (space.optInt("orderprocess") != 0) {
            return fail(400, "该车位已被占用");
        }
        return null;
    }

    private static JSONObject refuseOrder(Store s, String userid, JSONObject space, int minutes) {
        if (s.user(userid) == null) {
            return fail(404, "该用户不存在");
        }
        if (space == null) {
            return fail(404, "车位不存在");
        }
        for (JSONObject order : s.where("orders", "userid", userid)) {
            if (isBusy(order)) {
                return fail(400, "您有未完成的订单");
            }
        }
        if (minutes <= 0) {
            return fail(400, "请选择时长");
        }
        return refuseSpace(spaceView(s, space));
    }

    private static JSONObject orderAnswer(Store s, String message, JSONObject order, JSONObject space) {
        JSONObject lock = s.device(space.optString("parkinglockmac"));
        return put(put(ok(message), "record", obj("parkingspaceorderid", order.optString("parkingspaceorderid"))),
                "parkinglock", obj("mac", mac(lock.optString("mac")), "password", lock.optString("password")));
    }

    private static JSONObject lockAnswer(Store s, JSONObject lock, JSONObject space) {
        JSONObject view = space == null ? null : spaceView(s, space);
        boolean open = view != null && view.optInt("sharedstatus") == 0 && view.optInt("puton") == 1;
        return obj("parkinglockcode", lock.optString("parkinglockcode"), "parkingspaceid", open ? view.optString("parkingspaceid") : "");
    }

    /** The request's order (orderId) of the request's user, when it is in the given state. */
    private static JSONObject order(Store s, Backend.Req r, int process) {
        JSONObject order = s.find("orders", "parkingspaceorderid", r.get("orderId"));
        return order != null && same(order.opt("userid"), r.get("userid")) && order.optInt("orderprocess") == process ? order : null;
    }

    private static JSONObject finish(Store s, JSONObject order, int process) {
        if (order == null) {
            return fail(400, "订单不在租赁中");
        }
        JSONObject space = s.find("parkingspaces", "parkingspaceid", order.optString("parkingspaceid"));
        long minutes = Math.max(1, (System.currentTimeMillis() - order.optLong("rentstarttime") + 59999) / 60000);
        settle(s, order, process, leaseCost(space, (int) minutes));
        return ok("结算成功，共" + order.optString("actualtotalcost") + "元");
    }

    static double leaseCost(JSONObject space, int minutes) {
        double cost = 0;
        for (int i = 0; i < TIERS.length && space != null; i++) {
            int inTier = Math.min(minutes, TIERS[i][1]) - TIERS[i][0];
            if (inTier > 0) {
                cost += ((inTier + TIERS[i][2] - 1) / TIERS[i][2]) * space.optDouble(TIER_PRICES[i], 0);
            }
        }
        return cost;
    }

    /** Pushes an order's new state to its driver. */
    private static void pushOrder(Store s, JSONObject order) {
        Backend.push(s, obj("parkingspaceorder", obj("parkingspaceorderid", order.optString("parkingspaceorderid"),
                "orderprocess", order.optString("orderprocess"))), order.optString("userid"));
    }

    /** Ends an order: charges the lease, shares the whole cost among the space's roles. */
    private static void settle(Store s, JSONObject order, int process, double leaseCost) {
        long now = System.currentTimeMillis();
        double total = order.optDouble("appointmentfee", 0) + leaseCost;
        put(order, "orderprocess", process);
        put(order, "modificationtime", now);
        put(order, "actualtotalcost", money(total));
        if (order.optLong("rentstarttime") > 0) {
            put(order, "rentendtime", now);
        }
        pushOrder(s, order);
        charge(s, order.optString("userid"), leaseCost, process >= 11 ? "11" : "2");
        if (total > 0) {
            message(s, order.optString("userid"), "3", "2", "订单已结算，共扣费" + money(total) + "元");
        }
        JSONObject view = orderView(s, order);
        for (int i = 0; i < ROLE_KEYS.length; i++) {
            JSONObject owner = s.user(view.optString(ROLE_KEYS[i]));
            double profit = view.optDouble(PROFITS[i], 0);
            if (owner != null && profit > 0) {
                put(owner, "balance", money(owner.optDouble("balance", 0) + profit));
                s.add("wallet", "walletid", "userid", owner.optString("userid"), "creationtime", now,
                        "wallettype", "parkingspaceprofit", "amount", money(profit), "profittype", process >= 11 ? "1" : "0");
                message(s, owner.optString("userid"), ROLE_CODES[i], "1", "车位" + view.optString("serialnumber") + "收益" + money(profit) + "元");
            }
        }
    }

    private static void charge(Store s, String userid, double amount, String consumetype) {
        JSONObject user = s.user(userid);
        if (user != null && amount > 0) {
            put(user, "balance", money(user.optDouble("balance", 0) - amount));
            s.add("wallet", "walletid", "userid", userid, "creationtime", System.currentTimeMillis(),
                    "wallettype", "userconsume", "amount", money(amount), "consumetype", consumetype);
        }
    }

    private static void message(Store s, String userid, String userrole, String type, String content) {
        if (s.user(userid) != null) {
            s.add("messages", "messageid", "userid", userid, "userrole", userrole, "type", type, "readstatus", "0",
                    "creationtime", System.currentTimeMillis(), "content", content);
        }
    }

    /** Reservations past their time are released (state 5); the reservation fee stays charged. */
    static void expireReservations(Store s) {
        long now = System.currentTimeMillis();
        for (JSONObject order : new ArrayList<>(s.all("orders"))) {
            if (order.optInt("orderprocess") == 1
                    && order.optLong("appointmentstarttime") + order.optLong("appointmentduration") * 60000 < now) {
                settle(s, order, 5, 0);
            }
        }
    }

    private static JSONObject closeFault(Store s, JSONObject fault) {
        if (fault == null) {
            return fail(404, "故障不存在");
        }
        if (fault.optInt("dealprocess") != 0) {
            return fail(400, "该故障已处理");
        }
        put(fault, "dealprocess", "1");
        put(fault, "modificationtime", System.currentTimeMillis());
        JSONObject lock = s.device(fault.optString("parkinglockmac"));
        boolean open = false;
        for (JSONObject other : s.where("faults", "parkinglockmac", fault.optString("parkinglockmac"))) {
            open |= other.optInt("dealprocess") == 0;
        }
        if (lock != null && !open) {
            put(lock, "parkinglockfaultstatus", "0");
            Devices.pushLockStatus(s, lock);
        }
        return ok("故障已处理");
    }
}
