package roadqu.stub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The JSON API of the replacement server (see {@link StubServer}) and its in-memory state. Every
 * reply is {"success":true,"data":...} (lists add "count", the total before paging) or
 * {"success":false,"data":"reason"}. Every call except base/register, base/login and
 * location/geocode finds its user by "token". Lists page with "startpos" (an offset) and
 * "eachpage". Times are milliseconds; distances are metres.
 */
final class Api {

    /** The parameters (query and multipart fields) and uploaded files of one request. */
    static final class Request {
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        /** The trimmed value, "" when absent; "null" (a null the app wrote out) counts as absent. */
        String get(String key) {
            String v = params.get(key);
            return v == null || v.trim().equals("null") ? "" : v.trim();
        }

        int num(String key, int otherwise) {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        /** NaN when absent or not a number. */
        double real(String key) {
            try {
                return Double.parseDouble(get(key));
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
    }

    /** Ends a call with success:false and the message as data. */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    static final class Province { int id; String name; }

    static final class City { int id, provinceId; String name; double lat, lng; }

    static final class Theme { int id; String name; }

    /** A seeded sight, or a place that a user created (area/explore); lid and id are the same. */
    static final class Place {
        int id, cityId, owner;
        String name, type = "", description = "", address = "";
        double lat, lng;
        boolean sight;
        final Set<Integer> themes = new LinkedHashSet<>();
        final List<String> impress = new ArrayList<>();
        final Set<Integer> want = new LinkedHashSet<>(), gone = new LinkedHashSet<>();
    }

    static final class User {
        int uid, sex;
        String email, nickname, password, avatar = "", srctype = "网页";
        final Set<Integer> follows = new LinkedHashSet<>();
        int mentions, comments, messages, newfuns, blogs; // unread counters
        double lat = Double.NaN, lng = Double.NaN; // last position that the user's requests carried
    }

    static final class Post {
        int bid, uid, lid, comments, transmits;
        String content, lname, srctype, picture = "";
        double lat, lng;
        long dateline;
        Post orig; // the forwarded post
        Set<Integer> mentioned;
        List<String> topics;
    }

    static final class Comment {
        int cid, bid, uid;
        String content, srctype;
        long dateline;
        Comment replyTo;
        Set<Integer> mentioned;
    }

    static final class Favorite { int fid, bid, uid; long dateline; }

    static final class Letter { int mid, from, to; String content; long dateline; }

    private static final double DEFAULT_RADIUS = 20000;
    private static final Pattern MENTION = Pattern.compile("@([^\\s:,：，@#]+)");
    private static final Pattern TOPIC = Pattern.compile("#([^#]+)#");

    private final StubServer server;
    private final Map<Integer, Province> provinces = new LinkedHashMap<>();
    private final Map<Integer, City> cities = new LinkedHashMap<>();
    private final Map<Integer, Theme> themes = new LinkedHashMap<>();
    private final Map<Integer, Place> places = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Favorite> favorites = new ArrayList<>();
    private final List<Letter> letters = new ArrayList<>();
    private final Map<String, Integer> topicIds = new LinkedHashMap<>();
    private int nextId = 1, favoriteSeq, letterSeq;
    private long clock;

    Api(StubServer server, String seedFile) throws IOException {
        this.server = server;
        for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                seed(line.split("\t"));
            }
        }
        for (int id : places.keySet()) {
            nextId = Math.max(nextId, id + 1);
        }
    }

    private void seed(String[] f) {
        switch (f[0]) {
            case "province":
                Province p = new Province();
                p.id = Integer.parseInt(f[1]);
                p.name = f[2];
                provinces.put(p.id, p);
                break;
            case "city":
                City c = new City();
                c.id = Integer.parseInt(f[1]);
                c.provinceId = Integer.parseInt(f[2]);
                c.name = f[3];
                c.lat = Double.parseDouble(f[4]);
                c.lng = Double.parseDouble(f[5]);
                cities.put(c.id, c);
                break;
            case "theme":
                Theme t = new Theme();
                t.id = Integer.parseInt(f[1]);
                t.name = f[2];
                themes.put(t.id, t);
                break;
            case "sight":
                Place s = new Place();
                s.sight = true;
                s.id = Integer.parseInt(f[1]);
                s.cityId = Integer.parseInt(f[2]);
                s.name = f[3];
                s.lat = Double.parseDouble(f[4]);
                s.lng = Double.parseDouble(f[5]);
                s.type = f[6];
                s.description = f[7];
                for (String id : f[8].split(",")) {
                    s.themes.add(Integer.parseInt(id.trim()));
                }
                if (f.length > 9) {
                    s.impress.addAll(Arrays.asList(f[9].split(",")));
                }
                City city = cities.get(s.cityId);
                s.address = provinces.get(city.provinceId).name + city.name;
                places.put(s.id, s);
                break;
            default:
                throw new IllegalArgumentException("unknown seed record: " + String.join("\t", f));
        }
    }

    // ---- dispatch ----

    /** The reply to /api/mobile/{route}, or null when there is no such path. */
    Object handle(String route, Request q) {
        try {
            switch (route) {
                case "base/register": return register(q);
                case "base/login": return login(q);
                case "location/geocode": return geocode(q);
                default: break;
            }
            User me = userByToken(q.get("token"));
            if (!Double.isNaN(q.real("lat")) && !Double.isNaN(q.real("lng"))) {
                me.lat = q.real("lat");
                me.lng = q.real("lng");
            }
            switch (route) {
                case "account/unread": return ok(obj("mentions", me.mentions, "comments", me.comments,
                        "messages", me.messages, "newfuns", me.newfuns, "blogs", me.blogs));
                case "account/infos": return infos(me, q);
                case "account/subscrible": return subscribe(me, q);
                case "account/unsubscrible": return unsubscribe(me, q);
                case "account/myfollowers": return followers(me, q);
                case "account/myfollowings": return followings(me, q);
                case "account/myblogs": return userPosts(q);
                case "account/setting": return setting(me, q);
                case "version/currentandroid": return ok(obj("verno", System.getProperty("roadqu.stub.version", "2.1")));
                case "blog/sendblog": return sendBlog(me, q);
                case "blog/transimit": return forward(me, q);
                case "blog/bloglist": me.blogs = 0;
                    return page(q, newest(p -> p.uid == me.uid || me.follows.contains(p.uid)), this::postJson);
                case "blog/comment": return comment(me, q);
                case "blog/commentlist": return commentList(q);
                case "blog/favorite": return favorite(me, q);
                case "blog/mentionlist": return mentionList(me, q);
                case "message/send": return sendLetter(me, q);
                case "message/inboxs": me.messages = 0;
                    return letterList(q, l -> l.to == me.uid, l -> l.from);
                case "message/outboxs": return letterList(q, l -> l.from == me.uid, l -> l.to);
                case "message/delete": return deleteLetter(me, q);
                case "location/poi": return poi(q);
                case "location/searchpoi": return searchPoi(me, q);
                case "area/explore": return explore(me, q);
                case "location/searchscenic": return searchScenic(q);
                case "area/hotscenic": return hotScenic(q);
                case "area/poidetail": return ok(placeDetail(place(q)));
                case "area/want": return mark(me, place(q).want, "你已经标记过想去了");
                case "area/gone": return mark(me, place(q).gone, "你已经标记过去过了");
                case "area/addimpress": return addImpress(q);
                case "area/poitaglist": return page(q, new ArrayList<>(themes.values()), t -> obj("id", t.id,
                        "name", t.name, "count", places.values().stream().filter(s -> s.themes.contains(t.id)).count()));
                case "area/poibloglist": return placePosts(q, false);
                case "nearby/poi_pictures": return placePosts(q, true);
                case "location/allprovinces": return page(q, new ArrayList<>(provinces.values()), p -> obj("id", p.id, "name", p.name));
                case "location/searchcity": return searchCity(q);
                case "discover/searchdoing": return nearPosts(q, false);
                case "discover/searchpicture": return nearPosts(q, true);
                case "location/locationuser": return nearUsers(me, q);
                case "user/hotuserlist": return hotUsers(me, q);
                case "tag/hottaglist": return hotTopics(q);
                case "tag/bloglist": return page(q, newest(p -> p.topics.contains(q.get("name"))), this::postJson);
                case "search/searchuser": return page(q, matchingUsers(q.get("name")), u -> withLastPost(userJson(u), u));
                case "search/searchblog": return page(q, newest(p -> !q.get("name").isEmpty() && p.content.contains(q.get("name"))), this::postJson);
                case "search/searchtag": return page(q, topicsBy(q.get("name")), t -> obj("tid", topicIds.get(t), "name", t));
                default: return null;
            }
        } catch (Fail e) {
            return failure(e.getMessage());
        }
    }

    // ---- accounts ----

    private Object register(Request q) {
        String email = q.get("email"), nickname = q.get("nickname"), password = q.get("password");
        if (email.isEmpty() || nickname.isEmpty() || password.isEmpty()) {
            throw new Fail("邮箱、昵称和密码都不能为空");
        }
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                throw new Fail("该邮箱已被注册");
            }
            if (u.nickname.equals(nickname)) {
                throw new Fail("该昵称已被使用");
            }
        }
        User u = new User();
        u.uid = users.size() + 1;
        u.email = email;
        u.nickname = nickname;
        u.password = password;
        users.put(u.uid, u);
        return signedIn(u, q);
    }

    /** username is the email or the nickname. */
    private Object login(Request q) {
        String name = q.get("username");
        User user = users.values().stream()
                .filter(u -> u.email.equalsIgnoreCase(name) || u.nickname.equals(name)).findFirst()
                .orElseThrow(() -> new Fail("用户不存在"));
        if (!user.password.equals(q.get("password"))) {
            throw new Fail("密码错误");
        }
        return signedIn(user, q);
    }

    /** data.token and data.user; the login parser reads blogtype, askcatetory and city inside user. */
    private Object signedIn(User u, Request q) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.uid);
        u.srctype = "4".equals(q.get("srctype")) ? "Android客户端" : "网页";
        Map<String, Object> user = userJson(u);
        user.put("username", u.email);
        user.put("sex", u.sex);
        user.put("blogtype", List.of(obj("id", 1, "name", "途说"), obj("id", 2, "name", "转发"), obj("id", 3, "name", "图说")));
        user.put("askcatetory", List.of(obj("id", 1, "name", "途说"), obj("id", 3, "name", "图说"),
                obj("id", 300, "name", "活动"), obj("id", 400, "name", "提问"), obj("id", 500, "name", "拼车")));
        user.put("city", cities.values().stream().map(c -> obj("id", c.id, "name", c.name)).collect(Collectors.toList()));
        return ok(obj("token", token, "user", user));
    }

    private User userByToken(String token) {
        Integer uid = sessions.get(token);
        if (uid == null) {
            throw new Fail(token.isEmpty() ? "请先登录" : "登录已失效，请重新登录");
        }
        return users.get(uid);
    }

    /** The user with this uid, else with this nickname; fails when neither names one. */
    private User userByIdOrName(String id, String nickname) {
        User u = null;
        try {
            u = users.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            nickname = nickname.isEmpty() ? id : nickname;
        }
        if (u == null && !nickname.isEmpty()) {
            for (User v : users.values()) {
                if (v.nickname.equals(nickname)) {
                    u = v;
                }
            }
        }
        if (u == null) {
            throw new Fail(id.isEmpty() && nickname.isEmpty() ? "缺少参数id" : "用户不存在");
        }
        return u;
    }

    private Object infos(User me, Request q) {
        User u = userByIdOrName(q.get("id"), q.get("nickname"));
        Map<String, Object> m = userJson(u);
        m.put("sex", u.sex);
        m.put("subscribes", String.valueOf(u.follows.size()));
        m.put("funs", String.valueOf(followersOf(u).size()));
        m.put("blog", count(p -> p.uid == u.uid));
        m.put("picture", count(p -> p.uid == u.uid && !p.picture.isEmpty()));
        m.put("ownerpois", places.values().stream().filter(p -> p.owner == u.uid).count());
        m.put("manager", 0);
        m.put("code", 0);
        m.put("event", 0);
        m.put("carshare", 0);
        m.put("ask", 0);
        m.put("mentions", u == me ? me.mentions + me.comments : 0);
        m.put("messages", u == me ? me.messages : 0);
        m.put("issubscribled", me.follows.contains(u.uid));
        return ok(m);
    }

    private Object subscribe(User me, Request q) {
        User target = userByIdOrName(q.get("touid"), "");
        if (target == me) {
            throw new Fail("不能收听自己");
        }
        if (!me.follows.add(target.uid)) {
            return obj("success", false, "data", "已经收听了", "subscripted", true);
        }
        target.newfuns++;
        return obj("success", true, "data", "ok", "subscripted", true);
    }

    private Object unsubscribe(User me, Request q) {
        User target = userByIdOrName(q.get("touid"), "");
        if (!me.follows.remove(target.uid)) {
            throw new Fail("还没有收听TA");
        }
        return obj("success", true, "data", "ok", "subscripted", false);
    }

    private List<User> followersOf(User u) {
        return users.values().stream().filter(v -> v.follows.contains(u.uid)).collect(Collectors.toList());
    }

    private Object followers(User me, Request q) {
        User u = q.get("id").isEmpty() ? me : userByIdOrName(q.get("id"), "");
        if (u == me) {
            me.newfuns = 0;
        }
        List<User> list = named(followersOf(u), q.get("name"));
        Collections.reverse(list);
        return page(q, list, v -> followJson(v, me));
    }

    private Object followings(User me, Request q) {
        User u = q.get("id").isEmpty() ? me : userByIdOrName(q.get("id"), "");
        List<User> list = named(u.follows.stream().map(users::get).collect(Collectors.toList()), q.get("name"));
        Collections.reverse(list);
        return page(q, list, v -> followJson(v, me));
    }

    private static List<User> named(List<User> list, String name) {
        return list.stream().filter(u -> u.nickname.contains(name)).collect(Collectors.toList());
    }

    private Map<String, Object> followJson(User u, User viewer) {
        Map<String, Object> m = userJson(u);
        m.put("subscribes", u.follows.size());
        m.put("funs", followersOf(u).size());
        m.put("blogs", count(p -> p.uid == u.uid));
        m.put("transmitblogs", count(p -> p.uid == u.uid && p.orig != null));
        m.put("comments", comments.stream().filter(c -> c.uid == u.uid).count());
        m.put("issubscribled", viewer.follows.contains(u.uid));
        return m;
    }

    /** Multipart: nickname, sex and an optional file "avatar". */
    private Object setting(User me, Request q) {
        String nickname = q.get("nickname");
        if (!nickname.isEmpty()) {
            for (User u : users.values()) {
                if (u != me && u.nickname.equals(nickname)) {
                    throw new Fail("该昵称已被使用");
                }
            }
            me.nickname = nickname;
        }
        me.sex = q.num("sex", me.sex);
        byte[] avatar = q.files.get("avatar");
        if (avatar != null) {
            me.avatar = server.storeUpload("a", q.fileNames.get("avatar"), avatar);
        }
        Map<String, Object> m = userJson(me);
        m.put("sex", me.sex);
        return ok(m);
    }

    // ---- posts ----

    /** Multipart: content, lat, lng, lid, city, subcity and an optional file "pic_file". */
    private Object sendBlog(User me, Request q) {
        byte[] picture = q.files.get("pic_file");
        if (q.get("content").isEmpty() && picture == null) {
            throw new Fail("内容不能为空");
        }
        Post p = newPost(me, q);
        if (picture != null) {
            p.picture = server.storeUpload("p", q.fileNames.get("pic_file"), picture);
        }
        return ok(obj("bid", p.bid));
    }

    /** A forward of post "id"; the new post carries the original as transimitblog. */
    private Object forward(User me, Request q) {
        Post target = post(q);
        Post root = target.orig != null ? target.orig : target;
        Post p = newPost(me, q);
        p.orig = root;
        root.transmits++;
        if (target != root) {
            target.transmits++;
        }
        User owner = users.get(root.uid);
        if (owner != me && !p.mentioned.contains(owner.uid)) {
            owner.mentions++;
        }
        return ok(obj("bid", p.bid));
    }

    /** lname is the place's name when lid names a place, else the city the request names. */
    private Post newPost(User me, Request q) {
        Post p = new Post();
        p.bid = posts.size() + 1;
        p.uid = me.uid;
        p.content = q.get("content");
        p.srctype = me.srctype;
        p.dateline = now();
        p.lat = q.real("lat");
        p.lng = q.real("lng");
        Place place = places.get(q.num("lid", 0));
        if (place != null) {
            p.lid = place.id;
            p.lname = place.name;
            if (Double.isNaN(p.lat) || Double.isNaN(p.lng)) {
                p.lat = place.lat;
                p.lng = place.lng;
            }
        } else {
            p.lname = !q.get("city").isEmpty() ? q.get("city")
                    : Double.isNaN(p.lat) || Double.isNaN(p.lng) ? "" : nearestCity(p.lat, p.lng).name;
        }
        p.mentioned = mentioned(p.content, me);
        p.topics = new ArrayList<>();
        Matcher m = TOPIC.matcher(p.content);
        while (m.find()) {
            String topic = m.group(1).trim();
            if (!topic.isEmpty() && !p.topics.contains(topic)) {
                p.topics.add(topic);
                topicIds.putIfAbsent(topic, topicIds.size() + 1);
            }
        }
        posts.add(p);
        for (int uid : p.mentioned) {
            users.get(uid).mentions++;
        }
        for (User follower : followersOf(me)) {
            follower.blogs++;
        }
        return p;
    }

    /** The users that "@nickname" names in the text, the writer left out. */
    private Set<Integer> mentioned(String text, User writer) {
        Set<Integer> uids = new LinkedHashSet<>();
        Matcher m = MENTION.matcher(text);
        while (m.find()) {
            for (User u : users.values()) {
                if (u.nickname.equals(m.group(1)) && u != writer) {
                    uids.add(u.uid);
                }
            }
        }
        return uids;
    }

    private Post post(Request q) {
        int bid = q.num("id", 0);
        if (bid < 1 || bid > posts.size()) {
            throw new Fail(q.get("id").isEmpty() ? "缺少参数id" : "途说不存在");
        }
        return posts.get(bid - 1);
    }

    /** Posts that pass the filter, newest first. */
    private List<Post> newest(Predicate<Post> filter) {
        List<Post> list = posts.stream().filter(filter).collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }

    private long count(Predicate<Post> filter) {
        return posts.stream().filter(filter).count();
    }

    /**
     * The fields BlogImpl reads from a post. "extdatas" holds the picture list; a forward's
     * original goes into "transimitblog" on the item.
     */
    private Map<String, Object> postJson(Post p) {
        User u = users.get(p.uid);
        Map<String, Object> m = obj("bid", p.bid, "seq", String.valueOf(p.bid), "uid", u.uid,
                "nickname", u.nickname, "avatar", avatar(u), "content", p.content, "dateline", p.dateline,
                "lid", p.lid, "lname", p.lname, "srctype", p.srctype,
                "typeid", p.orig != null ? 2 : p.picture.isEmpty() ? 1 : 3,
                "comments", p.comments, "transmits", p.transmits,
                "isaudio", false, "isvideo", false, "ispic", !p.picture.isEmpty());
        Map<String, Object> ext = obj("audio", List.of(), "picture", pictures(p), "video", List.of());
        if (p.orig != null) {
            Post o = p.orig;
            User ou = users.get(o.uid);
            Map<String, Object> orig = obj("bid", o.bid, "uid", ou.uid, "nickname", ou.nickname,
                    "avatar", avatar(ou), "content", o.content, "dateline", o.dateline, "lid", o.lid,
                    "location", o.lname, "lname", o.lname, "comments", o.comments, "transmits", o.transmits,
                    "isaudio", false, "isvideo", false, "ispic", !o.picture.isEmpty(), "isdelete", false,
                    "extdatas", obj("picture", pictures(o)));
            m.put("transimitblog", orig);
        }
        m.put("extdatas", ext);
        return m;
    }

    /** The picture of a post; the app asks for the thumbnail by inserting _c before the extension. */
    private static List<Object> pictures(Post p) {
        if (p.picture.isEmpty()) {
            return List.of();
        }
        int dot = p.picture.lastIndexOf('.');
        return List.of(obj("type", "image", "format", p.picture.substring(dot + 1),
                "icon", p.picture.substring(0, dot) + "_c" + p.picture.substring(dot), "url", p.picture, "desc", ""));
    }

    private Object userPosts(Request q) {
        User u = userByIdOrName(q.get("id"), "");
        return page(q, newest(p -> p.uid == u.uid), this::postJson);
    }

    private Object placePosts(Request q, boolean pictures) {
        Place place = place(q);
        return page(q, newest(p -> p.lid == place.id && (!pictures || !p.picture.isEmpty())), this::postJson);
    }

    private Object comment(User me, Request q) {
        Post p = post(q);
        String content = q.get("content");
        if (content.isEmpty()) {
            throw new Fail("评论内容不能为空");
        }
        Comment c = new Comment();
        c.cid = comments.size() + 1;
        c.bid = p.bid;
        c.uid = me.uid;
        c.content = content;
        c.srctype = me.srctype;
        c.dateline = now();
        c.mentioned = mentioned(content, me);
        // "@nick ..." answers nick's latest comment on the same post
        Matcher m = MENTION.matcher(content);
        if (m.lookingAt()) {
            for (Comment earlier : comments) {
                if (earlier.bid == p.bid && users.get(earlier.uid).nickname.equals(m.group(1))) {
                    c.replyTo = earlier;
                }
            }
        }
        comments.add(c);
        p.comments++;
        Set<Integer> told = new LinkedHashSet<>(c.mentioned);
        told.add(p.uid);
        if (c.replyTo != null) {
            told.add(c.replyTo.uid);
        }
        told.remove(me.uid);
        for (int uid : told) {
            users.get(uid).comments++;
        }
        return ok(obj("cid", c.cid));
    }

    private Object commentList(Request q) {
        Post p = post(q);
        List<Comment> list = comments.stream().filter(c -> c.bid == p.bid).collect(Collectors.toList());
        Collections.reverse(list);
        return page(q, list, c -> {
            User u = users.get(c.uid);
            return obj("cid", c.cid, "bid", c.bid, "uid", u.uid, "nickname", u.nickname, "avatar", avatar(u),
                    "srctype", c.srctype, "comment", c.content, "dateline", c.dateline);
        });
    }

    /**
     * Adds the post to the caller's favourites, or takes it out when it is there already.
     * "favorited" tells whether it was a favourite before the call: the app shows "added" for
     * false and "removed" for true.
     */
    private Object favorite(User me, Request q) {
        Post p = post(q);
        for (Favorite f : favorites) {
            if (f.bid == p.bid && f.uid == me.uid) {
                favorites.remove(f);
                return obj("success", true, "data", "已取消收藏", "favorited", true);
            }
        }
        Favorite f = new Favorite();
        f.fid = ++favoriteSeq;
        f.bid = p.bid;
        f.uid = me.uid;
        f.dateline = now();
        favorites.add(f);
        if (p.uid != me.uid) {
            users.get(p.uid).mentions++;
        }
        return obj("success", true, "data", "收藏成功", "favorited", false);
    }

    /**
     * What touches the caller, newest first: posts that name them (mention_type 0, or 1 for a
     * forward, which also covers forwards of their posts), comments on their posts or that name or
     * answer them (2), favourites of their posts (3).
     */
    private Object mentionList(User me, Request q) {
        me.mentions = 0;
        me.comments = 0;
        List<Map<String, Object>> items = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        for (Post p : posts) {
            boolean forwardOfMine = p.orig != null && p.orig.uid == me.uid && p.uid != me.uid;
            if (p.mentioned.contains(me.uid) || forwardOfMine) {
                Map<String, Object> m = postJson(p);
                m.put("mention_type", p.orig != null ? 1 : 0);
                items.add(m);
                times.add(p.dateline);
            }
        }
        for (Comment c : comments) {
            Post p = posts.get(c.bid - 1);
            boolean touches = p.uid == me.uid || c.mentioned.contains(me.uid)
                    || c.replyTo != null && c.replyTo.uid == me.uid;
            if (c.uid != me.uid && touches) {
                User u = users.get(c.uid);
                Map<String, Object> m = postJson(p);
                m.putAll(obj("mention_type", 2, "comment_cid", c.cid, "comment_uid", u.uid,
                        "comment_content", c.content, "comment_nickname", u.nickname, "comment_avatar", avatar(u),
                        "comment_username", u.email, "comment_dateline", c.dateline, "comment_srctypeid", c.srctype));
                if (c.replyTo != null) {
                    User r = users.get(c.replyTo.uid);
                    m.putAll(obj("comment_replycid", c.replyTo.cid, "reply_uid", r.uid, "reply_nickname", r.nickname,
                            "reply_avatar", avatar(r), "reply_content", c.replyTo.content,
                            "reply_dateline", c.replyTo.dateline));
                }
                items.add(m);
                times.add(c.dateline);
            }
        }
        for (Favorite f : favorites) {
            Post p = posts.get(f.bid - 1);
            if (p.uid == me.uid && f.uid != me.uid) {
                User u = users.get(f.uid);
                Map<String, Object> m = postJson(p);
                m.putAll(obj("mention_type", 3, "favorite_uid", u.uid, "favorite_fid", f.fid,
                        "favorite_nickname", u.nickname, "favorite_avatar", avatar(u), "favorite_username", u.email,
                        "favorite_dateline", f.dateline, "favorite_srctypeid", u.srctype));
                items.add(m);
                times.add(f.dateline);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        order.sort(Comparator.comparing((Integer i) -> times.get(i)).reversed());
        return page(q, order, items::get);
    }

    // ---- messages ----

    private Object sendLetter(User me, Request q) {
        User to = users.values().stream().filter(u -> u.nickname.equals(q.get("nickname"))).findFirst()
                .orElseThrow(() -> new Fail("收信人不存在"));
        if (q.get("content").isEmpty()) {
            throw new Fail("私信内容不能为空");
        }
        Letter l = new Letter();
        l.mid = ++letterSeq;
        l.from = me.uid;
        l.to = to.uid;
        l.content = q.get("content");
        l.dateline = now();
        letters.add(l);
        to.messages++;
        return ok(obj("mid", l.mid));
    }

    /** Letters that pass the filter, newest first, each with the other side's uid, name and avatar. */
    private Object letterList(Request q, Predicate<Letter> filter, Function<Letter, Integer> other) {
        List<Letter> list = letters.stream().filter(filter).collect(Collectors.toList());
        Collections.reverse(list);
        return page(q, list, l -> {
            User u = users.get(other.apply(l));
            return obj("mid", l.mid, "uid", u.uid, "nickname", u.nickname, "avatar", avatar(u),
                    "message", l.content, "dateline", l.dateline);
        });
    }

    private Object deleteLetter(User me, Request q) {
        int mid = q.num("id", 0);
        boolean removed = letters.removeIf(l -> l.mid == mid && (l.from == me.uid || l.to == me.uid));
        if (!removed) {
            throw new Fail("私信不存在");
        }
        return ok("ok");
    }

    // ---- places and sights ----

    private Place place(Request q) {
        Place p = places.get(q.num("id", 0));
        if (p == null) {
            throw new Fail(q.get("id").isEmpty() ? "缺少参数id" : "地点不存在");
        }
        return p;
    }

    /** Places nearest first from lat/lng, within "radius" when one is given. */
    private Object poi(Request q) {
        double lat = q.real("lat"), lng = q.real("lng"), radius = q.real("radius");
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            throw new Fail("缺少坐标");
        }
        List<Place> list = places.values().stream()
                .filter(p -> Double.isNaN(radius) || distance(lat, lng, p.lat, p.lng) <= radius)
                .sorted(Comparator.comparingDouble(p -> distance(lat, lng, p.lat, p.lng)))
                .collect(Collectors.toList());
        return page(q, list, p -> addressJson(p, lat, lng));
    }

    /** Places whose name holds "name", in the city "cityid" unless that is 0; geodist from the asker. */
    private Object searchPoi(User me, Request q) {
        int cityId = q.num("cityid", 0);
        List<Place> list = places.values().stream()
                .filter(p -> p.name.contains(q.get("name")) && (cityId <= 0 || p.cityId == cityId))
                .collect(Collectors.toList());
        return page(q, list, p -> addressJson(p, me.lat, me.lng));
    }

    private Map<String, Object> addressJson(Place p, double lat, double lng) {
        return obj("id", p.id, "lid", p.id, "name", p.name, "lat", p.lat, "lng", p.lng, "address", p.address,
                "geodist", Double.isNaN(lat) || Double.isNaN(lng) ? 0 : Math.round(distance(lat, lng, p.lat, p.lng)));
    }

    /** Creates a place at lat/lng in the named city, or the nearest seeded city; the caller owns it. */
    private Object explore(User me, Request q) {
        double lat = q.real("lat"), lng = q.real("lng");
        if (q.get("name").isEmpty() || Double.isNaN(lat) || Double.isNaN(lng)) {
            throw new Fail("地点名称和坐标不能为空");
        }
        Place p = new Place();
        p.id = nextId++;
        p.name = q.get("name");
        p.lat = lat;
        p.lng = lng;
        p.owner = me.uid;
        City city = cities.values().stream()
                .filter(c -> !q.get("city").isEmpty() && (c.name.startsWith(q.get("city")) || q.get("city").startsWith(c.name)))
                .findFirst().orElse(nearestCity(lat, lng));
        p.cityId = city.id;
        p.address = q.get("address").isEmpty() ? provinces.get(city.provinceId).name + city.name + q.get("subcity")
                : q.get("address");
        places.put(p.id, p);
        return ok(addressJson(p, lat, lng));
    }

    /**
     * Sights; each filter that the request gives applies: tagid (a theme), cityid, name, and
     * lat/lng with radius (default 20 km), which also sorts them nearest first.
     */
    private Object searchScenic(Request q) {
        int tagId = q.num("tagid", 0), cityId = q.num("cityid", 0);
        String name = q.get("name");
        double lat = q.real("lat"), lng = q.real("lng");
        boolean near = !Double.isNaN(lat) && !Double.isNaN(lng);
        double radius = Double.isNaN(q.real("radius")) ? DEFAULT_RADIUS : q.real("radius");
        List<Place> list = places.values().stream()
                .filter(p -> p.sight && (tagId <= 0 || p.themes.contains(tagId)) && (cityId <= 0 || p.cityId == cityId)
                        && p.name.contains(name) && (!near || distance(lat, lng, p.lat, p.lng) <= radius))
                .collect(Collectors.toList());
        if (near) {
            list.sort(Comparator.comparingDouble(p -> distance(lat, lng, p.lat, p.lng)));
        }
        return page(q, list, p -> {
            Map<String, Object> m = sightJson(p);
            m.put("type", p.type);
            if (near) {
                m.put("geodist", Math.round(distance(lat, lng, p.lat, p.lng)));
            }
            return m;
        });
    }

    private Map<String, Object> sightJson(Place p) {
        City city = cities.get(p.cityId);
        return obj("id", p.id, "lid", p.id, "name", p.name, "avatar", server.base() + "/img/sight_" + p.id + ".png",
                "description", p.description, "provincename", provinces.get(city.provinceId).name,
                "cityname", city.name, "lat", p.lat, "lng", p.lng, "impress", p.impress.isEmpty() ? "" : p.impress);
    }

    /** Sights by visits (gone) and posts, most first. */
    private Object hotScenic(Request q) {
        List<Place> list = places.values().stream().filter(p -> p.sight)
                .sorted(Comparator.comparingLong((Place p) -> p.gone.size() + count(b -> b.lid == p.id)).reversed())
                .collect(Collectors.toList());
        return page(q, list, p -> {
            Map<String, Object> m = sightJson(p);
            m.put("lname", p.name);
            m.put("visitcount", p.gone.size());
            m.put("blogcount", count(b -> b.lid == p.id));
            return m;
        });
    }

    /** For SightDetail (owner's nickname, counts, impress) and LocationPofile (owner object). */
    private Map<String, Object> placeDetail(Place p) {
        Map<String, Object> m = sightJson(p);
        User owner = users.get(p.owner);
        m.put("address", p.address);
        m.put("owner", owner == null ? "" : obj("uid", owner.uid, "nickname", owner.nickname));
        m.put("blog", count(b -> b.lid == p.id));
        m.put("picture", count(b -> b.lid == p.id && !b.picture.isEmpty()));
        m.put("gonecount", p.gone.size());
        m.put("wantcount", p.want.size());
        return m;
    }

    private static Object mark(User me, Set<Integer> set, String already) {
        if (!set.add(me.uid)) {
            throw new Fail(already);
        }
        return ok(set.size());
    }

    private Object addImpress(Request q) {
        Place p = place(q);
        String text = q.get("content");
        if (text.isEmpty()) {
            throw new Fail("印象不能为空");
        }
        if (!p.impress.contains(text)) {
            p.impress.add(text);
        }
        return ok(p.impress);
    }

    private Object searchCity(Request q) {
        int provinceId = q.num("provinceid", 0);
        if (!provinces.containsKey(provinceId)) {
            throw new Fail("省份不存在");
        }
        List<City> list = cities.values().stream().filter(c -> c.provinceId == provinceId).collect(Collectors.toList());
        return page(q, list, c -> obj("id", c.id, "name", c.name,
                "count", places.values().stream().filter(p -> p.sight && p.cityId == c.id).count()));
    }

    private Object geocode(Request q) {
        double lat = q.real("lat"), lng = q.real("lng");
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            throw new Fail("缺少坐标");
        }
        City city = nearestCity(lat, lng);
        String province = provinces.get(city.provinceId).name;
        Place near = places.values().stream().filter(p -> p.cityId == city.id)
                .min(Comparator.comparingDouble(p -> distance(lat, lng, p.lat, p.lng))).orElse(null);
        return ok(obj("address", province + city.name + (near == null ? "" : near.name + "附近"),
                "province", province, "city", city.name));
    }

    private City nearestCity(double lat, double lng) {
        return cities.values().stream().min(Comparator.comparingDouble(c -> distance(lat, lng, c.lat, c.lng))).get();
    }

    // ---- discover and search ----

    private Object nearPosts(Request q, boolean pictures) {
        double lat = q.real("lat"), lng = q.real("lng");
        double radius = Double.isNaN(q.real("radius")) ? DEFAULT_RADIUS : q.real("radius");
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            throw new Fail("缺少坐标");
        }
        return page(q, newest(p -> !Double.isNaN(p.lat) && !Double.isNaN(p.lng) && (!pictures || !p.picture.isEmpty())
                && distance(lat, lng, p.lat, p.lng) <= radius), this::postJson);
    }

    private Post lastPost(User u) {
        List<Post> list = newest(p -> p.uid == u.uid);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Other users whose last post is within radius of lat/lng, nearest first. */
    private Object nearUsers(User me, Request q) {
        double lat = q.real("lat"), lng = q.real("lng");
        double radius = Double.isNaN(q.real("radius")) ? DEFAULT_RADIUS : q.real("radius");
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            throw new Fail("缺少坐标");
        }
        Map<User, Post> last = new LinkedHashMap<>();
        for (User u : users.values()) {
            Post p = lastPost(u);
            if (u != me && p != null && !Double.isNaN(p.lat) && !Double.isNaN(p.lng)
                    && distance(lat, lng, p.lat, p.lng) <= radius) {
                last.put(u, p);
            }
        }
        List<User> list = new ArrayList<>(last.keySet());
        list.sort(Comparator.comparingDouble(u -> distance(lat, lng, last.get(u).lat, last.get(u).lng)));
        return page(q, list, u -> {
            Post p = last.get(u);
            Map<String, Object> m = userJson(u);
            m.putAll(obj("lname", p.lname, "dateline", p.dateline, "content", p.content,
                    "geodist", Math.round(distance(lat, lng, p.lat, p.lng)), "utags", userTopics(u)));
            return m;
        });
    }

    /** Users by followers, then posts, most first; geodist from the asker to the user's last post (0 when unknown). */
    private Object hotUsers(User me, Request q) {
        List<User> list = new ArrayList<>(users.values());
        list.sort(Comparator.comparingInt((User u) -> followersOf(u).size())
                .thenComparingLong(u -> count(p -> p.uid == u.uid)).reversed());
        return page(q, list, u -> {
            Post p = lastPost(u);
            Map<String, Object> m = withLastPost(userJson(u), u);
            long dist = p == null ? 0 : Math.round(distance(me.lat, me.lng, p.lat, p.lng)); // NaN rounds to 0
            m.putAll(obj("lname", p == null ? "" : p.lname, "geodist", dist, "utags", userTopics(u)));
            return m;
        });
    }

    /** The topics of the user's posts, as [{tagname}]. */
    private List<Object> userTopics(User u) {
        return posts.stream().filter(p -> p.uid == u.uid).flatMap(p -> p.topics.stream()).distinct()
                .map(t -> obj("tagname", t)).collect(Collectors.toList());
    }

    /** Adds "blog": [the user's latest post {content, dateline, srctype}], or [] without posts. */
    private Map<String, Object> withLastPost(Map<String, Object> m, User u) {
        Post p = lastPost(u);
        m.put("blog", p == null ? List.of() : List.of(obj("bid", p.bid, "content", p.content,
                "dateline", p.dateline, "srctype", p.srctype)));
        return m;
    }

    private List<User> matchingUsers(String name) {
        return users.values().stream().filter(u -> !name.isEmpty() && u.nickname.contains(name)).collect(Collectors.toList());
    }

    /** Topics (the #...# words of posts) by number of posts, most first. */
    private Object hotTopics(Request q) {
        List<String> list = topicsBy("");
        Map<String, Long> counts = new HashMap<>();
        for (String t : list) {
            counts.put(t, count(p -> p.topics.contains(t)));
        }
        list.sort(Comparator.comparing((String t) -> counts.get(t)).reversed());
        return page(q, list, t -> obj("tid", topicIds.get(t), "name", t, "desc", counts.get(t) + "条途说"));
    }

    private List<String> topicsBy(String name) {
        return topicIds.keySet().stream().filter(t -> t.contains(name)).collect(Collectors.toList());
    }

    // ---- shared ----

    private Map<String, Object> userJson(User u) {
        return obj("uid", u.uid, "nickname", u.nickname, "avatar", avatar(u));
    }

    private String avatar(User u) {
        return u.avatar.isEmpty() ? server.base() + "/img/avatar_" + u.uid + ".png" : u.avatar;
    }

    /** Times only go up, so items made in the same millisecond keep their order. */
    private long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    /** Haversine distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** One page of the list from "startpos" (default 0), "eachpage" long (default 20); count is the total. */
    private static <T> Map<String, Object> page(Request q, List<T> all, Function<T, ?> json) {
        int start = Math.max(0, q.num("startpos", 0));
        int each = q.num("eachpage", 20);
        each = each > 0 ? each : 20;
        List<Object> data = new ArrayList<>();
        for (int i = start; i < Math.min(all.size(), start + each); i++) {
            data.add(json.apply(all.get(i)));
        }
        return obj("success", true, "data", data, "count", all.size());
    }

    static Map<String, Object> ok(Object data) {
        return obj("success", true, "data", data);
    }

    static Map<String, Object> failure(String reason) {
        return obj("success", false, "data", reason);
    }

    /** A JSON object from alternating keys and values, in that order. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }
}
