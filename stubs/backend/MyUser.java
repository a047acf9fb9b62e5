// Part of the stand-in for the app's backend: accounts, profiles, avatars, follows, reminders, messages, bike,
// positions and nearby users, shops, feedback, the API handshake and the app version (m=my, user, app, shop, api, bikeceo).
package backend;

import static backend.Store.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MyUser {
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+", NAME = "[\\p{L}\\p{N}_.-]+";
    private static final Map<String, List<Row>> NOTES = Map.of("2.15", List.of(
            Row.of("title", "Live rides", "description", "Follow a friend's ride live on the map."),
            Row.of("title", "Teams", "description", "Create a team and manage its members.")));
    private static int installs;

    private MyUser() {}

    static Object handle(String key, Req r) {
        String uid = r.s("uid");
        Row me = user(uid);
        return switch (key) {
            case "api.service/my/account_login" -> login(r);
            case "api.service/my/account_register" -> register(r);
            case "api.service/my/account_forget" -> forget(r);
            case "api.service/my/update_password" -> updatePassword(me, r);
            case "api.service/my/update_account" -> updateAccount(me, r);
            case "api.service/my/my_profile" -> me == null ? "false" : json(me.pick(
                    "uid user_name birth_year birth_month birth_day gender hobby introduce reside_province reside_city signature"));
            case "api.service/my/my_account" -> me == null ? "false" : json(account(me));
            case "api.service/my/my_ride_status" -> me == null ? "false" : json(rideStatus(me));
            case "api.service/my/update_my_device_token" -> {
                if (me != null) me.put("device", Row.of("type", r.s("type", ""), "token", r.s("token", ""), "channel", r.s("channel", "")));
                yield ok(me != null);
            }
            case "api.service/user/get_user", "www.ridehub/user/get_user" -> me == null ? "false" : json(profile(me));
            case "www.ridehub/user/avatar" -> me == null ? "false" : q(avatar(uid));
            case "api.service/my/my_signature" -> me == null ? "false" : q(me.s("signature"));
            case "api.service/my/write_signature" -> {
                if (me != null) me.put("signature", r.s("signature", ""));
                yield ok(me != null);
            }
            case "www.ridehub/user/validate" -> validate(r);
            case "api.service/my/upload_avartar" -> uid == null ? q("Uid Required") : me == null ? q("Account not found")
                    : ok(!save(r.files.get("avartar"), "avatar-" + uid + ".jpg").isEmpty());
            case "api.service/my/my_follows" -> json(people(where(users.values(), u -> me != null && me.set("follows").contains(u.s("uid"))), r));
            case "api.service/my/my_fans" -> json(people(fans(uid), r));
            case "api.service/user/search_user" -> json(page(people(where(users.values(), u -> r.s("key") != null
                    && u.s("user_name").toLowerCase().contains(r.s("key").toLowerCase())), null), "uid", uid, r));
            case "www.ridehub/user/is_follow" -> ok(me != null && me.set("follows").contains(r.s("fuid")));
            case "www.ridehub/user/follow_user" -> follow(me, r.s("fuid"));
            case "www.ridehub/user/unfollow_user" -> ok(me != null && me.set("follows").remove(r.s("fuid")));
            case "api.service/user/follow_users" -> {
                for (String f : r.s("users", "").split(",")) if (me != null) follow(me, f.trim());
                yield ok(me != null);
            }
            case "api.service/my/get_recommend_users" -> recommend(me, r);
            case "api.service/my/update_my_position" -> position(me, r);
            case "api.service/my/get_nearby_users" -> json(page(near(where(users.values(), u -> !Double.isNaN(num(u.s("latitude")))
                    && (r.s("gender") == null || u.is("gender", r.s("gender")))), r), "uid", uid, r).stream().map(ActivityLiveTeam::rider).toList());
            case "api.service/my/my_remind_counts" -> "" + where(events.values(), e -> uid != null && e.is("owner", uid)
                    && e.is("remind_status", r.s("reminds_status", "0"))).size();
            case "api.service/my/my_reminds" -> json(page(newest(where(events.values(), e -> uid != null && e.is("owner", uid)
                    && (r.s("status") == null || e.is("remind_status", r.s("status"))))), "id", r.s("id"), r)
                    .stream().map(e -> by(e.pick("id uid type remind_status content action create_time rec_type rec_id rec_uid"), e.s("uid"))).toList());
            case "api.service/my/read_remind" -> read(events.get(r.s("id", "")));
            case "api.service/my/read_all_remind" -> {
                for (Row e : events.values()) if (uid != null && e.is("owner", uid)) read(e);
                yield ok(me != null);
            }
            case "api.service/my/get_dynamic_remind" -> {
                Row e = events.get(r.s("id", ""));
                yield e == null ? "" : json(by(e.pick("id uid type action content create_time"), e.s("uid")));
            }
            case "api.service/my/my_dynamics" -> json(page(done(u -> u.equals(uid)), "id", null, r));
            case "api.service/my/my_follows_dynamics" -> json(page(done(u -> me != null && me.set("follows").contains(u)), "id", r.s("id"), r));
            case "api.service/my/send_message" -> message(me, r);
            case "api.service/my/rec_messages_record" -> json(page(newest(where(messages.values(), m -> me != null
                    && (m.is("uid", uid) && m.is("rec_uid", r.s("rec_uid", "")) || m.is("rec_uid", uid) && m.is("uid", r.s("rec_uid", ""))))),
                    "id", r.s("id"), r).stream().map(MyUser::messageRow).toList());
            case "api.service/my/my_bike" -> me == null || me.get("bike") == null ? "false" : json(me.get("bike"));
            case "api.service/my/update_my_bike" -> {
                if (me != null) me.put("bike", Row.of("model_name", r.s("model_name", ""), "frame_model", r.s("frame_model", ""),
                        "brake_system", r.s("brake_system", ""), "drive_system", r.s("drive_system", "")));
                yield ok(me != null);
            }
            case "api.service/app/feedback" -> feedback(r);
            case "api.service/shop/get_nearby_shops" -> json(page(near(new ArrayList<>(SHOPS), r), "shop_id", r.s("shop_id"), r));
            case "www.ridehub/api/set_api_version", "www.cycleportal/api/set_api_version" -> {
                r.ex.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
                yield "true";
            }
            case "www.cycleportal/api/install_bikeceo" -> {
                installs++;
                yield "true";
            }
            case "www.cycleportal/my/oauth_account" -> oauth(r);
            case "www.cycleportal/my/is_bind" -> ok(me != null && me.set("bindings").stream().anyMatch(b -> b.startsWith(r.s("type", "") + ":")));
            case "www.cycleportal/bikeceo/get_latest_version" -> q(BackendServer.latestVersion);
            case "www.cycleportal/bikeceo/get_version_upgrade" -> {
                String v = r.s("version", BackendServer.latestVersion);
                yield json(NOTES.getOrDefault(v, List.of(Row.of("title", "Version " + v, "description", "Fixes and improvements."))));
            }
            case "www.cycleportal/bikeceo/get_downloadurl" ->
                    q("http://www.cycleportal.example/download/app-" + r.s("v", BackendServer.latestVersion) + ".apk");
            default -> null;
        };
    }

    // ---- accounts

    private static String login(Req r) {
        String account = r.s("account"), password = r.s("password");
        if (account == null || password == null) return "false";
        if (account.length() < 2 || account.length() > 50) return q("Username Length Error");
        if (!account.matches(EMAIL) && !account.matches(NAME)) return q("Username Error");
        if (password.length() < 6 || password.length() > 20) return q("Password Length Error");
        Row u = find(account);
        return u != null && u.is("password", password) ? json(Row.of("uid", u.s("uid"))) : "false";
    }

    private static Row find(String account) {
        for (Row u : users.values())
            if (u.s("email").equalsIgnoreCase(account) || u.s("user_name").equalsIgnoreCase(account)) return u;
        return null;
    }

    /** The first quoted error code of a registration, or null when it may go ahead. */
    private static String checkNew(Req r) {
        String email = r.s("email"), err = email == null ? "Require Email" : !email.matches(EMAIL) ? "Email Error"
                : find(email) != null ? "Email Exists" : checkName(r.s("user_name"), null);
        return err != null ? err : checkPassword(r.s("password"), r.s("confirm_password"));
    }

    private static String checkName(String name, String self) {
        if (name == null) return "Require Username";
        if (name.length() < 2 || name.length() > 20) return "Username Length Error";
        if (!name.matches(NAME)) return "Username Error";
        Row other = find(name);
        return other != null && !other.is("uid", String.valueOf(self)) ? "Username Exists" : null;
    }

    private static String checkPassword(String password, String confirm) {
        if (password == null) return "Require Password";
        if (password.length() < 6 || password.length() > 20) return "Password Length Error";
        if (confirm == null) return "Require Confirm Password";
        return password.equals(confirm) ? null : "Confirm Password Error";
    }

    private static Row create(Req r) {
        String uid = id();
        Row u = Row.of("uid", uid, "email", r.s("email"), "user_name", r.s("user_name"), "password", r.s("password"),
                "avatar", avatar(uid), "gender", "2", "birth_year", "", "birth_month", "", "birth_day", "", "reside_province", "0",
                "reside_city", "0", "hobby", "", "introduce", "", "signature", "", "ride_mileage", 0.0, "create_time", now());
        users.put(uid, u);
        return u;
    }

    private static String register(Req r) {
        String err = checkNew(r);
        return err != null ? q(err) : create(r).s("uid");
    }

    private static String forget(Req r) {
        String account = r.s("account");
        if (account == null) return "false";
        if (account.length() < 2 || account.length() > 50) return q("Username Length Error");
        if (!account.matches(EMAIL) && !account.matches(NAME)) return q("Username Error");
        Row u = find(account);
        if (u == null) return "false";
        u.put("reset_requested", now()); // no mail goes out from the stand-in
        return "true";
    }

    private static String updatePassword(Row me, Req r) {
        String old = r.s("oldpassword");
        if (me == null) return q("Account not found");
        if (old == null) return q("Require Old Password");
        if (old.length() < 6 || old.length() > 20) return q("Old Password Length Error");
        if (!me.is("password", old)) return q("Password Incorrect");
        String err = checkPassword(r.s("password"), r.s("confirm_password"));
        if (err != null) return q(err);
        me.put("password", r.s("password"));
        return "true";
    }

    private static String updateAccount(Row me, Req r) {
        if (me == null) return q("Account not found");
        String name = r.s("user_name"), err = name == null ? null : checkName(name, me.s("uid"));
        if (err != null) return q(err);
        if (name != null) me.put("user_name", name);
        if (r.s("gender", "").matches("[012]")) me.put("gender", r.s("gender"));
        Matcher birth = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(r.s("birth", ""));
        if (birth.find()) me.with("birth_year", birth.group(1)).with("birth_month", birth.group(2)).with("birth_day", birth.group(3));
        for (String k : List.of("reside_province", "reside_city")) if (r.params.containsKey(k)) me.put(k, r.s(k, "0").matches("\\d+") ? r.s(k) : "0");
        for (String k : List.of("hobby", "introduce")) if (r.params.containsKey(k)) me.put(k, r.params.get(k).trim());
        return "true";
    }

    private static Row account(Row me) {
        Row live = ActivityLiveTeam.running(me.s("uid"));
        return me.pick("uid user_name").with("ride_status", live == null ? "0" : "1").with("ride_live_id", live == null ? "" : live.s("aid"));
    }

    /** 1 while the user rides a live; aid is then the event being ridden, or "-1" for a ride of one's own. */
    private static Row rideStatus(Row me) {
        Row live = ActivityLiveTeam.running(me.s("uid"));
        String event = live == null ? "" : live.s("activity_id");
        return Row.of("ride_state", live == null ? 0 : 1, "aid", event.isEmpty() ? "-1" : event);
    }

    private static Row profile(Row me) {
        return me.pick("uid user_name avatar gender signature")
                .with("ride_mileage", Math.round((Double) me.get("ride_mileage") * 100) / 100.0)
                .with("follows", me.set("follows").size()).with("fans", fans(me.s("uid")).size());
    }

    /** QQ / Weibo login and binding: a user is bound to "type:openid" (or "type:token" when there is no openid). */
    private static String oauth(Req r) {
        String type = r.s("type"), id = r.s("key", r.s("token")), binding = type + ":" + id;
        Row bound = null;
        for (Row u : users.values()) if (id != null && u.set("bindings").contains(binding)) bound = u;
        if (r.is("action", "login")) return bound != null ? q(bound.s("uid")) : json(Row.of("type", type, "bound", false));
        if (!r.is("action", "bind") || type == null) return "false";
        Row me = user(r.s("uid"));
        if (r.s("uid") == null) { // register a new account and bind it
            if (bound != null) return q(bound.s("uid"));
            String err = checkNew(r);
            if (err != null) return q(err);
            me = create(r);
        } else if (me == null) {
            return q("Account not found");
        } else if (bound != null && bound != me) {
            return "false";
        }
        if (id != null) me.set("bindings").add(binding);
        return r.s("uid") == null ? q(me.s("uid")) : "true";
    }

    private static String validate(Req r) {
        String email = r.s("email"), name = r.s("user_name"), password = r.s("password");
        String err = null;
        if (email != null) err = !email.matches(EMAIL) ? "Email Error" : find(email) != null ? "Exists" : null;
        else if (name != null) err = checkName(name, null);
        else if (password != null && (password.length() < 6 || password.length() > 20)) err = "Password Length Error";
        return q(err == null ? "OK" : err.equals("Username Exists") ? "Exists" : err);
    }

    // ---- follows, people, positions

    static List<Row> fans(String uid) {
        return where(users.values(), u -> uid != null && u.set("follows").contains(uid));
    }

    /** The people rows {uid, avatar, user_name, follows, fans}, one page of them when r is given. */
    private static List<Row> people(List<Row> list, Req r) {
        List<Row> rows = new ArrayList<>();
        for (Row u : r == null ? list : page(list, "uid", null, r))
            rows.add(u.pick("uid avatar user_name").with("follows", u.set("follows").size()).with("fans", fans(u.s("uid")).size()));
        return rows;
    }

    private static String follow(Row me, String fuid) {
        Row other = user(fuid);
        if (me == null || other == null || other == me) return q("Account not found");
        if (!me.set("follows").add(fuid)) return "false";
        event(me.s("uid"), fuid, "user", "follow", fuid, other.s("user_name"));
        return "true";
    }

    /** Riders the user does not follow yet, nearest first; an empty body when there is nobody (the caller opens a popup on any body). */
    private static String recommend(Row me, Req r) {
        if (me == null) return "";
        List<Row> rows = people(near(where(users.values(), u -> u != me && !me.set("follows").contains(u.s("uid"))), r), r);
        return rows.isEmpty() ? "" : json(rows);
    }

    private static String position(Row me, Req r) {
        if (me == null || Double.isNaN(num(r.s("longitude"))) || Double.isNaN(num(r.s("latitude")))) return "false";
        me.with("longitude", r.s("longitude")).with("latitude", r.s("latitude")).with("altitude", r.s("altitude", "0")).put("pos_time", now());
        return "true";
    }

    // ---- reminders and messages

    private static String read(Row e) {
        if (e != null) e.put("remind_status", "1");
        return ok(e != null);
    }

    /** What the users matching "who" did, newest first, once per thing done (an action may have reminded several people). */
    private static List<Row> done(Predicate<String> who) {
        Set<String> seen = new HashSet<>();
        List<Row> rows = new ArrayList<>();
        for (Row e : newest(events.values()))
            if (who.test(e.s("uid")) && seen.add(e.s("uid") + e.s("type") + e.s("action") + "/" + e.s("rec_id") + "/" + e.s("content")))
                rows.add(by(e.pick("id uid action content type rec_type rec_id create_time"), e.s("uid"))
                        .with("elapse_time", now() - (Long) e.get("create_time")));
        return rows;
    }

    private static String message(Row me, Req r) {
        String to = r.s("rec_uid"), content = r.s("content");
        if (me == null || user(to) == null || content == null) return "false";
        String id = id();
        messages.put(id, Row.of("id", id, "uid", me.s("uid"), "rec_uid", to, "content", content, "create_time", now()));
        event(me.s("uid"), to, "message", "message", id, content);
        read(events.get(r.s("id", ""))); // the reminder being answered
        return id;
    }

    private static Row messageRow(Row m) {
        Row to = user(m.s("rec_uid"));
        return by(m.pick("id uid rec_uid content create_time"), m.s("uid"))
                .with("rec_avatar", avatar(m.s("rec_uid"))).with("rec_user_name", to == null ? "" : to.s("user_name"));
    }

    private static String feedback(Req r) {
        String email = r.s("email");
        if (email == null || !email.matches(EMAIL)) return q("Email Error");
        if (r.s("body") == null) return "false";
        feedback.add(Row.of("email", email, "user_name", r.s("user_name", ""), "subject", r.s("subject", ""), "body", r.s("body"), "create_time", now()));
        return "true";
    }
}
