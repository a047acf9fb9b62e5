// Part of the stand-in for the app's backend: articles with sections, comments and favourites; trips (m=trip),
// diaries and routes (m=diary, m=my route uploads), and the article-like parts of live rides (m=live, m=article).
package backend;

import static backend.Store.*;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Lives, diaries and trips are all articles: a live ride becomes a diary when it finishes, a diary a trip when shared. */
final class ArticleTripDiary {
    private ArticleTripDiary() {}

    static Object handle(String key, Req r) {
        String uid = r.s("uid");
        Row me = user(uid), art = visible(articles.get(r.s("aid", ""))), sec = sections.get(r.s("sid", ""));
        return switch (key) {
            case "www.service/trip/latest_article", "www.service/trip/newest_article" -> list(trips(), r);
            case "www.service/trip/selected_article" -> list(selected(), r);
            case "www.service/trip/hotest_article" -> list(hot(), r);
            case "www.service/trip/search_article" -> list(where(trips(), a -> r.s("key") != null && text(a).contains(r.s("key").toLowerCase())), r);
            case "www.service/trip/get_articles_by_cat" -> list(where(trips(), a -> a.is("cid", r.s("cid", ""))), r);
            case "www.service/trip/get_articlecats_by_parent" -> json(cats(r));
            case "www.service/trip/get_article_home_pics" ->
                    json(Row.of("selected", cover(selected(), "selected"), "hot", cover(hot(), "hot"), "new", cover(trips(), "new")));
            case "www.service/trip/get_article", "www.service/diary/get_article" -> art == null ? "false" : json(article(art));
            case "www.service/live/get_sections", "www.service/trip/get_sections", "www.service/diary/get_sections" ->
                    json(art == null ? List.of() : page(sectionsOf(art), "sid", r.s("sid"), r).stream().map(ArticleTripDiary::section).toList());
            case "www.service/live/save_section", "www.service/trip/save_section", "www.service/article/save_section",
                 "www.service/diary/add_route_section" -> addSection(art, r);
            case "www.service/my/save_offline_route_section" -> ok(!addSection(visible(articles.get(r.s("id", ""))), r).equals("false"));
            case "www.service/live/is_follow", "www.service/trip/is_follow" -> ok(art != null && art.set("followers").contains(uid));
            case "www.service/live/follow", "www.service/trip/follow" -> {
                if (art != null && me != null && art.set("followers").add(uid)) event(uid, art.s("uid"), type(art), "follow", uid, art.s("title"));
                yield ok(art != null && me != null);
            }
            case "www.service/live/unfollow", "www.service/trip/unfollow" -> {
                if (art != null) art.set("followers").remove(uid);
                yield ok(art != null && me != null);
            }
            case "www.service/live/is_follow_section", "www.service/trip/is_follow_section" -> ok(sec != null && sec.set("followers").contains(uid));
            case "www.service/live/follow_section", "www.service/trip/follow_section" -> {
                if (sec != null && me != null && sec.set("followers").add(uid))
                    event(uid, sec.s("uid"), type(articles.get(sec.s("aid"))), "praise", sec.s("aid"), sec.s("content"));
                yield ok(sec != null && me != null);
            }
            case "www.service/live/unfollow_section", "www.service/trip/unfollow_section" -> {
                if (sec != null) sec.set("followers").remove(uid);
                yield ok(sec != null && me != null);
            }
            case "www.service/live/get_article_comments", "www.service/trip/get_article_comments", "www.service/diary/get_article_comments",
                 "www.service/article/get_article_comments" -> art == null ? "false" : json(comments(art, r));
            case "www.service/live/save_article_comment", "www.service/trip/save_article_comment", "www.service/diary/save_article_comment",
                 "www.service/article/save_article_comment" -> addComment(art, r, art == null ? "" : type(art), r.s("aid"), false);
            case "www.service/live/get_section_comments", "www.service/trip/get_section_comments" -> sec == null ? "false" : json(comments(sec, r));
            case "www.service/live/save_section_comment", "www.service/trip/save_section_comment" ->
                    addComment(sec, r, sec == null ? "" : type(articles.get(sec.s("aid"))), sec == null ? "" : sec.s("aid"), true);
            case "www.service/diary/hide_user_route" -> {
                boolean own = art != null && art.is("uid", uid);
                if (own) art.put("hidden", "true");
                yield ok(own);
            }
            case "www.service/diary/share_diary_to_trip" -> share(art, uid);
            case "www.service/live/finish_live_to_route", "www.service/my/save_offline_route_article" -> {
                Row d = finish(me, articles.get(r.s("aid", "")), r);
                yield d == null ? "false" : json(Row.of("id", d.s("aid"), "aid", d.s("aid")));
            }
            case "api/activity/update_activity_route" -> { // the user's ride in an event: its live ride (the latest) becomes a diary
                Row act = activities.get(r.s("aid", "")), live = null;
                for (Row a : articles.values()) if (act != null && a.is("uid", uid) && a.is("activity_id", act.s("aid"))) live = a;
                Row d = act == null ? null : finish(me, live, r);
                if (d != null) d.put("activity_id", act.s("aid"));
                yield ok(d != null);
            }
            case "api.service/my/my_routes" -> json(page(where(all(), a -> a.is("kind", "diary") && a.is("uid", uid)), "aid", r.s("id"), r)
                    .stream().map(a -> a.pick("aid title uid create_time").with("id", a.s("aid")).with("mileage", route(a).s("mileage"))
                            .with("is_route", a.get("route") == null ? "0" : "1").with("is_kml", a.s("kml").isEmpty() ? "0" : "1")).toList());
            case "api.service/my/my_articles" -> {
                List<Row> rows = page(where(trips(), a -> a.is("uid", uid)), "aid", null, r);
                yield rows.isEmpty() ? "false" : json(rows.stream().map(ArticleTripDiary::article).toList());
            }
            case "api.service/my/my_followed_articles" -> list(where(all(), a -> a.set("followers").contains(uid)), r);
            default -> null;
        };
    }

    static Row create(String uid, String kind, String title) {
        String aid = id();
        Row a = Row.of("aid", aid, "uid", uid, "kind", kind, "title", title, "content", "", "create_time", now(), "kml", "", "pic", "",
                "group", "", "activity_id", "", "is_activity", "0", "trip", "false", "hidden", "false", "cid", "1");
        articles.put(aid, a);
        return a;
    }

    private static Row visible(Row a) {
        return a == null || a.is("hidden", "true") ? null : a;
    }

    private static List<Row> all() {
        return where(newest(articles.values()), a -> !a.is("hidden", "true"));
    }

    private static List<Row> trips() {
        return where(all(), a -> a.is("trip", "true"));
    }

    /** Trips with favourites, most favoured first. */
    private static List<Row> selected() {
        List<Row> rows = where(trips(), a -> !a.set("followers").isEmpty());
        rows.sort(Comparator.comparingInt(a -> -a.set("followers").size()));
        return rows;
    }

    /** Trips by comments plus favourites, busiest first. */
    private static List<Row> hot() {
        List<Row> rows = trips();
        rows.sort(Comparator.comparingInt(a -> -a.list("comments").size() - a.set("followers").size()));
        return rows;
    }

    private static String type(Row a) {
        return a.is("trip", "true") ? "trip" : a.s("kind");
    }

    private static Row route(Row a) {
        return a.get("route") instanceof Row route ? route : Row.of("mileage", "0");
    }

    private static String text(Row a) {
        StringBuilder b = new StringBuilder(a.s("title") + " " + a.s("content"));
        for (Row s : sectionsOf(a)) b.append(' ').append(s.s("content"));
        return b.toString().toLowerCase();
    }

    private static String list(List<Row> rows, Req r) {
        return json(page(rows, "aid", r.s("aid"), r).stream().map(ArticleTripDiary::article).toList());
    }

    /** The article's own picture, else the first section picture, else "". */
    private static String picture(Row a) {
        String pic = a.s("pic");
        for (Row s : sectionsOf(a)) if (pic.isEmpty()) pic = s.s("pic");
        return pic;
    }

    private static String cover(List<Row> rows, String name) {
        String pic = rows.isEmpty() ? "" : picture(rows.get(0));
        return pic.isEmpty() ? WWW + "/static/trip-" + name + ".png" : pic;
    }

    /** One article as the list and detail screens read it. */
    static Row article(Row a) {
        String kml = a.s("kml"), pic = picture(a);
        return by(a.pick("aid uid cid title content create_time is_activity activity_id"), a.s("uid"))
                .with("kml", kml.isEmpty() ? "" : List.of(Row.of("url", kml))).with("is_kml", kml.isEmpty() ? "0" : "1")
                .with("route", a.getOrDefault("route", "false")).with("is_route", a.get("route") == null ? "0" : "1")
                .with("is_section", sectionsOf(a).isEmpty() ? "0" : "1").with("section_count", sectionsOf(a).size())
                .with("follow_count", a.set("followers").size()).with("praise_count", a.set("followers").size()).with("post_count", a.list("comments").size())
                .with("thumb", pics(pic)).with("img", pics(pic));
    }

    /** An article's sections, oldest first; a live ride shows those of all riders in its group, newest first. */
    private static List<Row> sectionsOf(Row a) {
        boolean live = a.is("kind", "live");
        List<Row> rows = where(sections.values(), s -> s.is("aid", a.s("aid")) || live && articles.get(s.s("aid")).is("group", a.s("aid")));
        if (live) Collections.reverse(rows);
        return rows;
    }

    private static Row section(Row s) {
        return by(s.pick("sid aid uid content create_time"), s.s("uid")).with("thumb", pics(s.s("pic"))).with("img", pics(s.s("pic")))
                .with("post_count", s.list("comments").size()).with("follow_count", s.set("followers").size());
    }

    /** Adds a section (text and/or picture) to the author's own article, or changes the section "sid"; answers the sid. */
    private static String addSection(Row a, Req r) {
        String uid = r.s("uid");
        if (a == null || !a.is("uid", uid)) return "false";
        Row s = sections.get(r.s("sid", ""));
        if (s == null || !s.is("aid", a.s("aid"))) {
            s = Row.of("sid", id(), "aid", a.s("aid"), "uid", uid, "pic", "", "create_time", time(r.s("create_time")));
            sections.put(s.s("sid"), s);
        } else if (r.s("create_time") != null) {
            s.put("create_time", time(r.s("create_time")));
        }
        s.put("content", r.s("content", ""));
        String pic = save(r.files.get("pics"), null);
        if (!pic.isEmpty()) s.put("pic", pic);
        return s.s("sid");
    }

    static List<Row> comments(Row owner, Req r) {
        return page(newest(owner.list("comments")), "pid", r.s("pid"), r).stream()
                .map(c -> by(c.pick("pid uid content create_time parent_id"), c.s("uid"))).toList();
    }

    /** Adds a comment (a reply when parent_id is set) and reminds the owner and the replied-to author; answers the pid. */
    static String addComment(Row owner, Req r, String recType, String recId, boolean quotedErrors) {
        String uid = r.s("uid"), content = r.s("content"), parent = r.s("parent_id", "0");
        String err = owner == null ? "Article Section ID Required" : user(uid) == null ? "Uid Required" : content == null ? "Content Required" : null;
        if (err != null) return quotedErrors ? q(err) : "false";
        String pid = id();
        for (Row c : owner.list("comments")) if (c.is("pid", parent)) event(uid, c.s("uid"), recType, "reply_comment", recId, content);
        owner.list("comments").add(Row.of("pid", pid, "uid", uid, "content", content, "create_time", now(), "parent_id", parent));
        event(uid, owner.s("uid"), recType, "comment", recId, content);
        return pid;
    }

    private static String share(Row a, String uid) {
        if (a == null || !a.is("uid", uid) || !a.is("kind", "diary")) return "false";
        double m = num(route(a).s("mileage"));
        a.with("trip", "true").put("cid", cat(Double.isNaN(m) ? 0 : m / 1000));
        event(uid, null, "trip", "share", a.s("aid"), a.s("title"));
        return "true";
    }

    /**
     * Ends a ride: the user's live ride (or a new article for an offline ride) becomes a diary with the route
     * stats and track, the mileage counts towards the user's total, and the organiser's finish ends the event and its group ride.
     */
    private static Row finish(Row me, Row live, Req r) {
        if (me == null) return null;
        String uid = me.s("uid");
        boolean own = live != null && live.is("uid", uid) && !live.is("hidden", "true");
        if (own && live.is("kind", "diary")) return live; // a repeated upload
        Row d = own && live.is("kind", "live") ? live : create(uid, "diary", me.s("user_name"));
        d.with("kind", "diary").put("running", "false");
        if (r.s("title") != null) d.put("title", r.s("title"));
        if (r.s("content") != null) d.put("content", r.s("content"));
        if (r.s("create_time") != null) d.put("create_time", time(r.s("create_time")));
        Row route = new Row();
        for (String k : "mileage route_time top_speed avg_speed min_altitude max_altitude".split(" ")) route.put(k, r.s(k, "0"));
        d.put("route", route);
        String kml = save(r.files.get("kml"), null);
        if (!kml.isEmpty()) d.put("kml", kml);
        double m = num(route.s("mileage"));
        if (!Double.isNaN(m)) me.put("ride_mileage", (Double) me.get("ride_mileage") + m / 1000);
        Row act = activities.get(d.s("activity_id"));
        if (act != null && act.is("uid", uid) && act.is("status", "1")) {
            act.with("status", "2").put("article_id", d.s("aid"));
            d.with("trip", "true").put("cid", act.s("cid"));
            for (Row x : act.list("applys")) event(uid, x.s("uid"), "activity", "finish", d.s("aid"), act.s("title"));
            for (Row l : articles.values()) if (l.is("group", d.s("aid")) && l != d) l.put("running", "false"); // the group ride is over
        }
        event(uid, null, "diary", "finish", d.s("aid"), d.s("title"));
        return d;
    }
}
