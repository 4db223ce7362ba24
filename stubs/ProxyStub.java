// Stand-in for the transcoding proxy server: not the real server; fetches a local file: or
// http:// page and answers in the page format the client reads.
//
// Start: java stubs/ProxyStub.java [port]   (default port 8731; listens on 127.0.0.1 only)
// Tests: ProxyStub stub = ProxyStub.start(0); ... stub.port() ...; stub.stop();
//
// Request (see PageLoader.openConnection): a POST whose body is "K=value\0" pairs: u = address
// ("/obml/" + percent-encoded URL), j = form data, f = referrer, d = device info (i:1 images
// wanted, i:2 not), c = client id, v = user agent. Answer (see BrowserView.readTag/readHeader and
// PageLoader.readPage): byte 29, tag 51 + content size, the page header, then the page tags, 'Q'.

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class ProxyStub {
    private static final AtomicInteger clientIds = new AtomicInteger();
    private static final Set<String> BOLD = set("b strong h1 h2 h3 h4 h5 h6 th");
    private static final Set<String> PARAGRAPH = set("p h1 h2 h3 h4 h5 h6 pre blockquote hr");
    private static final Set<String> BLOCK = set("div li tr table ul ol dl dt dd center section article"
            + " header footer nav address main aside figure figcaption caption fieldset legend");
    private static final Map<String, Integer> ENTITIES = new HashMap<String, Integer>();
    static {
        for (String pair : ("amp=38 lt=60 gt=62 quot=34 apos=39 nbsp=160 copy=169 reg=174 laquo=171"
                + " raquo=187 middot=183 hellip=8230 mdash=8212 ndash=8211 euro=8364").split(" ")) {
            ENTITIES.put(pair.substring(0, pair.indexOf('=')), Integer.valueOf(pair.substring(pair.indexOf('=') + 1)));
        }
    }

    private final ServerSocket server;
    private final Thread acceptThread;

    private ProxyStub(ServerSocket server) {
        this.server = server;
        acceptThread = new Thread(this::acceptLoop, "ProxyStub");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Starts the stub on 127.0.0.1; port 0 picks any free port. */
    public static ProxyStub start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new ProxyStub(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
            acceptThread.join(2000);
        } catch (Exception e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        ProxyStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8731);
        System.out.println("ProxyStub listening on http://127.0.0.1:" + stub.port() + "/");
        stub.acceptThread.join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "ProxyStub-request");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    // ---- HTTP: one request per connection, then close

    private static void serve(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (readLine(in) == null) {
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
                out.flush();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataInputStream data = new DataInputStream(in);
            if (headers.containsKey("content-length")) {
                byte[] bytes = new byte[Integer.parseInt(headers.get("content-length"))];
                data.readFully(bytes);
                body.write(bytes);
            } else if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                    byte[] bytes = new byte[size];
                    data.readFully(bytes);
                    body.write(bytes);
                }
            }
            byte[] page = answer(parseRequest(body.toByteArray()));
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + page.length
                    + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(page);
            out.flush();
        } catch (Exception e) {
            System.err.println("ProxyStub: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    /** Splits the "K=value\0" pairs: key = first char, value = text after the first '='. */
    static Map<Character, String> parseRequest(byte[] body) throws IOException {
        Map<Character, String> request = new HashMap<Character, String>();
        for (String part : new String(body, "UTF-8").split("\0")) {
            if (part.indexOf('=') == 1) {
                request.put(part.charAt(0), part.substring(2));
            }
        }
        return request;
    }

    // ---- building the answer

    /** Computes the page bytes for one request; a failure gives an "Error" page, never an exception. */
    static byte[] answer(Map<Character, String> request) {
        String asked = request.containsKey('u') ? percentDecode(request.get('u')) : "";
        if (asked.startsWith("/obml/")) {
            asked = asked.substring(6);
        }
        String clientId = request.containsKey('c') ? null : "c" + clientIds.incrementAndGet() + "-" + System.currentTimeMillis();
        try {
            return render(asked, request, clientId);
        } catch (Throwable e) {
            Page page = new Page(false, request);
            page.title = "Error";
            String why = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            page.text("The address " + asked + " could not be loaded: " + why);
            return page.toBytes(clientId);
        }
    }

    private static byte[] render(String asked, Map<Character, String> request, String clientId) throws IOException {
        int hash = asked.indexOf('#');
        String requested = hash < 0 ? asked : asked.substring(0, hash);
        String fragment = hash < 0 ? "" : asked.substring(hash);
        if (requested.trim().length() == 0) {
            throw new IOException("no address given");
        }
        String address = requested;
        boolean isFile = startsWithIgnoreCase(address, "file:");
        if (!isFile && !startsWithIgnoreCase(address, "http://") && !startsWithIgnoreCase(address, "https://")) {
            address = "http://" + address;
        }
        Page page = new Page(!"2".equals(deviceField(request.get('d'), "i")), request);
        String post = request.get('j');
        if (isFile && post != null) {
            // a file can't take a post: show what was received
            page.title = "Form data";
            page.contentSize = post.length();
            for (String pair : post.split("&")) {
                int eq = pair.indexOf('=');
                page.text(percentDecode(eq < 0 ? pair : pair.substring(0, eq)) + " = " + (eq < 0 ? "" : percentDecode(pair.substring(eq + 1))));
                page.br();
            }
            return page.toBytes(clientId);
        }
        Fetched fetched = fetch(address, post, request);
        page.base = fetched.url;
        page.contentSize = fetched.data.length;
        if (!fetched.url.equals(requested) && !fetched.url.equals(escapeUrl(requested))) {
            page.location = fetched.url + fragment; // redirected, or scheme added
        }
        String type = fetched.type.toLowerCase(Locale.ROOT);
        String name = fetched.url.substring(fetched.url.lastIndexOf('/') + 1);
        if (type.startsWith("image/")) {
            page.title = name;
            page.image(fetched.data, 0, 0);
        } else if (type.startsWith("text/plain")) {
            page.title = name;
            page.pre = 1;
            page.text(decode(fetched.data, type));
        } else {
            Html.render(decode(fetched.data, type), page);
        }
        return page.toBytes(clientId);
    }

    static final class Fetched {
        byte[] data;
        String type = "";
        String url;
    }

    /** Reads a file: address or fetches an http:// one (following redirects); errors throw. */
    static Fetched fetch(String address, String post, Map<Character, String> request) throws IOException {
        Fetched f = new Fetched();
        f.url = address;
        if (startsWithIgnoreCase(address, "data:")) {
            int comma = address.indexOf(',');
            f.data = Base64.getDecoder().decode(address.substring(comma + 1).trim());
            f.type = address.substring(5, Math.max(5, comma));
            return f;
        }
        if (startsWithIgnoreCase(address, "file:")) {
            File file = localFile(address);
            InputStream in = new FileInputStream(file);
            try {
                f.data = readAll(in);
            } finally {
                in.close();
            }
            String n = file.getName().toLowerCase(Locale.ROOT);
            f.type = n.endsWith(".txt") ? "text/plain" : n.matches(".*\\.(png|jpe?g|gif|bmp)") ? "image/" : "text/html";
            return f;
        }
        HttpURLConnection c = (HttpURLConnection) new URL(escapeUrl(address)).openConnection();
        try {
            c.setInstanceFollowRedirects(true);
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (request.get('v') != null) {
                c.setRequestProperty("User-Agent", request.get('v'));
            }
            if (request.get('f') != null) {
                c.setRequestProperty("Referer", request.get('f'));
            }
            if (post != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(post.replace("+", "%2B").getBytes("UTF-8")); // the client leaves '+' literal
                out.close();
            }
            int code = c.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + c.getResponseMessage());
            }
            InputStream in = c.getInputStream();
            f.data = readAll(in);
            in.close();
            f.type = c.getContentType() != null ? c.getContentType() : "text/html";
            f.url = c.getURL().toString();
            return f;
        } finally {
            c.disconnect();
        }
    }

    private static File localFile(String address) {
        String path = address.substring(5);
        if (path.indexOf('?') >= 0) {
            path = path.substring(0, path.indexOf('?'));
        }
        if (path.startsWith("//")) { // file:///x or file://localhost/x
            int slash = path.indexOf('/', 2);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        File file = new File(path);
        return file.exists() || !new File(percentDecode(path)).exists() ? file : new File(percentDecode(path));
    }

    // ---- the page writer: tags in the layout PageLoader.readPage/processElement reads

    static final class Page {
        private static final int MAX_LINES = 64000; // the client's line tables are sized from the header, not grown
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        final boolean images;
        final Map<Character, String> request;
        final List<String[]> metas = new ArrayList<String[]>();
        final Set<String> anchorNames = new HashSet<String>();
        final StringBuilder pending = new StringBuilder();
        String title = "", location = "", base = "", refresh;
        int contentSize, links, controls, imageCount, anchors, lines = 20, font = -1, bold, pre;
        int brk = 2;            // what ended the output so far: 0 text/control, 1 'B', 2 'V'
        boolean space = true;   // the pending text ends in (collapsed) white space
        boolean linkOpen, formOpen, full;

        Page(boolean images, Map<Character, String> request) {
            this.images = images;
            this.request = request;
        }

        void text(String s) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (pre > 0 && c == '\n') {
                    br();
                } else if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
                    if (pre > 0 || !space && (pending.length() > 0 || brk == 0)) {
                        pending.append(' ');
                    }
                    space = true;
                } else if (c >= ' ') {
                    pending.append(c == '\u00a0' ? ' ' : c);
                    space = false;
                }
            }
        }

        /** Writes the pending text: a font change when needed, then 'T' chunks of <= 500 chars and <= 1500 bytes. */
        void flush() {
            String s = pending.toString();
            pending.setLength(0);
            int wanted = linkOpen ? (bold > 0 ? 8 : 7) : (bold > 0 ? 1 : 0);
            for (int start = 0, end = 0; start < s.length() && room(s.length() - start + 8); start = end) {
                int size = 0;
                for (end = start; end < s.length() && end - start < 500; end++) {
                    char c = s.charAt(end);
                    size += c >= 1 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
                    if (size > 1500) {
                        break;
                    }
                }
                if (font != wanted) {
                    write('Y', wanted);
                    font = wanted;
                }
                write('T');
                utf(s.substring(start, end));
                lines += end - start + 2;
                brk = 0;
            }
        }

        /** Keeps the line count below the header's limit; past it the rest of the page is dropped. */
        private boolean room(int needed) {
            if (!full && lines + needed > MAX_LINES) {
                full = true;
                write('B', 'T');
                utf("[page truncated]");
            }
            lines += 4;
            return !full;
        }

        void br() {
            flush();
            if (room(2)) {
                write('B');
            }
            brk = Math.max(brk, 1);
            space = true;
        }

        void block() {
            flush();
            if (brk == 0) {
                br();
            }
        }

        void paragraph() {
            flush();
            if (brk < 2 && room(2)) {
                write('V');
            }
            brk = 2;
            space = true;
        }

        void bold(boolean open) {
            flush();
            bold = Math.max(0, bold + (open ? 1 : -1));
        }

        void anchor(String name) {
            if (name != null && name.length() > 0 && anchorNames.add(name)) {
                flush();
                if (room(0)) {
                    write('A');
                    utf(name);
                    anchors++;
                }
            }
        }

        void startLink(String url) {
            endLink();
            if (url.length() <= 500 && utfLength(url) <= 1500 && room(0)) { // the client reads it into 512 chars
                write('L');
                utf(url);
                links++;
                linkOpen = true;
            }
        }

        void endLink() {
            flush();
            if (linkOpen) {
                write('E');
                linkOpen = false;
            }
        }

        void startForm(String action, boolean post) {
            endForm();
            if (room(0)) {
                write('F');
                utf(action);
                write(post ? 1 : 0);
                utf("");
                formOpen = true;
            }
        }

        void endForm() {
            flush();
            if (formOpen) {
                write('f');
                formOpen = false;
            }
        }

        /** 'x' text (with input mode 0), 'p' password, 'h' hidden, 'u' submit, 'i' image submit. */
        void control(int tag, String name, String value) {
            flush();
            if (room(4)) {
                write(tag);
                if (tag == 'x') {
                    write(0);
                }
                utf(name);
                utf(value);
                controls++;
                brk = tag == 'h' ? brk : 0;
            }
        }

        /** 'c' checkbox or 'r' radio; the index short is only read when the header's location is "". */
        void check(int tag, String name, String value, boolean checked) {
            flush();
            if (room(4)) {
                write(tag);
                if (location.length() == 0) {
                    out.writeShort(0) ;
                }
                utf(name);
                utf(value);
                write(checked ? 1 : 0);
                controls++;
                brk = 0;
            }
        }

        void select(String name, boolean multiple, int rows, List<String[]> options) {
            flush();
            if (room(4)) {
                write('s');
                utf(name);
                write(multiple ? 1 : 0);
                out.writeShort(rows);
                for (String[] option : options) {
                    write('o');
                    utf(option[0]);
                    utf(option[1]);
                    write(option[2] != null ? 1 : 0);
                }
                controls++;
                brk = 0;
            }
        }

        /** An <img>: inline data when images are wanted and it fits, else a 'J' box. */
        void img(String src, String width, String height) {
            int w = number(width), h = number(height);
            if (images && src != null && src.trim().length() > 0) {
                try {
                    image(fetch(resolve(src), null, request).data, w, h);
                    return;
                } catch (Exception e) {
                    // no picture: draw the box
                }
            }
            image(null, w, h);
        }

        void image(byte[] data, int w, int h) {
            int[] size = { w, h };
            data = data == null ? null : imageData(data, size);
            flush();
            if (room(4)) {
                w = Math.min(65535, size[0] > 0 ? size[0] : 16);
                h = Math.min(65535, size[1] > 0 ? size[1] : 16);
                write(data != null && data.length <= 65535 ? 'I' : 'J');
                out.writeShort(w);
                out.writeShort(h);
                if (data != null && data.length <= 65535) {
                    out.writeShort(data.length);
                    out.writeShort(0); // name: empty, read as ushort byte length + bytes
                    out.write(data, 0, data.length);
                    imageCount++;
                }
                brk = 0;
            }
        }

        String resolve(String href) {
            href = href.trim();
            try {
                return href.startsWith("#") ? href : new URL(new URL(base), href).toString();
            } catch (MalformedURLException e) {
                return href;
            }
        }

        /** Header, title, client id, refresh and meta tags, then the body and 'Q'. */
        byte[] toBytes(String clientId) {
            endLink();
            endForm();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(all);
            String shownTitle = title.length() > 0 ? title : base;
            while (shownTitle.length() > 500 || utfLength(shownTitle) > 1500) {
                shownTitle = shownTitle.substring(0, shownTitle.length() - 1);
            }
            try {
                o.write(29);
                o.write(51);
                o.writeInt(contentSize);
                o.writeInt(2 * bytes.size() + 1000);      // buffer size estimate
                o.writeShort(Math.min(65535, links + controls));
                o.writeShort(0);
                o.writeShort(Math.min(65535, controls));
                o.writeShort(Math.min(65535, imageCount));
                o.writeShort(0);
                o.writeInt(0);
                o.writeShort(Math.min(65535, lines + shownTitle.length() + 20)); // line table size
                o.writeShort(1);                            // page number
                o.writeShort(1);                            // page count
                o.writeShort(0);
                o.writeShort(0);                            // font base: the 13 built-in fonts
                o.writeShort(anchors);
                o.writeByte(0);                             // selected index
                o.writeShort(1);                            // record in recent pages
                o.writeShort(0);
                o.writeUTF(location);
                o.write('Y');
                o.write(1);
                o.write('+');
                o.write('T');
                o.writeUTF(shownTitle);
                if (clientId != null) {
                    o.write(107);
                    o.write(1);
                    o.writeUTF(clientId);
                }
                if (refresh != null) {
                    o.write('*');
                }
                for (String[] meta : metas) {
                    o.write('M');
                    o.writeUTF(cut(meta[1]));               // content first, then name
                    o.writeUTF(cut(meta[0]));
                }
                bytes.writeTo(o);
                o.write('Q');
            } catch (IOException e) {
                throw new UncheckedIOException(e);          // ByteArrayOutputStream: can't happen
            }
            return all.toByteArray();
        }

        private void write(int... tags) {
            for (int tag : tags) {
                out.write(tag);
            }
        }

        private void utf(String s) {
            try {
                out.writeUTF(cut(s == null ? "" : s));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** PNG/JPEG pass through; other formats ImageIO can read are sent as PNG. Sets size[] to the real size. */
    static byte[] imageData(byte[] data, int[] size) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) {
                return null;
            }
            size[0] = image.getWidth();
            size[1] = image.getHeight();
            boolean png = data.length > 8 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
            boolean jpeg = data.length > 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8;
            if (png || jpeg) {
                return data;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // ---- HTML: a small tolerant tag scanner

    static final class Tag {
        final String name;
        final boolean close;
        final Map<String, String> attrs = new HashMap<String, String>();
        String text = ""; // content of title/textarea (raw text elements)

        Tag(String name, boolean close) {
            this.name = name;
            this.close = close;
        }

        String get(String key, String otherwise) {
            return attrs.containsKey(key) ? attrs.get(key) : otherwise;
        }
    }

    static final class Html {
        /** Text (String, entities decoded) and Tag tokens; comments, doctype, script and style dropped. */
        static List<Object> tokenize(String h) {
            List<Object> tokens = new ArrayList<Object>();
            int i = 0, n = h.length();
            while (i < n) {
                int lt = h.indexOf('<', i);
                if (lt < 0) {
                    lt = n;
                }
                if (lt > i) {
                    tokens.add(entities(h.substring(i, lt)));
                }
                if (lt >= n) {
                    break;
                }
                char c = lt + 1 < n ? h.charAt(lt + 1) : ' ';
                if (h.startsWith("<!--", lt) || c == '!' || c == '?') {
                    int end = h.startsWith("<!--", lt) ? h.indexOf("-->", lt + 4) : h.indexOf('>', lt);
                    i = end < 0 ? n : end + (h.startsWith("<!--", lt) ? 3 : 1);
                    continue;
                }
                boolean close = c == '/';
                int j = lt + (close ? 2 : 1);
                if (j >= n || !Character.isLetter(h.charAt(j))) {
                    tokens.add("<");
                    i = lt + 1;
                    continue;
                }
                int k = j;
                while (k < n && (Character.isLetterOrDigit(h.charAt(k)) || h.charAt(k) == '-' || h.charAt(k) == ':')) {
                    k++;
                }
                Tag tag = new Tag(h.substring(j, k).toLowerCase(Locale.ROOT), close);
                for (i = k; i < n && h.charAt(i) != '>'; ) {
                    if (Character.isWhitespace(h.charAt(i)) || h.charAt(i) == '/') {
                        i++;
                        continue;
                    }
                    int start = i;
                    while (i < n && "=>/".indexOf(h.charAt(i)) < 0 && !Character.isWhitespace(h.charAt(i))) {
                        i++;
                    }
                    String name = h.substring(start, i).toLowerCase(Locale.ROOT), value = "";
                    while (i < n && Character.isWhitespace(h.charAt(i))) {
                        i++;
                    }
                    if (i < n && h.charAt(i) == '=') {
                        for (i++; i < n && Character.isWhitespace(h.charAt(i)); i++) {
                            // skip
                        }
                        char quote = i < n ? h.charAt(i) : ' ';
                        int end;
                        if (quote == '"' || quote == '\'') {
                            end = h.indexOf(quote, i + 1);
                            end = end < 0 ? n : end;
                            value = h.substring(i + 1, end);
                            i = Math.min(n, end + 1);
                        } else {
                            for (end = i; end < n && h.charAt(end) != '>' && !Character.isWhitespace(h.charAt(end)); end++) {
                                // unquoted value
                            }
                            value = h.substring(i, end);
                            i = end;
                        }
                    }
                    if (!tag.attrs.containsKey(name)) {
                        tag.attrs.put(name, entities(value));
                    }
                }
                i = Math.min(n, i + 1);
                if (!close && set("script style title textarea").contains(tag.name)) {
                    int end = i;
                    while ((end = h.indexOf("</", end)) >= 0 && !h.regionMatches(true, end + 2, tag.name, 0, tag.name.length())) {
                        end += 2;
                    }
                    end = end < 0 ? n : end;
                    tag.text = entities(h.substring(i, end));
                    int gt = h.indexOf('>', end);
                    i = gt < 0 ? n : gt + 1;
                    if (tag.name.startsWith("s")) {
                        continue; // script, style
                    }
                }
                tokens.add(tag);
            }
            return tokens;
        }

        static void render(String html, Page p) {
            List<Object> tokens = tokenize(html);
            // the head first: the header's location (meta refresh) must be known before the body
            for (Object token : tokens) {
                Tag t = token instanceof Tag ? (Tag) token : null;
                if (t == null || t.close) {
                    continue;
                }
                if (t.name.equals("title") && p.title.length() == 0) {
                    p.title = collapse(t.text);
                } else if (t.name.equals("base") && t.attrs.containsKey("href")) {
                    p.base = p.resolve(t.get("href", ""));
                } else if (t.name.equals("meta") && t.attrs.containsKey("content")) {
                    if ("refresh".equalsIgnoreCase(t.get("http-equiv", ""))) {
                        p.refresh = refreshUrl(t.get("content", ""));
                    } else if (t.attrs.containsKey("name")) {
                        p.metas.add(new String[] { t.get("name", ""), t.get("content", "") });
                    }
                }
            }
            if (p.refresh != null) {
                p.location = p.resolve(p.refresh);
            }
            Tag select = null, option = null, button = null;
            List<String[]> options = new ArrayList<String[]>();
            StringBuilder inner = new StringBuilder(); // option label or button label
            for (Object token : tokens) {
                if (token instanceof String) {
                    if (option != null || button != null) {
                        inner.append((String) token);
                    } else if (select == null) {
                        p.text((String) token);
                    }
                    continue;
                }
                Tag t = (Tag) token;
                String n = t.name;
                if (select != null) { // only options count inside a select
                    if (option != null && set("option optgroup select").contains(n)) {
                        String label = collapse(inner.toString());
                        options.add(new String[] { label, option.get("value", label), option.attrs.containsKey("selected") ? "1" : null });
                        option = null;
                    }
                    if (n.equals("option") && !t.close) {
                        option = t;
                        inner.setLength(0);
                    } else if (n.equals("select")) {
                        p.select(select.get("name", ""), select.attrs.containsKey("multiple"), Math.max(1, number(select.get("size", "1"))), options);
                        select = null;
                    }
                    continue;
                }
                if (button != null) {
                    if (n.equals("button") && t.close) {
                        String label = collapse(inner.toString());
                        p.control('u', button.get("name", ""), button.get("value", label.length() > 0 ? label : "Submit"));
                        button = null;
                    }
                    continue;
                }
                if (!t.close && t.attrs.containsKey("id")) {
                    p.anchor(t.get("id", ""));
                }
                if (PARAGRAPH.contains(n)) {
                    p.paragraph();
                } else if (BLOCK.contains(n)) {
                    p.block();
                }
                if (BOLD.contains(n)) {
                    p.bold(!t.close);
                }
                if (n.equals("pre")) {
                    p.pre = Math.max(0, p.pre + (t.close ? -1 : 1));
                } else if (n.equals("br") && !t.close) {
                    p.br();
                } else if (n.equals("li") && !t.close) {
                    p.text("- ");
                } else if ((n.equals("td") || n.equals("th")) && !t.close) {
                    p.text(" ");
                } else if (n.equals("a")) {
                    if (t.close) {
                        p.endLink();
                    } else {
                        p.anchor(t.get("name", null));
                        if (t.attrs.containsKey("href")) {
                            p.startLink(p.resolve(t.get("href", "")));
                        }
                    }
                } else if (n.equals("img") && !t.close) {
                    p.img(t.get("src", null), t.get("width", null), t.get("height", null));
                } else if (n.equals("form")) {
                    if (t.close) {
                        p.endForm();
                    } else {
                        p.startForm(p.resolve(t.get("action", "")), "post".equalsIgnoreCase(t.get("method", "")));
                    }
                } else if (n.equals("input") && !t.close) {
                    input(p, t);
                } else if (n.equals("textarea") && !t.close) {
                    p.control('x', t.get("name", ""), t.text.startsWith("\n") ? t.text.substring(1) : t.text);
                } else if (n.equals("select") && !t.close) {
                    select = t;
                    options = new ArrayList<String[]>();
                } else if (n.equals("button") && !t.close && !"button".equals(t.get("type", "submit")) && !"reset".equals(t.get("type", ""))) {
                    button = t;
                    inner.setLength(0);
                }
            }
            if (select != null) {
                p.select(select.get("name", ""), select.attrs.containsKey("multiple"), 1, options);
            }
        }

        private static void input(Page p, Tag t) {
            String type = t.get("type", "text").toLowerCase(Locale.ROOT), name = t.get("name", ""), value = t.get("value", "");
            if (type.equals("hidden") || type.equals("password")) {
                p.control(type.charAt(0), name, value);
            } else if (type.equals("checkbox") || type.equals("radio")) {
                p.check(type.charAt(0), name, t.get("value", "on"), t.attrs.containsKey("checked"));
            } else if (type.equals("submit")) {
                p.control('u', name, t.get("value", "Submit"));
            } else if (type.equals("image")) {
                p.control('i', name, t.get("value", t.get("alt", "Submit")));
                p.img(t.get("src", null), t.get("width", null), t.get("height", null));
            } else if (!type.equals("reset") && !type.equals("button") && !type.equals("file")) {
                p.control('x', name, value);
            }
        }

        /** "5; url=next.html" gives "next.html"; no url gives "" (the page itself). */
        private static String refreshUrl(String content) {
            int semi = content.indexOf(';') >= 0 ? content.indexOf(';') : content.indexOf(',');
            String rest = semi < 0 ? "" : content.substring(semi + 1).trim();
            if (startsWithIgnoreCase(rest, "url")) {
                rest = rest.substring(3).trim();
                rest = rest.startsWith("=") ? rest.substring(1).trim() : rest;
            }
            return rest.replaceAll("^['\"]|['\"]$", "");
        }
    }

    // ---- small helpers

    static String entities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            int semi = s.charAt(i) == '&' ? s.indexOf(';', i) : -1;
            if (semi > i + 1 && semi - i <= 10) {
                String name = s.substring(i + 1, semi);
                int code = -1;
                try {
                    code = name.matches("#[xX].+") ? Integer.parseInt(name.substring(2), 16)
                            : name.startsWith("#") ? Integer.parseInt(name.substring(1))
                            : ENTITIES.containsKey(name) ? ENTITIES.get(name) : -1;
                } catch (NumberFormatException e) {
                    // not an entity
                }
                if (code > 0 && code <= 0x10FFFF) {
                    b.appendCodePoint(code);
                    i = semi + 1;
                    continue;
                }
            }
            b.append(s.charAt(i++));
        }
        return b.toString();
    }

    /** Decodes %XX escapes as UTF-8; '+' and malformed escapes stay as they are. */
    static String percentDecode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '%' && i + 2 < s.length() + 0 && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                    bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    bytes.write(String.valueOf(c).getBytes("UTF-8"));
                }
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Percent-encodes what HttpURLConnection can't send raw: spaces, controls, non-ASCII and a few others. */
    static String escapeUrl(String url) {
        StringBuilder b = new StringBuilder();
        try {
            for (int i = 0; i < url.length(); i++) {
                char c = url.charAt(i);
                if (c > ' ' && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
                    b.append(c);
                    continue;
                }
                int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
                for (byte x : url.substring(i, end).getBytes("UTF-8")) {
                    b.append('%').append(String.format("%02X", x & 0xFF));
                }
                i = end - 1;
            }
        } catch (UnsupportedEncodingException e) {
            throw new UncheckedIOException(e);
        }
        return b.toString();
    }

    /** Charset from the content type, else from a meta tag near the start, else UTF-8. */
    static String decode(byte[] data, String contentType) {
        String head = contentType + " " + new String(data, 0, Math.min(data.length, 2048), Charset.forName("ISO-8859-1"));
        Charset charset = Charset.forName("UTF-8");
        int at = head.toLowerCase(Locale.ROOT).indexOf("charset=");
        if (at >= 0) {
            String name = head.substring(at + 8).replaceAll("^[\"' ]*([-_.:A-Za-z0-9]*).*$", "$1");
            try {
                charset = Charset.forName(name.replaceAll("[\\s\\S]*?([-_.:A-Za-z0-9]+)[\\s\\S]*", "$1"));
            } catch (Exception e) {
                // unknown: keep UTF-8
            }
        }
        String s = new String(data, charset);
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    static String deviceField(String device, String key) {
        for (String field : device == null ? new String[0] : device.split(";")) {
            if (field.startsWith(key + ":")) {
                return field.substring(key.length() + 1);
            }
        }
        return null;
    }

    static String collapse(String s) {
        return s.replaceAll("[ \\t\\r\\n\\f]+", " ").replace('\u00a0', ' ').trim();
    }

    static String cut(String s) {
        return s.length() > 20000 ? s.substring(0, 20000) : s; // writeUTF allows at most 65535 bytes
    }

    static int utfLength(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            n += c >= 1 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
        }
        return n;
    }

    static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim().replaceAll("px$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    static boolean startsWithIgnoreCase(String s, String prefix) {
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Set<String> set(String words) {
        return new HashSet<String>(Arrays.asList(words.split(" ")));
    }
}
