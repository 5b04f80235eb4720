package stubs.ami;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Asterisk's manager interface (AMI), for tests and tries: a small TCP server that
 * speaks the manager protocol the dialer uses. No PBX runs behind it; it keeps its own channels
 * and queues and answers from them.
 * <p>
 * Framing: the banner line {@value #BANNER} on connect, CRLF lines, and every reply (with its list
 * events) or event written in one piece. Actions answered: Login, Logoff, Filter, Originate
 * (Async: 1 and sync), Status, QueueStatus, GetVar, SetVar, QueueLog, Hangup; anything else gets
 * {@code Response: Error}. Events go to every logged-in client that did not log in with
 * {@code Events: off}.
 * <p>
 * Call outcome rule, on the dialled number = last {@code /}-part of the Originate's Channel,
 * cut at {@code @} (so {@code SIP/trunk/5552} dials {@code 5552}):
 * <ul>
 * <li>ends in 2: busy. After the ring time: Hangup Cause 17, OriginateResponse Failure Reason 5;</li>
 * <li>ends in 3: no answer. After the ring time: Hangup Cause 19, OriginateResponse Failure Reason 3;</li>
 * <li>else answered. After the ring time: Newstate Up, OriginateResponse Success Reason 4; after
 * the talk time: Hangup Cause 16.</li>
 * </ul>
 * Every call starts with Newchannel (Down) and Newstate (Ringing). A sync Originate gets its reply
 * when the ring time ends instead of an OriginateResponse: Success if answered, else Error.
 * The channel is named {@code <tech>/<peer>-<8 hex>} from the dial string's first two parts; its
 * {@code Variable: k=v} lines are the values GetVar answers. Ring time 1 s, talk time 2 s by
 * default ({@link #setTimes}).
 * <p>
 * Command line: {@code java -cp stubs/target/classes stubs.ami.AmiStandIn [port [login secret]]
 * [queue=member,member ...]}, port 5038, login and secret {@code wombat} by default.
 */
public class AmiStandIn {

    public static final String BANNER = "Asterisk Call Manager/5.0.1";
    static final String EOL = "\r\n";

    private final String login;
    private final String secret;
    private volatile long ringMs = 1000;
    private volatile long talkMs = 2000;
    private ServerSocket server;
    private Thread acceptor;
    private ScheduledExecutorService timer;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final Map<String, Chan> channels = new LinkedHashMap<>();
    private final Map<String, List<String>> queues = new LinkedHashMap<>();
    private final Map<String, String> globals = new HashMap<>();
    private int seq;

    /** A live channel placed by an Originate. */
    static class Chan {
        String name, uid, aid, dial, exten, context;
        int state;
        int outcome; // 0 answered, 17 busy, 19 no answer (the Hangup cause)
        boolean answered;
        Client syncClient; // set for a sync Originate, which is answered after the ring time
        final Map<String, String> vars = new HashMap<>();
        ScheduledFuture<?> next;
    }

    public AmiStandIn() {
        this("wombat", "wombat");
    }

    public AmiStandIn(String login, String secret) {
        this.login = login;
        this.secret = secret;
    }

    public static void main(String[] args) throws Exception {
        List<String> pos = new ArrayList<>();
        for (String a : args) {
            if (!a.contains("=")) pos.add(a);
        }
        AmiStandIn ami = pos.size() >= 3 ? new AmiStandIn(pos.get(1), pos.get(2)) : new AmiStandIn();
        for (String a : args) {
            int i = a.indexOf('=');
            if (i > 0) ami.addQueue(a.substring(0, i), a.substring(i + 1).isEmpty() ? new String[0] : a.substring(i + 1).split(","));
        }
        int port = ami.start(pos.isEmpty() ? 5038 : Integer.parseInt(pos.get(0)));
        System.out.println("AMI stand-in listening on port " + port + ", login " + ami.login + ", queues " + ami.queues);
        ami.acceptor.join();
    }

    /** Starts listening; port 0 picks a free port. Returns the port bound. */
    public synchronized int start(int port) throws IOException {
        server = new ServerSocket(port);
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ami-standin-timer");
            t.setDaemon(true);
            return t;
        });
        acceptor = new Thread(this::acceptLoop, "ami-standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Closes the listening socket and all clients, and forgets live channels. */
    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        dropClients();
        timer.shutdownNow();
        synchronized (this) {
            channels.clear();
        }
    }

    /** Closes every client connection; the server keeps listening and channels live on. */
    public void dropClients() {
        for (Client c : clients) {
            c.close();
        }
    }

    /** Adds (or replaces) a queue whose members (Location/StateInterface) are idle and not paused. */
    public synchronized void addQueue(String queue, String... members) {
        queues.put(queue, List.of(members));
    }

    /** Sets the ring time (till answer/busy/no answer) and talk time (answer till hangup). */
    public void setTimes(long ringMs, long talkMs) {
        this.ringMs = ringMs;
        this.talkMs = talkMs;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Client c = new Client(server.accept());
                clients.add(c);
                Thread t = new Thread(c, "ami-standin-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    /** One manager session. */
    class Client implements Runnable {
        final Socket sock;
        final OutputStream out;
        volatile boolean loggedIn;
        volatile boolean events = true;

        Client(Socket sock) throws IOException {
            this.sock = sock;
            this.out = sock.getOutputStream();
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8))) {
                send(BANNER + EOL);
                Map<String, String> p = new HashMap<>();
                List<String> vars = new ArrayList<>();
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isEmpty()) {
                        if (!p.isEmpty()) {
                            handle(this, p, vars);
                        }
                        p = new HashMap<>();
                        vars = new ArrayList<>();
                        continue;
                    }
                    int i = line.indexOf(':');
                    if (i < 0) continue;
                    String k = line.substring(0, i).trim().toLowerCase(), v = line.substring(i + 1).trim();
                    if (k.equals("variable")) vars.add(v);
                    p.put(k, v);
                }
            } catch (IOException e) {
                // client gone
            } finally {
                close();
            }
        }

        synchronized void send(CharSequence s) {
            try {
                out.write(s.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try {
                sock.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** A block of key/value pairs with the ActionID (if any) after the first pair, blank-line ended. */
    static StringBuilder blk(String aid, Object... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(kv[i]).append(": ").append(kv[i + 1]).append(EOL);
            if (i == 0 && aid != null) sb.append("ActionID: ").append(aid).append(EOL);
        }
        return sb.append(EOL);
    }

    private void broadcast(CharSequence ev) {
        for (Client c : clients) {
            if (c.loggedIn && c.events) c.send(ev);
        }
    }

    private synchronized void handle(Client c, Map<String, String> p, List<String> vars) {
        String action = p.getOrDefault("action", "").toLowerCase(), aid = p.get("actionid");
        if (!c.loggedIn && !action.equals("login") && !action.equals("logoff")) {
            c.send(blk(aid, "Response", "Error", "Message", "Authentication Required"));
            return;
        }
        switch (action) {
            case "login":
                if (login.equals(p.get("username")) && secret.equals(p.get("secret"))) {
                    c.events = !"off".equalsIgnoreCase(p.get("events"));
                    c.loggedIn = true;
                    c.send(blk(aid, "Response", "Success", "Message", "Authentication accepted"));
                } else {
                    c.send(blk(aid, "Response", "Error", "Message", "Authentication failed"));
                }
                break;
            case "logoff":
                c.send(blk(aid, "Response", "Goodbye", "Message", "Thanks for all the fish."));
                c.close();
                break;
            case "filter":
                c.send(blk(aid, "Response", "Success", "Message", "Filter Added Successfully"));
                break;
            case "queuelog":
                c.send(blk(aid, "Response", "Success", "Message", "Added queue log entry"));
                break;
            case "originate":
                originate(c, p, vars, aid);
                break;
            case "status":
                status(c, p.get("channel"), aid);
                break;
            case "queuestatus":
                queueStatus(c, p.get("queue"), aid);
                break;
            case "getvar":
            case "setvar":
                getSetVar(c, action.equals("setvar"), p, aid);
                break;
            case "hangup":
                Chan ch = channels.get(p.getOrDefault("channel", ""));
                if (ch == null) {
                    c.send(blk(aid, "Response", "Error", "Message", "No such channel"));
                } else {
                    c.send(blk(aid, "Response", "Success", "Message", "Channel Hungup"));
                    hangup(ch, 16);
                    if (!ch.answered) failed(ch, 1);
                }
                break;
            default:
                c.send(blk(aid, "Response", "Error", "Message", "Invalid/unknown command"));
        }
    }

    private void originate(Client c, Map<String, String> p, List<String> vars, String aid) {
        String dial = p.getOrDefault("channel", "");
        if (dial.isEmpty()) {
            c.send(blk(aid, "Response", "Error", "Message", "Channel not specified"));
            return;
        }
        String[] parts = dial.split("/");
        String num = parts[parts.length - 1].replaceAll("@.*", "");
        Chan ch = new Chan();
        ch.dial = dial;
        ch.aid = aid;
        ch.exten = p.getOrDefault("exten", "");
        ch.context = p.getOrDefault("context", "");
        ch.name = (parts.length > 1 ? parts[0] + "/" + parts[1] : dial) + String.format("-%08x", ++seq);
        ch.uid = System.currentTimeMillis() / 1000 + "." + seq;
        ch.outcome = num.endsWith("2") ? 17 : num.endsWith("3") ? 19 : 0;
        for (String v : vars) {
            int i = v.indexOf('=');
            if (i > 0) ch.vars.put(v.substring(0, i), v.substring(i + 1));
        }
        String async = p.getOrDefault("async", "").toLowerCase();
        if (async.equals("1") || async.equals("yes") || async.equals("true") || async.equals("on")) {
            c.send(blk(aid, "Response", "Success", "Message", "Originate successfully queued"));
        } else {
            ch.syncClient = c;
        }
        channels.put(ch.name, ch);
        broadcast(chanEvent("Newchannel", ch, null));
        ch.state = 5;
        broadcast(chanEvent("Newstate", ch, null));
        ch.next = later(ringMs, () -> ringEnd(ch));
    }

    private void ringEnd(Chan ch) {
        if (channels.get(ch.name) != ch) return;
        if (ch.outcome != 0) {
            hangup(ch, ch.outcome);
            failed(ch, ch.outcome == 17 ? 5 : 3);
            return;
        }
        ch.answered = true;
        ch.state = 6;
        broadcast(chanEvent("Newstate", ch, null));
        if (ch.syncClient != null) {
            ch.syncClient.send(blk(ch.aid, "Response", "Success", "Message", "Originate successfully queued"));
        } else {
            broadcast(blk(ch.aid, "Event", "OriginateResponse", "Response", "Success", "Channel", ch.name,
                    "Context", ch.context, "Exten", ch.exten, "Reason", 4, "Uniqueid", ch.uid,
                    "CallerIDNum", "<unknown>", "CallerIDName", "<unknown>"));
        }
        ch.next = later(talkMs, () -> {
            if (channels.get(ch.name) == ch) hangup(ch, 16);
        });
    }

    /** Reports an Originate that never got answered: OriginateResponse Failure, or Error to a sync Originate. */
    private void failed(Chan ch, int reason) {
        if (ch.syncClient != null) {
            ch.syncClient.send(blk(ch.aid, "Response", "Error", "Message", "Originate failed"));
        } else {
            broadcast(blk(ch.aid, "Event", "OriginateResponse", "Response", "Failure", "Channel", ch.dial,
                    "Context", ch.context, "Exten", ch.exten, "Reason", reason, "Uniqueid", "<null>",
                    "CallerIDNum", "<unknown>", "CallerIDName", "<unknown>"));
        }
    }

    private void hangup(Chan ch, int cause) {
        channels.remove(ch.name);
        if (ch.next != null) ch.next.cancel(false);
        broadcast(blk(null, "Event", "Hangup", "Channel", ch.name, "ChannelState", ch.state, "ChannelStateDesc", desc(ch),
                "Uniqueid", ch.uid, "Cause", cause, "Cause-txt", cause == 16 ? "Normal Clearing" : cause == 17 ? "User busy" : "No answer"));
    }

    private static StringBuilder chanEvent(String event, Chan ch, String aid) {
        return blk(aid, "Event", event, "Channel", ch.name, "ChannelState", ch.state, "ChannelStateDesc", desc(ch), "Uniqueid", ch.uid);
    }

    private static String desc(Chan ch) {
        return ch.state == 6 ? "Up" : ch.state == 5 ? "Ringing" : "Down";
    }

    private ScheduledFuture<?> later(long ms, Runnable r) {
        return timer.schedule(() -> {
            synchronized (this) {
                r.run();
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    private void status(Client c, String name, String aid) {
        if (name != null && !name.isEmpty() && !channels.containsKey(name)) {
            c.send(blk(aid, "Response", "Error", "Message", "No such channel"));
            return;
        }
        StringBuilder sb = blk(aid, "Response", "Success", "EventList", "start", "Message", "Channel status will follow");
        int n = 0;
        for (Chan ch : channels.values()) {
            if (name == null || name.isEmpty() || name.equals(ch.name)) {
                sb.append(chanEvent("Status", ch, aid));
                n++;
            }
        }
        c.send(sb.append(blk(aid, "Event", "StatusComplete", "EventList", "Complete", "ListItems", n)));
    }

    private void queueStatus(Client c, String queue, String aid) {
        StringBuilder sb = blk(aid, "Response", "Success", "EventList", "start", "Message", "Queue status will follow");
        int n = 0;
        for (Map.Entry<String, List<String>> q : queues.entrySet()) {
            if (queue != null && !queue.isEmpty() && !queue.equals(q.getKey())) continue;
            sb.append(blk(aid, "Event", "QueueParams", "Queue", q.getKey(), "Max", 0, "Strategy", "ringall", "Calls", 0));
            n++;
            for (String m : q.getValue()) {
                sb.append(blk(aid, "Event", "QueueMember", "Queue", q.getKey(), "Name", m, "Location", m,
                        "StateInterface", m, "Membership", "static", "Penalty", 0, "CallsTaken", 0, "Status", 1, "Paused", 0));
                n++;
            }
        }
        c.send(sb.append(blk(aid, "Event", "QueueStatusComplete", "EventList", "Complete", "ListItems", n)));
    }

    private void getSetVar(Client c, boolean set, Map<String, String> p, String aid) {
        String name = p.get("channel"), var = p.getOrDefault("variable", "");
        Map<String, String> vars = globals;
        if (name != null && !name.isEmpty()) {
            Chan ch = channels.get(name);
            if (ch == null) {
                c.send(blk(aid, "Response", "Error", "Message", "No such channel"));
                return;
            }
            vars = ch.vars;
        }
        if (set) {
            vars.put(var, p.getOrDefault("value", ""));
            c.send(blk(aid, "Response", "Success", "Message", "Variable Set"));
        } else {
            c.send(blk(aid, "Response", "Success", "Variable", var, "Value", vars.getOrDefault(var, "")));
        }
    }
}
