// Stand-in for the fleet-tracking JSON API server that the app calls, which can't be had here.
// It answers the calls in reference/api.md from a data file (stubs/api/data.json: accounts, vehicles
// with their activities and route points, operations with tasks, settings, vehicle actions). Every
// answer is computed from that data and the request; dates in the file are "<day offset> <HH:mm>",
// relative to today, and go out as local wall-clock yyyy-MM-ddTHH:mm:ss.
// Run: java stubs/api/ApiServer.java <data-file> <keystore.p12>  (PKCS12, password changeit, alias api)
// It listens on 127.0.0.1:443 for every app host name (stubs/hosts points them here), prints
// "API stand-in ready" once listening, and runs until killed. Requests are logged to stderr.
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Supplier;
import java.util.stream.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class ApiServer {
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final String ZERO_TOKEN = "00000000-0000-0000-0000-000000000000";
    static final List<String> SETTING_KEYS = List.of("EnabledUserNotification", "EnabledUserNotificationWarning",
            "EnabledUserNotificationAlert", "EnabledUserNotificationRadar");
    static Map<String, Object> data;
    static String host;
    static final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();
    static final Map<String, byte[]> images = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    record Pt(String id, LocalDateTime t, double lat, double lng, double speed, String addr) {}
    record Act(String vid, String kind, LocalDateTime from, LocalDateTime to, String addr, List<Pt> pts, double meters, double top) {
        long secs() { return Math.max(0, Duration.between(from, to).getSeconds()); }
        boolean is(String k) { return kind.equals(k); }
    }
    @SuppressWarnings("serial")
    static class Status extends RuntimeException {
        final int code; final Object body;
        Status(int code, Object body) { super(null, null, false, false); this.code = code; this.body = body; }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        data = obj(Json.parse(Files.readString(Path.of(args[0]))));
        host = str(data, "host");
        images.put("route", png(0xCFE8C9));
        images.put("stop", png(0xDCDCDC));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory()
                .createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        ExecutorService pool = Executors.newCachedThreadPool();
        System.out.println("API stand-in ready");
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            pool.execute(() -> serve(socket));
        }
    }

    // ---- HTTP ----

    // One plain HTTP/1.1 exchange per connection (Connection: close). The JDK's own HTTP server
    // isn't used: it cuts the request line at the first space after the path, and a JDK client (the
    // app under Robolectric) sends TargetActivityRouteDetail's "yyyy-MM-dd HH:mm:ss" with a raw space.
    static void serve(Socket socket) {
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream()); OutputStream out = socket.getOutputStream()) {
            String line = readLine(in);
            if (line == null || line.indexOf(' ') < 0) return;
            String method = line.substring(0, line.indexOf(' ')), target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
            }
            byte[] body = in.readNBytes(intOf(headers.get("Content-Length"), 0));
            int qi = target.indexOf('?');
            String path = (qi < 0 ? target : target.substring(0, qi)).replaceAll("/+$", "");
            Map<String, String> q = query(qi < 0 ? "" : target.substring(qi + 1));
            if (path.equalsIgnoreCase("/static/map.png") && method.equals("GET")) {
                reply(out, 200, "image/png", images.get("route".equals(q.get("k")) ? "route" : "stop"));
                return;
            }
            int code = 200;
            Object res;
            try {
                res = answer(method, path, q, body, headers.get("token"));
            } catch (Status s) { code = s.code; res = s.body; }
            catch (Exception e) { e.printStackTrace(); code = 500; res = m("Error", true, "ErrorDescription", "Error interno del servidor."); }
            System.err.println(method + " " + target + " -> " + code);
            reply(out, code, "application/json; charset=utf-8", Json.write(res).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("connection: " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') sb.append((char) c);
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    static void reply(OutputStream out, int code, String type, byte[] b) throws IOException {
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            q.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
        }
        return q;
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static Object answer(String method, String path, Map<String, String> q, byte[] body, String token) {
        String p = path.toLowerCase(Locale.ROOT);
        if (method.equals("POST") && p.equals("/api/account")) return login(obj(parse(body)));
        Map<String, Object> acc = token == null ? null : tokens.get(token.trim());
        Supplier<Object> h = switch (method + " " + p) {
            case "GET /api/accounthome" -> () -> home(acc, q);
            case "GET /api/fleetactivityonline", "POST /api/fleetactivityonline" ->
                    () -> m("Items", vehiclesOf(acc).stream().map(ApiServer::vehicle).toList());
            case "POST /api/targetactivityhistory" -> () -> history(acc, q);
            case "POST /api/targetactivityroutedetail" -> () -> routeDetail(acc, q);
            case "GET /api/activity" -> () -> activity(acc, q);
            case "GET /api/activitytask" -> () -> tasks(acc, q);
            case "GET /api/setting" -> () -> m("setting", settings(acc, null));
            case "POST /api/setting" -> () -> m("Error", false, "setting", settings(acc, obj(parse(body))));
            case "POST /api/targetoutcexecute" -> () -> execute(acc, q.getOrDefault("targetOUTCId", ""));
            case "GET /api/trackshare" -> () -> trackShare(acc, q);
            default -> null;
        };
        if (h == null) throw new Status(404, m("Message", "No se encontró el recurso " + path));
        if (acc == null) throw new Status(401, m("Message", "Token no válido o ausente."));
        return h.get();
    }

    static Object parse(byte[] body) {
        try { return Json.parse(new String(body, StandardCharsets.UTF_8)); } catch (RuntimeException e) { return null; }
    }

    // ---- endpoints ----

    static Object login(Map<String, Object> b) {
        String user = str(b, "username").trim(), pass = str(b, "password");
        for (Object o : list(data, "accounts")) {
            Map<String, Object> a = obj(o);
            if (!user.isEmpty() && str(a, "user").equalsIgnoreCase(user) && str(a, "password").equals(pass)) {
                String t = UUID.randomUUID().toString();
                tokens.put(t, a);
                return m("TokenId", t, "AccountType", str(a, "type"));
            }
        }
        return m("TokenId", ZERO_TOKEN, "AccountType", "");
    }

    static Object home(Map<String, Object> acc, Map<String, String> q) {
        int max = Math.max(1, intOf(q.get("maxitems"), Integer.MAX_VALUE));
        LocalDateTime d0 = LocalDate.now().atStartOfDay(), d1 = d0.plusDays(1);
        List<Map<String, Object>> vs = vehiclesOf(acc);
        List<Object> items = vs.stream().map(ApiServer::vehicle).collect(Collectors.toList());
        Map<String, Object> fleet = m("FleetTotal", items.size(), "ViewPartial", items.size() > max,
                "ParcialList", items.subList(0, Math.min(max, items.size())), "FullList", items);
        if (items.size() == 1) fleet.put("MyCar", items.get(0));
        // today's activities of the fleet, and each vehicle's top speed today
        List<Act> today = new ArrayList<>();
        List<Object[]> tops = new ArrayList<>();  // {index in list, tag, top speed}
        for (int i = 0; i < vs.size(); i++) {
            List<Act> day = between(acts(vs.get(i)), d0, d1);
            today.addAll(day);
            double top = day.stream().mapToDouble(Act::top).max().orElse(0);
            if (top > 0) tops.add(new Object[]{i, str(vs.get(i), "tag"), top});
        }
        tops.sort((a, b) -> Double.compare((double) b[2], (double) a[2]));
        SpeedList speeds = (onlyPartial) -> tops.stream().filter(t -> !onlyPartial || (int) t[0] < max)
                .limit(max).map(t -> (Object) m("TargetTag", t[1], "TopSpeed", t[2])).toList();
        List<Act> routes = today.stream().filter(a -> a.is("route")).toList(), stops = today.stream().filter(a -> a.is("stop")).toList();
        double km = routes.stream().mapToDouble(Act::meters).sum() / 1000;
        Map<String, Object> byHour = new LinkedHashMap<>();  // newest hour first: the app plots it reversed
        for (int h = 23; h >= 0; h--) { int hh = h; byHour.put(String.format("%02d", h), routes.stream().filter(a -> a.from.getHour() == hh).count()); }
        List<Object> kmByHour = IntStream.range(0, 24).mapToObj(h -> (Object) m("Km", r1(routes.stream()
                .filter(a -> a.from.getHour() == h).mapToDouble(Act::meters).sum() / 1000))).toList();
        Map<String, Object> total = m("OnRouteDistance", r1(km),
                "StartActivityAt", routes.stream().map(Act::from).min(Comparator.naturalOrder()).map(ISO::format).orElse(null),
                "StartActivityByHours", byHour, "RoutesCount", routes.size(),
                "RoutesDistanceAVG", routes.isEmpty() ? 0 : Math.round(km / routes.size()),
                "RoutesTimeAVGReadable", readable((long) routes.stream().mapToLong(Act::secs).average().orElse(0)),
                "RoutesDistanceMax", Math.round(routes.stream().mapToDouble(Act::meters).max().orElse(0) / 1000),
                "RoutesTimeMaxReadable", readable(routes.stream().mapToLong(Act::secs).max().orElse(0)),
                "StopsCount", stops.size(),
                "StopsTimeAVGReadable", readable((long) stops.stream().mapToLong(Act::secs).average().orElse(0)));
        double limit = num(data, "speedLimit");
        Map<String, Object> fleetToday = m("FleetActivityTotal", total, "FleetKmByHour", kmByHour,
                "FleetSpeedLimitExceded", tops.stream().filter(t -> (double) t[2] > limit).count(),
                "FleetTodaySpeedPartial", speeds.apply(true), "FleetTodaySpeedFull", speeds.apply(false));
        // operations per day (newest day first): Ended, Started (not ended), Pending (not started)
        TreeMap<LocalDate, long[]> days = new TreeMap<>(Comparator.reverseOrder());
        for (Map<String, Object> op : opsOf(acc)) {
            long[] c = days.computeIfAbsent(date(str(op, "date")).toLocalDate(), d -> new long[4]);
            c[!str(op, "ended").isEmpty() ? 0 : !str(op, "started").isEmpty() ? 1 : 2]++;
            if (!str(op, "started").isEmpty()) c[3] += Math.round(num(op, "online") * 1000);
        }
        List<Object> byDay = new ArrayList<>();
        long[] sum = new long[4];
        for (Map.Entry<LocalDate, long[]> e : days.entrySet()) {
            if (byDay.size() >= max) break;
            long[] c = e.getValue();
            for (int i = 0; i < 4; i++) sum[i] += c[i];
            byDay.add(m("Date", ISO.format(e.getKey().atStartOfDay()), "Ended", c[0], "Started", c[1], "Pending", c[2]));
        }
        Map<String, Object> summary = m("Totals", m("TotalTrips", sum[0] + sum[1] + sum[2], "TotalRouteInMeters", (double) sum[3],
                "TotalTripsInProgress", sum[1], "TotalTripsWaiting", sum[2]), "TotalsByDay", byDay);
        return m("Components", m("FleetActivityONLINE", fleet, "FleetToday", fleetToday, "ActivitySummary", summary,
                "TargetsActions", obj(acc.get("actions"))));
    }

    interface SpeedList { List<Object> apply(boolean onlyPartial); }

    static Object history(Map<String, Object> acc, Map<String, String> q) {
        Map<String, Object> v = vehicleOf(acc, q.get("targetKEY"));
        LocalDate from = day(q.get("fromDate")), to = day(q.get("toDate"));
        if (v == null || from == null) return m("Items", List.of());
        if (to == null || !to.isAfter(from)) to = from.plusDays(1);
        List<Act> sel = between(acts(v), from.atStartOfDay(), to.atStartOfDay());
        Map<String, Object> r = m("TrackDaily", daily(sel));
        List<Pt> pts = sel.stream().flatMap(a -> a.pts.stream()).toList();
        if (!pts.isEmpty()) r.put("TrackPositionLasts", lasts(pts, 30));
        r.put("Items", sel.stream().map(ApiServer::actJson).toList());
        return r;
    }

    static Object routeDetail(Map<String, Object> acc, Map<String, String> q) {
        Map<String, Object> v = vehicleOf(acc, q.get("targetKEY"));
        LocalDateTime f = dateTime(q.get("fromDate")), t = dateTime(q.get("toDate"));
        List<Object> out = new ArrayList<>();
        if (v != null && f != null && t != null)
            for (Act a : acts(v))
                if (f.equals(t) ? a.from.equals(f) : !a.from.isBefore(f) && a.from.isBefore(t))
                    for (Pt p : a.pts)
                        if (f.equals(t) || !p.t.isAfter(t))
                            out.add(m("Id", p.id, "Date", ISO.format(p.t), "Address", p.addr, "Speed", p.speed, "Lat", p.lat, "Long", p.lng));
        return m("RouteQry", m("TrackPositions", out));
    }

    static Object activity(Map<String, Object> acc, Map<String, String> q) {
        if (!q.containsKey("activityID"))
            return m("Items", opsOf(acc).stream().sorted(Comparator.comparing(o -> date(str(o, "date")))).map(ApiServer::opJson).toList());
        Map<String, Object> op = opOf(acc, q.get("activityID"));
        return op == null ? m("Error", true, "ErrorDescription", "Actividad no encontrada.") : m("Item", opJson(op));
    }

    static Object tasks(Map<String, Object> acc, Map<String, String> q) {
        List<Object> out = new ArrayList<>();
        String filter = q.getOrDefault("filter", "").trim().toLowerCase(Locale.ROOT);
        if (q.containsKey("activityID")) {
            Map<String, Object> op = opOf(acc, q.get("activityID"));
            if (op != null) for (int i = 0; i < list(op, "tasks").size(); i++) out.add(taskJson(op, i));
        } else if (!filter.isEmpty()) {
            for (Map<String, Object> op : opsOf(acc)) {
                String tag = str(vehicleById(str(op, "vehicle")), "tag").toLowerCase(Locale.ROOT);
                for (int i = 0; i < list(op, "tasks").size(); i++)
                    if (tag.contains(filter) || str(obj(list(op, "tasks").get(i)), "poi").toLowerCase(Locale.ROOT).contains(filter))
                        out.add(taskJson(op, i));
            }
        }
        return m("Items", out);
    }

    static Map<String, Object> settings(Map<String, Object> acc, Map<String, Object> update) {
        synchronized (acc) {
            Map<String, Object> s = obj(acc.computeIfAbsent("settings", k -> new LinkedHashMap<>()));
            if (update != null)
                for (String k : SETTING_KEYS) {
                    Object v = update.get(k);
                    if (v instanceof Boolean || "true".equalsIgnoreCase(String.valueOf(v).trim()) || "false".equalsIgnoreCase(String.valueOf(v).trim()))
                        s.put(k, Boolean.parseBoolean(String.valueOf(v).trim()));
                }
            Map<String, Object> r = new LinkedHashMap<>();
            for (String k : SETTING_KEYS) r.put(k, Boolean.TRUE.equals(s.get(k)));
            return r;
        }
    }

    static Object execute(Map<String, Object> acc, String id) {
        for (Map.Entry<String, Object> e : obj(acc.get("actions")).entrySet())
            for (Object a : list(e.getValue()))
                if (!id.isEmpty() && id.equals(str(obj(a), "TargetOUTCId"))) {
                    System.err.println("command sent: " + str(acc, "user") + " " + id + " (" + str(obj(a), "Name") + ") -> " + e.getKey());
                    return m("Error", false, "ErrorDescription", "");
                }
        return m("Error", true, "ErrorDescription", "El comando solicitado no existe o no está disponible para este vehículo.");
    }

    static Object trackShare(Map<String, Object> acc, Map<String, String> q) {
        Map<String, Object> v = vehicleOf(acc, q.get("targetId"));
        int days = intOf(q.get("days"), 0);
        if (v == null) return m("Error", true, "ErrorDescription", "Vehículo desconocido.");
        if (days < 1 || days > 366) return m("Error", true, "ErrorDescription", "Número de días no válido.");
        byte[] b = new byte[12];
        random.nextBytes(b);
        String code = HexFormat.of().formatHex(b), until = ISO.format(LocalDateTime.now().plusDays(days));
        return m("Error", false, "Link", "https://" + host + "/share/" + code, "ValidUntil", until);
    }

    // ---- model: vehicles, activities, operations ----

    static List<Act> acts(Map<String, Object> v) {
        String id = str(v, "id");
        List<Act> r = new ArrayList<>();
        double lat = 0, lng = 0, speed = 0;
        List<Object> raw = list(v, "acts");
        for (int i = 0; i < raw.size(); i++) {
            Map<String, Object> a = obj(raw.get(i));
            LocalDateTime f = date(str(a, "from")), t = date(str(a, "to"));
            List<Object> ps = list(a, "pts");
            List<Pt> pts = new ArrayList<>();
            double meters = 0, top = 0;
            if (ps.isEmpty()) pts.add(new Pt(id + "-" + i + "-0", f, lat, lng, 0, str(a, "addr")));
            for (int k = 0; k < ps.size(); k++) {
                List<Object> p = list(ps.get(k));
                double la = num(p.get(0)), lo = num(p.get(1)), sp = num(p.get(2));
                double step = ps.size() < 2 ? 0 : (double) Duration.between(f, t).getSeconds() / (ps.size() - 1);
                if (k > 0) meters += (speed + sp) / 2 / 3.6 * step;  // distance driven: the speeds over time
                pts.add(new Pt(id + "-" + i + "-" + k, f.plusSeconds(Math.round(step * k)), la, lo, sp, k == 0 ? str(a, "addr") : ""));
                top = Math.max(top, sp);
                lat = la;
                lng = lo;
                speed = sp;
            }
            r.add(new Act(id, str(a, "t"), f, t, str(a, "addr"), pts, meters, top));
        }
        r.sort(Comparator.comparing(Act::from));
        return r;
    }

    static List<Act> between(List<Act> acts, LocalDateTime from, LocalDateTime to) {
        return acts.stream().filter(a -> !a.from.isBefore(from) && a.from.isBefore(to)).toList();
    }

    static Map<String, Object> vehicle(Map<String, Object> v) {
        String id = str(v, "id");
        LocalDateTime d0 = LocalDate.now().atStartOfDay();
        List<Act> acts = acts(v);
        if (acts.isEmpty()) acts = List.of(new Act(id, "none", d0, d0, "", List.of(new Pt(id + "-0-0", d0, 0, 0, 0, "")), 0, 0));
        Act cur = acts.get(acts.size() - 1), prev = acts.size() > 1 ? acts.get(acts.size() - 2) : null;
        List<Pt> pts = acts.stream().flatMap(a -> a.pts.stream()).toList();
        Pt p = pts.get(pts.size() - 1);
        Map<String, Object> r = m("TargetId", id, "Target", m("TargetId", id, "Tag", str(v, "tag"), "Plate", str(v, "plate"),
                "TargetInstallationData", m("Brand", str(v, "brand"), "Model", str(v, "model"), "Year", v.get("year"))),
                "TrackActivity", actJson(cur));
        if (prev != null && prev.from.toLocalDate().equals(cur.from.toLocalDate())) r.put("TrackActivityPrevious", actJson(prev));
        r.put("TrackDaily", daily(between(acts, d0, d0.plusDays(1))));
        r.put("TrackPositionLasts", lasts(pts, 12));
        r.put("TrackPositionONLINE", m("Date", ISO.format(p.t), "PositionLatitude", p.lat, "PositionLongitude", p.lng,
                "Orientation", bearing(pts), "Speed", p.speed, "Temperature1", num(v, "temperature")));
        r.put("TargetOdometer", m("Odometer", r1(num(v, "odometer") + acts.stream().mapToDouble(Act::meters).sum() / 1000)));
        return r;
    }

    // One activity: the vehicle's TrackActivity(Previous) and a history item share this shape.
    static Map<String, Object> actJson(Act a) {
        long s = a.secs();
        boolean route = a.is("route");
        String map = "https://" + host + "/static/map.png?k=" + (route ? "route" : "stop") + "&t=" + a.vid
                + "&d=" + a.from.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
        return m("TargetId", a.vid, "FromTrackerDate", ISO.format(a.from), "ToTrackerDate", ISO.format(a.to),
                "OnRouteTime", route ? s : 0, "OnStopTime", a.is("stop") ? s : 0, "OnRalentiTime", a.is("idle") ? s : 0,
                "ReadableOnRouteTime", route ? readable(s) : "", "ReadableOnStopTime", a.is("stop") ? readable(s) : "",
                "ReadableOnRalentiTime", a.is("idle") ? readable(s) : "",
                "OdometerGPSDistance", r1(a.meters), "AvgSpeed", r1(s > 0 ? a.meters / 1000 / (s / 3600.0) : 0),
                "TopSpeed", a.top, "FromAddress", a.addr, "MapRoute", route ? map : null, "MapStop", route ? null : map);
    }

    static Map<String, Object> daily(List<Act> day) {
        List<Act> routes = day.stream().filter(a -> a.is("route")).toList();
        return m("FirstMovement", routes.isEmpty() ? null : ISO.format(routes.get(0).from),
                "OdometerGPSDistance", r1(routes.stream().mapToDouble(Act::meters).sum()),
                "OnRouteTimeReadable", hms(routes.stream().mapToLong(Act::secs).sum()),
                "TopSpeed", routes.stream().mapToDouble(Act::top).max().orElse(0));
    }

    static Map<String, Object> lasts(List<Pt> pts, int n) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (Pt p : pts.subList(Math.max(0, pts.size() - n), pts.size())) r.put(p.id, p.speed);
        return r;
    }

    static String status(Map<String, Object> v) {
        List<Act> a = acts(v);
        String k = a.isEmpty() ? "none" : a.get(a.size() - 1).kind;
        return switch (k) { case "route" -> "En ruta"; case "stop" -> "Detenido"; case "idle" -> "En ralentí"; default -> "Sin datos"; };
    }

    static Map<String, Object> opJson(Map<String, Object> o) {
        Map<String, Object> v = vehicleById(str(o, "vehicle"));
        String st = str(o, "started"), en = str(o, "ended");
        return m("Id", str(o, "id"), "Date", ISO.format(date(str(o, "date"))), "Started", !st.isEmpty(), "Ended", !en.isEmpty(),
                "IdRef", str(o, "ref"), "DriverName", str(o, "driver"), "TargetId", str(o, "vehicle"), "TargetTag", str(v, "tag"),
                "VehicleStatus", v.isEmpty() ? "" : status(v), "StartedATText", st.isEmpty() ? "" : "Inicio " + hhmm(st),
                "EndedATText", en.isEmpty() ? "" : "Fin " + hhmm(en), "GpsStatus", str(o, "gps"),
                "OnlineDriveDistance", num(o, "online"), "CalculatedDriveDistance", num(o, "calc"));
    }

    static Map<String, Object> taskJson(Map<String, Object> op, int i) {
        Map<String, Object> t = obj(list(op, "tasks").get(i));
        String eta = str(t, "eta"), arr = str(t, "arr");
        return m("Id", str(op, "id") + "-" + (i + 1), "ActivityId", str(op, "id"), "POIName", str(t, "poi"),
                "DriveDistanceText", str(t, "dist"), "LocationEstimatedArrivalText", eta.isEmpty() ? "" : "Estimada " + hhmm(eta),
                "TaskGPSArrived", !arr.isEmpty(), "TaskGPSArrivedATText", arr.isEmpty() ? "" : "Llegada " + hhmm(arr),
                "TaskEnded", Boolean.TRUE.equals(t.get("end")), "TaskAPPEnded", Boolean.TRUE.equals(t.get("app")));
    }

    static Map<String, Object> vehicleById(String id) {
        return list(data, "vehicles").stream().map(ApiServer::obj).filter(v -> str(v, "id").equals(id)).findFirst().orElse(new LinkedHashMap<>());
    }

    static List<Map<String, Object>> vehiclesOf(Map<String, Object> acc) {
        return list(acc, "vehicles").stream().map(id -> vehicleById(String.valueOf(id))).filter(v -> !v.isEmpty()).toList();
    }

    static Map<String, Object> vehicleOf(Map<String, Object> acc, String id) {
        return id != null && list(acc, "vehicles").contains(id) ? vehicleById(id) : null;
    }

    static List<Map<String, Object>> opsOf(Map<String, Object> acc) {
        List<Object> ids = list(acc, "operations");
        return list(data, "operations").stream().map(ApiServer::obj).filter(o -> ids.contains(str(o, "id"))).toList();
    }

    static Map<String, Object> opOf(Map<String, Object> acc, String id) {
        return opsOf(acc).stream().filter(o -> str(o, "id").equals(id)).findFirst().orElse(null);
    }

    // ---- small helpers ----

    static LocalDateTime date(String spec) {  // "<day offset from today> <HH:mm[:ss]>"
        String[] p = spec.trim().split("\\s+");
        return LocalDate.now().plusDays(Long.parseLong(p[0])).atTime(LocalTime.parse(p[1]));
    }

    static String hhmm(String spec) { return date(spec).format(DateTimeFormatter.ofPattern("HH:mm")); }

    static LocalDate day(String s) {
        try { return LocalDate.parse(s.trim().substring(0, 10)); } catch (RuntimeException e) { return null; }
    }

    static LocalDateTime dateTime(String s) {
        try {
            String t = s.trim().replace('T', ' ');
            return LocalDateTime.parse(t.length() > 19 ? t.substring(0, 19) : t, DateTimeFormatter.ofPattern(t.length() == 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss"));
        } catch (RuntimeException e) { return null; }
    }

    static String readable(long s) {
        long h = s / 3600, mi = s % 3600 / 60;
        return s <= 0 ? "" : h > 0 ? String.format("%dh %02dm", h, mi) : mi + "m";
    }

    static String hms(long s) { return String.format("%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60); }
    static double r1(double d) { return Math.round(d * 10) / 10.0; }
    static int intOf(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
    }

    static double bearing(List<Pt> pts) {  // heading of the last move, degrees from north
        for (int i = pts.size() - 1; i > 0; i--) {
            Pt a = pts.get(i - 1), b = pts.get(i);
            if (a.lat == b.lat && a.lng == b.lng) continue;
            double la1 = Math.toRadians(a.lat), la2 = Math.toRadians(b.lat), dLo = Math.toRadians(b.lng - a.lng);
            double deg = Math.toDegrees(Math.atan2(Math.sin(dLo) * Math.cos(la2), Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dLo)));
            return r1((deg + 360) % 360);
        }
        return 0.0;
    }

    static byte[] png(int rgb) throws IOException {  // plain placeholder for the static map images
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 160, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 160; y++) for (int x = 0; x < 320; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }
    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
    static List<Object> list(Map<String, Object> m, String k) { return list(m.get(k)); }
    static String str(Map<String, Object> m, String k) { Object o = m.get(k); return o == null ? "" : o.toString(); }
    static double num(Object o) { return o instanceof Number n ? n.doubleValue() : 0.0; }
    static double num(Map<String, Object> m, String k) { return num(m.get(k)); }

    // Minimal JSON reader/writer; objects keep their key order (LinkedHashMap).
    static final class Json {
        final String s;
        int i;
        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i < s.length()) throw new IllegalArgumentException("JSON: extra text at " + j.i);
            return v;
        }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        char next() { ws(); if (i >= s.length()) throw new IllegalArgumentException("JSON: unexpected end"); return s.charAt(i); }
        void eat(char c) { if (next() != c) throw new IllegalArgumentException("JSON: expected " + c + " at " + i); i++; }
        boolean comma() { if (next() != ',') return false; i++; return true; }

        Object value() {
            char c = next();
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (next() == '}') { i++; return m; }
                do { String k = string(); eat(':'); m.put(k, value()); } while (comma());
                eat('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (next() == ']') { i++; return l; }
                do l.add(value()); while (comma());
                eat(']');
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: unexpected " + c + " at " + i);
            return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        String string() {
            eat('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
            return b.toString();
        }

        static String write(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }

        static void write(StringBuilder b, Object o) {
            if (o instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) { b.append(sep); quote(b, e.getKey().toString()); b.append(':'); write(b, e.getValue()); sep = ","; }
                b.append('}');
            } else if (o instanceof Collection<?> l) {
                b.append('[');
                String sep = "";
                for (Object e : l) { b.append(sep); write(b, e); sep = ","; }
                b.append(']');
            } else if (o instanceof String t) quote(b, t);
            else if (o instanceof Double || o instanceof Float) {  // always with a decimal point: 0.0, never 0
                double d = ((Number) o).doubleValue();
                String t = Double.isFinite(d) ? BigDecimal.valueOf(d).toPlainString() : "0";
                b.append(t.contains(".") ? t : t + ".0");
            } else b.append(o);  // null, Boolean, Integer, Long
        }

        static void quote(StringBuilder b, String t) {
            b.append('"');
            for (char c : t.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
