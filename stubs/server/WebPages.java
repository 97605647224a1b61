/*
 * Part of the stand-in account server (see AccountServer): the web pages the app's WebViews open,
 * as plain HTML. The caller is known by the cookies the app sets (ULOGINID, ULOGINPW, ISGUEST,
 * DEVID); links that the app acts on use its own override URLs (sidebooks://...), which its web
 * clients intercept.
 */
package server;

import java.util.List;
import java.util.Map;

final class WebPages {
    private final AccountServer server;
    private final Library library;
    private final Store store;

    WebPages(AccountServer server) {
        this.server = server;
        this.library = server.library;
        this.store = server.store;
    }

    /** The page for the request, or null when it is none of the server's pages. */
    AccountServer.Response page(AccountServer.Request req) {
        String r = req.route;
        if (r.equals("ajax/ajax_ShowMeeting.php")) return meetingPage(req);
        if (r.equals("careCertification") || r.startsWith("careCertification/")) return careCertification(req);
        if (r.equals("vote") || r.startsWith("vote/")) return vote(req, false);
        if (r.equals("freeVote") || r.startsWith("freeVote/")) return vote(req, true);
        if (r.equals("agreement") || r.startsWith("agreement/")) return agreement();
        if (r.equals("summary") || r.startsWith("summary/")) return summary(req);
        if (r.equals("opening") || r.startsWith("opening/")) return html(200, library.title, "<p>" + esc(library.openingText) + "</p>\n");
        if (r.isEmpty() || r.equals("index.html")) return frontPage(req);
        return null;
    }

    // ---- helpers ----

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static AccountServer.Response html(int status, String title, String body) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head>\n"
                + "<body>\n<h1>" + esc(title) + "</h1>\n" + body + "</body></html>\n";
        return AccountServer.Response.text(status, "text/html; charset=utf-8", page);
    }

    private static String link(String href, String text) {
        return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>";
    }

    /** The caller as the app's cookies name it. */
    private AccountServer.Caller cookieCaller(AccountServer.Request req) {
        Map<String, String> cookies = new java.util.LinkedHashMap<>();
        List<String> headers = req.exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String h : headers) {
                for (String part : h.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) cookies.put(part.substring(0, eq).trim(), AccountServer.decode(part.substring(eq + 1).trim()));
                }
            }
        }
        long did;
        try {
            did = Long.parseLong(cookies.getOrDefault("DEVID", "0"));
        } catch (NumberFormatException e) {
            did = 0;
        }
        return server.caller(cookies.getOrDefault("ULOGINID", ""), cookies.getOrDefault("ULOGINPW", ""),
                cookies.getOrDefault("ISGUEST", "0"), cookies.getOrDefault("ADDONITEMSKU", ""), did);
    }

    private static final String BACK = "<p>" + link("sidebooks://meeting/override/backToShelf", "Back to the shelf") + "</p>\n";

    private AccountServer.Response refused(AccountServer.Caller c) {
        return html(403, "Not signed in", "<p>" + esc(c.ok() ? "This page is for meeting members." : c.message) + "</p>\n" + BACK);
    }

    private int meetingSeq() {
        return library.meeting == null ? 0 : Json.num(library.meeting, "seq", 1);
    }

    // ---- the meeting (ajax/ajax_ShowMeeting.php?typ=&id=) ----

    private AccountServer.Response meetingPage(AccountServer.Request req) {
        AccountServer.Caller c = cookieCaller(req);
        if (!server.inMeeting(c)) return refused(c);
        Map<String, Object> mt = library.meeting;
        int seq = meetingSeq();
        String self = req.base + "ajax/ajax_ShowMeeting.php?typ=1&id=" + seq + "&isWebView=1&webViewVer=2";
        if (req.q("typ").equals("3")) {
            return html(200, "Meetings", "<ul><li>" + link(self, Json.str(mt, "title", ""))
                    + (server.meetingOpen() ? " (in session)" : " (closed)") + "</li></ul>\n" + BACK);
        }
        if (req.query.containsKey("id") && req.qLong("id") != seq) {
            return html(404, "No such meeting", BACK);
        }
        boolean presenter = c.account.user.equals(Json.str(mt, "presenter", ""));
        String cmd = req.q("cmd");
        if (presenter && !cmd.isEmpty()) command(c, cmd);

        StringBuilder b = new StringBuilder();
        b.append("<p>").append(esc(Json.str(mt, "detail", ""))).append("</p>\n");
        b.append("<p>").append(esc(Store.tokyo(server.meetingFrom()))).append(" to ")
         .append(esc(Store.tokyo(server.meetingTo()))).append(server.meetingOpen() ? ", in session" : ", closed").append("</p>\n");
        b.append("<h2>Documents</h2>\n<ul>\n");
        for (Object o : Json.list(mt.get("documents"))) {
            Library.Doc d = library.docs.get(o.toString());
            if (d == null) continue;
            b.append("<li>").append(link("sidebooks://meeting/override/openDocument?bookID=" + d.id + "&page=1", d.title)).append("</li>\n");
        }
        String folder = Json.str(mt, "folder", library.homeId);
        Library.Folder f = library.folders.get(folder);
        b.append("</ul>\n<p>").append(link("sidebooks://meeting/override/openFolder?folCd=" + folder + "&folseq=" + Library.seq(folder),
                "Open the folder " + (f != null ? f.title : folder))).append("</p>\n");
        String web = Json.str(mt, "webMeetingUrl", "");
        if (!web.isEmpty()) {
            b.append("<p>").append(link("sidebooks://meeting/override/openLink?webMeetingUrl=" + AccountServer.encode(web), "Join the web meeting")).append("</p>\n");
        }
        if (mt.containsKey("vote")) {
            b.append("<p>").append(link("sidebooks://meeting/override/openVote?id=" + seq, "Vote")).append(" (")
             .append(new String[] {"", "not started", "open", "closed"}[Math.max(0, Math.min(3, store.votePhase))]).append(")</p>\n");
        }
        if (mt.containsKey("freeVote")) {
            b.append("<p>").append(link("sidebooks://meeting/override/openFreeVote?id=" + seq, "Free vote")).append(" (")
             .append(store.freeVotePhase.isEmpty() ? "not started" : store.freeVotePhase).append(")</p>\n");
        }
        if (Json.num(mt, "certificationType", 0) != 0) {
            b.append("<p>").append(link("sidebooks://meeting/override/openCareCertification?id=" + seq, "Certification")).append("</p>\n");
        }
        if (presenter) {
            b.append("<h2>Chair</h2>\n<p>");
            for (String[] k : new String[][] {{"startVote", "Open the vote"}, {"closeVote", "Close the vote"},
                    {"startFreeVote", "Open the free vote"}, {"closeFreeVote", "Close the free vote"}}) {
                b.append(link(self + "&cmd=" + k[0], k[1])).append(" | ");
            }
            b.append("</p>\n");
        }
        b.append("<h2>Messages</h2>\n<ul>\n");
        for (Object o : store.messagesAfter(0)) {
            Map<String, Object> m = Json.obj(o);
            b.append("<li>").append(esc(Json.str(m, "MSGPOSTDATE", ""))).append(" ").append(esc(Json.str(m, "USRNM", "")))
             .append(": ").append(esc(Json.str(m, "MSGTITLE", "")));
            if (Json.num(m, "FILPG", 0) > 0) b.append(", page ").append(Json.num(m, "FILPG", 0));
            b.append("</li>\n");
        }
        b.append("</ul>\n").append(BACK);
        return html(200, Json.str(mt, "title", "Meeting"), b.toString());
    }

    /** The chair opens and closes the votes; the members' apps learn it from a message (types 1 and 2). */
    private void command(AccountServer.Caller c, String cmd) {
        switch (cmd) {
            case "startVote": votePhase(c, 2, "The vote is open"); break;
            case "closeVote": votePhase(c, 3, "The vote is closed"); break;
            case "startFreeVote": freeVotePhase(c, "voting", "The free vote is open"); break;
            case "closeFreeVote": freeVotePhase(c, "closed", "The free vote is closed"); break;
            default:
        }
    }

    // A reload of the page repeats its command: only a change of phase counts.
    private void votePhase(AccountServer.Caller c, int phase, String text) {
        if (store.votePhase == phase) return;
        store.votePhase = phase;
        store.addMessage(c.account, c.did, 1, 0, 0, text);
    }

    private void freeVotePhase(AccountServer.Caller c, String phase, String text) {
        if (store.freeVotePhase.equals(phase)) return;
        store.freeVotePhase = phase;
        store.addMessage(c.account, c.did, 2, 0, 0, text);
    }

    // ---- careCertification/?id= ----

    private AccountServer.Response careCertification(AccountServer.Request req) {
        AccountServer.Caller c = cookieCaller(req);
        if (!server.inMeeting(c)) return refused(c);
        if (req.qLong("id") != meetingSeq()) return html(404, "No such meeting", BACK);
        String base = "sidebooks://careCertification/override/";
        StringBuilder b = new StringBuilder();
        b.append("<p>").append(link(base + "changeScreen?id=view_targetList", "Target list")).append(" | ")
         .append(link(base + "changeScreen?id=view_vote", "Decision")).append("</p>\n<h2>Targets</h2>\n<ul>\n");
        for (Object o : Json.list(library.meeting.get("documents"))) {
            Library.Doc d = library.docs.get(o.toString());
            if (d == null) continue;
            b.append("<li>").append(esc(d.title)).append(": ")
             .append(link(base + "openFile?filcd=" + d.id + "&page=1&shouldSplit=0", "open"))
             .append(" | ").append(link(base + "openFile?filcd=" + d.id + "&page=1&shouldSplit=1", "open beside"))
             .append("</li>\n");
        }
        b.append("</ul>\n").append(BACK)
         .append("<script>window.onload=function(){location.href='" + base + "changeScreen?pageRenderingCompleted=1';};</script>\n");
        return html(200, "Certification", b.toString());
    }

    // ---- vote/?id= and freeVote/?id= ----

    private AccountServer.Response vote(AccountServer.Request req, boolean free) {
        AccountServer.Caller c = cookieCaller(req);
        if (!server.inMeeting(c)) return refused(c);
        long id = req.qLong("id");
        Map<String, Object> mt = library.meeting;
        Map<String, Object> v = Json.obj(mt.get(free ? "freeVote" : "vote"));
        if (id != meetingSeq() || v.isEmpty()) return html(404, "No such vote", BACK);
        boolean open = free ? store.freeVotePhase.equals("voting") : store.votePhase == 2;
        if (req.method.equalsIgnoreCase("POST") && open) {
            String answer = req.form().getOrDefault("answer", "").trim();
            if (!answer.isEmpty()) {
                if (free) store.freeVote(c.account.user, answer);
                else if (Json.list(v.get("choices")).contains(answer)) store.vote(c.account.user, answer);
            }
        }
        Map<String, String> votes = store.votes(free);
        boolean voted = votes.containsKey(c.account.user);
        String action = req.base + (free ? "freeVote" : "vote") + "/?id=" + id;
        StringBuilder b = new StringBuilder();
        b.append("<p>").append(esc(Json.str(v, "question", ""))).append("</p>\n");
        if (open && !voted) {
            b.append("<form method=\"post\" action=\"").append(esc(action)).append("\">\n");
            if (free) {
                b.append("<input type=\"text\" name=\"answer\"> ");
            } else {
                for (Object choice : Json.list(v.get("choices"))) {
                    b.append("<label><input type=\"radio\" name=\"answer\" value=\"").append(esc(choice.toString()))
                     .append("\"> ").append(esc(choice.toString())).append("</label><br>\n");
                }
            }
            b.append("<input type=\"submit\" value=\"Vote\"></form>\n");
        } else {
            b.append("<p>").append(open ? "You voted: " + esc(votes.get(c.account.user)) : "The vote is not open.").append("</p>\n");
        }
        b.append("<h2>Votes so far</h2>\n<ul>\n");
        Map<String, Integer> tally = new java.util.TreeMap<>();
        for (String answer : votes.values()) tally.merge(answer, 1, Integer::sum);
        for (Map.Entry<String, Integer> e : tally.entrySet()) {
            b.append("<li>").append(esc(e.getKey())).append(": ").append(e.getValue()).append("</li>\n");
        }
        // The app hides its back button while the phase link ends in fase=2 (a vote to cast).
        b.append("</ul>\n<p>").append(link("sidebooks://vote/override/back", "Back")).append("</p>\n")
         .append("<script>location.href='sidebooks://vote/override/phase?fase=" + (open && !voted ? 2 : 3) + "';</script>\n");
        return html(200, free ? "Free vote" : "Vote", b.toString());
    }

    // ---- agreement/ and summary/ ----

    private AccountServer.Response agreement() {
        return html(200, "Terms of use", "<p>Version " + library.agreementVersion + " of the terms of "
                + esc(library.title) + ".</p>\n<p>The documents on this server are for the members' own use.</p>\n");
    }

    private AccountServer.Response summary(AccountServer.Request req) {
        AccountServer.Caller c = cookieCaller(req);
        if (!c.ok()) return html(403, "Not signed in", "<p>" + esc(c.message) + "</p>\n");
        StringBuilder b = new StringBuilder();
        b.append("<p>").append(esc(c.account != null ? c.account.name : "Guest")).append("</p>\n<h2>Latest documents</h2>\n<ul>\n");
        library.docs.values().stream()
                .filter(d -> !d.kind.equals("shortcut") && library.visible(d.id, c.guest))
                .sorted(java.util.Comparator.comparingInt(d -> d.daysAgo))
                .forEach(d -> b.append("<li>").append(esc(d.title)).append(" (").append(d.daysAgo).append(" days ago)</li>\n"));
        String site = Json.str(library.meeting == null ? new java.util.HashMap<>() : library.meeting, "webMeetingUrl", "");
        b.append("</ul>\n");
        if (!site.isEmpty()) {
            b.append("<p>").append(link("sidebooks://openBrowser/override/openWebsite?page=" + AccountServer.encode(site), "Web meeting room")).append("</p>\n");
        }
        return html(200, library.title, b.toString());
    }

    // ---- the front page: the app opens a document online at ?user=&pass=&file=&page=&isguest= ----

    private AccountServer.Response frontPage(AccountServer.Request req) {
        if (!req.query.containsKey("user") && !req.query.containsKey("file")) {
            return html(200, library.title, "<p>The account server of " + esc(library.title) + ".</p>\n");
        }
        AccountServer.Caller c = server.caller(req.q("user"), req.q("pass"), req.q("isguest"), "", 0);
        if (!c.ok()) return html(403, "Not signed in", "<p>" + esc(c.message) + "</p>\n");
        String id = AccountServer.decode(AccountServer.decrypt(req.q("file")));
        Library.Doc d = library.docs.get(id);
        if (d == null || !library.visible(id, c.guest) || d.pages.isEmpty()) return html(404, "No such document", "");
        int page = (int) Math.max(1, Math.min(d.pages.size(), req.qLong("page")));
        String self = req.base + "?user=" + AccountServer.encode(req.q("user")) + "&pass=" + AccountServer.encode(req.q("pass"))
                + "&file=" + AccountServer.encode(req.q("file")) + "&isguest=" + AccountServer.encode(req.q("isguest")) + "&page=";
        StringBuilder b = new StringBuilder();
        b.append("<p>Page ").append(page).append(" of ").append(d.pages.size()).append("</p>\n<pre>")
         .append(esc(d.pages.get(page - 1))).append("</pre>\n<p>");
        if (page > 1) b.append(link(self + (page - 1), "Previous")).append(" ");
        if (page < d.pages.size()) b.append(link(self + (page + 1), "Next"));
        b.append("</p>\n");
        return html(200, d.title, b.toString());
    }
}
