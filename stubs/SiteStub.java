// Stand-in for the torrent site (rutor.info), the glype-style web proxy (/browse.php), the
// server-list config server (https://config.example/server_link.json) and the ratings service
// (https://rating.kinopoisk.ru/{id}.xml), so the app can be run here without the real services.
// Run from the repo root: java stubs/SiteStub.java [data-file]   (default data: stubs/site-data.txt)
// Writes target/stub/hosts (for -Djdk.net.hosts.file) and target/stub/truststore.jks, password
// changeit (for -Djavax.net.ssl.trustStore). Ports: -Dstub.http.port (80), -Dstub.https.port (443).
// All pages are generated from the data file; images are plain coloured PNGs made on the fly.

import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.Collator;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

/**
 * Serves a generated copy of a torrent site and a web proxy over HTTP, and a server-list host and
 * a ratings host over HTTPS, all from one tab-separated data file that load reads into the shared
 * static collections before either server starts. main first writes a hosts file and sets
 * jdk.net.hosts.file before any lookup. It then builds a self-signed keystore and a truststore
 * through keytool, and starts both servers. handle routes each request by scheme and path to
 * secure, proxy or site. Pages are built as strings by top, list and torrentPage, wrapped by page,
 * and sent by send, which gzips non-image bodies when the request's Accept-Encoding contains gzip.
 * proxy fetches the decoded address with the shared HttpClient, which may call back into this same
 * HTTP server, and rewrites links in returned HTML so they lead through /browse.php again.
 */
public class SiteStub {
    static final String SITE = "rutor.info";
    static final String PROXY2 = "proxy2.localhost";
    static final List<String> HOSTS = List.of(SITE, "config.example", "rating.kinopoisk.ru", "localhost", PROXY2);
    static final int PAGE_SIZE = 20;
    static final String PASS = "changeit";
    static final String[] MONTHS = {"Янв", "Фев", "Мар", "Апр", "Май", "Июн", "Июл", "Авг", "Сен", "Окт", "Ноя", "Дек"};
    static final DateTimeFormatter DATA_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter PAGE_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    record Cat(int num, String key, String name) {}

    static final class Torrent {
        int id, seeders, peers, shots;
        Cat cat;
        LocalDateTime added;
        String size, title, name = "", orig = "", year = "", genres = "", director = "", country = "", desc = "";
        String kpId, kp, kpVotes, imdb, imdbVotes;
        final List<String[]> comments = new ArrayList<>();
    }

    static final List<Cat> cats = new ArrayList<>();
    static final Map<String, Cat> catByKey = new HashMap<>();
    static final Map<Integer, Torrent> torrents = new LinkedHashMap<>();
    static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    static int httpPort, httpsPort;
    static HttpClient client;

    public static void main(String[] args) throws Exception {
        httpPort = Integer.getInteger("stub.http.port", 80);
        httpsPort = Integer.getInteger("stub.https.port", 443);
        Path dir = Paths.get("target", "stub").toAbsolutePath();
        Files.createDirectories(dir);
        Path hosts = dir.resolve("hosts");
        if (!Files.exists(hosts))
            Files.writeString(hosts, "# hosts file for the app's JVM (-Djdk.net.hosts.file), written by stubs/SiteStub.java\n"
                    + "127.0.0.1 " + String.join(" ", HOSTS) + "\n");
        // The stub's own proxy fetches resolve rutor.info through the same file; set before any lookup.
        System.setProperty("jdk.net.hosts.file", hosts.toString());
        System.setProperty("java.awt.headless", "true");
        load(Paths.get(args.length > 0 ? args[0] : "stubs/site-data.txt"));
        SSLContext ssl = sslContext(dir);
        client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NORMAL).build();

        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 64);
        http.createContext("/", ex -> handle(ex, false));
        http.setExecutor(Executors.newCachedThreadPool()); // the proxy calls back into this server
        HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> handle(ex, true));
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
        System.out.println("stub ready: http :" + httpPort + " (site " + SITE + ", proxy /browse.php), https :" + httpsPort
                + " (config.example, rating.kinopoisk.ru), " + torrents.size() + " torrents; hosts " + hosts
                + ", truststore " + dir.resolve("truststore.jks") + " (" + PASS + ")");
    }

    // ---------- data ----------

    static void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "cat" -> {
                    Cat c = new Cat(Integer.parseInt(f[1]), f[2], f[3]);
                    cats.add(c);
                    catByKey.put(c.key(), c);
                }
                case "t" -> {
                    Torrent t = new Torrent();
                    t.id = Integer.parseInt(f[1]);
                    t.cat = Objects.requireNonNull(catByKey.get(f[2]), "unknown category " + f[2]);
                    t.added = LocalDateTime.parse(f[3], DATA_DATE);
                    t.size = f[4];
                    t.seeders = Integer.parseInt(f[5]);
                    t.peers = Integer.parseInt(f[6]);
                    t.shots = Integer.parseInt(f[7]);
                    t.title = f[8];
                    torrents.put(t.id, t);
                }
                case "i" -> {
                    Torrent t = torrent(f[1]);
                    t.name = f[2]; t.orig = f[3]; t.year = f[4]; t.genres = f[5]; t.director = f[6]; t.country = f[7];
                }
                case "d" -> torrent(f[1]).desc = f[2];
                case "r" -> {
                    Torrent t = torrent(f[1]);
                    t.kpId = f[2]; t.kp = f[3]; t.kpVotes = f[4]; t.imdb = f[5]; t.imdbVotes = f[6];
                }
                case "c" -> torrent(f[1]).comments.add(new String[]{f[2], f[3], f[4]});
                default -> throw new IOException("bad record type in " + file + ": " + line);
            }
        }
    }

    static Torrent torrent(String id) {
        return Objects.requireNonNull(torrents.get(Integer.parseInt(id)), "unknown torrent " + id);
    }

    // ---------- dispatch ----------

    static void handle(HttpExchange ex, boolean secure) {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (secure) secure(ex, path);
            else if (path.equals("/browse.php")) proxy(ex);
            else site(ex, path);
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain; charset=utf-8", ("stub error: " + e).getBytes(StandardCharsets.UTF_8)); }
            catch (IOException ignored) {}
        } finally {
            ex.close();
        }
    }

    static void site(HttpExchange ex, String path) throws IOException {
        String[] s = path.split("/");
        String first = s.length > 1 ? s[1] : "";
        Matcher img = Pattern.compile("^/(img|s)/([A-Za-z0-9_]+)\\.(png|gif)").matcher(path);
        if (img.find()) { // anything after the file name (e.g. "&amp;b=24") is ignored
            byte[] b = image(img.group(2), img.group(3));
            if (b == null) notFound(ex); else send(ex, 200, "image/" + img.group(3), b);
            return;
        }
        switch (first) {
            case "", "top" -> html(ex, 200, "Топ торренты", top());
            case "browse" -> html(ex, 200, "Торренты", list(s, num(s, 2), num(s, 3), num(s, 5), null));
            case "search" -> {
                String text = s.length > 6 ? decode(String.join("/", Arrays.copyOfRange(s, 6, s.length))) : "";
                html(ex, 200, "Поиск", list(s, num(s, 2), num(s, 3), num(s, 5), text));
            }
            case "torrent" -> {
                Torrent t = torrents.get(num(s, 2));
                if (t == null) notFound(ex); else html(ex, 200, t.title, torrentPage(t));
            }
            case "download" -> {
                Torrent t = torrents.get(num(s, 2));
                if (t == null) { notFound(ex); return; }
                String name = "rutor.info_" + slug(t) + ".torrent";
                String ann = "udp://tracker.local:6969/announce"; // a minimal, well-formed bencoded dictionary
                String ben = "d8:announce" + ann.length() + ":" + ann + "4:infod6:lengthi1024e4:name" + name.length() + ":" + name
                        + "12:piece lengthi16384e6:pieces20:" + "0".repeat(20) + "ee";
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
                send(ex, 200, "application/x-bittorrent", ben.getBytes(StandardCharsets.ISO_8859_1));
            }
            default -> {
                Cat c = catByKey.get(first);
                if (c == null || s.length > 2) notFound(ex);
                else html(ex, 200, c.name(), list(new String[]{"", "browse", "0", "" + c.num(), "0", "0"}, 0, c.num(), 0, null));
            }
        }
    }

    static void secure(HttpExchange ex, String path) throws IOException {
        String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("").toLowerCase().replaceAll(":\\d+$", "");
        if (host.equals("rating.kinopoisk.ru")) {
            Matcher m = Pattern.compile("^/(\\d+)\\.xml$").matcher(path);
            Torrent t = !m.find() ? null : torrents.values().stream().filter(x -> m.group(1).equals(x.kpId)).findFirst().orElse(null);
            if (t == null) { notFound(ex); return; }
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rating><kp_rating num_vote=\"" + t.kpVotes + "\">" + t.kp
                    + "</kp_rating>" + (t.imdb.isEmpty() ? "" : "<imdb_rating num_vote=\"" + t.imdbVotes + "\">" + t.imdb + "</imdb_rating>")
                    + "</rating>\n";
            send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/server_link.json")) {
            String port = httpPort == 80 ? "" : ":" + httpPort;
            String json = "[" + entry("localhost" + port) + ",\n" + entry(PROXY2 + port) + "]\n";
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } else notFound(ex);
    }

    static String entry(String host) {
        return "{\"prefixHttps\":\"http://\",\"hostWebLink\":\"" + host + "\",\"action\":\"\",\"actionPrefix\":\"\",\"actionLink\":\"\","
                + "\"openLink\":\"/browse.php?u=\",\"endLink\":\"&b=24\",\"proxyType\":\"glype\"}";
    }

    // ---------- the web proxy ----------

    static void proxy(HttpExchange ex) throws Exception {
        if (ex.getRequestHeaders().getFirst("Cookie") == null)
            ex.getResponseHeaders().add("Set-Cookie", "s=" + Long.toHexString(new Random().nextLong() & Long.MAX_VALUE) + "; path=/");
        String q = Optional.ofNullable(ex.getRequestURI().getRawQuery()).orElse("");
        int u = q.startsWith("u=") ? 0 : q.indexOf("&u=") + 1;
        if (u < 0 || !q.startsWith("u=", u)) { html(ex, 200, "Web proxy", "<form action=\"/browse.php\"><input name=\"u\" /></form>"); return; }
        String raw = q.substring(u + 2);
        for (String end : new String[]{"&b=", "&amp;b="}) { // the value is not encoded by the app: cut at the proxy's own flag
            int e = raw.indexOf(end);
            if (e >= 0) raw = raw.substring(0, e);
        }
        String addr = URLDecoder.decode(raw, StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("^(https?)://([^/?#:]+)(:\\d+)?([^#]*)").matcher(addr);
        if (!m.find()) { html(ex, 400, "Web proxy", "<p>Invalid address: " + esc(addr) + "</p>"); return; }
        String host = m.group(2).toLowerCase(), port = m.group(3) == null ? "" : m.group(3);
        if (port.isEmpty() && HOSTS.contains(host) && httpPort != 80 && m.group(1).equals("http")) port = ":" + httpPort;
        String rest = m.group(4).isEmpty() ? "/" : m.group(4);
        URI target = URI.create(m.group(1) + "://" + host + port + encodeUri(rest));
        HttpResponse<byte[]> r;
        try {
            r = client.send(HttpRequest.newBuilder(target).timeout(Duration.ofSeconds(15)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            html(ex, 502, "Web proxy", "<p>Could not fetch " + esc(addr) + ": " + esc(e.toString()) + "</p>");
            return;
        }
        String type = r.headers().firstValue("Content-Type").orElse("application/octet-stream");
        r.headers().firstValue("Content-Disposition").ifPresent(v -> ex.getResponseHeaders().add("Content-Disposition", v));
        byte[] body = r.body();
        if (type.startsWith("text/html")) {
            String base = m.group(1) + "://" + m.group(2) + (m.group(3) == null ? "" : m.group(3));
            body = rewrite(new String(body, StandardCharsets.UTF_8), m.group(1), base).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, r.statusCode(), type, body);
    }

    /** Points every http(s) or site-relative href/src at the proxy, as glype does; magnet links stay. */
    static String rewrite(String page, String scheme, String base) {
        Matcher m = Pattern.compile("\\b(href|src)=\"([^\"]*)\"").matcher(page);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = m.group(2).replace("&amp;", "&"), abs = null;
            if (v.startsWith("http://") || v.startsWith("https://")) abs = v;
            else if (v.startsWith("//")) abs = scheme + ":" + v;
            else if (v.startsWith("/")) abs = base + v;
            String out = abs == null ? m.group(0)
                    : m.group(1) + "=\"/browse.php?u=" + URLEncoder.encode(abs, StandardCharsets.UTF_8) + "&amp;b=24\"";
            m.appendReplacement(sb, Matcher.quoteReplacement(out));
        }
        return m.appendTail(sb).toString();
    }

    /** Percent-encodes what may not appear in a URI (spaces, Cyrillic...), keeping existing %XX escapes. */
    static String encodeUri(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            boolean ok = c > 32 && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0; // a stray % is fixed below
            if (ok) sb.append((char) c); else sb.append(String.format("%%%02X", c));
        }
        return sb.toString().replaceAll("%(?![0-9A-Fa-f]{2})", "%25");
    }

    // ---------- pages ----------

    static String top() {
        StringBuilder sb = new StringBuilder("<div id=\"index\">\n<h2>Топ торренты за последние 24 часа</h2>\n");
        table(sb, sorted(torrents.values(), 4).stream().limit(10).toList());
        for (Cat c : cats) {
            List<Torrent> in = torrents.values().stream().filter(t -> t.cat == c).toList();
            if (in.isEmpty()) continue;
            sb.append("<h2>Самые популярные торренты в категории <a href=\"/").append(c.key()).append("\">")
                    .append(esc(c.name())).append("</a></h2>\n");
            table(sb, sorted(in, 4).stream().limit(5).toList());
        }
        return sb.append("</div>\n").toString();
    }

    /** Browse (text == null) or search list: filter by category and text, sort, cut one page. */
    static String list(String[] s, int page, int cat, int sort, String text) {
        String needle = text == null ? null : text.toLowerCase(Locale.ROOT);
        List<Torrent> all = sorted(torrents.values().stream()
                .filter(t -> cat == 0 || t.cat.num() == cat)
                .filter(t -> needle == null || t.title.toLowerCase(Locale.ROOT).contains(needle)).toList(), sort);
        int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        String method = s.length > 4 ? s[4] : "0";
        StringBuilder nav = new StringBuilder("<p id=\"pages\"><b>Страницы: </b>");
        for (int p = 0; p < pages; p++) {
            String href = text == null ? "/browse/" + p + "/" + cat + "/" + method + "/" + sort
                    : "/search/" + p + "/" + cat + "/" + method + "/" + sort + "/" + URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
            nav.append(p == page ? "<b>" + (p + 1) + "</b>" : "<a href=\"" + href + "\">" + (p + 1) + "</a>").append("&nbsp;");
        }
        nav.append("</p>\n");
        StringBuilder sb = new StringBuilder("<div id=\"index\">\n");
        if (text != null) sb.append("<p>Результатов поиска ").append(all.size()).append(" (max. 2000)</p>\n");
        sb.append(nav);
        int from = Math.min(all.size(), Math.max(0, page) * PAGE_SIZE);
        table(sb, all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
        return sb.append(nav).append("</div>\n").toString();
    }

    static List<Torrent> sorted(Collection<Torrent> in, int sort) {
        Collator ru = Collator.getInstance(new Locale("ru"));
        Comparator<Torrent> byDate = Comparator.comparing(t -> t.added), bySeed = Comparator.comparingInt(t -> t.seeders);
        Comparator<Torrent> byName = (a, b) -> ru.compare(a.title.toLowerCase(Locale.ROOT), b.title.toLowerCase(Locale.ROOT));
        Comparator<Torrent> c = switch (sort) {
            case 2 -> byDate;
            case 4 -> bySeed.reversed();
            case 6 -> bySeed;
            case 8 -> byName;
            case 10 -> byName.reversed();
            default -> byDate.reversed();
        };
        return in.stream().sorted(c.thenComparingInt(t -> t.id)).collect(Collectors.toList());
    }

    static void table(StringBuilder sb, List<Torrent> rows) {
        sb.append("<table width=\"100%\">\n<tr class=\"backgr\"><td>Добавлен</td><td colspan=\"2\">Название</td><td>Размер</td><td>Пиры</td></tr>\n");
        for (int i = 0; i < rows.size(); i++) {
            Torrent t = rows.get(i);
            sb.append("<tr class=\"").append(i % 2 == 0 ? "gai" : "tum").append("\"><td>")
                    .append(t.added.getDayOfMonth()).append("&nbsp;").append(MONTHS[t.added.getMonthValue() - 1]).append("&nbsp;")
                    .append(String.format("%02d", t.added.getYear() % 100)).append("</td><td colspan=\"2\">")
                    .append("<a class=\"downgif\" href=\"/download/").append(t.id).append("\"><img src=\"/s/d.png\" alt=\"D\" /></a>")
                    .append("<a href=\"").append(magnet(t)).append("\"><img src=\"/s/m.png\" alt=\"M\" /></a>")
                    .append("<a href=\"/torrent/").append(t.id).append("/").append(slug(t)).append("\">").append(esc(t.title)).append("</a></td>");
            if (!t.comments.isEmpty())
                sb.append("<td align=\"right\">").append(t.comments.size()).append("<img src=\"/s/c.png\" alt=\"C\" /></td>");
            sb.append("<td align=\"right\">").append(t.size.replace(" ", "&nbsp;")).append("</td><td align=\"center\">")
                    .append("<span class=\"green\"><img src=\"/s/arrowup.gif\" alt=\"S\" />&nbsp;").append(t.seeders)
                    .append("</span>&nbsp;<span class=\"red\">&nbsp;").append(t.peers).append("</span></td></tr>\n");
        }
        sb.append("</table>\n");
    }

    static String torrentPage(Torrent t) {
        String img = "http://" + SITE + "/img/";
        StringBuilder sb = new StringBuilder("<div id=\"all\">\n<h1>").append(esc(t.title)).append("</h1>\n")
                .append("<div id=\"download\"><a href=\"").append(magnet(t)).append("\"><img src=\"/s/m.png\" alt=\"M\" /></a> ")
                .append("<a href=\"/download/").append(t.id).append("\"><img src=\"/s/d.png\" alt=\"D\" /> Скачать .torrent</a></div>\n")
                .append("<table id=\"details\">\n<tr><td style=\"vertical-align:top;\"></td><td>\n")
                .append("<img src=\"").append(img).append("poster_").append(t.id).append(".png\" /><br />\n");
        field(sb, "Название", esc(t.name));
        field(sb, "Оригинальное название", esc(t.orig));
        field(sb, "Год выхода", t.year);
        if (!t.genres.isBlank())
            field(sb, "Жанр", Arrays.stream(t.genres.split(",")).map(g -> "<a href=\"/tag/" + t.cat.num() + "/"
                    + URLEncoder.encode(g.trim(), StandardCharsets.UTF_8) + "\">" + esc(g.trim()) + "</a>").collect(Collectors.joining(", ")));
        field(sb, "Режиссер", esc(t.director));
        field(sb, "Страна", esc(t.country));
        String about = switch (t.cat.key()) {
            case "seriali", "nashi_seriali" -> "О сериале";
            case "games", "soft", "other", "knigi", "audio" -> "Описание";
            default -> "О фильме";
        };
        sb.append("<br /><b>").append(about).append("</b>: ").append(esc(t.desc)).append("<br />\n")
                .append("<a href=\"/").append(t.cat.key()).append("\">Все раздачи раздела</a><br />\n");
        if (t.kpId != null)
            sb.append("<a href=\"http://www.kinopoisk.ru/film/").append(t.kpId).append("/\">Кинопоиск</a><br />\n");
        if (t.shots > 0) {
            sb.append("<br /><b>Скриншоты</b><br />");
            for (int i = 1; i <= t.shots; i++)
                sb.append("<a href=\"").append(img).append("shot_").append(t.id).append("_").append(i).append(".png\"><img src=\"")
                        .append(img).append("thumb_").append(t.id).append("_").append(i).append(".png\" /></a> ");
            sb.append("\n");
        }
        sb.append("</td></tr>\n");
        if (t.kp != null)
            sb.append("<tr><td class=\"header\">Оценка</td><td>").append(t.kp).append(" из 10 (Голосов: ").append(t.kpVotes).append(")</td></tr>\n");
        sb.append("<tr><td class=\"header\">Категория</td><td><a href=\"/").append(t.cat.key()).append("\">").append(esc(t.cat.name())).append("</a></td></tr>\n")
                .append("<tr><td class=\"header\">Размер</td><td>").append(t.size).append("</td></tr>\n")
                .append("<tr><td class=\"header\">Добавлен</td><td>").append(t.added.format(PAGE_DATE)).append("</td></tr>\n")
                .append("</table>\n<div id=\"comments\"><table>\n");
        for (String[] c : t.comments)
            sb.append("<tr class=\"c_h\"><td><b>").append(esc(c[0])).append("</b></td><td>").append(esc(c[1]))
                    .append("</td></tr><tr><td colspan=\"2\" class=\"c_t\">").append(esc(c[2])).append("</td></tr>\n");
        sb.append("</table></div>\n<h2>Другие раздачи категории ").append(esc(t.cat.name())).append("</h2>\n");
        table(sb, sorted(torrents.values().stream().filter(o -> o.cat == t.cat && o != t).toList(), 4).stream().limit(5).toList());
        return sb.append("</div>\n").toString();
    }

    static void field(StringBuilder sb, String label, String value) {
        if (!value.isBlank()) sb.append("<b>").append(label).append("</b>: ").append(value).append("<br />\n");
    }

    static String magnet(Torrent t) {
        return "magnet:?xt=urn:btih:" + hash(t) + "&dn=rutor.info&tr=udp://tracker.local:6969/announce";
    }

    /**
     * The digest covers "stub-" plus the id, not a bencoded info dictionary as a BitTorrent
     * infohash does, so the magnet link never matches the .torrent served at /download, whose
     * pieces field also holds twenty ASCII zeros rather than piece hashes.
     */
    static String hash(Torrent t) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(("stub-" + t.id).getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String slug(Torrent t) {
        String s = t.title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return s.isEmpty() ? "torrent_" + t.id : s;
    }

    static String page(String title, String body) {
        StringBuilder menu = new StringBuilder("<div id=\"menu\"><a href=\"/top\">Топ</a>");
        for (Cat c : cats) menu.append(" | <a href=\"/").append(c.key()).append("\">").append(esc(c.name())).append("</a>");
        return "<!DOCTYPE html>\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n<title>rutor.info :: "
                + esc(title) + "</title></head>\n<body>\n<div id=\"logo\"><a href=\"/\"><img src=\"/s/logo.png\" alt=\"logo\" /></a></div>\n"
                + menu + "</div>\n" + body + "<!-- bottom banner -->\n<div id=\"down\">stand-in site</div>\n</body></html>\n";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------- images ----------

    static byte[] image(String name, String ext) {
        String kind = name.replaceAll("_.*", "");
        int w, h;
        Color c;
        switch (kind) {
            case "poster" -> { w = 200; h = 290; c = new Color(40, 80, 170); }
            case "thumb" -> { w = 160; h = 90; c = new Color(40, 150, 70); }
            case "shot" -> { w = 640; h = 360; c = new Color(220, 130, 30); }
            case "d", "m", "c", "arrowup", "logo" -> { w = kind.equals("logo") ? 120 : 16; h = kind.equals("logo") ? 40 : 16; c = Color.GRAY; }
            default -> { return null; }
        }
        return images.computeIfAbsent(name + "." + ext, k -> {
            BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = bi.createGraphics();
            g.setColor(c);
            g.fillRect(0, 0, w, h);
            int shade = Math.floorMod(name.hashCode(), 96); // a lighter inner block, different per picture
            g.setColor(new Color(Math.min(255, c.getRed() + shade), Math.min(255, c.getGreen() + shade), Math.min(255, c.getBlue() + shade)));
            g.fillRect(w / 6, h / 6, w * 2 / 3, h * 2 / 3);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(bi, ext, out); } catch (IOException e) { throw new UncheckedIOException(e); }
            return out.toByteArray();
        });
    }

    // ---------- HTTP helpers ----------

    static int num(String[] s, int i) {
        try { return s.length > i ? Integer.parseInt(s[i]) : 0; } catch (NumberFormatException e) { return 0; }
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static void html(HttpExchange ex, int code, String title, String body) throws IOException {
        send(ex, code, "text/html; charset=utf-8", page(title, body).getBytes(StandardCharsets.UTF_8));
    }

    static void notFound(HttpExchange ex) throws IOException {
        html(ex, 404, "404", "<h1>404 Not Found</h1>\n");
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        String ae = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (ae != null && ae.contains("gzip") && !type.startsWith("image/")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) { gz.write(body); }
            body = out.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    // ---------- certificate ----------

    static SSLContext sslContext(Path dir) throws Exception {
        Path ks = dir.resolve("server.p12"), cer = dir.resolve("stub.cer"), trust = dir.resolve("truststore.jks");
        if (!Files.exists(ks)) {
            Files.deleteIfExists(trust);
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=config.example, O=Stub", "-ext", "SAN=dns:config.example,dns:rating.kinopoisk.ru",
                    "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
        }
        if (!Files.exists(trust)) {
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", ks.toString(), "-storepass", PASS, "-file", cer.toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cer.toString(), "-keystore", trust.toString(),
                    "-storetype", "JKS", "-storepass", PASS);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { store.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + String.join(" ", cmd) + "\n" + out);
    }
}
