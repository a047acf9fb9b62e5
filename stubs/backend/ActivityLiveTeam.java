// Part of the stand-in for the app's backend: events (m=activity), live rides (m=live) and teams (m=team, my teams).
package backend;

import static backend.Store.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ActivityLiveTeam {
    private ActivityLiveTeam() {}

    static Object handle(String key, Req r) {
        String uid = r.s("uid");
        Row me = user(uid), act = activities.get(r.s("aid", "")), team = teams.get(r.s("id", ""));
        if (team != null && team.is("dissolved", "true")) team = null;
        return switch (key) {
            // events
            case "api/activity/get_activity_home_pics" ->
                    json(Row.of("nearby", WWW + "/static/activity-nearby.png", "new", WWW + "/static/activity-new.png"));
            case "api/activity/get_activitycats_by_parent" -> json(cats(r));
            case "api/activity/get_activity_by_cat" -> events(where(newest(activities.values()), a -> a.is("cid", r.s("cid", ""))), "aid", r);
            case "api/activity/nearby_activity" -> events(near(newest(activities.values()), r), "aid", r);
            case "api/activity/latest_activity" -> events(newest(activities.values()), "aid", r);
            case "api/activity/search_activity" -> events(where(newest(activities.values()), a -> r.s("key") != null
                    && (a.s("title") + " " + a.s("content") + " " + a.s("departure_city") + " " + a.s("destination_place"))
                    .toLowerCase().contains(r.s("key").toLowerCase())), "aid", r);
            case "api/activity/get_activity" -> act == null ? "false" : json(activity(act));
            case "api/activity/get_activity_comments" -> act == null ? "false" : json(ArticleTripDiary.comments(act, r));
            case "api/activity/save_activity_comment" -> ArticleTripDiary.addComment(act, r, "activity", r.s("aid"), false);
            case "api/activity/is_follow" -> ok(act != null && act.set("followers").contains(uid));
            case "api/activity/follow" -> {
                if (act != null && me != null && act.set("followers").add(uid)) event(uid, act.s("uid"), "activity", "follow", uid, act.s("title"));
                yield ok(act != null && me != null);
            }
            case "api/activity/unfollow" -> {
                if (act != null) act.set("followers").remove(uid);
                yield ok(act != null && me != null);
            }
            case "api/activity/is_apply" -> ok(act != null && applicant(act, uid) != null);
            case "api/activity/apply" -> apply(act, me, r);
            case "api/activity/unapply", "api/activity/refuse_apply" -> ok(act != null && act.list("applys").removeIf(x -> x.is("uid", uid)));
            case "api/activity/get_activity_applys" -> act == null ? "false" : json(page(act.list("applys"), "id", r.s("id"), r).stream()
                    .filter(x -> x.is("status", r.s("status", "1"))).map(x -> x.pick("id uid name tel qq gender").with("avatar", avatar(x.s("uid")))).toList());
            case "api/activity/start_activity" -> start(act, me);
            case "api/activity/save_activity" -> saveActivity(me, r);
            case "api/activity/get_activity_data" -> json(page(where(newest(articles.values()), d -> d.is("kind", "diary")
                    && d.is("activity_id", r.s("aid", "")) && !d.is("hidden", "true")), "aid", null, r).stream()
                    .map(d -> by(d.pick("aid uid create_time"), d.s("uid")).with("mileage", route(d, "mileage"))
                            .with("top_speed", route(d, "top_speed")).with("avg_speed", route(d, "avg_speed"))).toList());
            case "api.service/my/my_founded_activitys", "api.service/my/my_activitys" ->
                    events(where(newest(activities.values()), a -> a.is("uid", uid)), "aid", r);
            case "api.service/my/my_joined_activitys" -> events(where(newest(activities.values()), a -> applicant(a, uid) != null), "id", r);
            case "api.service/my/my_followed_activitys" -> events(where(newest(activities.values()), a -> a.set("followers").contains(uid)), "aid", r);

            // live rides
            case "www.service/live/save_live" -> me == null ? "false" : live(me, r.s("title", me.s("user_name")), null, r).s("aid");
            case "www.service/live/get_user_live" -> userLive(running(uid));
            case "www.service/live/last_rides" -> lives(where(newest(articles.values()), ActivityLiveTeam::isRunning), r);
            case "www.service/live/last_live_activitys" -> lives(where(newest(articles.values()), l -> isRunning(l) && l.is("is_activity", "1")), r);
            case "www.service/live/join_live" -> joinLive(articles.get(r.s("aid", "")), me, r);
            case "www.service/live/get_live_applys" -> {
                Row group = articles.get(r.s("aid", ""));
                if (group == null || !group.is("kind", "live")) yield "false";
                List<Row> riders = where(newest(articles.values()), l -> isRunning(l) && l.is("group", group.s("aid")));
                riders.sort(Comparator.comparing(l -> user(l.s("uid")).s("latitude").isEmpty())); // riders with a position first
                yield json(riders.stream().map(l -> rider(user(l.s("uid")))).toList());
            }

            // teams
            case "www.cycleportal/team/latest_teams" -> teams(teamList(), r);
            case "www.cycleportal/team/get_nearby_teams" -> teams(near(teamList(), r), r);
            case "www.cycleportal/my/my_joined_teams" -> teams(where(teamList(), t -> member(t, uid, "1") != null), r);
            case "www.cycleportal/my/my_founded_team" -> {
                List<Row> mine = where(teamList(), t -> t.is("uid", uid));
                yield mine.isEmpty() ? "false" : json(team(mine.get(0)));
            }
            case "www.cycleportal/team/get_team" -> team == null ? "false" : json(team(team));
            case "www.cycleportal/team/get_team_members" -> team == null ? "false" : json(page(team.list("members"), "mid", r.s("mid"), r)
                    .stream().map(m -> by(m.pick("mid uid status"), m.s("uid"))).toList());
            case "www.cycleportal/team/is_member" -> ok(team != null && member(team, uid, "1") != null);
            case "www.cycleportal/team/is_join" -> ok(team != null && member(team, uid, "0") != null);
            case "www.cycleportal/team/join" -> {
                boolean ok = team != null && me != null && member(team, uid, null) == null;
                if (ok) {
                    team.list("members").add(Row.of("mid", id(), "uid", uid, "status", "0", "tel", r.s("tel", ""), "qq", r.s("qq", "")));
                    event(uid, team.s("uid"), "team", "join", team.s("id"), team.s("name"));
                }
                yield ok(ok);
            }
            case "www.cycleportal/team/unjoin" -> ok(team != null && !team.is("uid", uid) && team.list("members").removeIf(m -> m.is("uid", uid)));
            case "www.cycleportal/team/apply_member", "www.cycleportal/team/refuse_member" -> {
                Row owned = null, m = null;
                for (Row t : teamList()) for (Row x : t.list("members")) if (t.is("uid", uid) && x.is("mid", r.s("mid", ""))) { owned = t; m = x; }
                if (m == null || m.is("uid", uid)) yield "false";
                if (key.endsWith("apply_member")) m.put("status", "1");
                else owned.list("members").remove(m);
                event(uid, m.s("uid"), "team", key.endsWith("apply_member") ? "agree" : "refuse", owned.s("id"), owned.s("name"));
                yield "true";
            }
            case "www.cycleportal/team/dissolve_apply" -> {
                if (team != null && team.is("uid", uid)) team.with("dissolved", "true").put("dissolve_reason", r.s("dissolve_reason", ""));
                yield ok(team != null && team.is("uid", uid));
            }
            case "www.cycleportal/team/save_team" -> saveTeam(me, r);
            default -> null;
        };
    }

    // ---- events

    private static String events(List<Row> rows, String cursor, Req r) {
        return json(page(rows, "aid", r.s(cursor), r).stream().map(ActivityLiveTeam::activity).toList());
    }

    /** One event as every caller reads it (lists and details). */
    static Row activity(Row a) {
        Row out = by(a.pick("aid uid title content kilometers departure_city destination_place assembling_place estimate_time route "
                + "qq tel departure_time status cid create_time"), a.s("uid"))
                .with("apply_count", a.list("applys").size()).with("follow_count", a.set("followers").size())
                .with("post_count", a.list("comments").size()).with("elapse_time", now() - (Long) a.get("create_time"))
                .with("thumb", pics(a.s("pic"))).with("kml", a.s("kml").isEmpty() ? "" : List.of(Row.of("url", a.s("kml"))));
        if (!a.s("article_id").isEmpty()) out.put("article_id", a.s("article_id"));
        return out;
    }

    static Row applicant(Row a, String uid) {
        for (Row x : a.list("applys")) if (x.is("uid", uid)) return x;
        return null;
    }

    private static String saveActivity(Row me, Req r) {
        if (me == null || r.s("title") == null) return "false";
        String aid = id();
        Row a = Row.of("aid", aid, "uid", me.s("uid"), "title", r.s("title"), "status", "0", "create_time", now(),
                "departure_time", time(r.s("departure_time")), "longitude", me.s("longitude"), "latitude", me.s("latitude"),
                "kml", save(r.files.get("kml"), null), "pic", save(r.files.get("pics"), null));
        for (String k : "departure_city destination_place assembling_place route kilometers estimate_time content qq tel".split(" "))
            a.put(k, r.s(k, ""));
        double km = num(a.s("kilometers"));
        a.put("cid", cat(Double.isNaN(km) ? 0 : km));
        activities.put(aid, a);
        event(me.s("uid"), null, "activity", "create", aid, a.s("title"));
        return aid;
    }

    private static String apply(Row act, Row me, Req r) {
        if (act == null || me == null || act.is("status", "2") || r.s("name") == null || applicant(act, me.s("uid")) != null) return "false";
        act.list("applys").add(Row.of("id", id(), "uid", me.s("uid"), "name", r.s("name"), "tel", r.s("tel", ""), "qq", r.s("qq", ""),
                "gender", r.s("gender", "2"), "status", "1"));
        event(me.s("uid"), act.s("uid"), "activity", "apply", act.s("aid"), r.s("name"));
        return "true";
    }

    /** The organiser starts the event: it is running and the organiser gets a live ride that others can join. */
    private static String start(Row act, Row me) {
        if (act == null || me == null || !act.is("uid", me.s("uid")) || !act.is("status", "0")) return "false";
        act.put("status", "1");
        Row l = live(me, act.s("title"), null, null).with("is_activity", "1").with("activity_id", act.s("aid"))
                .with("tel", act.s("tel")).with("qq", act.s("qq")).with("kml", act.s("kml"));
        for (Row x : act.list("applys")) event(me.s("uid"), x.s("uid"), "activity", "start", act.s("aid"), act.s("title"));
        return l.s("aid");
    }

    // ---- live rides

    static boolean isRunning(Row a) {
        return a.is("kind", "live") && a.is("running", "true");
    }

    static Row running(String uid) {
        for (Row a : articles.values()) if (isRunning(a) && a.is("uid", uid)) return a;
        return null;
    }

    /** Starts a live ride for the user (ending one left running); group is the live it belongs to, itself when null. */
    private static Row live(Row me, String title, String group, Req r) {
        Row old = running(me.s("uid"));
        if (old != null) old.put("running", "false");
        Row l = ArticleTripDiary.create(me.s("uid"), "live", title).with("running", "true").with("is_activity", "0")
                .with("tel", "").with("qq", "");
        l.put("group", group == null ? l.s("aid") : group);
        if (r != null) l.with("content", r.s("content", "")).put("kml", save(r.files.get("kml"), null));
        return l;
    }

    private static String userLive(Row l) {
        if (l == null) return "false";
        Row u = user(l.s("uid")), group = articles.getOrDefault(l.s("group"), l);
        Row out = by(l.pick("uid aid title tel qq is_activity create_time"), l.s("uid")).with("article_id", group.s("aid"))
                .with("follow_count", group.set("followers").size()).with("post_count", group.list("comments").size())
                .with("update_time", u.getOrDefault("pos_time", l.get("create_time")))
                .with("longitude", u.s("longitude")).with("latitude", u.s("latitude")).with("altitude", u.s("altitude")).with("is_section", "1");
        if (!l.s("activity_id").isEmpty()) out.put("activity_id", l.s("activity_id"));
        return json(out);
    }

    private static String lives(List<Row> rows, Req r) {
        List<Row> out = new ArrayList<>();
        for (Row l : rows) out.add(by(l.pick("aid uid is_activity title create_time"), l.s("uid")));
        return json(page(out, "uid", r.s("uid"), r));
    }

    private static String joinLive(Row group, Row me, Req r) {
        if (group == null || me == null || !isRunning(group) || !group.is("is_activity", "1")) return "false";
        Row mine = running(me.s("uid"));
        if (mine != null) return ok(mine.is("group", group.s("aid")));
        live(me, group.s("title"), group.s("aid"), null).with("is_activity", "1").with("activity_id", group.s("activity_id"))
                .with("name", r.s("name", "")).with("gender", r.s("gender", "")).with("tel", r.s("tel", "")).with("qq", r.s("qq", ""));
        event(me.s("uid"), group.s("uid"), "activity", "join", group.s("activity_id"), r.s("name", me.s("user_name")));
        return "true";
    }

    /** A rider on the map: position and, while riding, the live ride. */
    static Row rider(Row u) {
        Row l = running(u.s("uid")), out = u.pick("uid avatar user_name longitude latitude");
        if (l == null) return out.with("is_activity", "0").with("ride_status", "0");
        return out.with("is_activity", l.s("is_activity")).with("ride_status", "1").with("ride_live_id", l.s("aid"))
                .with("lastride", l.s("create_time")).with("title", l.s("title")).with("aid", l.s("group"));
    }

    private static String route(Row diary, String k) {
        return diary.get("route") instanceof Row route ? route.s(k) : "0";
    }

    // ---- teams

    private static List<Row> teamList() {
        return where(newest(teams.values()), t -> !t.is("dissolved", "true"));
    }

    /** The user's membership of the team, with the given status ("0" applying, "1" joined) or any when null. */
    private static Row member(Row t, String uid, String status) {
        for (Row m : t.list("members")) if (m.is("uid", uid) && (status == null || m.is("status", status))) return m;
        return null;
    }

    private static Row team(Row t) {
        Row owner = user(t.s("uid"));
        return t.pick("id uid name create_reason reside_province reside_city create_time").with("avatar", t.s("logo"))
                .with("img", pics(t.s("logo"))).with("thumb", pics(t.s("logo"))).with("user_name", owner == null ? "" : owner.s("user_name"))
                .with("member_count", where(t.list("members"), m -> m.is("status", "1")).size());
    }

    private static String teams(List<Row> rows, Req r) {
        return json(page(rows, "id", r.s("id"), r).stream().map(ActivityLiveTeam::team).toList());
    }

    private static String saveTeam(Row me, Req r) {
        if (me == null || r.s("name") == null || !where(teamList(), t -> t.is("uid", me.s("uid"))).isEmpty()) return "false";
        String id = id(), logo = save(r.files.get("pics"), null);
        Row t = Row.of("id", id, "uid", me.s("uid"), "name", r.s("name"), "create_reason", r.s("create_reason", ""),
                "reside_province", r.s("reside_province", ""), "reside_city", r.s("reside_city", ""), "create_time", now(),
                "logo", logo.isEmpty() ? WWW + "/static/team.png" : logo, "longitude", me.s("longitude"), "latitude", me.s("latitude"));
        t.list("members").add(Row.of("mid", id(), "uid", me.s("uid"), "status", "1", "tel", "", "qq", ""));
        teams.put(id, t);
        event(me.s("uid"), null, "team", "create", id, t.s("name"));
        return id;
    }
}
