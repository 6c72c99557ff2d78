// Stand-in of the app's REST backend: its state (users, tokens, SMS codes, doctors' applications,
// plans, exercise records, activity amounts, favourites, uploaded pictures), kept in memory and
// seeded from data/seed.json. Every method answers one endpoint with the reply the app reads:
// {code, message, result_data}, code 1 = success.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Answers each endpoint of the app's backend from in-memory maps, with the endpoint methods
 * synchronized on the instance so concurrent requests see consistent state. The seed is loaded
 * once and only read, and its doctors, plans, actions and articles are found by linear scans. The
 * user state lives in User objects reachable through usersById and usersByMobile. A caller first
 * turns a token into a user id with userIdForToken and then passes that id to the per-user
 * methods, which look it up in usersById. Accounts need identityCode, then regist, then login,
 * which issues the token. ok and fail build every reply.
 */
public class Store {

    /**
     * Reply message that tbSummary gives when favourites are asked for without a user id.
     */
    static final String MSG_TOKEN_INVALID = "登录无效";

    // ---- seed (field names as in seed.json) ----

    static class Doctor {
        String gdId;
        String name;
        String jobTitle;
        String dHos;
        String avatars;
    }

    /**
     * The doctors list holds gdIds, which team resolves through doctor().
     */
    static class Team {
        String teamId;
        List<String> doctors;
    }

    /**
     * type decides how targetCount counts progress and whether lowerIsBetter applies; eCount and
     * gCount feed the target count.
     */
    static class Action {
        String gid;
        String name;
        String pic;
        String slogan;
        int type;
        int eCount;
        int gCount;
    }

    /**
     * dGid names the doctor shown with the plan, and teamId is the team that teamAssign gives the
     * user.
     */
    static class Plan {
        String gid;
        String name;
        String slogan;
        String pic;
        String leg;
        String dGid;
        String teamId;
        List<Action> lstOper;
    }

    /**
     * tbId is the paging key in tbSummary, while textbookGid keys details, favourites and the
     * article page.
     */
    static class Article {
        String tbId;
        String textbookGid;
        int category;
        String title;
        String author;
        String publish;
        String pic;
        String selected;
        String body;
    }

    /**
     * type is matched against the device's image type, and file names a file in the data
     * directory.
     */
    static class Firmware {
        String type;
        String version;
        String file;
    }

    /**
     * Gson fills these fields by name from seed.json. images maps a picture gid to a file name in
     * the data directory. defaultPlan is not part of plans, so plan() and planList skip it, but
     * action() and completeData include its actions.
     */
    static class Seed {
        Map<String, String> images;
        String video;
        List<Doctor> doctors;
        List<Team> teams;
        List<Plan> plans;
        Plan defaultPlan;
        List<Article> articles;
        List<Firmware> firmware;
    }

    // ---- state ----

    static class User {
        String id;
        String mobile;
        String pwd;
        String avatars = "";
        String name;
        String age = "";
        String sex = "";
        String height = "";
        String weight = "";
        String mainPlan;
        String teamId = "";
        // doctor gdId -> application, in the order applied
        Map<String, Application> applications = new LinkedHashMap<String, Application>();
        List<Record> records = new ArrayList<Record>();
        // device timestamp (millis) -> {amount, steps}; a record sent again replaces itself
        TreeMap<Long, int[]> activity = new TreeMap<Long, int[]>();
        // textbookGid, most recently collected first
        List<String> favourites = new ArrayList<String>();
        /**
         * Each entry holds detail, status, lstPic and time in millis, as feedbackAdd builds it.
         */
        List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
    }

    /**
     * time is when the user applied; no doctor-side call exists, and accepted() decides acceptance
     * from this time alone.
     */
    static class Application {
        String msg;
        long time;
    }

    /**
     * date is an ISO yyyy-MM-dd string compared as text. For a record of type 3, score holds
     * seconds done rather than a score.
     */
    static class Record {
        String gid;
        String date;
        int quantity;
        int score;
        int type;
        String leg;
        String teamGid;
    }

    static class Picture {
        byte[] bytes;
        String contentType;

        Picture(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /**
     * Read-only after the constructor; all lookups into it are linear.
     */
    private final Seed seed;
    private final File dataDir;
    /**
     * How long an application stays pending; 0 makes every application accepted at once.
     */
    private final long acceptDelayMillis;
    private final Random random = new Random();

    /**
     * usersById and usersByMobile index the same User objects, and regist adds each new user to
     * both.
     */
    private final Map<String, User> usersById = new HashMap<String, User>();
    private final Map<String, User> usersByMobile = new HashMap<String, User>();
    /**
     * token -> user id. Each login adds a fresh entry and nothing removes one, so earlier tokens
     * of a user keep working.
     */
    private final Map<String, String> tokens = new HashMap<String, String>();
    /**
     * mobile -> the last code sent. A new code replaces the old one, and a successful regist
     * removes it.
     */
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, Picture> uploads = new HashMap<String, Picture>();
    /**
     * Ids are handed out as strings counting up, so the first user gets "10001".
     */
    private int nextUserId = 10001;
    private int nextPictureId = 1;

    Store(File dataDir, long acceptDelayMillis) throws IOException {
        this.dataDir = dataDir;
        this.acceptDelayMillis = acceptDelayMillis;
        // Reads seed.json as UTF-8. A missing file or a parse error propagates out of the
        // constructor.
        Reader reader = new InputStreamReader(Files.newInputStream(new File(dataDir, "seed.json").toPath()),
                StandardCharsets.UTF_8);
        try {
            seed = new Gson().fromJson(reader, Seed.class);
        } finally {
            // Closing in finally releases the file even when Gson throws.
            reader.close();
        }
    }

    // ---- replies ----

    static Map<String, Object> ok(String message, Object data) {
        // The LinkedHashMap keeps the JSON keys in the order code, message, result_data. A null
        // data leaves result_data out entirely.
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("code", 1);
        reply.put("message", message);
        if (data != null) {
            reply.put("result_data", data);
        }
        return reply;
    }

    static Map<String, Object> fail(String message) {
        // A failure carries code 0 and no result_data key.
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("code", 0);
        reply.put("message", message);
        return reply;
    }

    // ---- account ----

    synchronized String userIdForToken(String token) {
        // A null result means the request has no signed-in user, whether the token was missing or
        // unknown.
        return token == null ? null : tokens.get(token);
    }

    /** The last code sent to this mobile: what the phone would show. */
    synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    synchronized Map<String, Object> identityCode(String mobile, String type) {
        if (isEmpty(mobile)) {
            return fail("手机号不能为空");
        }
        // Six zero-padded digits, so a draw of 4213 gives "004213". Storing it replaces any
        // earlier code, so only the latest one is valid.
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        // The code is printed to the console in place of sending an SMS.
        System.out.println("[SMS to " + mobile + "] 验证码 " + code + " (type " + type + ")");
        return ok("验证码已发送", null);
    }

    synchronized Map<String, Object> regist(String mobile, String identityCode, String pwd) {
        if (isEmpty(mobile) || isEmpty(pwd)) {
            return fail("手机号和密码不能为空");
        }
        // This check comes before the code check, so a duplicate attempt leaves the pending code
        // untouched.
        if (usersByMobile.containsKey(mobile)) {
            return fail("该手机号已注册");
        }
        String code = smsCodes.get(mobile);
        // A wrong code keeps the stored one, so the user can retry with the right code.
        if (code == null || !code.equals(identityCode)) {
            return fail("验证码错误");
        }
        // The code is removed once used, so it cannot register a second account.
        smsCodes.remove(mobile);
        User user = new User();
        user.id = String.valueOf(nextUserId++);
        user.mobile = mobile;
        user.pwd = pwd;
        // The display name starts as the mobile number until updateUser sets one.
        user.name = mobile;
        usersById.put(user.id, user);
        usersByMobile.put(mobile, user);
        return ok("注册成功", null);
    }

    synchronized Map<String, Object> login(String mobile, String pwd) {
        User user = mobile == null ? null : usersByMobile.get(mobile);
        if (user == null) {
            return fail("该手机号未注册");
        }
        // The stored password is compared exactly as sent, with no hashing.
        if (!user.pwd.equals(pwd)) {
            return fail("密码错误");
        }
        // A random UUID without dashes, which gives 32 hex characters.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.id);
        Map<String, Object> accessToken = new LinkedHashMap<String, Object>();
        accessToken.put("userId", user.id);
        accessToken.put("token", token);
        return ok("登录成功", accessToken);
    }

    synchronized Map<String, Object> userSelect(String userSelectGid) {
        User user = userSelectGid == null ? null : usersById.get(userSelectGid);
        if (user == null) {
            return fail("用户不存在");
        }
        Map<String, Object> u = new LinkedHashMap<String, Object>();
        // The key "Id" is capitalised, and the single user is wrapped in a one-element list.
        u.put("Id", user.id);
        u.put("avatars", user.avatars);
        u.put("name", user.name);
        u.put("age", user.age);
        u.put("sex", user.sex);
        u.put("height", user.height);
        u.put("weight", user.weight);
        List<Object> list = new ArrayList<Object>();
        list.add(u);
        return ok("查询成功", list);
    }

    /** Fields the app left out (null) keep their value. */
    synchronized Map<String, Object> updateUser(String userId, Map<String, String> p) {
        User user = usersById.get(userId);
        // Only null skips a field, so an empty string still overwrites the stored value.
        if (p.get("avatars") != null) user.avatars = p.get("avatars");
        if (p.get("name") != null) user.name = p.get("name");
        if (p.get("age") != null) user.age = p.get("age");
        if (p.get("sex") != null) user.sex = p.get("sex");
        if (p.get("height") != null) user.height = p.get("height");
        if (p.get("weight") != null) user.weight = p.get("weight");
        return ok("修改成功", null);
    }

    synchronized Map<String, Object> changePwd(String userId, String oldPwd, String newPwd) {
        User user = usersById.get(userId);
        // The old password is checked first, so a wrong old password is reported even when the new
        // one is empty.
        if (!user.pwd.equals(oldPwd)) {
            return fail("原密码错误");
        }
        if (isEmpty(newPwd)) {
            return fail("新密码不能为空");
        }
        user.pwd = newPwd;
        return ok("密码修改成功", null);
    }

    synchronized Map<String, Object> feedbackAdd(String userId, String detail, String status, String lstPic) {
        if (isEmpty(detail)) {
            return fail("反馈内容不能为空");
        }
        Map<String, Object> f = new LinkedHashMap<String, Object>();
        f.put("detail", detail);
        f.put("status", status);
        f.put("lstPic", lstPic);
        f.put("time", System.currentTimeMillis());
        usersById.get(userId).feedback.add(f);
        System.out.println("[feedback from " + userId + "] " + detail + (isEmpty(lstPic) ? "" : " pictures: " + lstPic));
        return ok("反馈成功", null);
    }

    synchronized List<Map<String, Object>> feedback(String mobile) {
        // Returns a copy, so the caller can iterate outside the lock. The lookup here goes by
        // mobile, not by user id.
        return new ArrayList<Map<String, Object>>(usersByMobile.get(mobile).feedback);
    }

    // ---- doctors ----

    private Doctor doctor(String gdId) {
        // Returns the first doctor with this gdId, or null when none matches.
        for (Doctor d : seed.doctors) {
            if (d.gdId.equals(gdId)) {
                return d;
            }
        }
        return null;
    }

    /** The doctors' side: a doctor accepts an application once the delay has passed. */
    private boolean accepted(Application a) {
        // With a delay of 60000 ms, an application made at time t counts as accepted from t +
        // 60000 onward.
        return System.currentTimeMillis() - a.time >= acceptDelayMillis;
    }

    private Map<String, Object> doctorDetails(Doctor d, User user) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("gdId", d.gdId);
        m.put("name", d.name);
        m.put("avatars", d.avatars);
        m.put("jobTitle", d.jobTitle);
        m.put("dHos", d.dHos);
        // "1" whenever an application exists, whether it is still pending or already accepted.
        m.put("chatApply", user.applications.containsKey(d.gdId) ? "1" : "0");
        return m;
    }

    synchronized Map<String, Object> doctorSearch(String userId, String doctorId) {
        Doctor d = doctorId == null ? null : doctor(doctorId);
        if (d == null) {
            return fail("未找到该医生");
        }
        return ok("查询成功", doctorDetails(d, usersById.get(userId)));
    }

    synchronized Map<String, Object> checkIn(String userId, String doctorId, String type, String msg) {
        User user = usersById.get(userId);
        Doctor d = doctorId == null ? null : doctor(doctorId);
        if (d == null) {
            return fail("未找到该医生");
        }
        Application a = user.applications.get(d.gdId);
        // Type "1" applies. An existing application is refused, and the message says whether it is
        // already accepted or still pending.
        if ("1".equals(type)) {
            if (a != null) {
                return fail(accepted(a) ? "该医生已是您的医生" : "您已申请过该医生，请等待医生确认");
            }
            a = new Application();
            a.msg = msg == null ? "" : msg;
            a.time = System.currentTimeMillis();
            // A new key appends to the LinkedHashMap, so doctorList keeps the order in which the
            // user applied.
            user.applications.put(d.gdId, a);
            return ok("申请已发送", null);
        } else if ("0".equals(type)) {
            // Type "0" withdraws only a pending application; an accepted one cannot be removed
            // here.
            if (a == null || accepted(a)) {
                return fail("没有待确认的申请");
            }
            user.applications.remove(d.gdId);
            return ok("申请已取消", null);
        }
        return fail("type无效");
    }

    synchronized Map<String, Object> doctorList(String userId) {
        User user = usersById.get(userId);
        List<Object> doctors = new ArrayList<Object>();
        List<Object> applies = new ArrayList<Object>();
        // Each call sorts the applications by acceptance at that moment, so the same entry moves
        // from applyList to doctorList once the delay has passed.
        for (Map.Entry<String, Application> e : user.applications.entrySet()) {
            Map<String, Object> details = doctorDetails(doctor(e.getKey()), user);
            if (accepted(e.getValue())) {
                doctors.add(details);
            } else {
                applies.add(details);
            }
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("doctorList", doctors);
        data.put("applyList", applies);
        return ok("查询成功", data);
    }

    // ---- plans and exercise ----

    private Plan plan(String gid) {
        for (Plan p : seed.plans) {
            if (p.gid.equals(gid)) {
                return p;
            }
        }
        return null;
    }

    private Action action(String gid) {
        // Searches the seed plans first and the default plan last, and the first action with the
        // gid wins.
        List<Plan> all = new ArrayList<Plan>(seed.plans);
        all.add(seed.defaultPlan);
        for (Plan p : all) {
            for (Action a : p.lstOper) {
                if (a.gid.equals(gid)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** As ActionEntity.setTargetCount: angle and minute actions count groups, the others every repetition. */
    private static int targetCount(Action a) {
        // For example, eCount 10 and gCount 3 give 3 for a type-3 action and 30 for a type-1
        // action.
        switch (a.type) {
            case 3: case 4: case 5: case 8: case 21: case 22:
                return a.gCount;
            default:
                return a.eCount * a.gCount;
        }
    }

    /** The stretch measurement (type 8) keeps its smallest angle; every other action its largest value. */
    private static boolean lowerIsBetter(Action a) {
        return a.type == 8;
    }

    private Map<String, Object> actionJson(Action a, List<Record> today) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("gid", a.gid);
        m.put("name", a.name);
        m.put("pic", a.pic);
        m.put("type", a.type);
        m.put("eCount", a.eCount);
        m.put("gCount", a.gCount);
        int target = targetCount(a);
        m.put("targetCount", target);
        // A value of -1 means no record of this action today.
        int value = -1;
        int finishedCount = 0;
        int finishedSeconds = 0;
        int seconds = 0;
        boolean timed = false;
        for (Record r : today) {
            if (!r.gid.equals(a.gid)) {
                continue;
            }
            // The first record sets the value. Later ones replace it only when smaller for type 8,
            // or larger for every other type.
            if (value < 0 || (lowerIsBetter(a) ? r.quantity < value : r.quantity > value)) {
                value = r.quantity;
            }
            // This tests the record's type, which is separate from the action's type.
            if (r.type == 3) {
                // long trace: score carries the seconds done; a group is eCount minutes
                timed = true;
                seconds += r.score;
            } else {
                finishedCount++;
            }
        }
        // With eCount 5 a group lasts 300 seconds, so 700 seconds give finishedCount 2 and
        // finishedSeconds 100. Once any timed record exists, this replaces the count of the
        // untimed records.
        if (timed && a.eCount > 0) {
            finishedCount = seconds / (a.eCount * 60);
            finishedSeconds = seconds % (a.eCount * 60);
        }
        // Progress is capped at the target, and leftover seconds are dropped once the target is
        // reached.
        if (finishedCount >= target) {
            finishedCount = target;
            finishedSeconds = 0;
        }
        m.put("value", value);
        m.put("finishedCount", finishedCount);
        m.put("finishedSeconds", finishedSeconds);
        return m;
    }

    private Map<String, Object> planJson(Plan p, User user) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        Doctor d = doctor(p.dGid);
        m.put("gid", p.gid);
        m.put("name", p.name);
        m.put("slogan", p.slogan);
        m.put("pic", p.pic);
        m.put("leg", p.leg);
        // isChoosen is 1 only for the user's main plan. For the default plan the user is null, so
        // it is always 0.
        m.put("isChoosen", user != null && p.gid.equals(user.mainPlan) ? 1 : 0);
        m.put("dGid", p.dGid);
        // An unknown dGid yields empty strings instead of a missing key.
        m.put("dName", d == null ? "" : d.name);
        m.put("dHos", d == null ? "" : d.dHos);
        return m;
    }

    private Map<String, Object> planWithActions(Plan p, User user, List<Record> today) {
        Map<String, Object> m = planJson(p, user);
        List<Object> actions = new ArrayList<Object>();
        for (Action a : p.lstOper) {
            actions.add(actionJson(a, today));
        }
        m.put("lstOper", actions);
        return m;
    }

    synchronized Map<String, Object> planList(String userId) {
        User user = usersById.get(userId);
        List<Object> list = new ArrayList<Object>();
        // Only seed plans are listed; the default plan never appears here.
        for (Plan p : seed.plans) {
            list.add(planJson(p, user));
        }
        return ok("查询成功", list);
    }

    synchronized Map<String, Object> templateBinding(String userId, String gid) {
        // gid must name a seed plan, so the default plan cannot be bound.
        Plan p = gid == null ? null : plan(gid);
        if (p == null) {
            return fail("方案不存在");
        }
        usersById.get(userId).mainPlan = p.gid;
        return ok("绑定成功", null);
    }

    synchronized Map<String, Object> taskList(String userId) {
        User user = usersById.get(userId);
        Plan p = user.mainPlan == null ? null : plan(user.mainPlan);
        if (p == null) {
            return fail("请先选择主方案");
        }
        // Today's date comes from the server's default time zone. Records count only when their
        // date string equals it exactly.
        String today = LocalDate.now().toString();
        List<Record> done = new ArrayList<Record>();
        for (Record r : user.records) {
            if (r.date.equals(today)) {
                done.add(r);
            }
        }
        return ok("查询成功", planWithActions(p, user, done));
    }

    synchronized Map<String, Object> defaultPlan() {
        // With no user and no records, every action reports value -1 and zero progress.
        return ok("查询成功", planWithActions(seed.defaultPlan, null, new ArrayList<Record>()));
    }

    synchronized Map<String, Object> operDetail(String gid, String baseUrl) {
        Action a = gid == null ? null : action(gid);
        if (a == null) {
            return fail("动作不存在");
        }
        Map<String, Object> target = new LinkedHashMap<String, Object>();
        // Each action has exactly one target, whose gid is the action's gid with "-1" appended.
        target.put("gid", a.gid + "-1");
        target.put("type", String.valueOf(a.type));
        target.put("gCount", a.gCount);
        target.put("eCount", a.eCount);
        List<Object> targets = new ArrayList<Object>();
        targets.add(target);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("gid", a.gid);
        m.put("name", a.name);
        m.put("pic", a.pic);
        m.put("slogan", a.slogan);
        // Every action points at the same seed video.
        m.put("vid", baseUrl + "/SDvid/" + seed.video);
        m.put("lstTaget", targets);
        return ok("查询成功", m);
    }

    synchronized Map<String, Object> operRecord(String userId, Map<String, String> p) {
        // The action is checked before any field is parsed, so an unknown gid is reported as such.
        if (action(p.get("gid")) == null) {
            return fail("动作不存在");
        }
        Record r = new Record();
        r.gid = p.get("gid");
        r.date = p.get("time");
        try {
            // LocalDate.parse rejects a date that is not ISO, and parseInt rejects missing or
            // non-numeric fields. Both failures are RuntimeExceptions, so any of them yields
            // "参数错误".
            LocalDate.parse(r.date);
            r.quantity = Integer.parseInt(p.get("quantity"));
            r.score = Integer.parseInt(p.get("score"));
            r.type = Integer.parseInt(p.get("type"));
        } catch (RuntimeException e) {
            return fail("参数错误");
        }
        r.leg = p.get("leg") == null ? "" : p.get("leg");
        r.teamGid = p.get("teamGid") == null ? "" : p.get("teamGid");
        // Records are only appended, so repeated sends are all kept and all count toward progress.
        usersById.get(userId).records.add(r);
        System.out.println("[record from " + userId + "] " + r.gid + " " + r.date + " quantity " + r.quantity
                + " score " + r.score);
        return ok("保存成功", null);
    }

    /**
     * Per action with records in the range (the 7 days, or the 30 days, ending today), one point a
     * day: num is the day's best quantity, score its best score. leg and teamId narrow the records
     * when given.
     */
    synchronized Map<String, Object> completeData(String userId, String type, String leg, String teamId) {
        // Type "2" covers a week and "3" covers thirty days; any other type fails.
        int days;
        if ("2".equals(type)) {
            days = 7;
        } else if ("3".equals(type)) {
            days = 30;
        } else {
            return fail("type无效");
        }
        User user = usersById.get(userId);
        LocalDate today = LocalDate.now();
        // The range runs from days - 1 days before today through today. ISO date strings compare
        // as text in date order, so the string comparisons below select the range.
        String first = today.minusDays(days - 1).toString();
        String last = today.toString();
        List<Action> actions = new ArrayList<Action>();
        for (Plan p : seed.plans) {
            actions.addAll(p.lstOper);
        }
        // Actions are gathered from every seed plan and then from the default plan, so an action
        // found in two plans produces one item per plan.
        actions.addAll(seed.defaultPlan.lstOper);
        List<Object> list = new ArrayList<Object>();
        for (Action a : actions) {
            TreeMap<String, Map<String, Object>> byDate = new TreeMap<String, Map<String, Object>>();
            for (Record r : user.records) {
                if (!r.gid.equals(a.gid) || r.date.compareTo(first) < 0 || r.date.compareTo(last) > 0) {
                    continue;
                }
                // leg and teamId filter the records only when they are non-empty.
                if (!isEmpty(leg) && !leg.equals(r.leg)) {
                    continue;
                }
                if (!isEmpty(teamId) && !teamId.equals(r.teamGid)) {
                    continue;
                }
                // A day's first record sets the point, including its type. Later records of the
                // same day only improve num and score.
                Map<String, Object> point = byDate.get(r.date);
                if (point == null) {
                    point = new LinkedHashMap<String, Object>();
                    point.put("date", r.date);
                    point.put("num", r.quantity);
                    point.put("score", r.score);
                    point.put("type", r.type);
                    byDate.put(r.date, point);
                } else {
                    int num = (Integer) point.get("num");
                    // For type 8, quantities 40 and then 35 on one day leave num at 35; for any
                    // other type num would stay 40.
                    if (lowerIsBetter(a) ? r.quantity < num : r.quantity > num) {
                        point.put("num", r.quantity);
                    }
                    if (r.score > (Integer) point.get("score")) {
                        point.put("score", r.score);
                    }
                }
            }
            // Actions with no records in the range are left out of the list.
            if (!byDate.isEmpty()) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("name", a.name);
                item.put("type", a.type);
                item.put("completeData", new ArrayList<Object>(byDate.values()));
                list.add(item);
            }
        }
        return ok("查询成功", list);
    }

    synchronized Map<String, Object> team(String userId) {
        User user = usersById.get(userId);
        List<Object> doctors = new ArrayList<Object>();
        for (Team t : seed.teams) {
            // Only the team whose id equals the user's teamId contributes doctors. Before
            // teamAssign the teamId is empty, so the list stays empty unless a seed team has an
            // empty id.
            if (t.teamId.equals(user.teamId)) {
                for (String gdId : t.doctors) {
                    Doctor d = doctor(gdId);
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("gid", d.gdId);
                    m.put("name", d.name);
                    m.put("avatar", d.avatars);
                    // code repeats the doctor's gdId.
                    m.put("code", d.gdId);
                    doctors.add(m);
                }
            }
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("teamId", user.teamId);
        data.put("doctors", doctors);
        return ok("查询成功", data);
    }

    /** type "1": the user joins the doctor team that made the plan. */
    synchronized Map<String, Object> teamAssign(String userId, String planGid, String type) {
        Plan p = planGid == null ? null : plan(planGid);
        if (p == null) {
            return fail("方案不存在");
        }
        // The plan is checked before the type, and only type "1" is accepted.
        if (!"1".equals(type)) {
            return fail("type无效");
        }
        // A later assignment replaces the earlier team.
        usersById.get(userId).teamId = p.teamId;
        return ok("分配成功", null);
    }

    /** Offers the firmware of the asked image type when it is newer than the device's version. */
    synchronized Map<String, Object> deviceVersion(String version, String type, String baseUrl) {
        for (Firmware f : seed.firmware) {
            // Returns the first entry of this type in seed order that is newer, which need not be
            // the newest one.
            if (f.type.equals(type) && compareVersions(f.version, version) > 0) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("version", f.version);
                m.put("url", baseUrl + "/SDfw/" + f.file);
                return ok("有新版本", m);
            }
        }
        // No newer firmware still counts as success, just without result_data.
        return ok("已是最新版本", null);
    }

    static int compareVersions(String a, String b) {
        // Parts are split on dots, and missing or non-numeric parts count as 0. So "1.2" equals
        // "1.2.0", and "1.10" beats "1.9" because the parts compare as numbers.
        String[] x = a == null ? new String[0] : a.trim().split("\\.");
        String[] y = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? parseIntOrZero(x[i]) : 0;
            int v = i < y.length ? parseIntOrZero(y[i]) : 0;
            if (u != v) {
                return u < v ? -1 : 1;
            }
        }
        return 0;
    }

    // ---- activity amount ----

    /** json: [{"timestamp": "<millis>", "amount": n, "steps": n}, ...] */
    synchronized Map<String, Object> saveActivity(String userId, String json) {
        User user = usersById.get(userId);
        // Entries are parsed into a temporary map first, so one bad entry leaves the stored
        // activity unchanged.
        Map<Long, int[]> parsed = new HashMap<Long, int[]>();
        try {
            JsonArray array = new Gson().fromJson(json, JsonArray.class);
            for (JsonElement e : array) {
                JsonObject o = e.getAsJsonObject();
                long timestamp = Long.parseLong(o.get("timestamp").getAsString());
                // steps is optional and defaults to 0. A timestamp repeated within one batch keeps
                // its last entry.
                parsed.put(timestamp, new int[]{o.get("amount").getAsInt(), o.has("steps") ? o.get("steps").getAsInt() : 0});
            }
        } catch (RuntimeException e) {
            return fail("数据格式错误");
        }
        // An entry whose timestamp is already stored replaces the stored one.
        user.activity.putAll(parsed);
        return ok("保存成功", null);
    }

    /** Days with data, oldest first; each day 72 values (20 minutes each) of activity and of steps. */
    synchronized Map<String, Object> getActivity(String userId) {
        User user = usersById.get(userId);
        TreeMap<String, int[][]> days = new TreeMap<String, int[][]>();
        for (Map.Entry<Long, int[]> e : user.activity.entrySet()) {
            // Timestamps are turned into local time in the server's default zone.
            LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(e.getKey()), ZoneId.systemDefault());
            String date = t.toLocalDate().toString();
            int[][] day = days.get(date);
            if (day == null) {
                day = new int[2][72];
                days.put(date, day);
            }
            // A 20-minute slot from 0 to 71; for example 13:45 is minute 825, which falls in slot
            // 41.
            int bucket = (t.getHour() * 60 + t.getMinute()) / 20;
            // Entries that fall in the same slot are added together.
            day[0][bucket] += e.getValue()[0];
            day[1][bucket] += e.getValue()[1];
        }
        List<Object> list = new ArrayList<Object>();
        // The TreeMap keyed by ISO date yields the days oldest first.
        for (Map.Entry<String, int[][]> e : days.entrySet()) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("date", e.getKey());
            m.put("activity", e.getValue()[0]);
            m.put("step", e.getValue()[1]);
            list.add(m);
        }
        return ok("查询成功", list);
    }

    // ---- textbook ----

    private Article article(String textbookGid) {
        for (Article a : seed.articles) {
            if (a.textbookGid.equals(textbookGid)) {
                return a;
            }
        }
        return null;
    }

    /**
     * category 0 = all; isFav "1" = the user's favourites (most recently collected first). A page
     * holds count items and starts after the item whose tbId is currId.
     */
    synchronized Map<String, Object> tbSummary(String userId, String keyword, String currId, int count,
                                               int category, String isFav) {
        List<Article> candidates = new ArrayList<Article>();
        // Favourites keep their stored order, so the most recently collected come first.
        if ("1".equals(isFav)) {
            if (userId == null) {
                return fail(MSG_TOKEN_INVALID);
            }
            for (String gid : usersById.get(userId).favourites) {
                candidates.add(article(gid));
            }
        } else {
            candidates.addAll(seed.articles);
        }
        List<Article> matching = new ArrayList<Article>();
        for (Article a : candidates) {
            // The keyword is a case-sensitive substring of the title, and an empty keyword matches
            // every title.
            if ((category == 0 || a.category == category) && (isEmpty(keyword) || a.title.contains(keyword))) {
                matching.add(a);
            }
        }
        int start = 0;
        // A currId that is not among the matches leaves start at 0, so the first page is returned
        // again.
        if (!isEmpty(currId)) {
            for (int i = 0; i < matching.size(); i++) {
                if (matching.get(i).tbId.equals(currId)) {
                    start = i + 1;
                    break;
                }
            }
        }
        List<Object> page = new ArrayList<Object>();
        // A count of zero or less gives an empty page.
        for (int i = start; i < matching.size() && page.size() < count; i++) {
            Article a = matching.get(i);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("tbId", a.tbId);
            m.put("textbookGid", a.textbookGid);
            m.put("title", a.title);
            m.put("author", a.author);
            m.put("publish", a.publish);
            m.put("pic", a.pic);
            m.put("selected", a.selected);
            page.add(m);
        }
        return ok("查询成功", page);
    }

    synchronized Map<String, Object> tbDetail(String userId, String gid, String baseUrl) {
        Article a = gid == null ? null : article(gid);
        if (a == null) {
            return fail("文章不存在");
        }
        // isFav is 1 for a favourite and 2 otherwise. Without a user it is always 2.
        boolean fav = userId != null && usersById.get(userId).favourites.contains(a.textbookGid);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("gid", a.textbookGid);
        m.put("title", a.title);
        // The detail url names the page that articlePage builds.
        m.put("detail", baseUrl + "/SDtb/" + a.textbookGid + ".html");
        m.put("isFav", fav ? 1 : 2);
        return ok("查询成功", m);
    }

    /** type 1 collects, 0 uncollects. */
    synchronized Map<String, Object> tbFav(String userId, String gid, String type) {
        Article a = gid == null ? null : article(gid);
        if (a == null) {
            return fail("文章不存在");
        }
        List<String> favourites = usersById.get(userId).favourites;
        if ("1".equals(type)) {
            // Removing the gid first moves a re-collected article to the front without leaving a
            // duplicate.
            favourites.remove(a.textbookGid);
            favourites.add(0, a.textbookGid);
            return ok("收藏成功", null);
        } else if ("0".equals(type)) {
            // Uncollecting an article that is not a favourite still succeeds.
            favourites.remove(a.textbookGid);
            return ok("取消收藏成功", null);
        }
        return fail("type无效");
    }

    /** The page that tbDetail's detail url names. */
    synchronized String articlePage(String textbookGid, String baseUrl) {
        Article a = article(textbookGid);
        if (a == null) {
            return null;
        }
        // The article's picture is fetched through the picture-select endpoint, with the seed's
        // pic as the gid.
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + a.title + "</title></head>\n"
                + "<body>\n<h2>" + a.title + "</h2>\n<p>" + a.author + " &nbsp; " + a.publish + "</p>\n"
                + "<img src=\"" + baseUrl + "/SDpic/common/picSelect?gid=" + a.pic + "\" width=\"96\">\n"
                + "<p>" + a.body + "</p>\n</body></html>\n";
    }

    // ---- files ----

    synchronized Map<String, Object> upload(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return fail("没有图片");
        }
        // Upload gids count up as "up1", "up2" and so on.
        String gid = "up" + (nextPictureId++);
        uploads.put(gid, new Picture(bytes, contentTypeOf(bytes)));
        Map<String, Object> reply = ok("上传成功", null);
        // imgGid sits at the top level of the reply, next to code and message, not inside
        // result_data.
        reply.put("imgGid", gid);
        return reply;
    }

    /** An uploaded picture or one of the seed's images. */
    synchronized Picture picture(String gid) throws IOException {
        if (gid == null) {
            return null;
        }
        Picture p = uploads.get(gid);
        // An upload takes precedence over a seed image with the same gid. Seed images are read
        // from disk on every call and never cached.
        if (p == null && seed.images.containsKey(gid)) {
            byte[] bytes = Files.readAllBytes(new File(dataDir, seed.images.get(gid)).toPath());
            p = new Picture(bytes, contentTypeOf(bytes));
        }
        // Returns null when the gid is neither uploaded nor in the seed.
        return p;
    }

    /** The video or a firmware file, by the name the seed gives it. */
    File seedFile(String kind, String name) {
        // Only the video or a firmware file that the seed names resolves to a file in the data
        // directory; any other name gives null.
        if ("video".equals(kind) && name.equals(seed.video)) {
            return new File(dataDir, name);
        }
        if ("firmware".equals(kind)) {
            for (Firmware f : seed.firmware) {
                if (f.file.equals(name)) {
                    return new File(dataDir, name);
                }
            }
        }
        return null;
    }

    static String contentTypeOf(byte[] b) {
        // Recognises PNG and JPEG by their leading signature bytes and labels everything else as
        // generic binary.
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    private static int parseIntOrZero(String s) {
        try {
            // Surrounding spaces are trimmed, and any part that is not an integer, such as "3a",
            // counts as 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String s) {
        // Treats null and "" alike; a string of spaces is not empty.
        return s == null || s.length() == 0;
    }
}
