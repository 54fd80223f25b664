/*
 * Serves the site's pages from a local HTTP server for the activity tests, shaped as a web proxy
 * would return them. before() binds a free port and installs a handler that extracts the site path
 * from each proxied query, logs it with its cookie and answers with page(path). choose() must run
 * after before(), because it writes that port into the app's server preference. page(), torrent(),
 * row() and link() build the markup and can also be called from tests, and waitFor() runs the main
 * looper while loads on other threads finish.
 */
package com.calsatix.rutorclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The site behind a web proxy, for the tests: answers /browse.php?u=http://rutor.info{path}&b=24
 * with pages in the site's markup, its links rewritten as the proxy does, and keeps a session
 * cookie; a rule, running for each test. Category pages have 15 rows on page 0, 2 on page 1 and none after;
 * torrent 2 has 40 comments, the others 2.
 */
class TestSite extends ExternalResource {
    /**
     * Decoded site paths in request order; CopyOnWriteArrayList because the server thread appends
     * while test code reads.
     */
    final List<String> paths = new CopyOnWriteArrayList<>();
    /**
     * Cookie header of each request, "" when absent, kept index-aligned with paths.
     */
    final List<String> cookies = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port, read back in choose.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/browse.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // Example: for the raw query "u=http%3A%2F%2Frutor.info%2Ftorrent%2F1%2Ft1&b=24" the
            // dots survive URL encoding, so indexOf finds "rutor.info", +10 skips its ten
            // characters, and decoding "%2Ftorrent%2F1%2Ft1" yields "/torrent/1/t1".
            String path = URLDecoder.decode(query.substring(query.indexOf("rutor.info") + 10, query.lastIndexOf("&b=24")), "UTF-8");
            if (path.startsWith("/torrent")) sleep(300); // as over a network: after the new screen's first frames
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            cookies.add(cookie == null ? "" : cookie);
            paths.add(path);
            // Only a request without cookies gets the session cookie; the tests check that later
            // requests send "s=session1" back.
            if (cookie == null) exchange.getResponseHeaders().add("Set-Cookie", "s=session1; path=/");
            byte[] body = page(path).getBytes(StandardCharsets.UTF_8);
            // Paths page() does not know give an empty body, answered as 404 with length -1, which
            // tells HttpExchange there is no body.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Saves the server entry as settings do once the user chooses it. */
    void choose(Context context) {
        // The JSON array holds the scheme, the host with the chosen port, and the "/browse.php?u="
        // prefix and "&b=24" suffix that the handler expects around the site URL.
        context.getSharedPreferences("rutcli", Context.MODE_PRIVATE).edit()
                .putInt("serverMethod", 0)
                .putString("serverLink", "[\"http://\",\"localhost:" + server.getAddress().getPort()
                        + "\",\"\",\"\",\"\",\"/browse.php?u=\",\"&b=24\",\"0\"]")
                .commit();
    }

    @Override
    protected void after() {
        // A delay of 0 stops the server at once, so each test gets a fresh server and port.
        server.stop(0);
    }

    String lastPath() {
        // Returns "" when no request has arrived.
        return paths.isEmpty() ? "" : paths.get(paths.size() - 1);
    }

    static String link(String path) {
        try {
            // "&amp;" is the HTML-escaped "&" inside an href; example: link("/kino") gives
            // "/browse.php?u=http%3A%2F%2Frutor.info%2Fkino&amp;b=24", which the client must
            // unwrap back to the rutor.info URL.
            return "/browse.php?u=" + URLEncoder.encode("http://rutor.info" + path, "UTF-8") + "&amp;b=24";
        } catch (IOException e) {
            // Java always supports UTF-8, so this is not expected; wrapping keeps the method free
            // of checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Example, row(1, "Top One", true): class "tum" since 1 is odd, date cell "11", download link,
     * magnet "magnet:?xt=urn:btih:HASH1&dn=t1", a comment count cell, "1.1 GB", 11 in green and 1
     * in red; the magnet href keeps a raw "&".
     */
    static String row(int id, String title, boolean comments) {
        return "<tr class=\"" + (id % 2 == 0 ? "gai" : "tum") + "\"><td>1" + id % 10 + "&nbsp;Дек&nbsp;26</td><td colspan=\"2\">"
                + "<a class=\"downgif\" href=\"" + link("/download/" + id) + "\"><img src=\"/d.gif\" /></a>"
                + "<a href=\"magnet:?xt=urn:btih:HASH" + id + "&dn=t" + id + "\"><img src=\"/m.gif\" /></a>"
                + "<a href=\"" + link("/torrent/" + id + "/t" + id) + "\">" + title + "</a></td>"
                + (comments ? "<td align=\"right\">3<img src=\"/c.gif\" alt=\"C\" /></td>" : "")
                + "<td align=\"right\">1." + id + "&nbsp;GB</td><td align=\"center\"><span class=\"green\"><img src=\"/s.gif\" />&nbsp;"
                + (10 + id) + "</span>&nbsp;<span class=\"red\">&nbsp;" + id + "</span></td></tr>\n";
    }

    private static String rows(int first, int count, String title) {
        String rows = "";
        // Rows with even ids get the comment cell; rows(100, 15, t) yields ids 100 to 114.
        for (int i = first; i < first + count; i++) rows += row(i, title + " " + i, i % 2 == 0);
        return rows;
    }

    private static String index(String content) {
        return "<html><body><div id=\"index\">" + content + "</div><!-- bottom banner --></body></html>";
    }

    static String page(String path) {
        // Example: "/browse/0/1/0/4" splits into "", "browse", "0", "1", "0", "4", so parts[2] is
        // the page and parts[3] gives the title "Cat1"; search paths take the title from parts[6].
        String[] parts = path.split("/");
        if (path.equals("/top")) {
            // Three headings and four rows; the two category headings link to category pages.
            return index("<h2>Топ торренты за последние 24 часа</h2><table>" + row(1, "Top One", true) + row(2, "Top Two", false) + "</table>"
                    + "<h2>Самые популярные торренты в категории <a href=\"" + link("/kino") + "\">Зарубежные фильмы</a></h2><table>" + row(3, "Film Three", false) + "</table>"
                    + "<h2>Самые популярные торренты в категории <a href=\"" + link("/games") + "\">Игры</a></h2><table>" + row(4, "Game Four", true) + "</table>");
        }
        if (parts[1].equals("browse") || parts[1].equals("search")) {
            int page = Integer.parseInt(parts[2]);
            String title = parts[1].equals("search") ? parts[6] : "Cat" + parts[3];
            // Page 0 gives 15 rows, page 1 gives 2, later pages an empty table, so the client can
            // reach the end of a list.
            return index("<table>" + (page == 0 ? rows(100, 15, title) : page == 1 ? rows(200, 2, title) : "") + "</table>");
        }
        // parts[2] is the torrent id, for example "1" for "/torrent/1/t1".
        if (parts[1].equals("torrent")) return torrent(parts[2]);
        return "";
    }

    static String torrent(String id) {
        // The two-comment block repeats 20 times for id "2", giving 40 comments, and once
        // otherwise; the rating, the "NEW" magnet link, two screenshots with thumbnails and
        // similar rows 7 and 8 are what ViewTorrentLinkTest checks.
        return "<div id=\"all\"><h1>Film " + id + " (2019) BDRip</h1><a href=\"magnet:?xt=urn:btih:NEW" + id + "\">m</a>"
                + "<table id=\"details\"><tr><td></td><td><img src=\"" + link("/img/poster" + id + ".png") + "\" /><br />"
                + "<b>Название</b>: Фильм " + id + "<br /><b>Оригинальное название</b>: Film " + id + "<br />"
                + "<b>Год выхода</b>: 2019<br /><b>Жанр</b>: <a href=\"" + link("/tag/1") + "\">драма</a>, <a href=\"" + link("/tag/2") + "\">комедия</a><br />"
                + "<b>Режиссер</b>: Иван Петров<br /><b>О фильме</b>: Рассказ о фильме <a href=\"" + link("/more") + "\">x</a><br />"
                + "<b>Скриншоты</b><br /><a href=\"" + link("/img/full1.png") + "\"><img src=\"" + link("/img/thumb1.png") + "\" /></a>"
                + "<a href=\"" + link("/img/full2.png") + "\"><img src=\"" + link("/img/thumb2.png") + "\" /></a>"
                + "</td></tr><tr><td class=\"header\">Оценка</td><td>7.5 из 10</td></tr>"
                + "<tr><td class=\"header\">Категория</td><td><a href=\"" + link("/kino") + "\">Зарубежные фильмы</a></td></tr>"
                + "<tr><td class=\"header\">Размер</td><td>2.25 GB</td></tr>"
                + "<tr><td class=\"header\">Добавлен</td><td>17-12-2026 10:00:00</td></tr></table>"
                + "<table>" + ("<tr class=\"c_h\"><td><b>reader1</b></td><td>18-12-2026 09:00</td></tr><tr><td colspan=\"2\" class=\"c_t\">Отличный фильм</td></tr>"
                + "<tr class=\"c_h\"><td><b>reader2</b></td><td>18-12-2026 11:00</td></tr><tr><td colspan=\"2\" class=\"c_t\">Спасибо</td></tr>").repeat(id.equals("2") ? 20 : 1) + "</table>"
                + "<table>" + row(7, "Similar Seven", true) + row(8, "Similar Eight", false) + "</table></div>";
    }

    /** Runs the main looper until done holds, the loads going on in their threads meanwhile. */
    static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of 10 ms, about five seconds plus looper time; it returns without
        // failing if done never holds, leaving the caller's assertions to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        // A last pass runs tasks posted by the load that made done true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers and lambdas need no checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
