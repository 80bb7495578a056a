/*
 * Plays the part of a networked TV for tests. Searches, description fetches and AVTransport SOAP
 * calls each run on their own daemon thread. The transport state, URI and position live in fields
 * that act() changes under the object's lock, and positionSeconds() reads them under the same
 * lock. Unlike a real renderer it plays nothing: Play only reads the media URI to its end in the
 * background. The duration it reports comes from the byte count, not from the media itself.
 */
package dlna.renderer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a DLNA media renderer (a TV: a device, not rebuilt). It answers SSDP M-SEARCH on
 * its UDP port, serves its UPnP device description over HTTP, and handles the AVTransport actions
 * SetAVTransportURI, Play, Pause, Stop, Seek (REL_TIME), GetPositionInfo and GetTransportInfo,
 * keeping the URI, the title, the transport state and a position that advances while PLAYING. On
 * Play it reads the media URI through, as a TV would, and counts the bytes; GetPositionInfo reports
 * the track's duration from the media's length (its Content-Length, or the bytes read so far) at
 * BYTES_PER_SECOND, the APlayer stand-in's rule. With fault set, every action answers a SOAP fault.
 *
 * Started from a test on loopback, or by hand:
 * {@code java -cp target/test-classes dlna.renderer.DlnaRenderer [name] [ssdp-port]}
 * (listens on all interfaces; point the app's dlna.ssdp setting at this machine and that port).
 */
public final class DlnaRenderer implements AutoCloseable {
    /** Nominal media rate used to turn the media's length into a duration, as the APlayer stand-in's. */
    public static final long BYTES_PER_SECOND = 16 * 1024;

    private final String name;
    private DatagramSocket ssdp;
    private ServerSocket http;
    private volatile boolean closed;

    private volatile String uri = "";
    private volatile String title = "";
    private volatile String state = "NO_MEDIA_PRESENT";
    private long basePositionMs;
    private long baseTime;
    private volatile long bytesRead;
    private volatile long contentLength;

    /** When true every action answers a SOAP fault (UPnP error 701). */
    public volatile boolean fault;

    public DlnaRenderer(String name) {
        this.name = name;
    }

    /** Listens on loopback, on ports of the system's choice. */
    public DlnaRenderer start() throws IOException {
        return start("127.0.0.1", 0);
    }

    public DlnaRenderer start(String host, int ssdpPort) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        ssdp = new DatagramSocket(new InetSocketAddress(address, ssdpPort));
        http = new ServerSocket(0, 16, address);
        daemon("dlna-ssdp", this::answerSearches);
        daemon("dlna-http", this::serveHttp);
        return this;
    }

    public int ssdpPort() { return ssdp.getLocalPort(); }
    public String uri() { return uri; }
    public String title() { return title; }
    public String state() { return state; }
    public long bytesRead() { return bytesRead; }

    public synchronized int positionSeconds() {
        long ms = basePositionMs;
        if (state.equals("PLAYING")) ms += System.currentTimeMillis() - baseTime;
        return (int) (ms / 1000);
    }

    @Override
    public void close() {
        closed = true;
        if (ssdp != null) ssdp.close();
        try {
            if (http != null) http.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void answerSearches() {
        byte[] buf = new byte[2048];
        while (!closed) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                String st = header(msg, "ST");
                if (!msg.startsWith("M-SEARCH") || st == null) continue;
                if (!st.equals("ssdp:all") && !st.contains("MediaRenderer")) continue;
                String host = http.getInetAddress().isAnyLocalAddress() ? InetAddress.getLocalHost().getHostAddress()
                        : http.getInetAddress().getHostAddress();
                String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\n"
                        + "LOCATION: http://" + host + ":" + http.getLocalPort() + "/description.xml\r\n"
                        + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
                        + "USN: uuid:renderer-" + http.getLocalPort() + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n";
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (closed) return;
            }
        }
    }

    private static String header(String msg, String name) {
        for (String line : msg.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    private void serveHttp() {
        while (!closed) {
            try {
                Socket s = http.accept();
                daemon("dlna-conn", () -> handle(s));
            } catch (IOException e) {
                if (closed) return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String head = readHead(in);
            String first = head.split("\r\n", 2)[0];
            String lengthHeader = header(head, "Content-Length");
            int length = lengthHeader == null ? 0 : Integer.parseInt(lengthHeader);
            byte[] body = in.readNBytes(length);
            OutputStream out = s.getOutputStream();
            if (first.startsWith("GET /description.xml")) {
                respond(out, 200, description());
            } else if (first.startsWith("POST /upnp/control/AVTransport1")) {
                String action = header(head, "SOAPACTION");
                action = action == null ? "" : action.replace("\"", "");
                action = action.substring(action.indexOf('#') + 1);
                String request = new String(body, StandardCharsets.UTF_8);
                if (fault) {
                    respond(out, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                            + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>701</errorCode>"
                            + "<errorDescription>Transition not available</errorDescription></UPnPError></detail></s:Fault>"));
                } else {
                    respond(out, 200, envelope(act(action, request)));
                }
            } else {
                // The RenderingControl control URL and the event URL named in the description both
                // end here with 404. A UPnP renderer serves RenderingControl actions and accepts
                // SUBSCRIBE requests for events.
                respond(out, 404, "");
            }
        } catch (IOException | RuntimeException ignored) {
            // the client went away
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            buf.write(c);
            byte[] b = buf.toByteArray();
            int n = b.length;
            if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') break;
        }
        return buf.toString(StandardCharsets.ISO_8859_1);
    }

    private String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + escape(name)
                + "</friendlyName><serviceList>"
                + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><controlURL>/upnp/control/RenderingControl1</controlURL></service>"
                + "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<controlURL>/upnp/control/AVTransport1</controlURL><eventSubURL>/upnp/event/AVTransport1</eventSubURL></service>"
                + "</serviceList></device></root>";
    }

    private synchronized String act(String action, String request) {
        String tag = "u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"";
        String inner = "";
        switch (action) {
            case "SetAVTransportURI":
                uri = unescape(value(request, "CurrentURI"));
                String meta = unescape(value(request, "CurrentURIMetaData"));
                title = unescape(value(meta, "dc:title"));
                moveTo(0, "STOPPED");
                break;
            case "Play":
                if (!state.equals("PLAYING") && !uri.isEmpty()) {
                    boolean fresh = state.equals("STOPPED");
                    moveTo(currentMs(), "PLAYING");
                    if (fresh) fetch(uri);
                }
                break;
            case "Pause":
                moveTo(currentMs(), "PAUSED_PLAYBACK");
                break;
            case "Stop":
                moveTo(0, "STOPPED");
                break;
            case "Seek":
                moveTo(seconds(value(request, "Target")) * 1000L, state);
                break;
            case "GetPositionInfo":
                inner = "<Track>1</Track><TrackDuration>" + hms((int) (Math.max(contentLength, bytesRead) / BYTES_PER_SECOND)) + "</TrackDuration><TrackURI>" + escape(uri) + "</TrackURI>"
                        + "<RelTime>" + hms(positionSeconds()) + "</RelTime><AbsTime>" + hms(positionSeconds()) + "</AbsTime>";
                break;
            case "GetTransportInfo":
                inner = "<CurrentTransportState>" + state + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus>"
                        + "<CurrentSpeed>1</CurrentSpeed>";
                break;
            default:
                // An unknown action gets this fault inside a 200 response with no UPnP error code.
                // A UPnP device answers an invalid action with HTTP 500 and error 401.
                return "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault>";
        }
        return "<" + tag + ">" + inner + "</u:" + action + "Response>";
    }

    private long currentMs() {
        long ms = basePositionMs;
        if (state.equals("PLAYING")) ms += System.currentTimeMillis() - baseTime;
        return ms;
    }

    private void moveTo(long positionMs, String next) {
        basePositionMs = positionMs;
        baseTime = System.currentTimeMillis();
        state = next;
    }

    /** Reads the media through, as the TV's player would. */
    private void fetch(String media) {
        bytesRead = 0;
        contentLength = 0;
        daemon("dlna-media", () -> {
            try {
                URLConnection connection = new URL(media).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    contentLength = connection.getContentLengthLong();
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) >= 0) bytesRead += n;
                }
            } catch (IOException ignored) {
                // a TV shows its own error
            }
        });
    }

    private static String value(String xml, String tag) {
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(?:\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static long seconds(String hms) {
        long total = 0;
        for (String part : hms.split("\\.")[0].split(":")) total = total * 60 + Long.parseLong(part.trim());
        return total;
    }

    private static String hms(int s) {
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static void respond(OutputStream out, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String status = code == 200 ? "OK" : code == 404 ? "Not Found" : "Internal Server Error";
        out.write(("HTTP/1.1 " + code + " " + status + "\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "DLNA Renderer";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 1900;
        DlnaRenderer r = new DlnaRenderer(name).start("0.0.0.0", port);
        System.out.println(name + ": SSDP on UDP " + r.ssdpPort() + ", description on TCP " + r.http.getLocalPort());
        Thread.currentThread().join();
    }
}
