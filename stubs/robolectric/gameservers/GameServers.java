/*
 * Stand-in for the game's servers (not part of this project), on one local HTTP port:
 * - the ratings server (MyLeaderBoard, RankManager): scores per leaderboard in memory, ranked by
 *   score, highest first;
 * - the promo host (PromoHelper): the promo text, URL and text on two lines, CRLF.
 * Runs in-process for tests and the starts, or by itself (README): main([port]).
 */
package gameservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServers {
    private static final Pattern ALL = Pattern.compile("/leaders/all/leaderboard=(-?\\d+)/user=([^/]*)/");
    private static final Pattern SCORE = Pattern.compile("/leaders/score/leaderboard=(-?\\d+)/user=([^/]*)/");
    private static final Pattern RANKS = Pattern.compile("/leaders/rank/get/(\\d+)");
    /** Score bands of rank table 1: {index, min, max}. */
    private static final int[][] RANK_TABLE_1 = {
            {1, 0, 999}, {2, 1000, 1199}, {3, 1200, 1399}, {4, 1400, 1599}, {5, 1600, 1999}, {6, 2000, 1000000}};

    /** Per leaderboard, the players by google_api, in the order they first sent a score. */
    private final Map<Integer, Map<String, JSONObject>> boards = new HashMap<>();
    private volatile String promoText = "market://details?id=com.galsatix.mahjong2.free\r\nMahjong 2";
    private volatile boolean failing;
    private HttpServer server;
    private static GameServers local;

    /** The servers of this process, started on a free port at first use; the app's settings point at them. */
    public static synchronized GameServers local() throws IOException {
        if (local == null) {
            local = new GameServers();
            local.start(0);
            System.setProperty("ratings.root_url", local.rootUrl());
            System.setProperty("promo.url", local.promoUrl());
        }
        return local;
    }

    public static void main(String[] args) throws Exception {
        GameServers servers = new GameServers();
        servers.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ratings root: " + servers.rootUrl() + ", promo: " + servers.promoUrl());
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public String promoUrl() {
        return rootUrl() + "promo/mahjong3_google_menuitem.txt";
    }

    public void setPromoText(String promoText) {
        this.promoText = promoText;
    }

    /** While failing, every request is answered 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    public synchronized void clear() {
        boards.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher m;
        try {
            if (failing) {
                send(exchange, 500, "");
            } else if (method.equals("GET") && path.startsWith("/promo/")) {
                send(exchange, 200, promoText);
            } else if (method.equals("GET") && (m = ALL.matcher(path)).matches()) {
                send(exchange, 200, leaders(Integer.parseInt(m.group(1)), m.group(2)).toString());
            } else if (method.equals("GET") && (m = SCORE.matcher(path)).matches()) {
                JSONObject card = card(Integer.parseInt(m.group(1)), m.group(2));
                send(exchange, card == null ? 404 : 200, card == null ? "" : card.toString());
            } else if (method.equals("POST") && path.equals("/leaders/score/set/")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                setScore(new JSONObject(body));
                send(exchange, 201, "");
            } else if (method.equals("GET") && (m = RANKS.matcher(path)).matches()) {
                JSONArray ranks = ranks(Integer.parseInt(m.group(1)));
                send(exchange, ranks == null ? 404 : 200, ranks == null ? "" : ranks.toString());
            } else {
                send(exchange, 404, "");
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private synchronized void setScore(JSONObject request) throws JSONException {
        JSONObject player = new JSONObject();
        player.put("google_api", request.getString("google_api"));
        player.put("name", request.getString("name"));
        player.put("score", request.getInt("score"));
        boards.computeIfAbsent(request.getInt("leaderboard"), id -> new LinkedHashMap<>())
                .put(request.getString("google_api"), player);
    }

    /** The board's cards with their places, best score first. */
    private List<JSONObject> ranked(int leaderboard) throws JSONException {
        List<JSONObject> players = new ArrayList<>(boards.getOrDefault(leaderboard, new LinkedHashMap<>()).values());
        players.sort(Comparator.comparingInt((JSONObject p) -> p.optInt("score")).reversed());
        List<JSONObject> cards = new ArrayList<>();
        for (int i = 0; i < players.size(); i++) {
            cards.add(new JSONObject(players.get(i).toString()).put("place", i + 1));
        }
        return cards;
    }

    private static int indexOf(List<JSONObject> cards, String googleApi) {
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).optString("google_api").equals(googleApi)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized JSONObject card(int leaderboard, String googleApi) throws JSONException {
        List<JSONObject> cards = ranked(leaderboard);
        int i = indexOf(cards, googleApi);
        return i < 0 ? null : cards.get(i);
    }

    /**
     * The top five, then the one above the player, the player and the one below, where they exist; a
     * player not on the board gets the top five alone.
     */
    private synchronized JSONArray leaders(int leaderboard, String googleApi) throws JSONException {
        List<JSONObject> cards = ranked(leaderboard);
        int i = indexOf(cards, googleApi);
        JSONArray result = new JSONArray();
        for (int top = 0; top < Math.min(5, cards.size()); top++) {
            result.put(cards.get(top));
        }
        for (int near = Math.max(0, i - 1); i >= 0 && near <= Math.min(cards.size() - 1, i + 1); near++) {
            result.put(cards.get(near));
        }
        return result;
    }

    private static JSONArray ranks(int table) throws JSONException {
        if (table != 1) {
            return null;
        }
        JSONArray ranks = new JSONArray();
        for (int[] band : RANK_TABLE_1) {
            ranks.put(new JSONObject().put("index", band[0]).put("min", band[1]).put("max", band[2]));
        }
        return ranks;
    }
}
