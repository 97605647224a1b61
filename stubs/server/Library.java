/*
 * Part of the stand-in account server (see AccountServer): its sample data. The folders, documents,
 * accounts and the meeting are described in data/library.json; each document's page texts, index,
 * page labels and links are files under data/docs/<id>/. The document files themselves (a PDF
 * drawn from the page texts, a ZIP of page images, an image, a few bytes of video) and every
 * thumbnail and cover are made here, once, as plain solid-colour placeholders.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

final class Library {
    /** Page layout shared by the PDF and the search highlights (points, origin top left). */
    static final int PAGE_W = 420, PAGE_H = 595, MARGIN = 40, FONT_SIZE = 14, LEADING = 22, FIRST_BASELINE = 72;
    static final int THUMB_W = 84, THUMB_H = 119, COVER_W = 96, COVER_H = 120;

    static final class Account {
        String user, password, name, subject;
        int seq, offlineViewableDays;
        boolean meeting, deviceApproval;
    }

    static final class Folder {
        String id, parent, title, detail;
    }

    static final class Doc {
        String id, folder, title, kind, color, detail, target;
        int daysAgo, sharedMemo, firstIsCover;
        boolean guest;
        File dir;
        List<String> pages = new ArrayList<>();
    }

    final File dataDir;
    final String title;
    final int agreementVersion;
    final String homeId;
    final Map<String, Object> guest;
    final Map<String, Object> meeting;
    /** The notices json/opening_info.json lists: {type, enable, ver, url, url_en}, the URLs below the server. */
    final List<Object> openingInfo;
    final String openingText;
    final List<Account> accounts = new ArrayList<>();
    final Map<String, Folder> folders = new LinkedHashMap<>();
    final Map<String, Doc> docs = new LinkedHashMap<>();
    /** When the server started: the base of the documents' dates and of the meeting's hours. */
    final long startMillis = System.currentTimeMillis();

    private final Map<String, byte[]> made = new ConcurrentHashMap<>();
    private PDType1Font font;

    Library(File dataDir) throws IOException {
        this.dataDir = dataDir;
        Map<String, Object> root = Json.obj(Json.parse(read(new File(dataDir, "library.json"))));
        title = Json.str(root, "title", "Account server");
        agreementVersion = Json.num(root, "agreementVersion", 0);
        homeId = Json.str(root, "home", "");
        guest = root.containsKey("guest") ? Json.obj(root.get("guest")) : null;
        meeting = root.containsKey("meeting") ? Json.obj(root.get("meeting")) : null;
        openingInfo = Json.list(root.get("openingInfo"));
        openingText = Json.str(root, "openingText", "");
        for (Object o : Json.list(root.get("accounts"))) {
            Map<String, Object> m = Json.obj(o);
            Account a = new Account();
            a.user = Json.str(m, "user", "");
            a.password = Json.str(m, "password", "");
            a.name = Json.str(m, "name", a.user);
            a.subject = Json.str(m, "subject", "");
            a.seq = Json.num(m, "seq", 0);
            a.offlineViewableDays = Json.num(m, "offlineViewableDays", 0);
            a.meeting = Json.flag(m, "meeting");
            a.deviceApproval = Json.flag(m, "deviceApproval");
            accounts.add(a);
        }
        for (Object o : Json.list(root.get("folders"))) {
            Map<String, Object> m = Json.obj(o);
            Folder f = new Folder();
            f.id = Json.str(m, "id", "");
            f.parent = Json.str(m, "parent", null);
            f.title = Json.str(m, "title", f.id);
            f.detail = Json.str(m, "detail", "");
            folders.put(f.id, f);
        }
        for (Object o : Json.list(root.get("documents"))) {
            Map<String, Object> m = Json.obj(o);
            Doc d = new Doc();
            d.id = Json.str(m, "id", "");
            d.folder = Json.str(m, "folder", homeId);
            d.title = Json.str(m, "title", d.id);
            d.kind = Json.str(m, "kind", "pdf");
            d.color = Json.str(m, "color", "888888");
            d.detail = Json.str(m, "detail", "");
            d.target = Json.str(m, "target", "");
            d.daysAgo = Json.num(m, "daysAgo", 0);
            d.sharedMemo = Json.num(m, "sharedMemo", 0);
            d.firstIsCover = Json.num(m, "firstIsCover", 0);
            d.guest = Json.flag(m, "guest");
            d.dir = new File(dataDir, "docs/" + d.id);
            File[] texts = new File(d.dir, "text").listFiles((dir, name) -> name.matches("\\d{6}\\.txt"));
            if (texts != null) {
                Arrays.sort(texts);
                for (File t : texts) d.pages.add(read(t));
            }
            docs.put(d.id, d);
        }
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A folder's or document's sequence number: the digits of its id. */
    static int seq(String id) {
        String digits = id.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    Account account(String user) {
        for (Account a : accounts) if (a.user.equals(user)) return a;
        return null;
    }

    Account accountBySeq(int seq) {
        for (Account a : accounts) if (a.seq == seq) return a;
        return null;
    }

    Doc docBySeq(int seq) {
        for (Doc d : docs.values()) if (seq(d.id) == seq) return d;
        return null;
    }

    boolean isFolder(String id) {
        return folders.containsKey(id);
    }

    /** Whether the folder lies inside (or is) the other one. */
    boolean within(String folderId, String ancestorId) {
        for (String f = folderId; f != null; f = folders.containsKey(f) ? folders.get(f).parent : null) {
            if (f.equals(ancestorId)) return true;
        }
        return false;
    }

    /** Guests see the documents marked for them, and the folders that lead to one. */
    boolean visible(String id, boolean guestCaller) {
        if (!guestCaller) return docs.containsKey(id) || folders.containsKey(id);
        Doc d = docs.get(id);
        if (d != null) return d.guest;
        if (!folders.containsKey(id)) return false;
        for (Doc x : docs.values()) if (x.guest && within(x.folder, id)) return true;
        return false;
    }

    /** Items directly inside a folder, folders first. */
    List<String> children(String folderId, boolean guestCaller) {
        List<String> ids = new ArrayList<>();
        for (Folder f : folders.values()) if (folderId.equals(f.parent) && visible(f.id, guestCaller)) ids.add(f.id);
        for (Doc d : docs.values()) if (folderId.equals(d.folder) && visible(d.id, guestCaller)) ids.add(d.id);
        return ids;
    }

    // ---- documents' files ----

    static String extension(Doc d) {
        switch (d.kind) {
            case "pdf": return "pdf";
            case "zip": return "zip";
            case "image": return "png";
            case "video": return "mp4";
            case "csv": return "csv";
            default: return "";
        }
    }

    /** The app's class of the document: page documents are "PDF". */
    static String fileType(Doc d) {
        switch (d.kind) {
            case "pdf": case "zip": return "PDF";
            case "image": return "IMAGE";
            case "video": return "VIDEO";
            case "shortcut": return "SCT_FILE";
            default: return "OTHER";
        }
    }

    static int pageCount(Doc d) {
        if (d.kind.equals("image")) return 1;
        if (d.kind.equals("video") || d.kind.equals("shortcut")) return 0;
        return Math.max(d.pages.size(), 1);
    }

    static String mime(String ext) {
        switch (ext.toLowerCase(Locale.ROOT)) {
            case "pdf": case "spdf": return "application/pdf";
            case "zip": return "application/zip";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "mp4": return "video/mp4";
            case "txt": return "text/plain; charset=utf-8";
            case "xml": return "application/xml; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    /** The document's file as it is downloaded; null for shortcuts. */
    byte[] file(Doc d) {
        return made.computeIfAbsent("file:" + d.id, k -> {
            try {
                switch (d.kind) {
                    case "pdf": return makePdf(d);
                    case "zip": return makeZip(d);
                    case "image": return image(PAGE_W, PAGE_H, color(d, 1), "png");
                    case "video": return tinyVideo();
                    case "csv": return (d.detail + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    default: return new byte[0];
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    byte[] thumb(Doc d, int page) {
        return made.computeIfAbsent("thumb:" + d.id + ":" + page, k -> image(THUMB_W, THUMB_H, color(d, page), "jpg"));
    }

    byte[] pageImage(Doc d, int page, String ext) {
        String format = ext.equalsIgnoreCase("png") ? "png" : "jpg";
        return made.computeIfAbsent("page:" + d.id + ":" + page + format, k -> image(PAGE_W, PAGE_H, color(d, page), format));
    }

    byte[] cover(String id) {
        Doc d = docs.get(id);
        int rgb = d != null ? color(d, 1) : 0xc8b070; // folders: a plain folder colour
        return made.computeIfAbsent("cover:" + id, k -> image(COVER_W, COVER_H, rgb, "png"));
    }

    /** The document's colour, paler on each later page so that turning pages shows. */
    static int color(Doc d, int page) {
        int rgb = Integer.parseInt(d.color, 16);
        float t = Math.min(0.6f, Math.max(0, page - 1) * 0.2f);
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        r += (int) ((255 - r) * t);
        g += (int) ((255 - g) * t);
        b += (int) ((255 - b) * t);
        return (r << 16) | (g << 8) | b;
    }

    static byte[] image(int w, int h, int rgb, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private byte[] makePdf(Doc d) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (String text : d.pages) {
                PDPage page = new PDPage(new PDRectangle(PAGE_W, PAGE_H));
                pdf.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                    String[] lines = text.split("\n");
                    for (int i = 0; i < lines.length; i++) {
                        cs.beginText();
                        cs.setFont(font(), FONT_SIZE);
                        cs.newLineAtOffset(MARGIN, PAGE_H - (FIRST_BASELINE + i * LEADING));
                        cs.showText(lines[i]);
                        cs.endText();
                    }
                }
            }
            pdf.getDocumentInformation().setTitle(d.title);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out);
            return out.toByteArray();
        }
    }

    private byte[] makeZip(Doc d) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int p = 1; p <= pageCount(d); p++) {
                ZipEntry entry = new ZipEntry(String.format("%06d.png", p));
                entry.setTime(new File(dataDir, "library.json").lastModified()); // the same bytes on every start
                zip.putNextEntry(entry);
                zip.write(image(PAGE_W, PAGE_H, color(d, p), "png"));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** A few bytes of video: an MP4 file-type box and nothing else. */
    private static byte[] tinyVideo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0, 0, 0, 24});
        out.writeBytes("ftypisom".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[] {0, 0, 2, 0});
        out.writeBytes("isommp41".getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    private synchronized PDType1Font font() {
        if (font == null) font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        return font;
    }

    /** Last change of the document's data files, in seconds. */
    long changedAt(Doc d, String relative) {
        File f = new File(d.dir, relative);
        return f.exists() ? f.lastModified() / 1000 : 0;
    }

    File dataFile(Doc d, String relative) {
        File f = new File(d.dir, relative);
        return f.isFile() ? f : null;
    }

    // ---- search ----

    static List<String> keywords(String query) {
        List<String> words = new ArrayList<>();
        for (String w : query.replace('\u3000', ' ').trim().split("\\s+")) {
            if (!w.isEmpty()) words.add(w.toUpperCase(Locale.ROOT));
        }
        return words;
    }

    static int count(String text, String word) {
        int n = 0;
        String up = text.toUpperCase(Locale.ROOT);
        for (int p = up.indexOf(word); p >= 0; p = up.indexOf(word, p + word.length())) n++;
        return n;
    }

    /** Occurrences of the keywords in the page texts and title; 0 unless every keyword occurs. */
    static int score(Doc d, List<String> words) {
        int total = 0;
        for (String w : words) {
            int n = count(d.title, w);
            for (String page : d.pages) n += count(page, w);
            if (n == 0) return 0;
            total += n;
        }
        return total;
    }

    /** The first page holding a keyword, 1 when only the title does. */
    static int firstPage(Doc d, List<String> words) {
        for (int i = 0; i < d.pages.size(); i++) {
            for (String w : words) if (count(d.pages.get(i), w) > 0) return i + 1;
        }
        return 1;
    }

    /**
     * Where the keywords stand on the pages, one line per occurrence: "page left,top,right,bottom
     * count", in the PDF's points from the page's top left, count being the page's occurrences.
     */
    String highlights(Doc d, List<String> words) {
        StringBuilder sb = new StringBuilder();
        for (int p = 0; p < d.pages.size(); p++) {
            List<int[]> rects = new ArrayList<>();
            String[] lines = d.pages.get(p).split("\n");
            for (int i = 0; i < lines.length; i++) {
                String up = lines[i].toUpperCase(Locale.ROOT);
                for (String w : words) {
                    for (int at = up.indexOf(w); at >= 0; at = up.indexOf(w, at + w.length())) {
                        int left = MARGIN + width(lines[i].substring(0, at));
                        int right = MARGIN + width(lines[i].substring(0, at + w.length()));
                        int baseline = FIRST_BASELINE + i * LEADING;
                        rects.add(new int[] {left, baseline - FONT_SIZE, right, baseline + 4});
                    }
                }
            }
            for (int[] r : rects) {
                sb.append(p + 1).append(' ').append(r[0]).append(',').append(r[1]).append(',')
                  .append(r[2]).append(',').append(r[3]).append(' ').append(rects.size()).append('\n');
            }
        }
        return sb.toString();
    }

    private int width(String s) {
        try {
            return Math.round(font().getStringWidth(s) / 1000f * FONT_SIZE);
        } catch (IOException | IllegalArgumentException e) {
            return Math.round(s.length() * FONT_SIZE * 0.5f);
        }
    }
}
