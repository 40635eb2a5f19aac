// Stand-in for the guide CMS server (cms.guide.example): serves catalog, blogs, notifications, markers, guide packages, redeem codes, users and games from its data folder.
// Run: java stubs/cms/CmsServer.java [port] [dataDir]   (defaults 18080 and stubs/cms/data)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves HTTP on the loopback address. handle passes each exchange to route, which picks an
 * endpoint from the first two path segments and builds a Reply; any exception thrown there becomes
 * a plain-text 500. Catalog, blog, marker and package requests are answered by zipping folders
 * under the data path, and revisions, scores and game settings are read from properties files each
 * time they are needed. Registered users, redeemed tours and game teams live only in the static
 * maps and list, so they start empty at each launch and are shared by all requests. Joining a
 * game, reporting treasure and finishing answer with small plist documents, while login pages and
 * scoreboards answer with HTML.
 */
public class CmsServer {
    static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8",
            TEXT = "text/plain; charset=utf-8", XML = "text/xml; charset=utf-8";
    static Path data;
    // name + "\n" + e-mail -> user id
    static final Map<String, String> users = new HashMap<>();
    // user id -> redeemed code -> tour JSON
    static final Map<String, Map<String, String>> userTours = new HashMap<>();
    static final List<Team> teams = new ArrayList<>();
    static int nextUserId = 1001, nextPlayerId = 1;

    static class Team {
        String id, name, game, token;
        int players, score;
        boolean finished;
        final Set<String> found = new HashSet<>();
    }

    record Reply(int code, String type, byte[] body, String location) {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        data = Paths.get(args.length > 1 ? args[1] : "stubs/cms/data");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", CmsServer::handle);
        server.start();
        System.out.println("CMS stand-in listening on http://127.0.0.1:" + port + " with data " + data.toAbsolutePath());
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = route(ex);
        } catch (Exception e) {
            r = text(500, e.toString());
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.code() + " (" + r.body().length + " bytes)");
        if (r.location() != null) {
            ex.getResponseHeaders().set("Location", r.location());
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        ex.getResponseBody().write(r.body());
        ex.close();
    }

    static Reply route(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String endpoint = p.length > 1 ? p[0] + "/" + p[1] : p[0];
        switch (endpoint) {
            case "downloader/get_catalog_revision":
                return text(200, props("revisions.properties").getProperty("catalog"));
            case "store/get_catalog_for_app":
                return zip(data.resolve("catalog"), "");
            case "store/get_user_tours":
                return json("{\"data\":[" + userTours.getOrDefault(q.get("user_id"), Map.of()).entrySet().stream()
                        .map(e -> e.getValue().substring(0, e.getValue().lastIndexOf('}'))
                                + ",\"voucher_code\":\"" + e.getKey() + "\"}")
                        .collect(Collectors.joining(",")) + "]}");
            case "blogs/blog_revision":
            case "blogs/get_blog_revision_new": {
                String revision = props("revisions.properties").getProperty("blog." + blogId(p));
                return revision == null ? text(404, "unknown blog") : text(200, revision);
            }
            case "blogs/get_blog_archive":
            case "blogs/get_blog_archive_new": {
                String folder = "0".equals(blogId(p)) ? "blog" : "blogs_" + blogId(p);
                return zip(sub("blogs", folder), folder + "/");
            }
            case "store/get_app_notification":
                return file(data.resolve("notifications.json"), JSON);
            case "store/get_tour_image":
                return file(data.resolve("tour.png"), "image/png");
            case "store/redeem_code":
                return redeem(q.getOrDefault("code", "").trim().toUpperCase(Locale.ROOT), q.get("user_id"));
            case "markers/get_markers":
                return zip(data.resolve("markers"), "");
            case "store/get_tour_package":
                return p.length > 4 ? zip(sub("packages", p[3], p[4]), "") : text(404, "not found");
            case "game/login_or_register": {
                String name = q.getOrDefault("name", "");
                return name.isBlank() ? text(400, "name required") : text(200, register(name, q.getOrDefault("email", "")));
            }
            case "game/login":
                return loginPage(q.getOrDefault("lang", "en"));
            case "game/do_login": {
                String name = q.getOrDefault("name", ""), email = q.getOrDefault("email", "").trim();
                if (name.isBlank()) {
                    return new Reply(400, HTML, page("Login", "<p>Please enter a name.</p>"), null);
                }
                return new Reply(302, HTML, new byte[0], "http://" + ex.getRequestHeaders().getFirst("Host")
                        + "/game/login_result/?user_id=" + register(name, email) + "&email=" + enc(email) + "&human_guide=0");
            }
            case "game/login_result":
                return new Reply(200, HTML, page("Login", "<p>You are logged in.</p>"), null);
            case "game/join_game":
                return joinGame(q);
            case "game/treasure_found": {
                Team t = team(q.get("game_token"));
                if (t == null) {
                    return plist("status", str("INVALID_CODE"));
                }
                String treasure = q.getOrDefault("treasure_id", "");
                if ("1".equals(q.get("correct_team")) && t.found.add(treasure)) {
                    t.score += Integer.parseInt(props("games.properties").getProperty(t.game + ".treasure." + treasure, "0"));
                }
                return plist("status", str("SUCCESS"), "team_score", integer(t.score));
            }
            case "game/team_finished": {
                Team t = team(q.get("game_token"));
                if (t == null) {
                    return plist("status", str("INVALID_CODE"));
                }
                t.finished = true;
                return plist("status", str("SUCCESS"));
            }
            case "game/scoreboard":
            case "game/scoreboard_share":
                return scoreboard(q.getOrDefault("code", ""), q.getOrDefault("team", ""), p[1].endsWith("share"));
            case "game/server_time":
                return text(200, String.valueOf(System.currentTimeMillis()));
            default:
                return text(404, "not found");
        }
    }

    static String blogId(String[] p) {
        return p[1].endsWith("_new") && p.length > 2 ? p[2] : "0";
    }

    static String register(String name, String email) {
        return users.computeIfAbsent(name.trim() + "\n" + email.trim().toLowerCase(Locale.ROOT), k -> String.valueOf(nextUserId++));
    }

    static Reply redeem(String code, String userId) throws IOException {
        Path file = sub("redeem", code + ".json");
        if (file == null || !Files.isRegularFile(file)) {
            return text(404, "unknown code");
        }
        String tour = Files.readString(file).trim();
        if (userId != null && !userId.isBlank()) {
            userTours.computeIfAbsent(userId, k -> new LinkedHashMap<>()).put(code, tour);
        }
        return json("{\"data\":[" + tour + "]}");
    }

    static Reply joinGame(Map<String, String> q) throws IOException {
        Properties games = props("games.properties");
        String game = q.getOrDefault("game_id", ""), name = q.getOrDefault("name", "").trim(), given = q.getOrDefault("code", "").trim();
        String code = games.getProperty(game + ".invitation_code");
        if (code == null || name.isEmpty() || !(given.isEmpty() || given.equalsIgnoreCase(code))) {
            return plist("status", str("INVALID_CODE"));
        }
        // auto_team=1: join an open team of this game with fewer than search_team_amount players, else found a new team
        String amount = q.getOrDefault("search_team_amount", "");
        int size = amount.matches("\\d+") ? Integer.parseInt(amount) : 0;
        Team team = !"1".equals(q.get("auto_team")) ? null : teams.stream()
                .filter(t -> t.game.equals(game) && !t.finished && t.players < size).findFirst().orElse(null);
        if (team == null) {
            team = new Team();
            team.id = String.valueOf(teams.size() + 1);
            team.name = name;
            team.game = game;
            team.token = "game" + game + "-team" + team.id;
            teams.add(team);
        }
        team.players++;
        return plist("status", str("SUCCESS"), "player_id", integer(nextPlayerId++), "team_id", str(team.id),
                "team_name", str(team.name), "game_token", str(team.token), "invitation_code", str(code),
                "game_instance_id", integer(Integer.parseInt(games.getProperty(game + ".game_instance_id"))),
                "game_revision", integer(Integer.parseInt(games.getProperty(game + ".game_revision"))),
                "is_test", Boolean.parseBoolean(games.getProperty(game + ".is_test")) ? "<true/>" : "<false/>",
                "game_status", str(games.getProperty(game + ".game_status")));
    }

    static Team team(String token) {
        return teams.stream().filter(t -> t.token.equals(token)).findFirst().orElse(null);
    }

    static Reply scoreboard(String code, String teamId, boolean share) throws IOException {
        Properties games = props("games.properties");
        String game = games.stringPropertyNames().stream()
                .filter(k -> k.endsWith(".invitation_code") && games.getProperty(k).equalsIgnoreCase(code))
                .map(k -> k.substring(0, k.indexOf('.'))).findFirst().orElse(null);
        if (game == null) {
            return text(404, "unknown game");
        }
        StringBuilder rows = new StringBuilder("<table><tr><th>#</th><th>Team</th><th>Score</th></tr>");
        List<Team> ranked = teams.stream().filter(t -> t.game.equals(game))
                .sorted(Comparator.comparingInt((Team t) -> -t.score)).collect(Collectors.toList());
        for (int i = 0; i < ranked.size(); i++) {
            Team t = ranked.get(i);
            String cells = "<td>" + (i + 1) + "</td><td>" + esc(t.name) + "</td><td>" + t.score + "</td>";
            rows.append(t.id.equals(teamId) ? "<tr class=\"mine\" style=\"font-weight:bold\">" : "<tr>").append(cells).append("</tr>");
        }
        String title = esc(games.getProperty(game + ".title", "Game")) + (share ? " - shared scoreboard" : " - scoreboard");
        return new Reply(200, HTML, page(title, rows.append("</table>").toString()), null);
    }

    static Reply loginPage(String lang) {
        boolean nl = "nl".equals(lang);
        String form = "<form action=\"/game/do_login\" method=\"get\">"
                + "<p><label>" + (nl ? "Naam" : "Name") + " <input name=\"name\"></label></p>"
                + "<p><label>E-mail <input name=\"email\" type=\"email\"></label></p>"
                + "<p><button type=\"submit\">" + (nl ? "Inloggen" : "Log in") + "</button></p></form>";
        return new Reply(200, HTML, page(nl ? "Inloggen" : "Log in", form), null);
    }

    static byte[] page(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    static Reply plist(String... keysAndValues) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            sb.append("<key>").append(keysAndValues[i]).append("</key>").append(keysAndValues[i + 1]);
        }
        return new Reply(200, XML, sb.append("</dict></plist>").toString().getBytes(StandardCharsets.UTF_8), null);
    }

    static String str(String s) {
        return "<string>" + esc(s) + "</string>";
    }

    static String integer(int i) {
        return "<integer>" + i + "</integer>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Reply zip(Path dir, String prefix) throws IOException {
        if (dir == null || !Files.isDirectory(dir)) {
            return text(404, "not found");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> files = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                String rel = dir.relativize(f).toString().replace('\\', '/');
                if (Files.isDirectory(f)) {
                    String name = prefix + rel + (rel.isEmpty() ? "" : "/");
                    if (!name.isEmpty()) {
                        zip.putNextEntry(new ZipEntry(name));
                        zip.closeEntry();
                    }
                } else {
                    zip.putNextEntry(new ZipEntry(prefix + rel));
                    Files.copy(f, zip);
                    zip.closeEntry();
                }
            }
        }
        return new Reply(200, "application/zip", out.toByteArray(), null);
    }

    // a path below the data folder built from request values, or null when a value is not a plain name
    static Path sub(String... parts) {
        Path p = data;
        for (String part : parts) {
            if (!part.matches("[\\w.-]+") || part.startsWith(".")) {
                return null;
            }
            p = p.resolve(part);
        }
        return p;
    }

    static Reply file(Path f, String type) throws IOException {
        return Files.isRegularFile(f) ? new Reply(200, type, Files.readAllBytes(f), null) : text(404, "not found");
    }

    static Properties props(String name) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(data.resolve(name))) {
            p.load(r);
        }
        return p;
    }

    static Reply text(int code, String s) {
        return new Reply(code, TEXT, s.getBytes(StandardCharsets.UTF_8), null);
    }

    static Reply json(String s) {
        return new Reply(200, JSON, s.getBytes(StandardCharsets.UTF_8), null);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int i = part.indexOf('=');
                if (!part.isEmpty()) {
                    q.putIfAbsent(dec(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : dec(part.substring(i + 1)));
                }
            }
        }
        return q;
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
