// Stand-in for the transcoding proxy server: not the real server; fetches a local file: or
// http:// page and answers in the page format the client reads. Of the server's own pages it
// stands in for the search ("search:///N", form data q) alone, with a plain search of the pages it
// has fetched since it started; the others ("feed:...", "server:...") answer a page saying so.
//
// Start: java stubs/ProxyStub.java [port]   (default port 8731; listens on 127.0.0.1 only)
// Tests: ProxyStub stub = ProxyStub.start(0); ... stub.port() ...; stub.stop();
//
// Request (PageLoader.openConnection): a POST whose body is "K=value\0" pairs: u = "/obml/" +
// percent-encoded address, j = form data, f = referrer, d = device info (i:1 images wanted, i:2
// not), c = client id, v = user agent. Answer (BrowserView.readTag/readHeader, PageLoader.readPage):
// byte 29, tag 51 + content size, the page header, the title and head tags, the body tags, 'Q'.

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ProxyStub {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final AtomicInteger clientIds = new AtomicInteger();
    private static final Map<String, String[]> fetchedPages = Collections.synchronizedMap(new LinkedHashMap<String, String[]>()); // address: title, text
    private static final Set<String> BOLD = set("b strong h1 h2 h3 h4 h5 h6 th");
    private static final Set<String> PARAGRAPH = set("p h1 h2 h3 h4 h5 h6 pre blockquote hr");
    private static final Set<String> BLOCK = set("div li tr table ul ol dl dt dd center section article"
            + " header footer nav address main aside figure figcaption caption fieldset legend");
    private static final Set<String> RAW = set("script style title textarea"); // content up to the end tag
    private static final Map<String, Integer> ENTITIES = new HashMap<String, Integer>();
    static {
        for (String pair : ("amp=38 lt=60 gt=62 quot=34 apos=39 nbsp=160 copy=169 reg=174 laquo=171"
                + " raquo=187 middot=183 hellip=8230 mdash=8212 ndash=8211 euro=8364").split(" ")) {
            ENTITIES.put(pair.split("=")[0], Integer.valueOf(pair.split("=")[1]));
        }
    }

    private final ServerSocket server;
    private final Thread acceptThread = new Thread(this::acceptLoop, "ProxyStub");

    private ProxyStub(ServerSocket server) {
        this.server = server;
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Starts the stub on 127.0.0.1; port 0 picks any free port. */
    public static ProxyStub start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new ProxyStub(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
    }

    public int port() { return server.getLocalPort(); }

    public void stop() {
        try {
            server.close();
            acceptThread.join(2000);
        } catch (Exception e) {
            // already stopped
        }
    }

    public static void main(String[] args) throws Exception {
        ProxyStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8731);
        System.out.println("ProxyStub listening on http://127.0.0.1:" + stub.port() + "/");
        stub.acceptThread.join();
    }

    private void acceptLoop() {
        try {
            while (true) {
                final Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "ProxyStub-request");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    /** One request per connection: read it, answer 200 with the page bytes, close. */
    private static void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Map<String, String> headers = new HashMap<String, String>();
            if (readLine(in).length() == 0) return; // the request line: any method and path will do
            for (String line = readLine(in); line != null && line.indexOf(':') > 0; line = readLine(in)) {
                headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(Locale.ROOT), line.substring(line.indexOf(':') + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(UTF8));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            boolean chunked = "chunked".equalsIgnoreCase(headers.get("transfer-encoding"));
            int size = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
            while (chunked ? (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0 : size > 0) {
                byte[] bytes = new byte[size];
                new DataInputStream(in).readFully(bytes);
                body.write(bytes);
                if (chunked) readLine(in); else size = 0;
            }
            byte[] page = answer(parseRequest(body.toByteArray()));
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + page.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
            out.write(page);
            out.flush();
        } catch (Exception e) {
            System.err.println("ProxyStub: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') line.append((char) c);
        return line.toString();
    }

    /** Splits the "K=value\0" pairs: key = first char, value = text after the first '='. */
    static Map<Character, String> parseRequest(byte[] body) {
        Map<Character, String> request = new HashMap<Character, String>();
        for (String part : new String(body, UTF8).split("\0")) if (part.indexOf('=') == 1) request.put(part.charAt(0), part.substring(2));
        return request;
    }

    /** The page bytes for one request; any failure gives an "Error" page, never an exception. */
    static byte[] answer(Map<Character, String> request) {
        String asked = percentDecode(request.containsKey('u') ? request.get('u') : "").replaceFirst("^/obml/", "");
        String clientId = request.containsKey('c') ? null : "c" + clientIds.incrementAndGet() + "-" + System.currentTimeMillis();
        if (clientId != null && asked.trim().length() > 0) { // a new client: its id, then it asks for the page again
            Page page = new Page(false, request);
            page.location = page.refresh = asked;
            return page.toBytes(clientId);
        }
        try {
            return render(asked, request).toBytes(clientId);
        } catch (Throwable e) {
            Page page = new Page(false, request);
            page.title = "Error";
            page.text("The address " + asked + " could not be loaded: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            return page.toBytes(clientId);
        }
    }

    private static Page render(String asked, Map<Character, String> request) throws IOException {
        String requested = asked.replaceFirst("#.*", ""), fragment = asked.substring(requested.length());
        if (requested.trim().length() == 0) throw new IOException("no address given");
        boolean isFile = startsWithIgnoreCase(requested, "file:");
        String address = isFile || requested.matches("(?i)https?://.*") ? requested : "http://" + requested;
        Page page = new Page(!String.valueOf(request.get('d')).matches("(.*;)?i:2(;.*)?"), request);
        String post = request.get('j');
        if (startsWithIgnoreCase(requested, "search:")) return search(page, post);
        if (requested.matches("(?i)(feed|server):.*")) { // the server's own pages
            page.title = requested;
            page.text("The stand-in server does not serve " + requested + ".");
            return page;
        }
        if (isFile && post != null) { // a file can't take a post: list what was received
            page.title = "Form data";
            page.contentSize = post.length();
            for (String pair : post.split("&")) {
                page.text(percentDecode(pair.replaceFirst("=.*", "")) + " = " + percentDecode(pair.replaceFirst("^[^=]*=?", "")));
                page.br();
            }
            return page;
        }
        Fetched fetched = fetch(address, post, request);
        page.base = fetched.url;
        page.contentSize = fetched.data.length;
        if (!fetched.url.equals(requested) && !fetched.url.equals(escapeUrl(requested))) page.location = fetched.url + fragment; // redirected, or "http://" added
        String type = fetched.type.toLowerCase(Locale.ROOT), name = fetched.url.substring(fetched.url.lastIndexOf('/') + 1);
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
        if (!type.startsWith("image/")) fetchedPages.put(fetched.url, new String[] { page.title, page.words.toString() });
        return page;
    }

    /** The pages fetched so far whose title or text holds every word of q, as links; none: a line saying so. */
    private static Page search(Page page, String post) {
        String q = "";
        for (String pair : (post != null ? post : "").split("&")) if (pair.startsWith("q=")) q = percentDecode(pair.substring(2));
        List<String> words = words(q);
        page.title = "Search";
        synchronized (fetchedPages) {
            for (Map.Entry<String, String[]> found : fetchedPages.entrySet()) {
                String[] titleAndText = found.getValue();
                if (words.isEmpty() || !new HashSet<String>(words(titleAndText[0] + " " + titleAndText[1])).containsAll(words)) continue;
                page.startLink(found.getKey());
                page.text(titleAndText[0].length() > 0 ? titleAndText[0] : found.getKey());
                page.endLink();
                page.br();
            }
        }
        if (page.links == 0) page.text("No page matched the words: " + q);
        return page;
    }

    /** The words of a text in lower case: its runs of letters and digits. */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<String>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    static final class Fetched { byte[] data; String type = "text/html", url; }

    /** Reads a file: address (or a data: one) or fetches an http:// one on this machine, following redirects; failures throw. */
    static Fetched fetch(String address, String post, Map<Character, String> request) throws IOException {
        Fetched f = new Fetched();
        f.url = address;
        if (startsWithIgnoreCase(address, "data:")) {
            f.data = Base64.getDecoder().decode(address.substring(address.indexOf(',') + 1).trim());
        } else if (startsWithIgnoreCase(address, "file:")) {
            File file = localFile(address);
            try (InputStream in = new FileInputStream(file)) {
                f.data = readAll(in);
            }
            if (file.getName().matches("(?i).*\\.txt")) f.type = "text/plain";
            if (file.getName().matches("(?i).*\\.(png|jpe?g|gif|bmp)")) f.type = "image/";
        } else {
            URL url = new URL(escapeUrl(address));
            if (!url.getHost().matches("localhost|127(\\.\\d+){3}|\\[?::1\\]?")) { // no traffic off this machine
                throw new IOException("only pages on this machine are fetched, not on " + url.getHost());
            }
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setInstanceFollowRedirects(true);
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (request.get('v') != null) c.setRequestProperty("User-Agent", request.get('v'));
            if (request.get('f') != null) c.setRequestProperty("Referer", request.get('f'));
            if (post != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(post.replace("+", "%2B").getBytes(UTF8)); // the client leaves a '+' literal
                }
            }
            if (c.getResponseCode() >= 400) throw new IOException("HTTP " + c.getResponseCode() + " " + c.getResponseMessage());
            try (InputStream in = c.getInputStream()) {
                f.data = readAll(in);
            }
            if (c.getContentType() != null) f.type = c.getContentType();
            f.url = c.getURL().toString();
        }
        return f;
    }

    private static File localFile(String address) {
        String path = address.substring(5).replaceFirst("\\?.*", "").replaceFirst("^//[^/]*", ""); // file:///x, file://localhost/x
        File file = new File(path), decoded = new File(percentDecode(path));
        return file.exists() || !decoded.exists() ? file : decoded;
    }

    /** Collects the page tags (as PageLoader.processElement reads them) and writes the whole answer. */
    static final class Page {
        private static final int MAX_LINES = 64000; // the client's line tables are sized from the header, never grown
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        final boolean images;
        final Map<Character, String> request;
        final List<String[]> metas = new ArrayList<String[]>();
        final Set<String> anchorNames = new HashSet<String>();
        final StringBuilder pending = new StringBuilder();
        final StringBuilder words = new StringBuilder(); // all the text, for the search
        String title = "", location = "", base = "", refresh;
        int contentSize, links, controls, imageCount, lines = 20, font = -1, bold, pre;
        int brk = 2;          // what ended the output so far: 0 text or control, 1 'B', 2 'V'
        boolean space = true; // the text so far ends in (collapsed) white space
        boolean linkOpen, formOpen, full;

        Page(boolean images, Map<Character, String> request) {
            this.images = images;
            this.request = request;
        }

        /** Adds text; white space collapses as in HTML, except inside pre. */
        void text(String s) {
            words.append(s).append(' ');
            for (char c : s.toCharArray()) {
                if (pre > 0 && c == '\n') {
                    br();
                } else if (" \t\n\r\f".indexOf(c) >= 0) {
                    if (pre > 0 && c != '\r' || !space && (pending.length() > 0 || brk == 0)) pending.append(' ');
                    space = true;
                } else if (c >= ' ') {
                    pending.append(c == '\u00a0' ? ' ' : c);
                    space = false;
                }
            }
        }

        /** Writes the pending text: 'Y' when the font changes, then 'T' chunks of <= 500 chars and <= 1500 bytes. */
        void flush() {
            String s = pending.toString();
            pending.setLength(0);
            int wanted = linkOpen ? (bold > 0 ? 8 : 7) : (bold > 0 ? 1 : 0); // plain, bold, link, bold link
            for (int start = 0, end = 0, size = 0; start < s.length(); start = end, size = 0) {
                while (end < s.length() && end - start < 500 && size + utfLength(s.charAt(end)) <= 1500) size += utfLength(s.charAt(end++));
                if (!room(end - start + 2)) return;
                if (font != wanted) emit("bb", 'Y', font = wanted);
                emit("bu", 'T', s.substring(start, end));
                brk = 0;
            }
        }

        /** Counts the lines the client may need (at most one a character); past the limit the rest is dropped. */
        private boolean room(int needed) {
            if (!full && lines + needed > MAX_LINES) emit("bbu", 'B', 'T', "[page truncated]");
            full = full || lines + needed > MAX_LINES;
            lines += needed + 4;
            return !full;
        }

        void br() {
            flush();
            if (room(0)) emit("b", 'B');
            brk = Math.max(brk, 1);
            space = true;
        }

        void paragraph() {
            flush();
            if (brk < 2 && room(0)) emit("b", 'V');
            brk = 2;
            space = true;
        }

        void block() { flush(); if (brk == 0) br(); }
        void bold(boolean open) { flush(); bold = Math.max(0, bold + (open ? 1 : -1)); }
        void endLink() { flush(); if (linkOpen) emit("b", 'E'); linkOpen = false; }
        void endForm() { flush(); if (formOpen) emit("b", 'f'); formOpen = false; }

        void anchor(String name) {
            if (name == null || name.length() == 0 || !anchorNames.add(name)) return;
            flush();
            if (room(0)) emit("bu", 'A', name);
        }

        void startLink(String url) {
            endLink();
            linkOpen = url.length() <= 500 && utfLength(url) <= 1500 && room(0); // the client reads it into 512 chars
            if (linkOpen) {
                emit("bu", 'L', url);
                links++;
            }
        }

        void startForm(String action, boolean post) {
            endForm();
            formOpen = room(0);
            if (formOpen) emit("bubu", 'F', action, post ? 1 : 0, "");
        }

        /** A control: 'x' text (input mode 0), 'p' password, 'h' hidden, 'u' submit, 'i' image submit,
         *  'c' checkbox / 'r' radio (their index short is read only when the header's location is ""). */
        void control(int tag, String name, String value, boolean checked) {
            flush();
            if (!room(4)) return;
            if (tag == 'x') emit("bbuu", tag, 0, name, value);
            else if (tag != 'c' && tag != 'r') emit("buu", tag, name, value);
            else if (location.length() == 0) emit("bsuub", tag, 0, name, value, checked ? 1 : 0);
            else emit("buub", tag, name, value, checked ? 1 : 0);
            controls++;
            brk = tag == 'h' ? brk : 0;
            space = space && tag == 'h';
        }

        /** 's' select: name, multiple, rows; then one 'o' per option: label, value, selected (null: not). */
        void select(Tag select, List<String[]> options) {
            flush();
            if (!room(4)) return;
            emit("bubs", 's', select.get("name", ""), select.attrs.containsKey("multiple") ? 1 : 0, Math.max(1, number(select.get("size", "1"))));
            for (String[] option : options) emit("buub", 'o', option[0], option[1], option[2] != null ? 1 : 0);
            controls++;
            brk = 0;
            space = false;
        }

        /** An <img>: the image when images are wanted and it can be had, else a box of the given size. */
        void img(String src, String width, String height) {
            byte[] data = null;
            try {
                if (images && src != null && src.trim().length() > 0) data = fetch(resolve(src), null, request).data;
            } catch (Exception e) {
                // no picture: a box
            }
            image(data, number(width), number(height));
        }

        /** 'I' with inline PNG/JPEG data at the image's real size (name ""), or a 'J' box when too big or unreadable. */
        void image(byte[] data, int w, int h) {
            int[] size = { w > 0 ? w : 16, h > 0 ? h : 16 };
            data = data == null ? null : imageData(data, size);
            flush();
            if (!room(4)) return;
            if (data != null && data.length <= 65535) {
                emit("bsssu", 'I', size[0], size[1], data.length, "");
                out.write(data, 0, data.length);
                imageCount++;
            } else {
                emit("bss", 'J', size[0], size[1]);
            }
            brk = 0;
            space = false;
        }

        String resolve(String href) {
            href = href.trim();
            try {
                if (href.startsWith("?")) return base.replaceFirst("[?#].*", "") + href; // java.net.URL would drop the file name
                return href.startsWith("#") ? href : new URL(new URL(base), href).toString();
            } catch (MalformedURLException e) {
                return href;
            }
        }

        /** The header (in BrowserView.readHeader order), title, client id, refresh, meta tags, body and 'Q'. */
        byte[] toBytes(String clientId) {
            endLink();
            endForm();
            String shown = title.length() > 0 ? title : base;
            while (shown.length() > 500 || utfLength(shown) > 1500) shown = shown.substring(0, shown.length() - 1);
            byte[] body = out.toByteArray();
            out = new ByteArrayOutputStream();
            emit("bbi", 29, 51, contentSize);
            // buffer size estimate, link table size, -, element table size, image count, -, -
            emit("isssssi", 2 * body.length + 1000, links + controls, 0, controls, imageCount, 0, 0);
            // line table size, page number, page count, -, font base (0: the 13 built-in fonts), anchor table size
            emit("ssssss", lines + shown.length() + 20, 1, 1, 0, 0, anchorNames.size());
            // selected index, 1: goes into the recent pages, -, the location when it differs from the asked address
            emit("bssu", 0, 1, 0, location);
            emit("bbbbu", 'Y', 1, '+', 'T', shown);
            if (clientId != null) emit("bbu", 'k', 1, clientId);
            if (refresh != null) emit("b", '*');
            for (String[] meta : metas) emit("buu", 'M', meta[1], meta[0]); // content first, then name
            out.write(body, 0, body.length);
            emit("b", 'Q');
            return out.toByteArray();
        }

        /** Writes values by layout: b byte, s ushort (at most 65535), i int, u UTF (as DataOutputStream.writeUTF:
         *  1-3 bytes a char, which BrowserView.decodeUtf8 reads too; cut to fit the ushort length). */
        private void emit(String layout, Object... values) {
            for (int k = 0; k < layout.length(); k++) {
                int n = values[k] instanceof Character ? (Character) values[k] : values[k] instanceof Integer ? (Integer) values[k] : 0;
                char type = layout.charAt(k);
                if (type == 'b') out.write(n);
                if (type == 's') emit("bb", Math.min(65535, n) >> 8, Math.min(65535, n));
                if (type == 'i') emit("bbbb", n >> 24, n >> 16, n >> 8, n);
                if (type != 'u') continue;
                String s = values[k] == null ? "" : values[k].toString();
                s = s.length() > 20000 ? s.substring(0, 20000) : s;
                emit("s", utfLength(s));
                for (char c : s.toCharArray()) {
                    if (c >= 1 && c < 0x80) out.write(c);
                    else if (c < 0x800) emit("bb", 0xC0 | c >> 6, 0x80 | c & 0x3F);
                    else emit("bbb", 0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F);
                }
            }
        }
    }

    /** PNG and JPEG pass through, other formats ImageIO reads become PNG; size[] gets the real size. */
    static byte[] imageData(byte[] data, int[] size) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) return null;
            size[0] = image.getWidth();
            size[1] = image.getHeight();
            if (data[0] == (byte) 0x89 && data[1] == 'P' || data[0] == (byte) 0xFF && data[1] == (byte) 0xD8) return data;
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** An HTML start or end tag with its attributes (names in lower case, entities decoded). */
    static final class Tag {
        final String name;
        final boolean close;
        final Map<String, String> attrs = new HashMap<String, String>();
        String text = ""; // the content of title and textarea

        Tag(String name, boolean close) { this.name = name; this.close = close; }
        String get(String key, String otherwise) { return attrs.containsKey(key) ? attrs.get(key) : otherwise; }
    }

    /** A small tolerant tag scanner and the HTML-to-tags rules. */
    static final class Html {
        private static final Pattern TAG = Pattern.compile("<!--.*?(?:-->|$)|<[!?][^>]*+>?" // comments, doctype
                + "|<(/?)([a-zA-Z][-:\\w]*+)((?:[^>\"']++|\"[^\"]*+\"|'[^']*+')*+)>?", Pattern.DOTALL);
        private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=/>]++)(?:\\s*=\\s*(\"[^\"]*+\"|'[^']*+'|[^\\s>]*+))?");

        /** Text (String, entities decoded) and Tag tokens; comments, doctype, script and style are dropped. */
        static List<Object> tokenize(String h) {
            List<Object> tokens = new ArrayList<Object>();
            int i = 0;
            for (Matcher m = TAG.matcher(h); m.find(i); ) {
                if (m.start() > i) tokens.add(entities(h.substring(i, m.start())));
                i = m.end();
                if (m.group(2) == null) continue;
                Tag tag = new Tag(m.group(2).toLowerCase(Locale.ROOT), m.group(1).length() > 0);
                for (Matcher a = ATTRIBUTE.matcher(m.group(3)); a.find(); ) {
                    String value = a.group(2) == null ? "" : a.group(2).replaceFirst("^([\"'])([\\s\\S]*)\\1$", "$2");
                    if (!tag.attrs.containsKey(a.group(1).toLowerCase(Locale.ROOT))) tag.attrs.put(a.group(1).toLowerCase(Locale.ROOT), entities(value));
                }
                if (!tag.close && RAW.contains(tag.name)) { // the content runs to the end tag
                    Matcher end = Pattern.compile("</" + tag.name + "\\s*>", Pattern.CASE_INSENSITIVE).matcher(h);
                    boolean found = end.find(i);
                    tag.text = entities(h.substring(i, found ? end.start() : h.length()));
                    i = found ? end.end() : h.length();
                    if (tag.name.equals("script") || tag.name.equals("style")) continue;
                }
                tokens.add(tag);
            }
            if (i < h.length()) tokens.add(entities(h.substring(i)));
            return tokens;
        }

        static void render(String html, Page p) {
            List<Object> tokens = tokenize(html);
            for (Object token : tokens) { // the head first: a meta refresh sets the header's location
                Tag t = token instanceof Tag && !((Tag) token).close ? (Tag) token : new Tag("", true);
                if (t.name.equals("title") && p.title.length() == 0) p.title = collapse(t.text);
                if (t.name.equals("base") && t.attrs.containsKey("href")) p.base = p.resolve(t.get("href", ""));
                if (t.name.equals("meta") && t.attrs.containsKey("content")) {
                    if ("refresh".equalsIgnoreCase(t.get("http-equiv", ""))) p.refresh = refreshUrl(t.get("content", ""));
                    else if (t.attrs.containsKey("name")) p.metas.add(new String[] { t.get("name", ""), t.get("content", "") });
                }
            }
            if (p.refresh != null) p.location = p.resolve(p.refresh);
            Tag select = null, option = null, button = null;
            List<String[]> options = new ArrayList<String[]>();
            StringBuilder label = new StringBuilder(); // of an option or a button
            for (Object token : tokens) {
                if (token instanceof String) {
                    if (option != null || button != null) label.append((String) token);
                    else if (select == null) p.text((String) token);
                    continue;
                }
                Tag t = (Tag) token;
                String n = t.name;
                if (select != null) { // inside a select only options count
                    if (option != null && set("option optgroup select").contains(n)) {
                        String text = collapse(label.toString());
                        options.add(new String[] { text, option.get("value", text), option.attrs.containsKey("selected") ? "" : null });
                        option = null;
                    }
                    if (n.equals("option") && !t.close) {
                        option = t;
                        label.setLength(0);
                    } else if (n.equals("select")) {
                        p.select(select, options);
                        select = null;
                    }
                    continue;
                }
                if (button != null) { // a button's content is its label
                    if (!n.equals("button") || !t.close) continue;
                    String text = collapse(label.toString());
                    p.control('u', button.get("name", ""), button.get("value", text.length() > 0 ? text : "Submit"), false);
                    button = null;
                    continue;
                }
                if (!t.close) p.anchor(t.get("id", null));
                if (PARAGRAPH.contains(n)) p.paragraph();
                if (BLOCK.contains(n)) p.block();
                if (BOLD.contains(n)) p.bold(!t.close);
                if (n.equals("pre")) p.pre = Math.max(0, p.pre + (t.close ? -1 : 1));
                if (n.equals("a") && t.close) p.endLink();
                if (n.equals("form") && t.close) p.endForm();
                if (t.close) continue;
                if (n.equals("br")) p.br();
                if (n.equals("li")) p.text("- ");
                if (n.equals("td") || n.equals("th")) p.text(" ");
                if (n.equals("a")) p.anchor(t.get("name", null));
                if (n.equals("a") && t.attrs.containsKey("href")) p.startLink(p.resolve(t.get("href", "")));
                if (n.equals("img")) p.img(t.get("src", null), t.get("width", null), t.get("height", null));
                if (n.equals("input")) input(p, t);
                if (n.equals("textarea")) p.control('x', t.get("name", ""), t.text.replaceFirst("^\r?\n", ""), false);
                if (n.equals("form")) p.startForm(p.resolve(t.get("action", "")), "post".equalsIgnoreCase(t.get("method", "")));
                if (n.equals("select")) {
                    select = t;
                    options = new ArrayList<String[]>();
                }
                if (n.equals("button") && !set("button reset").contains(t.get("type", "submit").toLowerCase(Locale.ROOT))) {
                    button = t;
                    label.setLength(0);
                }
            }
            if (select != null) p.select(select, options);
        }

        private static void input(Page p, Tag t) {
            String type = t.get("type", "text").toLowerCase(Locale.ROOT), name = t.get("name", ""), value = t.get("value", "");
            if (type.equals("hidden") || type.equals("password")) p.control(type.charAt(0), name, value, false);
            else if (type.equals("checkbox") || type.equals("radio")) p.control(type.charAt(0), name, t.get("value", "on"), t.attrs.containsKey("checked"));
            else if (type.equals("submit")) p.control('u', name, t.get("value", "Submit"), false);
            else if (type.equals("image")) p.control('i', name, t.get("value", t.get("alt", "Submit")), false);
            else if (!set("reset button file").contains(type)) p.control('x', name, value, false);
            if (type.equals("image")) p.img(t.get("src", null), t.get("width", null), t.get("height", null));
        }

        /** "5; url=next.html" gives "next.html"; without a url "" (the page itself). */
        private static String refreshUrl(String content) {
            String rest = content.replaceFirst("^[^;,]*[;,]?\\s*", "");
            if (startsWithIgnoreCase(rest, "url")) rest = rest.substring(3).trim().replaceFirst("^=", "");
            return rest.trim().replaceAll("^['\"]|['\"]$", "");
        }
    }

    /** Decodes &amp; &lt; &gt; &quot; &nbsp; &#NN; &#xNN; and a few more. */
    static String entities(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            int semi = s.charAt(i) == '&' ? s.indexOf(';', i) : -1, code = -1;
            String name = semi > i + 1 && semi - i <= 10 ? s.substring(i + 1, semi) : "";
            if (name.matches("#[xX][0-9a-fA-F]{1,6}")) code = Integer.parseInt(name.substring(2), 16);
            if (name.matches("#[0-9]{1,7}")) code = Integer.parseInt(name.substring(1));
            if (ENTITIES.containsKey(name)) code = ENTITIES.get(name);
            if (code > 0 && code <= 0x10FFFF) b.appendCodePoint(code);
            else b.append(s.charAt(i));
            i = code > 0 && code <= 0x10FFFF ? semi + 1 : i + 1;
        }
        return b.toString();
    }

    /** Decodes %XX escapes as UTF-8; a '+' stays a '+'. */
    static String percentDecode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s; // a malformed escape
        }
    }

    /** Percent-encodes what HttpURLConnection can't send raw: spaces, controls, non-ASCII and a few others. */
    static String escapeUrl(String url) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < url.length(); i = url.offsetByCodePoints(i, 1)) {
            char c = url.charAt(i);
            if (c > ' ' && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) b.append(c);
            else for (byte x : new String(Character.toChars(url.codePointAt(i))).getBytes(UTF8)) b.append(String.format("%%%02X", x & 0xFF));
        }
        return b.toString();
    }

    /** The charset from the content type, else from a meta tag near the start, else UTF-8. */
    static String decode(byte[] data, String contentType) {
        String head = (contentType + " " + new String(data, 0, Math.min(data.length, 2048), Charset.forName("ISO-8859-1"))).toLowerCase(Locale.ROOT);
        Charset charset = UTF8;
        try {
            if (head.contains("charset=")) charset = Charset.forName(head.replaceFirst("(?s).*?charset=[\"' ]*([-_.:a-z0-9]*).*", "$1"));
        } catch (Exception e) {
            // unknown: UTF-8
        }
        return new String(data, charset).replaceFirst("^\uFEFF", "");
    }

    static String collapse(String s) { return s.replaceAll("[ \\t\\r\\n\\f\\u00a0]+", " ").trim(); }
    /** Bytes of modified UTF-8 (as writeUTF writes and BrowserView.decodeUtf8 reads): 1-3 a char. */
    static int utfLength(String s) {
        int n = 0;
        for (char c : s.toCharArray()) n += utfLength(c);
        return n;
    }

    static int utfLength(char c) { return c >= 1 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3; }

    static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim().replaceFirst("px$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean startsWithIgnoreCase(String s, String prefix) { return s.regionMatches(true, 0, prefix, 0, prefix.length()); }
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Set<String> set(String words) { return new HashSet<String>(Arrays.asList(words.split(" "))); }
}
