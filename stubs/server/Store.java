/*
 * Part of the stand-in account server (see AccountServer): what the app posts, kept in memory and
 * answered back: devices and their approval, bookmark sets, figures (hand-drawn memos) and their
 * images, meeting messages and votes, push tokens.
 */
package server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Store {
    private final Library library;

    Store(Library library) {
        this.library = library;
    }

    // ---- time: the app exchanges "yyyy-MM-dd HH:mm:ss" in Tokyo time ----

    static String tokyo(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return f.format(millis);
    }

    static long parseTokyo(String s) {
        if (s == null || s.isEmpty()) return -1;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            return f.parse(s).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    // ---- devices ----

    private long nextDevice = 1000 + (System.currentTimeMillis() % 1000);
    private final Map<Long, String> devices = new HashMap<>();
    private final Set<String> approved = new HashSet<>();

    /** The caller's device id; a device that comes with none (0) or an unknown one gets a new one. */
    synchronized long device(long did, String user) {
        if (did <= 0 || !devices.containsKey(did)) {
            did = did > 0 ? did : ++nextDevice;
            devices.put(did, user);
        }
        return did;
    }

    synchronized boolean isApproved(String user, long did) {
        return approved.contains(user + "\n" + did);
    }

    synchronized void approve(String user, long did) {
        approved.add(user + "\n" + did);
    }

    // ---- bookmark sets ("scenarios") ----

    private static final class Scenario {
        int id, ownerSeq, sortId, isShare;
        String editDate, viewName, summary;
        List<Object> bmList = new ArrayList<>();
        boolean deleted;
    }

    private int nextScenario = 0;
    private final List<Scenario> scenarios = new ArrayList<>();
    private final Map<String, String> bmEditDate = new HashMap<>();

    /** The last change of the user's bookmark sets, as the account info announces it. */
    synchronized String bookmarkDate(String user) {
        return bmEditDate.computeIfAbsent(user, u -> tokyo(library.startMillis));
    }

    private Scenario scenario(int id) {
        for (Scenario s : scenarios) if (s.id == id) return s;
        return null;
    }

    private void fill(Scenario s, Map<String, Object> p) {
        s.editDate = Json.str(p, "editDate", tokyo(System.currentTimeMillis()));
        if (s.editDate.isEmpty()) s.editDate = tokyo(System.currentTimeMillis());
        s.sortId = Json.num(p, "sortID", 0);
        s.viewName = Json.str(p, "viewName", "");
        s.summary = Json.str(p, "summary", "");
        s.isShare = Json.num(p, "isShare", 0);
        s.bmList = new ArrayList<>();
        for (Object o : Json.list(p.get("bmList"))) {
            Map<String, Object> b = Json.obj(o);
            Map<String, Object> bm = new LinkedHashMap<>();
            bm.put("bsBookID", Json.str(b, "bsBookID", ""));
            bm.put("pageNumber", Json.num(b, "pageNumber", 1));
            bm.put("addDate", Json.str(b, "addDate", s.editDate));
            bm.put("sortID", Json.num(b, "sortID", 0));
            bm.put("summary", Json.str(b, "summary", ""));
            bm.put("viewName", Json.str(b, "viewName", ""));
            s.bmList.add(bm);
        }
    }

    private Map<String, Object> reply(long localId, int command, Scenario s) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("scnID", localId);
        r.put("command", command);
        if (s != null) {
            Library.Account owner = library.accountBySeq(s.ownerSeq);
            r.put("serverScnID", s.id);
            r.put("editDate", s.editDate);
            r.put("sortID", s.sortId);
            r.put("viewName", s.viewName);
            r.put("summary", s.summary);
            r.put("shareUserID", s.ownerSeq);
            r.put("shareUser", owner != null ? owner.name : "");
            r.put("isShare", s.isShare);
            r.put("bmList", s.bmList);
        }
        return r;
    }

    /**
     * One bookmark sync. The device posts every set it holds and the date of its last sync; the
     * answer tells it, per set: 1 = here is its server id, 4 = a set it lacks, 5 = deleted here,
     * 6 = the server's copy is newer. A set of the user's that the device did not post although
     * it existed at its last sync was deleted on the device, and is deleted here too.
     */
    synchronized Map<String, Object> syncBookmarks(Library.Account user, String lastSync, List<Object> posted) {
        long last = parseTokyo(lastSync);
        List<Object> data = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        boolean changed = false, sharedChanged = false;
        for (Object o : posted) {
            Map<String, Object> p = Json.obj(o);
            long localId = Json.num(p, "scnID", 0);
            int serverId = Json.num(p, "serverScnID", 0);
            if (serverId <= 0) {
                Scenario s = new Scenario();
                s.id = ++nextScenario;
                s.ownerSeq = user.seq;
                fill(s, p);
                scenarios.add(s);
                seen.add(s.id);
                data.add(reply(localId, 1, s));
                changed = true;
                sharedChanged |= s.isShare != 0;
                continue;
            }
            seen.add(serverId);
            Scenario s = scenario(serverId);
            if (s == null || s.deleted || (s.ownerSeq != user.seq && s.isShare == 0)) {
                data.add(reply(localId, 5, null));
                continue;
            }
            long mine = parseTokyo(Json.str(p, "editDate", "")), theirs = parseTokyo(s.editDate);
            if (s.ownerSeq == user.seq && mine > theirs) {
                sharedChanged |= s.isShare != 0 || Json.num(p, "isShare", 0) != 0;
                fill(s, p);
                changed = true;
            } else if (mine < theirs) {
                data.add(reply(localId, 6, s));
            }
        }
        for (Scenario s : scenarios) {
            if (s.deleted || seen.contains(s.id)) continue;
            boolean own = s.ownerSeq == user.seq;
            if (!own && s.isShare == 0) continue;
            if (own && last >= 0 && parseTokyo(s.editDate) <= last) {
                s.deleted = true;
                changed = true;
                sharedChanged |= s.isShare != 0;
            } else {
                data.add(reply(0, 4, s));
            }
        }
        if (changed) {
            // Never before an edit date the device sent, so that its next sync date covers them.
            long latest = System.currentTimeMillis();
            for (Scenario s : scenarios) {
                if (s.ownerSeq == user.seq || s.isShare != 0) latest = Math.max(latest, parseTokyo(s.editDate));
            }
            String now = tokyo(latest);
            bmEditDate.put(user.user, now);
            if (sharedChanged) for (Library.Account a : library.accounts) bmEditDate.put(a.user, now);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("data", data);
        answer.put("syncDate", bookmarkDate(user.user));
        return answer;
    }

    // ---- figures ----

    private static final class Figure {
        int seq, regOrder, ownerSeq, page, type, color, width, regType, shared;
        String bookId, point, uuid;
    }

    private int nextFigure = 0;
    private final List<Figure> figures = new ArrayList<>();
    private final Map<String, Integer> regOrders = new HashMap<>();
    private final Map<String, byte[]> figureFiles = new HashMap<>();

    private int nextRegOrder(String bookId) {
        return regOrders.merge(bookId, 1, Integer::sum);
    }

    private boolean sees(Figure f, Library.Account user, String bookId) {
        if (!f.bookId.equals(bookId)) return false;
        if (f.ownerSeq == user.seq) return true;
        Library.Doc d = library.docs.get(bookId);
        return f.shared != 0 && d != null && d.sharedMemo != 0;
    }

    synchronized boolean hasFigure(Library.Account user, String bookId, boolean othersShared) {
        for (Figure f : figures) {
            if (f.regType == 3 || !f.bookId.equals(bookId)) continue;
            if (!othersShared && f.ownerSeq == user.seq) return true;
            if (othersShared && f.ownerSeq != user.seq && sees(f, user, bookId)) return true;
        }
        return false;
    }

    synchronized int maxRegOrder(Library.Account user, String bookId) {
        int max = 0;
        for (Figure f : figures) if (sees(f, user, bookId)) max = Math.max(max, f.regOrder);
        return max;
    }

    private Map<String, Object> figureJson(Figure f, Library.Account user) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("FILPG", f.page);
        m.put("FIGTYPE", f.type);
        m.put("FIGCOLOR", f.color);
        m.put("FIGWIDTH", f.width);
        m.put("FIGPOINT", f.point);
        m.put("FIGSEQ", f.seq);
        m.put("REG_ORDER", f.regOrder);
        m.put("REG_TYPE", f.regType);
        m.put("IS_SHARED", f.shared);
        m.put("IS_EDITABLE", f.ownerSeq == user.seq ? 1 : 0);
        return m;
    }

    /** The user's figures on the book and the others' shared ones, newer than the given order. */
    synchronized List<Object> figures(Library.Account user, String bookId, int afterRegOrder, Set<Integer> skip) {
        List<Object> list = new ArrayList<>();
        for (Figure f : figures) {
            if (!sees(f, user, bookId) || f.regOrder <= afterRegOrder || skip.contains(f.seq)) continue;
            if (afterRegOrder == 0 && f.regType == 3) continue;
            list.add(figureJson(f, user));
        }
        return list;
    }

    /**
     * Takes figures posted by the device: new ones (no FIGSEQ) get a sequence number, the user's
     * own ones are changed or, with REG_TYPE 3, deleted; each change gets the book's next
     * registration order. Returns, per posted figure, its local ID, FIGSEQ and REG_ORDER; image
     * memos (FIGTYPE 3) whose image has not come yet are added to requestFiles.
     */
    synchronized List<Object> takeFigures(Library.Account user, String bookId, List<Object> posted, List<Object> requestFiles) {
        List<Object> updated = new ArrayList<>();
        for (Object o : posted) {
            Map<String, Object> p = Json.obj(o);
            int seq = Json.num(p, "FIGSEQ", 0);
            String uuid = Json.str(p, "FIG_UUID", "");
            Figure f = null;
            for (Figure x : figures) {
                if (x.bookId.equals(bookId) && x.ownerSeq == user.seq
                        && ((seq > 0 && x.seq == seq) || (!uuid.isEmpty() && uuid.equals(x.uuid)))) f = x;
            }
            if (f == null) {
                if (seq > 0 && Json.num(p, "REG_TYPE", 1) == 3) continue; // deleting what is not here
                f = new Figure();
                f.seq = ++nextFigure;
                f.ownerSeq = user.seq;
                f.bookId = bookId;
                f.uuid = uuid;
                figures.add(f);
            }
            f.page = Json.num(p, "FILPG", f.page);
            f.type = Json.num(p, "FIGTYPE", f.type);
            f.color = Json.num(p, "FIGCOLOR", f.color);
            f.width = Json.num(p, "FIGWIDTH", f.width);
            f.point = Json.str(p, "FIGPOINT", f.point == null ? "" : f.point);
            f.shared = Json.num(p, "IS_SHARED", f.shared);
            f.regType = Math.max(1, Math.min(3, Json.num(p, "REG_TYPE", 1)));
            f.regOrder = nextRegOrder(bookId);
            Map<String, Object> u = new LinkedHashMap<>();
            u.put("ID", Json.num(p, "ID", Json.num(p, "LCL_ID", 0)));
            u.put("FIGSEQ", f.seq);
            u.put("REG_ORDER", f.regOrder);
            updated.add(u);
            if (f.type == 3 && f.regType != 3) {
                String[] parts = f.point.split(":");
                String name = parts.length >= 3 ? parts[2] : "";
                if (!name.isEmpty() && !figureFiles.containsKey(user.user + "/" + bookId + "/" + name)
                        && !requestFiles.contains(name)) requestFiles.add(name);
            }
        }
        return updated;
    }

    synchronized void putFigureFile(Library.Account user, String bookId, String name, byte[] bytes) {
        figureFiles.put(user.user + "/" + bookId + "/" + name, bytes);
    }

    synchronized int figureFileCount(Library.Account user, String bookId) {
        int n = 0;
        for (String k : figureFiles.keySet()) if (k.startsWith(user.user + "/" + bookId + "/")) n++;
        return n;
    }

    // ---- meeting ----

    private int nextMessage = 0;
    private final List<Map<String, Object>> messages = new ArrayList<>();
    volatile int votePhase = 1;          // 1 before the vote, 2 voting, 3 closed
    volatile String freeVotePhase = "";  // "", "voting", "closed"
    private final Map<String, String> votes = new LinkedHashMap<>();
    private final Map<String, String> freeVotes = new LinkedHashMap<>();
    volatile long clockLag;              // ms the server's clock runs behind

    synchronized void addMessage(Library.Account from, long did, int type, int fileSeq, int page, String title) {
        Library.Doc d = library.docBySeq(fileSeq);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("MSGSEQ", ++nextMessage);
        m.put("METSEQ", Json.num(library.meeting, "seq", 1));
        m.put("USRSEQFR", from.seq);
        m.put("MSGTYPE", type);
        m.put("FOLSEQ", d != null ? Library.seq(d.folder) : 0);
        m.put("FILSEQ", fileSeq);
        m.put("FILPG", page);
        m.put("FILMODE", d != null ? 300 : 0);
        m.put("FxxCD", d != null ? d.id : "");
        m.put("USRNM", from.name);
        m.put("MSGTITLE", title != null && !title.isEmpty() ? title : d != null ? d.title : "");
        m.put("MSGPOSTDATE", tokyo(System.currentTimeMillis() - clockLag));
        m.put("DEVID", did);
        messages.add(m);
    }

    /** Messages newer than the given one, newest first. */
    synchronized List<Object> messagesAfter(int seq) {
        List<Object> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && list.size() < 50; i--) {
            if (Json.num(messages.get(i), "MSGSEQ", 0) > seq) list.add(messages.get(i));
        }
        return list;
    }

    synchronized int lastScreenSyncUser() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (Json.num(messages.get(i), "MSGTYPE", 0) == 3) return Json.num(messages.get(i), "USRSEQFR", 0);
        }
        return 0;
    }

    synchronized void vote(String user, String choice) {
        votes.put(user, choice);
    }

    synchronized void freeVote(String user, String answer) {
        freeVotes.put(user, answer);
    }

    synchronized Map<String, String> votes(boolean free) {
        return new LinkedHashMap<>(free ? freeVotes : votes);
    }

    // ---- push tokens ----

    private final Map<String, Set<String>> tokens = new HashMap<>();

    synchronized boolean hasToken(String user, String token) {
        return tokens.containsKey(user) && tokens.get(user).contains(token);
    }

    synchronized void setToken(String user, String token, boolean remove) {
        Set<String> set = tokens.computeIfAbsent(user, u -> new LinkedHashSet<>());
        if (remove) set.remove(token);
        else set.add(token);
    }

    synchronized int tokenCount(String user) {
        return tokens.containsKey(user) ? tokens.get(user).size() : 0;
    }
}
