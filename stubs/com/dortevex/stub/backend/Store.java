// Stand-in for the parking-lock cloud server (see Backend): its in-memory record store, filled
// from seed.json or from the state it kept, and the JSON helpers its endpoints share.
package com.dortevex.stub.backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Tables of JSON records, keyed by table name ("users", "devices", "orders", ...). */
final class Store {

    /** Request fields that never select records by equality (paging, search, place and time). */
    private static final Set<String> NOT_MATCHED = new HashSet<>(Arrays.asList("page", "pagesize", "name",
            "areacode", "longitude", "latitude", "distance", "creationYearMonthDay", "creationYearMonth", "creationYear"));

    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private long nextId = 100000;

    /** From the seed, or from the state json() gave, which also has the next id ("nextid"). */
    Store(String seed) {
        try {
            JSONObject json = new JSONObject(seed);
            nextId = json.optLong("nextid", nextId);
            for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                String table = names.next();
                if (table.equals("nextid")) {
                    continue;
                }
                JSONArray records = json.getJSONArray(table);
                for (int i = 0; i < records.length(); i++) {
                    all(table).add(records.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    /** The tables and the next id, as the constructor takes them. */
    String json() {
        JSONObject json = obj("nextid", nextId);
        for (Map.Entry<String, List<JSONObject>> table : tables.entrySet()) {
            put(json, table.getKey(), new JSONArray(table.getValue()));
        }
        return json.toString();
    }

    List<JSONObject> all(String table) {
        List<JSONObject> records = tables.get(table);
        if (records == null) {
            records = new ArrayList<>();
            tables.put(table, records);
        }
        return records;
    }

    JSONObject find(String table, String key, String value) {
        for (JSONObject record : all(table)) {
            if (same(record.opt(key), value)) {
                return record;
            }
        }
        return null;
    }

    List<JSONObject> where(String table, String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : all(table)) {
            if (same(record.opt(key), value)) {
                found.add(record);
            }
        }
        return found;
    }

    /** Adds a record built from name/value pairs; idKey, when given, gets a new id. */
    JSONObject add(String table, String idKey, Object... namesAndValues) {
        JSONObject record = obj(namesAndValues);
        if (idKey != null) {
            put(record, idKey, newId());
        }
        all(table).add(record);
        return record;
    }

    String newId() {
        return String.valueOf(nextId++);
    }

    JSONObject user(String userid) {
        return userid == null || userid.isEmpty() ? null : find("users", "userid", userid);
    }

    /** A device by MAC, with or without colons, in any case. */
    JSONObject device(String mac) {
        String wanted = mac(mac);
        for (JSONObject device : all("devices")) {
            if (!wanted.isEmpty() && mac(device.optString("mac")).equals(wanted)) {
                return device;
            }
        }
        return null;
    }

    JSONObject area(String areacode) {
        return find("areas", "areacode", areacode);
    }

    // ---- JSON helpers ----

    static JSONObject obj(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            put(json, (String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return json;
    }

    static JSONObject put(JSONObject json, String name, Object value) {
        try {
            return json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    static JSONObject ok(String message) {
        return obj("code", 200, "message", message);
    }

    static JSONObject fail(int code, String message) {
        return obj("code", code, "message", message);
    }

    static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONArray copy(JSONArray json) {
        try {
            return new JSONArray(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Equal as text, or as numbers when both are numbers ("03" is 3). */
    static boolean same(Object value, String wanted) {
        if (value == null || value == JSONObject.NULL || wanted == null) {
            return false;
        }
        String text = value.toString();
        if (text.equalsIgnoreCase(wanted)) {
            return true;
        }
        try {
            return new BigDecimal(text.trim()).compareTo(new BigDecimal(wanted.trim())) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A MAC as the app sends it: no colons, upper case. */
    static String mac(String mac) {
        return mac == null ? "" : mac.replace(":", "").trim().toUpperCase();
    }

    /** Money as text with at most two decimals. */
    static String money(double amount) {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * True when every request field the record also has is equal to it; fields the record lacks,
     * and paging, search, place and time fields, select nothing here.
     */
    static boolean matches(JSONObject record, Map<String, String> where) {
        for (Map.Entry<String, String> field : where.entrySet()) {
            if (!NOT_MATCHED.contains(field.getKey()) && record.has(field.getKey())
                    && !same(record.opt(field.getKey()), field.getValue())) {
                return false;
            }
        }
        return true;
    }

    static List<JSONObject> newestFirst(List<JSONObject> records, final String timeKey) {
        List<JSONObject> sorted = new ArrayList<>(records);
        sorted.sort(Comparator.comparingLong((JSONObject record) -> record.optLong(timeKey)).reversed());
        return sorted;
    }

    /** One page of a list: "total" records in all, "page" as asked (1-based), "pagesize" per page. */
    static JSONObject page(List<JSONObject> records, Backend.Req r) {
        int size = Math.max(1, r.getInt("pagesize", 10));
        int page = Math.max(1, r.getInt("page", 1));
        int from = Math.min(records.size(), (page - 1) * size);
        int to = Math.min(records.size(), from + size);
        return obj("code", 200, "message", "", "total", records.size(), "page", page,
                "records", new JSONArray(records.subList(from, to)));
    }
}
