// Replacement for the app's HTTPS server (accounts, cloud backup/restore, config and reports), for this machine only.
package runnerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small stand-in for the RunnerSD app's HTTPS server, so the app's account, cloud backup/restore
 * and server-message jobs can run on this machine. Plain JDK: an HttpsServer on 127.0.0.1 only,
 * with a self-signed localhost certificate. It speaks what the app's client code sends and reads:
 * <ul>
 * <li>/mobileApps/account: CLDAcc's actions 0..6 (login, register, name/email, verify email,
 * password, forgotten password, delete account). It keeps the accounts and checks passwords; it
 * sends no mail.</li>
 * <li>/mobileApps/runnerGPS/bkNV3 and bkCV3 (deflated body): BKRSLoad2L's staged upload (action
 * digit, key, records) and BKRSLoad1's delete ("7" + key).</li>
 * <li>/mobileApps/runnerGPS/rsN and rsC (gzip reply): BKRSLoad3L's restore phases 8, 1..4 and
 * BKRSLoad1's refresh.</li>
 * <li>/mobileApps/index: 12 answers the config/banner fetch (the ad service part: a plain fixed
 * banner); 11, 13, 14 and 15 (statistics, errors, suggestions, banner reports) are recorded.</li>
 * </ul>
 * Each account's uploaded records are kept (in memory, and in a data file when one is named) and
 * given back on restore, with counts and times computed from what is held.
 *
 * <p>Run: {@code java stubs/server/runnerserver/RunnerServer.java PORT KEYSTORE PASSWORD [DATAFILE]}.
 * A missing KEYSTORE (PKCS12) is made with keytool, together with a trust store next to it
 * (see {@link #trustStoreFor}) for the app's JVM: -Djavax.net.ssl.trustStore=that file and
 * -Djavax.net.ssl.trustStorePassword=PASSWORD. Point the app at https://localhost:PORT (prefs
 * "Profile" key FEHOIEhhfdfe; the Test activity reads its own preferences under the same key).
 * Tests start it in the app's JVM with {@link #start} (port 0: a free one); the pom adds this
 * folder as a test source root.
 */
public class RunnerServer {

    // The values the app uses when it has been given none; the config reply hands out the same.
    static final String DELIMITER = "fc46Vv";       // prefs "fc46Vv": field delimiter
    static final String KEY2 = "fc4___AA_VGF";      // prefs "fc4___AA_VGF": end of an upload header
    static final String APP_KEY = "EDZHNE";         // prefs "EDZHNE": before an account payload
    static final String APP_SECRET = "TEDEDZHNh";   // prefs "TEDEDZHNh": after an account payload
    /** How long a cloud backup is kept after it was made: the expiry date the app shows. */
    static final long KEEP_SECONDS = 365L * 24 * 3600;
    /** A second password reset within this time is refused (-5). */
    static final long RESET_WAIT_MS = 10 * 60 * 1000;

    static class Backup implements Serializable {
        final TreeMap<Long, String> profiles = new TreeMap<>();
        final TreeMap<Long, String> records = new TreeMap<>();
        final TreeMap<Long, String> points = new TreeMap<>();
        final TreeMap<Long, String> notes = new TreeMap<>();
        long time;

        Backup copy() {
            Backup b = new Backup();
            b.profiles.putAll(profiles);
            b.records.putAll(records);
            b.points.putAll(points);
            b.notes.putAll(notes);
            return b;
        }
    }

    static class Account implements Serializable {
        String id, password, name, email;
        boolean verified;
        long resetAsked;  // when a password reset was last asked for (ms)
        Backup backup;    // the committed cloud backup, or null
        Backup staging;   // an upload in progress
    }

    final Map<String, Account> accounts = new HashMap<>();
    /** Reports to /mobileApps/index by code (11 statistics, 13 errors, 14 suggestions, 15 banner). */
    public final Map<String, List<String>> reports = new HashMap<>();
    final Path dataFile;
    HttpsServer http;

    RunnerServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port); keyStore is made if missing. */
    public static RunnerServer start(int port, Path keyStore, String password, Path dataFile) throws Exception {
        if (!Files.exists(keyStore))
            makeKeyStores(keyStore, password);
        RunnerServer server = new RunnerServer(dataFile);
        server.load();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        // The JVM's first TLS provider: Conscrypt when started inside the app's Robolectric host.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "runner-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/mobileApps/", server::handle);
        http.start();
        server.http = http;
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The trust store made beside a key store: "server.p12" gives "server-trust.p12". */
    public static Path trustStoreFor(Path keyStore) {
        String name = keyStore.getFileName().toString().replaceFirst("\\.p12$", "");
        return keyStore.resolveSibling(name + "-trust.p12");
    }

    /** Makes a self-signed localhost key store and its trust store with keytool. */
    public static void makeKeyStores(Path keyStore, String password) throws Exception {
        Path pem = keyStore.resolveSibling(keyStore.getFileName() + ".pem");
        Path trust = trustStoreFor(keyStore);
        Files.deleteIfExists(trust);
        keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", password,
                "-keypass", password);
        keytool("-exportcert", "-rfc", "-alias", "localhost", "-keystore", keyStore.toString(),
                "-storepass", password, "-file", pem.toString());
        keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", pem.toString(),
                "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", password);
        Files.delete(pem);
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        for (String a : args)
            cmd.add(a);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0)
            throw new IOException("keytool failed: " + out);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: RunnerServer PORT KEYSTORE PASSWORD [DATAFILE]");
            System.exit(2);
        }
        Path keyStore = Paths.get(args[1]);
        RunnerServer server = start(Integer.parseInt(args[0]), keyStore, args[2],
                args.length > 3 ? Paths.get(args[3]) : null);
        System.out.println("RunnerServer on https://localhost:" + server.port()
                + " (trust store " + trustStoreFor(keyStore) + ")");
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        String reply;
        boolean gzip = false;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (path.endsWith("/bkCV3"))
                raw = new InflaterInputStream(new java.io.ByteArrayInputStream(raw)).readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            synchronized (this) {
                switch (path) {
                    case "/mobileApps/account":
                        reply = account(body);
                        break;
                    case "/mobileApps/runnerGPS/bkNV3":
                    case "/mobileApps/runnerGPS/bkCV3":
                        reply = upload(body);
                        break;
                    case "/mobileApps/runnerGPS/rsC":
                        gzip = true;
                        // fall through
                    case "/mobileApps/runnerGPS/rsN":
                        reply = restore(body);
                        break;
                    case "/mobileApps/index":
                        reply = index(body, ex.getRequestHeaders().getFirst("Host"));
                        break;
                    default:
                        ex.sendResponseHeaders(404, -1);
                        ex.close();
                        return;
                }
                save();
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = "-8";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(bytes)) {
                z.write(out);
            }
            out = bytes.toByteArray();
        }
        ex.getResponseHeaders().set("Content-Type", gzip ? "application/octet-stream" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- /mobileApps/account ----

    /** id3 = APP_KEY + Base64(fields joined by DELIMITER) + APP_SECRET; reply: code [+ data line]. */
    String account(String body) {
        String action = formField(body, "id2");
        String id3 = formField(body, "id3");
        if (action == null || id3 == null || !id3.startsWith(APP_KEY) || !id3.endsWith(APP_SECRET))
            return "-8";
        String payload = id3.substring(APP_KEY.length(), id3.length() - APP_SECRET.length());
        String[] f = new String(Base64.getMimeDecoder().decode(payload), StandardCharsets.UTF_8)
                .split(DELIMITER, -1);
        Account acc;
        switch (action) {
            case "0": // login: id, password -> profile and cloud backup counts
                if (f.length != 2 || (acc = signIn(f[0], f[1])) == null)
                    return "-4";
                String data = acc.name + DELIMITER + acc.id + DELIMITER + acc.email + DELIMITER
                        + (acc.verified ? 1 : 0) + DELIMITER + counts(acc);
                return "2\n" + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
            case "1": // register: id, password, name, email, language
                if (f.length != 5)
                    return "-8";
                if (accounts.containsKey(f[0]))
                    return "-2";
                if (!f[3].isEmpty() && byEmail(f[3]) != null)
                    return "-3";
                acc = new Account();
                acc.id = f[0];
                acc.password = f[1];
                acc.name = f[2];
                acc.email = f[3];
                accounts.put(acc.id, acc);
                return "1";
            case "2": // name and email: id, password, name, email
                if (f.length != 4 || (acc = signIn(f[0], f[1])) == null)
                    return "-4";
                Account other = f[3].isEmpty() ? null : byEmail(f[3]);
                if (other != null && other != acc)
                    return "-3";
                if (!f[3].equalsIgnoreCase(acc.email))
                    acc.verified = false;
                acc.name = f[2];
                acc.email = f[3];
                return "3";
            case "3": // verify email: id, password, email, language. 7: already verified.
                if (f.length != 4 || (acc = signIn(f[0], f[1])) == null)
                    return "-4";
                if (acc.email.isEmpty() || !acc.email.equalsIgnoreCase(f[2]))
                    return "-7";
                if (acc.verified)
                    return "7";
                // 8: "mail sent". No mail is sent: the address counts as confirmed from now on.
                acc.verified = true;
                System.out.println("email of " + acc.id + " confirmed (no mail sent): " + acc.email);
                return "8";
            case "4": // password: id, new password, old password
                if (f.length != 3 || (acc = signIn(f[0], f[2])) == null)
                    return "-4";
                acc.password = f[1];
                return "4";
            case "5": // forgotten password: email, language. No mail is sent.
                if (f.length != 2 || f[0].isEmpty() || (acc = byEmail(f[0])) == null)
                    return "-7";
                if (System.currentTimeMillis() - acc.resetAsked < RESET_WAIT_MS)
                    return "-5";
                acc.resetAsked = System.currentTimeMillis();
                System.out.println("password reset asked for " + acc.id + " (no mail sent)");
                return "6";
            case "6": // delete account and its cloud records: id, password
                if (f.length != 2 || (acc = signIn(f[0], f[1])) == null)
                    return "-4";
                accounts.remove(acc.id);
                return "5";
            default:
                return "-8";
        }
    }

    Account signIn(String id, String password) {
        Account acc = accounts.get(id);
        return acc != null && acc.password.equals(password) ? acc : null;
    }

    Account byEmail(String email) {
        for (Account acc : accounts.values())
            if (acc.email.equalsIgnoreCase(email))
                return acc;
        return null;
    }

    /** "profiles-records-points-notes-backupTime-expiry", times in seconds; all 0 without a backup. */
    String counts(Account acc) {
        Backup b = acc.backup;
        if (b != null && System.currentTimeMillis() / 1000 > b.time + KEEP_SECONDS)
            b = acc.backup = null;
        if (b == null)
            return "0-0-0-0-0-0";
        return b.profiles.size() + "-" + b.records.size() + "-" + b.points.size() + "-" + b.notes.size()
                + "-" + b.time + "-" + (b.time + KEEP_SECONDS);
    }

    // ---- keys of the backup endpoints ----

    /** The text both key forms are made of: user id, delimiter, password. */
    static String keyText(Account acc) {
        return acc.id + DELIMITER + acc.password;
    }

    /**
     * BKRSLoad2L and BKRSLoad3L send the Base64 decoding of the key text (either form is taken), as
     * the app's ByteCodec decodes it: only the alphabet's letters, less a last one that makes no byte.
     */
    static String decodedKey(Account acc) {
        String letters = keyText(acc).replaceAll("[^A-Za-z0-9+/]", "");
        letters = letters.substring(0, letters.length() - (letters.length() % 4 == 1 ? 1 : 0));
        return new String(Base64.getDecoder().decode(letters), StandardCharsets.UTF_8);
    }

    /** BKRSLoad1 sends the Base64 encoding of the key text. */
    static String encodedKey(Account acc) {
        return Base64.getEncoder().encodeToString(keyText(acc).getBytes(StandardCharsets.UTF_8));
    }

    Account byKey(String key) {
        for (Account acc : accounts.values())
            if (key.equals(decodedKey(acc)) || key.equals(encodedKey(acc)))
                return acc;
        return null;
    }

    // ---- /mobileApps/runnerGPS/bkNV3, bkCV3 ----

    /**
     * "7" + key deletes the cloud backup (reply 2). Otherwise digit + key + KEY2 + records: 0
     * (replace all) or 1 (merge) with the profiles, then 2 records, 3 points, 4 notes (reply 9
     * each), 5 the last notes, or 6 + key alone: the upload is then kept (reply 10 and counts).
     */
    String upload(String body) {
        if (body.isEmpty())
            return "-8";
        char action = body.charAt(0);
        String rest = body.substring(1);
        if (action == '7') {
            Account acc = byKey(rest);
            if (acc == null)
                return "-4";
            acc.backup = null;
            acc.staging = null;
            return "2";
        }
        Account acc = null;
        String data = null;
        for (Account a : accounts.values()) {
            for (String key : new String[] {decodedKey(a), encodedKey(a)}) {
                if (acc != null)
                    continue;
                if (rest.startsWith(key + KEY2))
                    data = rest.substring(key.length() + KEY2.length());
                else if (action == '6' && rest.equals(key))
                    data = "";
                else
                    continue;
                acc = a;
            }
        }
        if (acc == null)
            return "-4";
        if (action == '0' || action == '1') {
            // Merging starts from what is held; rows already held are kept, as in the local backup.
            acc.staging = action == '1' && acc.backup != null ? acc.backup.copy() : new Backup();
            putRows(acc.staging.profiles, data, "\\^", "*");
            return "9";
        }
        Backup s = acc.staging;
        if (s == null)
            return "-8";
        switch (action) {
            case '2':
                putRows(s.records, data, "\\^", "*");
                return "9";
            case '3':
                putRows(s.points, data, "\\^", "*");
                return "9";
            case '4':
                putRows(s.notes, data, "-_UKEW", "_-QVWX");
                return "9";
            case '5':
            case '6':
                putRows(s.notes, data, "-_UKEW", "_-QVWX");
                s.time = System.currentTimeMillis() / 1000;
                acc.backup = s;
                acc.staging = null;
                return "10\n" + counts(acc);
            default:
                return "-8";
        }
    }

    /** Keeps each row under its leading _id (the text before the first field separator). */
    static void putRows(TreeMap<Long, String> table, String data, String rowSplit, String fieldSep) {
        if (data.isEmpty())
            return;
        for (String row : data.split(rowSplit)) {
            int end = row.indexOf(fieldSep);
            try {
                table.putIfAbsent(Long.parseLong(end < 0 ? row : row.substring(0, end)), row);
            } catch (NumberFormatException e) {
                System.out.println("row without a key skipped: " + row);
            }
        }
    }

    // ---- /mobileApps/runnerGPS/rsN, rsC ----

    /**
     * id1 key, id2 phase, id3 start, id4 count (0 = all). Phase 8: 10 and the counts. Phases 1..4:
     * 9 and the rows in the forms BKRSLoad3L.insertRows splits (a trailing separator where it
     * drops the last element; phase 3 on one line without one).
     */
    String restore(String body) {
        int i2 = body.lastIndexOf("&id2="), i3 = body.lastIndexOf("&id3="), i4 = body.lastIndexOf("&id4=");
        if (!body.startsWith("id1=") || i2 < 0 || i3 < i2 || i4 < i3)
            return "-8";
        Account acc = byKey(URLDecoder.decode(body.substring(4, i2), StandardCharsets.UTF_8));
        if (acc == null)
            return "-4";
        int phase = Integer.parseInt(body.substring(i2 + 5, i3));
        int start = Integer.parseInt(body.substring(i3 + 5, i4));
        int count = Integer.parseInt(body.substring(i4 + 5).trim());
        String holding = counts(acc);
        if (phase == 8)
            return "10\n" + holding;
        Backup b = acc.backup;
        if (b == null)
            return "-8";
        switch (phase) {
            case 1:
                return "9\n" + page(b.profiles, start, count, "^") + "^";
            case 2:
                return "9\n" + page(b.records, start, count, "^") + "^";
            case 3:
                return "9\n" + page(b.points, start, count, "^");
            case 4:
                return "9\n" + page(b.notes, start, count, "-_UKEW") + "-_UKEW";
            default:
                return "-8";
        }
    }

    static String page(TreeMap<Long, String> table, int start, int count, String sep) {
        List<String> rows = new ArrayList<>(table.values());
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = count > 0 ? Math.min(from + count, rows.size()) : rows.size();
        return String.join(sep, rows.subList(from, to));
    }

    // ---- /mobileApps/index ----

    /**
     * 12: the config and banner, 12 fields joined by "#v#": banner type, text, link ("n": none),
     * count, delimiter, key2, app secret, app key, Base64 server address, "1" (take these),
     * countries, sensor filter (-2: none). Other codes are recorded and answered "1".
     */
    String index(String body, String host) {
        String code = formField(body, "id2");
        if ("12".equals(code)) {
            String url = Base64.getEncoder().encodeToString(("https://" + host).getBytes(StandardCharsets.UTF_8));
            return String.join("#v#", "2", "Stand-in banner", "n", "1", DELIMITER, KEY2, APP_SECRET, APP_KEY,
                    url, "1", "", "-2");
        }
        String text = body;
        try {
            text = URLDecoder.decode(body, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // a field sent without URL encoding: recorded as it came
        }
        int m = text.indexOf("&errMsg="), a = text.lastIndexOf("&apii=");
        if ("14".equals(code) && m >= 0 && a > m) {
            try {
                text = new String(Base64.getMimeDecoder().decode(text.substring(m + 8, a)), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                text = text.substring(m + 8, a);
            }
        }
        reports.computeIfAbsent(String.valueOf(code), k -> new ArrayList<>()).add(text);
        System.out.println("report " + code + ": " + text);
        return "1";
    }

    /** A form field's value, URL-decoded as a form server does. */
    static String formField(String body, String name) {
        for (String part : body.split("&"))
            if (part.startsWith(name + "="))
                return URLDecoder.decode(part.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    // ---- the data file ----

    @SuppressWarnings("unchecked")
    void load() throws Exception {
        if (dataFile == null || !Files.exists(dataFile))
            return;
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(dataFile))) {
            accounts.putAll((Map<String, Account>) in.readObject());
        }
    }

    void save() throws IOException {
        if (dataFile == null)
            return;
        File tmp = new File(dataFile + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new java.io.FileOutputStream(tmp))) {
            out.writeObject(new HashMap<>(accounts));
        }
        Files.move(tmp.toPath(), dataFile, StandardCopyOption.REPLACE_EXISTING);
    }
}
