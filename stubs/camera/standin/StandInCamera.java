// A plain stand-in for the Wi-Fi dash camera: answers Config.cgi and serves a card folder; serves no RTSP/MJPEG stream.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInCamera {
    private static final String ST = "Camera.Preview.MJPEG.status.", CARD = "Camera.Menu.CardInfo.", CAMID = "Camera.Preview.Source.1.Camid";
    public final Map<String, String> values = new ConcurrentHashMap<>();
    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    private final File card;
    private volatile long offset;
    private int shots;
    private HttpServer server;
    private ExecutorService pool;

    public StandInCamera(File card) {
        this.card = card;
        for (String d : new String[]{"DCIM", "Photo", "Event"}) {
            new File(card, d + "/F").mkdirs();
            new File(card, d + "/R").mkdirs();
        }
        String[] init = {ST + "record", "Recording", ST + "MovieAudio", "ON", ST + "mode", "Videomode",
            "Camera.Menu.FWversion", "V1.0.0-standin", "Camera.Menu.LoopingVideo", "1MIN",
            "Camera.Menu.ParkingMonitor", "DISABLE", "Camera.Menu.VoiceSwitch", "ON", "Camera.Menu.TVSystem", "NTSC",
            "Camera.Menu.MemoryType", "SDCARD", "Camera.Preview.RTSP.av", "1", CARD + "LifeTimeTotal", "100",
            CARD + "RemainLifeTime", "90", CARD + "RemainWrGBNum", "29", CARD + "SizeOfDevSMART", "32", CAMID, "front"};
        for (int i = 0; i < init.length; i += 2) values.put(init[i], init[i + 1]);
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public long clockMillis() {
        return System.currentTimeMillis() + offset;
    }

    public void setClock(long millis) {
        offset = millis - System.currentTimeMillis();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/cgi-bin/Config.cgi")) {
                String q = ex.getRequestURI().getRawQuery();
                queries.add(q);
                reply(ex, 200, cgi(q == null ? "" : q).getBytes("UTF-8"));
                return;
            }
            File f = new File(card, path).getCanonicalFile();
            if (!f.isFile() || !f.getPath().startsWith(card.getCanonicalPath() + File.separator)) reply(ex, 404, new byte[0]);
            else reply(ex, 200, Files.readAllBytes(f.toPath()));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] b) throws IOException {
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private synchronized String cgi(String q) throws IOException {
        List<String[]> ps = new ArrayList<>();
        Map<String, String> one = new HashMap<>();
        for (String p : q.split("&")) {
            int i = p.indexOf('=');
            String[] kv = {URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8")};
            ps.add(kv);
            one.put(kv[0], kv[1]);
        }
        String action = one.get("action"), ok = "0\nOK\n";
        if ("get".equals(action)) {
            Map<String, String> all = new TreeMap<>(values);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(clockMillis());
            String ts = "Camera.Preview.MJPEG.TimeStamp.";
            int[] f = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
            String[] n = {"year", "month", "day", "hour", "minute", "second"};
            for (int i = 0; i < 6; i++) all.put(ts + n[i], String.valueOf(c.get(f[i]) + (i == 1 ? 1 : 0)));
            StringBuilder sb = new StringBuilder(ok);
            for (String[] kv : ps) {
                if (!kv[0].equals("property")) continue;
                if (kv[1].endsWith(".*")) {
                    String pre = kv[1].substring(0, kv[1].length() - 1);
                    for (Map.Entry<String, String> e : all.entrySet())
                        if (e.getKey().startsWith(pre)) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                } else if (all.containsKey(kv[1])) {
                    sb.append(kv[1]).append('=').append(all.get(kv[1])).append('\n');
                } else return "709\n?";
            }
            return sb.toString();
        }
        if ("set".equals(action)) {
            String prop = null;
            for (String[] kv : ps) {
                if (kv[0].equals("property")) prop = kv[1];
                else if (kv[0].equals("value") && prop != null) {
                    try {
                        set(prop, kv[1]);
                    } catch (IOException e) {
                        return "709\n?";
                    }
                    prop = null;
                }
            }
            return ok;
        }
        if ("del".equals(action)) {
            File f = new File(card, one.get("property").replace('$', '/'));
            return f.isFile() && f.delete() ? ok : "709\n?";
        }
        if ("dir".equals(action)) return dir(one);
        return "709\n?";
    }

    private void set(String p, String v) throws IOException {
        if (p.equals("TimeSettings")) {
            try {
                setClock(new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss").parse(v).getTime());
            } catch (java.text.ParseException e) {
                throw new IOException(e);
            }
        } else if (p.equals("Video") && v.equals("record")) {
            values.put(ST + "record", "Recording".equals(values.get(ST + "record")) ? "Standby" : "Recording");
        } else if (p.equals("Video") && v.equals("capture")) {
            String side = "rear".equals(values.get(CAMID)) ? "R" : "F";
            String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(clockMillis())) + "_" + (++shots) + ".JPG";
            Files.write(new File(card, "Photo/" + side + "/" + name).toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        } else if (p.equals("MovieAudio")) {
            values.put(ST + "MovieAudio", v.equalsIgnoreCase("on") ? "ON" : "OFF");
        } else if (p.equals(CAMID)) {
            values.put(CAMID, v);
        } else if (p.equals("SD0") && v.equals("format")) {
            empty(card);
        } else if (!p.equals("Preview")) {
            values.put("Camera.Menu." + p, v);
        }
    }

    private static void empty(File d) {
        File[] fs = d.listFiles();
        if (fs != null) for (File f : fs) if (f.isDirectory()) empty(f); else f.delete();
    }

    private String dir(Map<String, String> a) {
        String folder = a.get("property"), side = "1".equals(a.get("camid")) ? "R" : "F";
        File[] fs = new File(card, folder + "/" + side).listFiles();
        List<File> list = new ArrayList<>();
        if (fs != null) for (File f : fs) if (f.isFile() && (!"jpeg".equals(a.get("format")) || fmt(f).equals("jpeg"))) list.add(f);
        Collections.sort(list);
        int from = Integer.parseInt(a.getOrDefault("from", "0")), count = Integer.parseInt(a.getOrDefault("count", "16"));
        SimpleDateFormat t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + folder + ">\n");
        int n = 0;
        for (int i = from; i < list.size() && i < from + count; i++, n++) {
            File f = list.get(i);
            sb.append("<file><name>/").append(folder).append('/').append(side).append('/').append(f.getName())
                .append("</name><format>").append(fmt(f)).append("</format><size>").append(f.length())
                .append("</size><attr>RW</attr><time>").append(t.format(new Date(f.lastModified()))).append("</time></file>\n");
        }
        return sb.append("<amount>").append(n).append("</amount>\n</").append(folder).append(">\n").toString();
    }

    private static String fmt(File f) {
        String n = f.getName(), e = n.substring(n.lastIndexOf('.') + 1).toLowerCase();
        return e.equals("jpg") ? "jpeg" : e;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new StandInCamera(new File(args[0])).start());
    }
}
