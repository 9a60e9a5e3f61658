package tortanix.stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tortenor.ChessConstants;
import tortenor.ChessGame;
import tortenor.ChessMove;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the online game server, which is not available here. A plain HTTP server on this
 * machine that answers every URL tortanix.asyncclient.TortaNixUrlManager builds with the JSON the
 * response classes read. It pairs the players who ask, keeps each game's events, and plays every
 * move on the project's own engine (tortenor.ChessGame) to find mate, stalemate, insufficient
 * material, threefold repetition and the fifty-move rule and to write the game's PGN. Results and
 * reasons are spelled as PlayChessGameActivity's GameResult and GameEnd. All state is in memory.
 *
 * Start: GameServer [port (default 8765, the app's server_address)] [country code for all players],
 * e.g. mvn -q compile exec:java -Dexec.mainClass=tortanix.stubserver.GameServer -Dexec.arguments=8765,de
 * (not -Dexec.args: that would also replace the arguments of the build's aapt step).
 */
public class GameServer {

    public static final int DEFAULT_PORT = 8765;
    /** gamecommunication answers an empty list after this, within the client's 8 s timeout. */
    private static final long POLL_HOLD_MS = 4000;
    /** A pairing request is held this long, below the client's 120 s, then told no one came. */
    private static final long PAIRING_HOLD_MS = 110000;
    /** A move wait is dropped after this; the client has asked again long before. */
    private static final long MOVE_HOLD_MS = 30000;
    private static final long ADD_TIME_MS = 60000;
    private static final String[] CONTROLS = {"play15m", "play5m", "play1m"};
    private static final long[] CONTROL_SECONDS = {900, 300, 60};

    private final Gson gson = new Gson();
    private final String countryCode;
    /** loginLocationId to player name */
    private final Map<String, String> players = new HashMap<>();
    private final List<Seeker> seekers = new ArrayList<>();
    private final Map<String, Game> games = new HashMap<>();
    private HttpServer http;
    private volatile boolean running;

    public GameServer(String countryCode) {
        this.countryCode = countryCode;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        GameServer server = new GameServer(args.length > 1 ? args[1] : "xx");
        server.start(port);
        System.out.println("Stand-in game server listening on localhost:" + server.getPort());
    }

    /** Listens on localhost; port 0 takes a free one. Games survive a stop and a new start. */
    public synchronized void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        running = true;
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Refuses connections until the next start; held requests are dropped. */
    public void stop() {
        synchronized (this) {
            running = false;
            notifyAll();
        }
        http.stop(0);
    }

    private static class Seeker {
        final String name, location;
        final boolean[] controls = new boolean[CONTROLS.length];
        Game game;
        String error;

        Seeker(String name, String location) {
            this.name = name;
            this.location = location;
        }
    }

    private static class Side {
        final String name, location;
        final ChessConstants.Color color;
        long time;
        boolean ready;

        Side(String name, String location, ChessConstants.Color color, long time) {
            this.name = name;
            this.location = location;
            this.color = color;
            this.time = time;
        }

        String colorName() {
            return color == ChessConstants.Color.WHITE ? "white" : "black";
        }
    }

    private static class Event {
        final long id;
        final Side to;
        final Map<String, Object> data;

        Event(long id, Side to, Map<String, Object> data) {
            this.id = id;
            this.to = to;
            this.data = data;
        }
    }

    private static class Game {
        final String id = UUID.randomUUID().toString();
        final long time;
        final Side white, black;
        final ChessGame board = new ChessGame(ChessGame.NORMAL_CHESS_STARTING_POSITION);
        final List<String> moves = new ArrayList<>();
        final List<String> pgnMoves = new ArrayList<>();
        final List<Event> events = new ArrayList<>();
        Side lastMover, drawOffer, timeOffer;
        String result, end;
        boolean endedByMove, started;

        Game(Seeker first, Seeker second, long time) {
            this.time = time;
            white = new Side(first.name, first.location, ChessConstants.Color.WHITE, time);
            black = new Side(second.name, second.location, ChessConstants.Color.BLACK, time);
        }

        Side opponent(Side side) {
            return side == white ? black : white;
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> error(String message) {
        return map("error", message);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            String path = exchange.getRequestURI().getPath();
            Object answer;
            try {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), q);
            } catch (RuntimeException e) {
                answer = error("Bad request: " + e);
            }
            if (answer == null) {
                return;
            }
            boolean text = answer instanceof String;
            byte[] body = (text ? (String) answer : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    (text ? "text/plain" : "application/json") + "; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            // the client has gone away, or the request was malformed: nothing more to say
        } finally {
            exchange.close();
        }
    }

    private synchronized Object answer(String action, Map<String, String> q) throws Exception {
        switch (action) {
            case "ping":
                return map("clientTime", Long.parseLong(q.get("clientTime")));
            case "unregisteredPlayerOnline": {
                String id = UUID.randomUUID().toString();
                players.put(id, q.get("name"));
                return map("loginLocationId", id);
            }
            case "startunregisteredplayergame":
                return startGame(q);
            case "unregisteredPlayerGameRequestCancel":
                if (!players.containsKey(q.get("locationId"))) {
                    return error("Unknown player");
                }
                withdraw(q.get("locationId"), "Game request cancelled");
                return map();
            case "exportPgn": {
                Game game = games.get(q.get("gameId"));
                return game == null ? error("Unknown game") : pgn(game);
            }
            default:
        }
        Game game = games.get(q.get("gameId"));
        if (game == null) {
            return "gamecommunication".equals(action) ? List.of(error("Unknown game")) : error("Unknown game");
        }
        String location = q.get("locationId");
        Side me = location == null ? null : location.equals(game.white.location) ? game.white
                : location.equals(game.black.location) ? game.black : null;
        if (me == null || !me.name.equals(q.get("playerName"))) {
            return "gamecommunication".equals(action) ? List.of(error("Unknown player")) : error("Unknown player");
        }
        Side opponent = game.opponent(me);
        switch (action) {
            case "gamecommunication":
                return events(game, me, Long.parseLong(q.get("lastReceived")));
            case "playerready":
                me.ready = true;
                if (opponent.ready && !game.started) {
                    game.started = true;
                    event(game, null, map("type", "gameStarted"));
                }
                return map("gameId", game.id);
            case "makeMoveNoWait":
                return move(game, me, q.get("move"), Long.parseLong(q.get("clientTime")));
            case "waitmove":
            case "waitfirstmove":
                return waitMove(game, me);
            case "getServerTime":
                return map("myServerTime", me.time, "opponentServerTime", opponent.time);
            default:
        }
        if (game.result != null) {
            return error("Game is over");
        }
        switch (action) {
            case "playerOffersDraw":
                game.drawOffer = me;
                event(game, opponent, map("type", "drawOffer"));
                break;
            case "acceptDraw":
            case "rejectDraw":
                if (game.drawOffer != opponent) {
                    return error("No draw offer");
                }
                game.drawOffer = null;
                if (action.equals("acceptDraw")) {
                    end(game, "DRAW", "DRAW_OFFER");
                } else {
                    event(game, null, map("type", opponent.colorName() + "DrawOfferRejected"));
                }
                break;
            case "playerOffersAddTime":
                game.timeOffer = me;
                event(game, opponent, map("type", "addTimeOffer"));
                break;
            case "playerAcceptsAddTime":
            case "playerRejectsAddTime":
                if (game.timeOffer != opponent) {
                    return error("No add time offer");
                }
                game.timeOffer = null;
                if (action.equals("playerAcceptsAddTime")) {
                    me.time += ADD_TIME_MS / 1000;
                    opponent.time += ADD_TIME_MS / 1000;
                    event(game, null, map("type", "timeIncrease", "timeIncrease", ADD_TIME_MS));
                } else {
                    event(game, null, map("type", opponent.colorName() + "AddTimeRejected"));
                }
                break;
            case "resign":
                end(game, opponent == game.white ? "WHITE_WON" : "BLACK_WON", "RESIGN");
                break;
            case "cancelGame":
                end(game, "CANCELED", "CANCELLED");
                break;
            default:
                return error("Unknown request " + action);
        }
        return map("gameId", game.id);
    }

    private Object startGame(Map<String, String> q) throws InterruptedException {
        String location = q.get("locationId");
        if (!players.containsKey(location)) {
            return error("Unknown player");
        }
        withdraw(location, "Superseded by a new game request");
        Seeker me = new Seeker(q.get("playerName"), location);
        for (int i = 0; i < CONTROLS.length; i++) {
            me.controls[i] = Boolean.parseBoolean(q.get(CONTROLS[i]));
        }
        for (Seeker other : seekers) {
            for (int i = 0; i < CONTROLS.length; i++) {
                if (me.controls[i] && other.controls[i]) {
                    // the one who waited plays white
                    Game game = new Game(other, me, CONTROL_SECONDS[i]);
                    games.put(game.id, game);
                    seekers.remove(other);
                    other.game = game;
                    notifyAll();
                    return startedAnswer(game, false);
                }
            }
        }
        seekers.add(me);
        long deadline = System.currentTimeMillis() + PAIRING_HOLD_MS;
        while (me.game == null && me.error == null && running && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        seekers.remove(me);
        if (me.game != null) {
            return startedAnswer(me.game, true);
        }
        return me.error != null ? error(me.error) : running ? error("No opponent found") : null;
    }

    private void withdraw(String location, String reason) {
        for (Iterator<Seeker> it = seekers.iterator(); it.hasNext(); ) {
            Seeker s = it.next();
            if (s.location.equals(location)) {
                s.error = reason;
                it.remove();
                notifyAll();
            }
        }
    }

    private Map<String, Object> startedAnswer(Game game, boolean white) {
        return map("gameId", game.id, "white", game.white.name, "whiteCountryCode", countryCode,
                "black", game.black.name, "blackCountryCode", countryCode, "time", game.time,
                "playWhite", white, "loginLocationId", (white ? game.white : game.black).location);
    }

    /** to == null sends the event to both players. */
    private void event(Game game, Side to, Map<String, Object> data) {
        game.events.add(new Event(game.events.size() + 1, to, data));
        notifyAll();
    }

    private Object events(Game game, Side me, long lastReceived) throws InterruptedException {
        long deadline = System.currentTimeMillis() + POLL_HOLD_MS;
        List<Map<String, Object>> list = new ArrayList<>();
        while (running) {
            for (Event e : game.events) {
                if (e.id > lastReceived && (e.to == null || e.to == me)) {
                    list.add(map("id", e.id, "data", e.data));
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (!list.isEmpty() || left <= 0) {
                return list;
            }
            wait(left);
        }
        return null;
    }

    private void end(Game game, String result, String reason) {
        game.result = result;
        game.end = reason;
        String type = result.equals("WHITE_WON") ? "whiteWon" : result.equals("BLACK_WON") ? "blackWon"
                : result.equals("DRAW") ? "draw" : "gameCancelled";
        event(game, null, map("type", type, "result", reason));
    }

    private Object move(Game game, Side me, String lan, long clientTime) {
        if (game.lastMover == me && lan.equals(game.moves.get(game.moves.size() - 1))) {
            // the same move sent again (a retry or a restored connection): already recorded
            return map("game", game.id, "gameResult", game.endedByMove ? game.result : null,
                    "gameEnd", game.endedByMove ? game.end : null);
        }
        if (game.result != null) {
            return error("Game is over");
        }
        if (game.board.getTurn() != me.color) {
            return error("Not your turn");
        }
        ChessMove move;
        try {
            move = new ChessMove(lan, me.color, ChessConstants.MoveFormat.LAN);
            game.board.makeMove(move);
        } catch (RuntimeException e) {
            return error("Illegal move " + lan);
        }
        game.moves.add(lan);
        game.pgnMoves.add(move.getPgn().split(" ")[0]);
        game.lastMover = me;
        me.time = clientTime;
        if (game.board.isEnded()) {
            game.endedByMove = true;
            ChessConstants.GameResultDetails details = game.board.getDetails();
            end(game, game.board.getResult().name(),
                    details == ChessConstants.GameResultDetails.CHECKMATE ? "MATE" : details.name());
            return map("game", game.id, "gameResult", game.result, "gameEnd", game.end);
        }
        notifyAll();
        return map("game", game.id);
    }

    /** Held until the opponent has moved (it is my turn after a move of theirs) or the game ended. */
    private Object waitMove(Game game, Side me) throws InterruptedException {
        long deadline = System.currentTimeMillis() + MOVE_HOLD_MS;
        Side opponent = game.opponent(me);
        while (running && System.currentTimeMillis() < deadline) {
            String last = game.lastMover == opponent ? game.moves.get(game.moves.size() - 1) : null;
            if (game.result != null) {
                return map("game", game.id, "move", game.endedByMove ? last : null, "time", opponent.time,
                        "gameResult", game.result, "gameEnd", game.end);
            }
            if (last != null) {
                return map("game", game.id, "move", last, "time", opponent.time);
            }
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return null;
    }

    private String pgn(Game game) {
        String result = "WHITE_WON".equals(game.result) ? "1-0" : "BLACK_WON".equals(game.result) ? "0-1"
                : "DRAW".equals(game.result) ? "1/2-1/2" : "*";
        StringBuilder sb = new StringBuilder();
        sb.append("[Event \"Online game\"]\n[White \"").append(game.white.name).append("\"]\n[Black \"")
                .append(game.black.name).append("\"]\n[Result \"").append(result).append("\"]\n\n");
        for (int i = 0; i < game.pgnMoves.size(); i++) {
            if (i % 2 == 0) {
                sb.append(i / 2 + 1).append(". ");
            }
            sb.append(game.pgnMoves.get(i)).append(' ');
        }
        return sb.append(result).append('\n').toString();
    }
}
