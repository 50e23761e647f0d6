// Stand-in for the parking-lock cloud server (see Backend): accounts, sign-in certificates,
// verification codes, roles, profile, wallet, messages, applications and areas.
package com.dortevex.stub.backend;

import static com.dortevex.stub.backend.Store.fail;
import static com.dortevex.stub.backend.Store.matches;
import static com.dortevex.stub.backend.Store.money;
import static com.dortevex.stub.backend.Store.newestFirst;
import static com.dortevex.stub.backend.Store.obj;
import static com.dortevex.stub.backend.Store.ok;
import static com.dortevex.stub.backend.Store.page;
import static com.dortevex.stub.backend.Store.put;
import static com.dortevex.stub.backend.Store.same;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import org.json.JSONArray;
import org.json.JSONObject;

final class Accounts {

    /** The key LoginApi.getTimeLong verifies certificates with. */
    static final byte[] CERTIFICATE_KEY = {0, 0, 0, 0, 0, 0};
    static final long CERTIFICATE_MINUTES = 120;

    private static final String[] PROFILE = {"nickname", "mobile", "platenumber", "carmodel", "carcolor",
            "realname", "drivingexperience", "avatarurl", "address"};
    private static final String[] WALLET_TYPES = {"parkingspaceprofit", "usercharge", "userconsume", "usertransfer"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private Accounts() {
    }

    static void register(Backend b) {
        final Store s = b.store;

        // ---- sign-in ----
        b.on("getCertificateOnPassword", r -> {
            JSONObject user = s.find("users", "account", r.get("account"));
            JSONObject refusal = refusePassword(user, r.get("password"));
            return refusal != null ? refusal : certificate(user);
        });
        b.on("login", r -> {
            JSONObject user = s.find("users", "account", r.get("username"));
            JSONObject refusal = refusePassword(user, r.get("password"));
            return refusal != null ? refusal : put(ok("登录成功"), "record", obj("userid", user.optString("userid")));
        });
        b.on("getCertificateOnCode", r -> {
            JSONObject code = s.find("codes", "verifyid", r.get("verifyid"));
            if (code == null || !same(code.opt("account"), r.get("account")) || !same(code.opt("verifycode"), r.get("verifycode"))) {
                return fail(400, "验证码错误");
            }
            s.all("codes").remove(code);
            JSONObject user = s.find("users", "account", r.get("account"));
            // a code sign-in of a new number opens its account
            return certificate(user != null ? user : newUser(s, r.get("account"), "", r.get("account")));
        });
        b.on("upDataCertificate", r -> {
            Claims claims;
            try {
                claims = Jwts.parser().setSigningKey(CERTIFICATE_KEY).parseClaimsJws(r.get("token")).getBody();
            } catch (ExpiredJwtException e) {
                claims = e.getClaims();
            } catch (Exception e) {
                return fail(401, "证书无效，请重新登录");
            }
            JSONObject user = s.user(claims.getSubject());
            return user == null ? fail(401, "证书无效，请重新登录") : certificate(user);
        });

        // ---- registration and codes ----
        b.on("getCode", r -> {
            JSONObject user = s.find("users", "account", r.get("phone"));
            if ("0".equals(r.get("aim")) && user != null) {
                return fail(204, "该手机号已注册");
            }
            if ("1".equals(r.get("aim")) && user == null) {
                return fail(404, "该手机号未注册");
            }
            String digits = String.format("%06d", RANDOM.nextInt(1000000));
            JSONObject code = s.add("codes", "verifyid", "account", r.get("phone"), "aim", r.get("aim"),
                    "verifycode", digits, "creationtime", System.currentTimeMillis());
            System.out.println("[backend] 短信 " + r.get("phone") + "：验证码 " + digits);
            return put(ok("验证码已发送"), "verifyid", code.optString("verifyid"));
        });
        b.on("confirmCode", r -> {
            JSONObject code = s.find("codes", "verifyid", r.get("verifyid"));
            return code != null && same(code.opt("verifycode"), r.get("verifycode")) ? ok("验证成功") : fail(400, "验证码错误");
        });
        b.on("rgister", r -> {
            if (s.find("users", "account", r.get("username")) != null) {
                return fail(400, "该手机号已注册");
            }
            newUser(s, r.get("username"), r.get("password"), r.get("name"));
            return ok("注册成功");
        });
        b.on("restPassword", r -> {
            JSONObject user = s.find("users", "account", r.get("username"));
            if (user == null) {
                return fail(404, "该手机号未注册");
            }
            put(user, "password", r.get("password"));
            return ok("密码重置成功");
        });
        b.on("getUserId", r -> {
            JSONObject user = s.find("users", "account", r.get("account"));
            return user == null ? fail(404, "该用户不存在") : put(ok(""), "record", user.optString("userid"));
        });

        // ---- roles and profile ----
        b.on("queryUserInfo", r -> put(ok(""), "records", new JSONArray(s.where("roles", "userid", r.get("userid")))));
        b.on("switchUserType", r -> {
            JSONObject role = s.find("roles", "userroleid", r.get("userroleid"));
            if (role == null) {
                return fail(404, "角色不存在");
            }
            if (role.optInt("iscurrent") == 1) {
                return fail(400, "已经是当前用户");
            }
            for (JSONObject other : s.where("roles", "userid", role.optString("userid"))) {
                put(other, "iscurrent", other == role ? "1" : "0");
            }
            return ok("切换成功");
        });
        b.on("queryBaseUserInfo", r -> {
            JSONObject user = s.user(r.get("userid"));
            if (user == null) {
                return fail(404, "该用户不存在");
            }
            JSONObject record = new JSONObject();
            for (String field : PROFILE) {
                put(record, field, user.opt(field));
            }
            return put(ok(""), "record", record);
        });
        b.on("upDataUserInfo", r -> {
            JSONObject user = s.user(r.get("userid"));
            if (user == null) {
                return fail(404, "该用户不存在");
            }
            for (String field : PROFILE) {
                if (r.get(field) != null) {
                    put(user, field, r.get(field));
                }
            }
            return ok("修改成功");
        });
        b.on("upDataHeadPortrait", r -> {
            JSONObject user = s.user(r.get("userid"));
            byte[] picture = r.files.get("file");
            if (user == null || picture == null) {
                return fail(400, "上传失败");
            }
            String name = "avatar/" + user.optString("userid") + "-" + s.newId() + ".jpg";
            b.files.put(name, picture);
            put(user, "avatarurl", r.base + "files/" + name);
            return ok("上传成功");
        });
        b.on("upDataUmengToken", r -> {
            JSONObject user = s.user(r.get("userid"));
            if (user == null) {
                return fail(404, "该用户不存在");
            }
            put(user, "umengdeviceid", r.get("umengdeviceid"));
            return ok("");
        });
        b.on("upDataLoginAddress", r -> {
            if (s.user(r.get("userid")) == null) {
                return fail(404, "该用户不存在");
            }
            s.add("logins", "loginid", "userid", r.get("userid"), "logintime", System.currentTimeMillis(),
                    "longitude", r.get("longitude"), "latitude", r.get("latitude"), "address", address(s, r));
            return ok("");
        });
        b.on("queryLoginRecord", r -> page(newestFirst(s.where("logins", "userid", r.get("userid")), "logintime"), r));
        b.on("upDataLocation", r -> put(ok(""), "record", obj("address", address(s, r))));
        b.on("submitMsg", r -> {
            s.add("feedback", "feedbackid", "feedbackuserid", r.get("feedbackuserid"), "title", r.get("title"),
                    "content", r.get("content"), "creationtime", System.currentTimeMillis());
            return ok("提交成功");
        });

        // ---- wallet ----
        b.on("getBalanceInfo", r -> {
            JSONObject user = s.user(r.get("userid"));
            return user == null ? fail(404, "该用户不存在") : put(ok(""), "record", obj("balance", user.optString("balance")));
        });
        b.on("getOrderDetails", r -> page(newestFirst(s.where("wallet", "userid", r.get("userid")), "creationtime"), r));
        b.on("queryIncomeAndExpenditure", r -> {
            JSONArray records = new JSONArray();
            for (String type : WALLET_TYPES) {
                double sum = 0;
                for (JSONObject entry : s.where("wallet", "userid", r.get("userid"))) {
                    sum += type.equals(entry.optString("wallettype")) ? entry.optDouble("amount", 0) : 0;
                }
                records.put(obj("typename", type, "amount", money(sum)));
            }
            return put(ok(""), "records", records);
        });
        b.on("putForwardMoney", r -> {
            JSONObject user = s.user(r.get("userid"));
            double amount = r.getDouble("money", 0);
            if (user == null || amount <= 0) {
                return put(fail(400, "提现失败"), "alipaysubmsg", "提现金额有误");
            }
            if (amount > user.optDouble("balance", 0)) {
                return put(fail(400, "提现失败"), "alipaysubmsg", "余额不足");
            }
            put(user, "balance", money(user.optDouble("balance", 0) - amount));
            s.add("wallet", "walletid", "userid", r.get("userid"), "creationtime", System.currentTimeMillis(),
                    "wallettype", "usertransfer", "amount", money(amount), "transfertype", "1",
                    "account", r.get("account"), "name", r.get("name"));
            return ok("提现成功");
        });
        // a recharge order is created unpaid; the balance changes only when it is paid
        b.on("getWeixinOrderInfo", r -> {
            JSONObject recharge = recharge(s, r, "2");
            if (recharge == null) {
                return fail(400, "充值金额有误");
            }
            return put(ok(""), "record", obj("partnerId", s.find("merchants", "channel", "wechat").optString("partnerid"),
                    "prepayId", "wx" + recharge.optString("rechargeid"),
                    "nonceStr", Long.toHexString(RANDOM.nextLong()),
                    "timeStamp", String.valueOf(System.currentTimeMillis() / 1000)));
        });
        b.on("getZhifubaoOrderInfo", r -> {
            JSONObject recharge = recharge(s, r, "1");
            if (recharge == null) {
                return fail(400, "充值金额有误");
            }
            return put(ok(""), "record", "app_id=" + s.find("merchants", "channel", "alipay").optString("appid")
                    + "&method=alipay.trade.app.pay&out_trade_no=" + recharge.optString("rechargeid")
                    + "&total_amount=" + recharge.optString("amount")
                    + "&subject=" + URLEncoder.encode(r.get("subject", ""), "UTF-8")
                    + "&body=" + URLEncoder.encode(r.get("body", ""), "UTF-8")
                    + "&notify_url=" + URLEncoder.encode(r.base + "alipayNotify", "UTF-8"));
        });
        // Alipay's notice that an order was paid: the recharge is credited once
        b.on("alipayNotify", r -> {
            JSONObject recharge = s.find("recharges", "rechargeid", r.get("out_trade_no"));
            if (recharge == null || !"TRADE_SUCCESS".equals(r.get("trade_status")) || recharge.optInt("paid") == 1) {
                return fail(400, "failure");
            }
            JSONObject user = s.user(recharge.optString("userid"));
            put(recharge, "paid", "1");
            put(user, "balance", money(user.optDouble("balance", 0) + recharge.optDouble("amount", 0)));
            s.add("wallet", "walletid", "userid", recharge.optString("userid"), "creationtime", System.currentTimeMillis(),
                    "wallettype", "usercharge", "amount", recharge.optString("amount"), "chargetype", recharge.optString("chargetype"));
            return ok("success");
        });

        // ---- messages ----
        b.on("queryMessageList", r -> {
            List<JSONObject> found = new ArrayList<>();
            int unread = 0;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            for (JSONObject message : s.where("messages", "userid", r.get("userid"))) {
                if (r.get("userrole") == null || same(message.opt("userrole"), r.get("userrole"))) {
                    unread += message.optInt("readstatus") == 0 ? 1 : 0;
                }
                if (matches(message, r.params)) {
                    found.add(put(Store.copy(message), "creationDate", format.format(new Date(message.optLong("creationtime")))));
                }
            }
            return put(page(newestFirst(found, "creationtime"), r), "unreadtotal", unread);
        });
        b.on("setMessageHasRead", r -> {
            JSONObject message = s.find("messages", "messageid", r.get("messageId"));
            if (message == null) {
                return fail(404, "消息不存在");
            }
            put(message, "readstatus", "1");
            return ok("");
        });
        b.on("removeMessage", r -> s.all("messages").remove(s.find("messages", "messageid", r.get("messageId")))
                ? ok("删除成功") : fail(404, "消息不存在"));
        b.on("getBannerInfo", r -> {
            List<JSONObject> banners = s.all("banners");
            return banners.isEmpty() ? ok("") : put(ok(""), "record", banners.get(banners.size() - 1));
        });

        // ---- applications ----
        b.on("applyCity", r -> {
            if (s.area(r.get("cityCode")) == null) {
                return fail(404, "城市不存在");
            }
            if (pendingApplication(s, r.get("userid"), "areacode", r.get("cityCode")) != null) {
                return fail(400, "已提交申请，请等待审核");
            }
            s.add("applications", "applyid", "userid", r.get("userid"), "type", "city", "areacode", r.get("cityCode"),
                    "description", r.get("msg"), "auditstate", "0", "creationtime", System.currentTimeMillis());
            return ok("提交成功");
        });
        b.on("queryCityApply", r -> {
            JSONObject pending = pendingApplication(s, r.get("userid"), "areacode", r.get("cityCode"));
            return pending == null ? ok("") : put(ok(""), "record", pending);
        });
        b.on("applyParkingLockOperator", r -> {
            JSONObject lock = s.device(r.get("mac"));
            if (lock == null) {
                return fail(404, "车位锁不存在");
            }
            if (same(lock.opt("operatoruserid"), r.get("userid"))) {
                return fail(400, "您已是该车位锁的投资人");
            }
            if (pendingApplication(s, r.get("userid"), "mac", Store.mac(r.get("mac"))) != null) {
                return fail(400, "已提交申请，请等待审核");
            }
            s.add("applications", "applyid", "userid", r.get("userid"), "type", "operator", "mac", Store.mac(r.get("mac")),
                    "description", r.get("desc"), "auditstate", "0", "creationtime", System.currentTimeMillis());
            return ok("提交成功");
        });
        b.on("queryApplyList", r -> page(newestFirst(s.where("applications", "userid", r.get("userid")), "creationtime"), r));

        // ---- areas ----
        b.on("queryAllCity", r -> put(ok(""), "records", new JSONArray(s.where("areas", "level", "2"))));
        b.on("queryALLArea", r -> put(ok(""), "records", new JSONArray(s.where("areas", "superiorcode", r.get("parentAreacode")))));
        b.on("queryArea", r -> page(s.where("areas", "superiorcode", r.get("areacode")), r));
        b.on("getCityCode", r -> {
            for (JSONObject city : s.where("areas", "level", "2")) {
                String name = city.optString("areaname");
                if (name.equals(r.get("cityName")) || name.equals(r.get("cityName") + "市")) {
                    return put(ok(""), "record", city);
                }
            }
            return fail(404, "该城市暂未开通");
        });
        b.on("upSelectorCity", r -> {
            JSONObject user = s.user(r.get("userid"));
            if (user == null || s.area(r.get("areacode")) == null) {
                return fail(404, "城市不存在");
            }
            put(user, "areacode", r.get("areacode"));
            return ok("");
        });
        b.on("queryPartnerCity", r -> put(ok(""), "records", new JSONArray(s.where("areas", "citypartneruserid", r.get("userid")))));
    }

    /** The refusal for a wrong account or password, or null when they are right. */
    private static JSONObject refusePassword(JSONObject user, String password) {
        if (user == null) {
            return fail(404, "该账号未注册");
        }
        if (password == null || !password.equals(user.optString("password")) || password.isEmpty()) {
            return fail(401, "密码错误");
        }
        return null;
    }

    /** A certificate: a JWT for the user that expires CERTIFICATE_MINUTES from now. */
    private static JSONObject certificate(JSONObject user) {
        String token = Jwts.builder().setSubject(user.optString("userid")).setIssuedAt(new Date())
                .setExpiration(new Date(System.currentTimeMillis() + CERTIFICATE_MINUTES * 60000L))
                .signWith(SignatureAlgorithm.HS256, CERTIFICATE_KEY).compact();
        return put(put(ok("登录成功"), "token", token), "user",
                obj("userid", user.optString("userid"), "account", user.optString("account"), "nickname", user.optString("nickname")));
    }

    /** A new driver account (role LEASE). */
    private static JSONObject newUser(Store s, String account, String password, String nickname) {
        JSONObject user = s.add("users", "userid", "account", account, "mobile", account, "password", password,
                "nickname", nickname, "realname", "", "avatarurl", "", "platenumber", "", "carmodel", "", "carcolor", "",
                "drivingexperience", "", "balance", "0", "areacode", "");
        s.add("roles", "userroleid", "userid", user.optString("userid"), "roleid", "3", "iscurrent", "1");
        return user;
    }

    private static JSONObject recharge(Store s, Backend.Req r, String chargetype) {
        double amount = r.getDouble("amount", 0);
        if (s.user(r.get("userid")) == null || amount <= 0) {
            return null;
        }
        return s.add("recharges", "rechargeid", "userid", r.get("userid"), "amount", money(amount),
                "chargetype", chargetype, "body", r.get("body"), "paid", "0", "creationtime", System.currentTimeMillis());
    }

    private static JSONObject pendingApplication(Store s, String userid, String key, String value) {
        for (JSONObject application : s.where("applications", "userid", userid)) {
            if (same(application.opt(key), value) && application.optInt("auditstate") == 0) {
                return application;
            }
        }
        return null;
    }

    /** The address of the street nearest to the request's longitude/latitude. */
    private static String address(Store s, Backend.Req r) {
        double longitude = r.getDouble("longitude", Double.NaN);
        double latitude = r.getDouble("latitude", Double.NaN);
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JSONObject area : s.all("areas")) {
            if (area.has("latitude")) {
                double d = Parking.distance(latitude, longitude, area.optDouble("latitude"), area.optDouble("longitude"));
                if (d < best) {
                    best = d;
                    nearest = area;
                }
            }
        }
        String address = "";
        for (JSONObject area = nearest; area != null; area = s.area(area.optString("superiorcode"))) {
            address = area.optString("areaname") + address;
        }
        return address;
    }
}
