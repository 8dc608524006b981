/*
 * Serves HTTP on the loopback address with the JDK's HttpServer; handle reads each request and
 * passes it to the synchronized answer method, so requests are answered one at a time. answer logs
 * the path, returns the first failure set by setFailing whose prefix matches, and otherwise
 * dispatches to session calls with a JSON body, data calls by decoded path segment, the
 * password-mail query or files under the data folder. Data files are read again on each call,
 * while users, sessions, free downloads and reports live only in memory, read back by the
 * synchronized accessors.
 */
package com.ixtazo.twpublishing.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the publisher's server, which cannot be had. It is not a rebuild of that server: it
 * serves, on 127.0.0.1 with the JDK's HTTP server, for tests and manual runs, the calls the app
 * makes (listed below), with the answers the app's parsers and helpers read. It works from a data folder (sample: stubs/server/data, see its README.md), read
 * again on every request, and keeps users, sessions, free downloads and reports in memory.
 *
 * Paths served (relative to http://127.0.0.1:&lt;port&gt;/):
 *   POST Session/SessionService.svc/json/Open_Session
 *   POST Session/SessionService.svc/json/Validate_Subscription      (email/password or in-app id)
 *   POST Session/SessionService.svc/json/Update_User_Profile
 *   POST Session/SessionService.svc/json/Insert_To_Home_Publications
 *   POST Session/SessionService.svc/json/Report_Open_Newspaper
 *   GET  Data/DataService.svc/GetRegios
 *   GET  Data/DataService.svc/GetContentPackageList/{token}/{userId}/{count}
 *   GET  Data/DataService.svc/GetLatestVersion/Android
 *   GET  Data/DataService.svc/GetSplashAdvertise/{userId}
 *   GET  Data/DataService.svc/GetSharingTemplate/{userId}/{sessionId}
 *   GET  Data/DataService.svc/GetPageImage/{publicationPageId}/{large|small}
 *   GET  Data/DataService.svc/GetPublications/{cpId}/{userId}/{sessionId}
 *   GET  Data/DataService.svc/GetPackageFile/{cpId}/{userId}/{sessionId}
 *   GET  Data/DataService.svc/GetPublicationData/{publicationId}/{userId}/{sessionId}
 *   GET  Data/DataService.svc/GetContentItemImage/{contentItemId}
 *   GET  Data/DataService.svc/GetTeaserList/{cpId}
 *   GET  Data/DataService.svc/GetTeaserImage/{articleImageId}
 *   GET  SendPassword.xhtml?UserID=..&amp;SessionID=..&amp;email=..&amp;Device=..&amp;version=..&amp;downloadToken=..
 *   GET  files/{path}                                               (e.g. files/advertise/splash.png)
 * Anything else answers 404.
 */
public class StubServer {

    public static final int DEFAULT_PORT = 18089;

    private static final String SESSION = "Session/SessionService.svc/json/";
    private static final String DATA = "Data/DataService.svc/";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static class User {
        final int id;
        int freeDownloads;
        String region;
        int homePublications;
        final Set<Long> unlockedEditions = new HashSet<Long>();

        User(int id, int freeDownloads) {
            this.id = id;
            this.freeDownloads = freeDownloads;
        }
    }

    private static class Answer {
        final int code;
        final String type;
        final byte[] bytes;

        Answer(int code, String type, byte[] bytes) {
            this.code = code;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private final File mDataDir;
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    private final Map<Integer, User> mUsers = new HashMap<Integer, User>();
    private final Map<Integer, Integer> mSessions = new HashMap<Integer, Integer>();
    private final Set<Integer> mValidatedSessions = new HashSet<Integer>();
    private int mNextUserId = -1;
    private int mNextSessionId = -1;

    private final List<String> mRequests = new ArrayList<String>();
    private final List<JsonObject> mReports = new ArrayList<JsonObject>();
    private final List<String> mPasswordMails = new ArrayList<String>();
    private final Map<String, JsonObject> mLastBodies = new HashMap<String, JsonObject>();
    private final Map<String, Integer> mFailing = new LinkedHashMap<String, Integer>();

    private StubServer(File dataDir) {
        mDataDir = dataDir;
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) answering from dataDir. */
    public static StubServer start(File dataDir, int port) throws IOException {
        if (!new File(dataDir, "editions.json").isFile()) {
            throw new IOException("not a stub data folder: " + dataDir.getAbsolutePath());
        }
        final StubServer stub = new StubServer(dataDir);
        stub.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        stub.mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                stub.handle(exchange);
            }
        });
        stub.mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "StubServer");
                t.setDaemon(true);
                return t;
            }
        });
        stub.mServer.setExecutor(stub.mExecutor);
        stub.mServer.start();
        return stub;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public File getDataDir() {
        return mDataDir;
    }

    /** The sample data folder stubs/server/data, looked up from the working directory upwards. */
    public static File sampleData() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File data = new File(dir, "stubs/server/data");
            if (new File(data, "editions.json").isFile()) {
                return data;
            }
            dir = dir.getParentFile();
        }
        throw new IllegalStateException("stubs/server/data not found from " + System.getProperty("user.dir"));
    }

    public static void main(String[] args) throws IOException {
        File data = args.length > 0 ? new File(args[0]) : sampleData();
        StubServer stub = start(data, DEFAULT_PORT);
        System.out.println("StubServer on http://127.0.0.1:" + stub.getPort() + "/ with " + data.getAbsolutePath());
    }

    // ------------------------------------------------------------------ what tests inspect and set

    /** Paths with query received, in order, without the leading "/" (e.g. "Data/DataService.svc/GetRegios"). */
    public synchronized List<String> requests() {
        return new ArrayList<String>(mRequests);
    }

    /** Bodies of the Report_Open_Newspaper calls received, in order. */
    public synchronized List<JsonObject> reports() {
        return new ArrayList<JsonObject>(mReports);
    }

    /** Email addresses a password mail was sent to, in order. */
    public synchronized List<String> passwordMails() {
        return new ArrayList<String>(mPasswordMails);
    }

    /** Last JSON body posted to a session call, by call name (e.g. "Validate_Subscription"), or null. */
    public synchronized JsonObject lastBody(String call) {
        return mLastBodies.get(call);
    }

    /** Free downloads the user has left, or -1 for an unknown user. */
    public synchronized int freeDownloads(int userId) {
        User user = mUsers.get(userId);
        return user == null ? -1 : user.freeDownloads;
    }

    public synchronized void setFreeDownloads(int userId, int count) {
        User user = mUsers.get(userId);
        if (user == null) {
            user = new User(userId, count);
            mUsers.put(userId, user);
        }
        user.freeDownloads = count;
    }

    /** Download token stored by Update_User_Profile for the user, or null. */
    public synchronized String userRegion(int userId) {
        User user = mUsers.get(userId);
        return user == null ? null : user.region;
    }

    /** Number of Insert_To_Home_Publications calls for the user. */
    public synchronized int homePublications(int userId) {
        User user = mUsers.get(userId);
        return user == null ? 0 : user.homePublications;
    }

    /** Whether Validate_Subscription succeeded for this session. */
    public synchronized boolean sessionValidated(int sessionId) {
        return mValidatedSessions.contains(sessionId);
    }

    /** Answers every path starting with pathPrefix (leading "/" optional) with httpCode; 0 clears it. */
    public synchronized void setFailing(String pathPrefix, int httpCode) {
        String prefix = pathPrefix.startsWith("/") ? pathPrefix.substring(1) : pathPrefix;
        if (httpCode <= 0) {
            mFailing.remove(prefix);
        } else {
            mFailing.put(prefix, httpCode);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String host = exchange.getRequestHeaders().getFirst("Host");
            Answer answer;
            try {
                answer = answer(exchange.getRequestMethod(), path.substring(1), query,
                        new String(body, StandardCharsets.UTF_8), host);
            } catch (RuntimeException e) {
                answer = error(500, "Stub server failure: " + e);
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            exchange.sendResponseHeaders(answer.code, answer.bytes.length == 0 ? -1 : answer.bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer.bytes);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private synchronized Answer answer(String method, String path, String query, String body, String host) {
        mRequests.add(query == null ? path : path + "?" + query);
        for (Map.Entry<String, Integer> failing : mFailing.entrySet()) {
            if (path.startsWith(failing.getKey())) {
                return error(failing.getValue(), "Failing on purpose (HTTP " + failing.getValue() + ")");
            }
        }
        try {
            if (path.startsWith(SESSION)) {
                return sessionCall(path.substring(SESSION.length()), body);
            } else if (path.startsWith(DATA)) {
                return dataCall(decodedSegments(path.substring(DATA.length())), host);
            } else if (path.equals("SendPassword.xhtml")) {
                return sendPassword(query);
            } else if (path.startsWith("files/")) {
                File file = dataFile(decode(path));
                if (file == null || !file.getPath().startsWith(new File(mDataDir, "files").getCanonicalPath() + File.separator)) {
                    return error(404, "Not found: " + path);
                }
                return new Answer(200, typeOf(file), read(file));
            }
            return error(404, "Not found: " + path);
        } catch (NumberFormatException e) {
            return error(404, "Not a number in " + path);
        } catch (IOException e) {
            return error(500, "Stub server data error: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ session service

    private Answer sessionCall(String call, String bodyText) throws IOException {
        JsonObject body;
        try {
            body = JsonParser.parseString(bodyText).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(400, "Body is not a JSON object");
        }
        mLastBodies.put(call, body.deepCopy());
        int userId = intOf(body, "UserID", 0);
        int sessionId = intOf(body, "SessionID", 0);
        JsonObject result = new JsonObject();

        if (call.equals("Open_Session")) {
            JsonObject settings = readJson("settings.json").getAsJsonObject();
            if (mNextUserId < 0) {
                mNextUserId = intOf(settings, "FirstUserId", 5001);
                mNextSessionId = intOf(settings, "FirstSessionId", 7001);
            }
            User user = mUsers.get(userId);
            if (user == null) {
                user = new User(mNextUserId++, intOf(settings, "NewUserFreeDownloads", 0));
                mUsers.put(user.id, user);
            }
            int newSessionId = mNextSessionId++;
            mSessions.put(newSessionId, user.id);
            JsonObject advert = settings.has("SplashAdvertise") ? settings.getAsJsonObject("SplashAdvertise") : null;
            result.addProperty("Status", "success");
            result.addProperty("UserID", user.id);
            result.addProperty("SessionID", newSessionId);
            result.addProperty("NumberOfFreeDownloads", user.freeDownloads);
            result.addProperty("SplashAdvertiseDuration", advert == null ? 0 : intOf(advert, "Duration", 0));
            return json(200, result);
        } else if (call.equals("Validate_Subscription")) {
            JsonObject accounts = readJson("accounts.json").getAsJsonObject();
            if (body.has("Email")) {
                String email = body.get("Email").getAsString();
                JsonObject account = null;
                for (JsonElement e : accounts.getAsJsonArray("Subscriptions")) {
                    if (e.getAsJsonObject().get("Email").getAsString().equalsIgnoreCase(email)) {
                        account = e.getAsJsonObject();
                    }
                }
                if (account == null || expired(account)) {
                    return statusError("E21");
                }
                String password = body.has("Password") ? body.get("Password").getAsString() : "";
                if (!account.get("Password").getAsString().equals(password)) {
                    return statusError("E7");
                }
                mValidatedSessions.add(sessionId);
                result.addProperty("Status", "success");
                result.addProperty("SubscriptionID", account.get("SubscriptionID").getAsInt());
                result.addProperty("SubscriptionFirstName", account.get("FirstName").getAsString());
                result.addProperty("SubscriptionLastName", account.get("LastName").getAsString());
                result.addProperty("SubscriptionType", account.get("SubscriptionType").getAsString());
                result.addProperty("SubscriptionReference", account.get("SubscriptionReference").getAsString());
                return json(200, result);
            }
            int subscriptionId = intOf(body, "SubscriptionId", 0);
            for (JsonElement e : accounts.getAsJsonArray("InAppSubscriptions")) {
                JsonObject inApp = e.getAsJsonObject();
                if (inApp.get("SubscriptionId").getAsInt() == subscriptionId && !expired(inApp)) {
                    mValidatedSessions.add(sessionId);
                    result.addProperty("Status", "success");
                    result.addProperty("SubscriptionID", subscriptionId);
                    result.addProperty("SubscriptionType", "GOOGLE");
                    return json(200, result);
                }
            }
            return statusError("E21");
        } else if (call.equals("Update_User_Profile")) {
            User user = mUsers.get(userId);
            if (user == null) {
                return statusError("Unknown user");
            }
            String token = body.has("DownloadToken") ? body.get("DownloadToken").getAsString() : "";
            if (!knownTokens().contains(token)) {
                return statusError("E30");
            }
            user.region = token;
        } else if (call.equals("Insert_To_Home_Publications")) {
            User user = mUsers.get(userId);
            if (user == null) {
                return statusError("Unknown user");
            }
            user.homePublications++;
        } else if (call.equals("Report_Open_Newspaper")) {
            mReports.add(body.deepCopy());
        } else {
            return error(404, "Unknown session call: " + call);
        }
        result.addProperty("Status", "success");
        return json(200, result);
    }

    private boolean expired(JsonObject account) {
        return account.has("ExpirationDate") && date(account.get("ExpirationDate").getAsString()).before(new Date());
    }

    private Set<String> knownTokens() throws IOException {
        Set<String> tokens = new HashSet<String>();
        for (JsonElement e : readJson("regions.json").getAsJsonArray()) {
            tokens.add(e.getAsJsonObject().get("DownloadToken").getAsString());
        }
        for (JsonElement e : readJson("editions.json").getAsJsonArray()) {
            tokens.add(e.getAsJsonObject().get("DownloadToken").getAsString());
        }
        return tokens;
    }

    // ------------------------------------------------------------------ data service

    private Answer dataCall(List<String> segments, String host) throws IOException {
        String call = segments.get(0);
        int argCount = segments.size() - 1;
        if (call.equals("GetRegios") && argCount == 0) {
            return json(200, readJson("regions.json"));
        } else if (call.equals("GetContentPackageList") && argCount == 3) {
            return contentPackageList(segments.get(1), Integer.parseInt(segments.get(3)));
        } else if (call.equals("GetLatestVersion") && argCount == 1) {
            JsonObject versions = readJson("settings.json").getAsJsonObject().getAsJsonObject("LatestVersion");
            return versions.has(segments.get(1)) ? json(200, versions.get(segments.get(1))) : error(404, "No version for " + segments.get(1));
        } else if (call.equals("GetSplashAdvertise") && argCount == 1) {
            JsonObject settings = readJson("settings.json").getAsJsonObject();
            JsonObject result = new JsonObject();
            if (settings.has("SplashAdvertise")) {
                JsonObject advert = settings.getAsJsonObject("SplashAdvertise");
                String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
                result.addProperty("ImageUrl", base + "files/advertise/" + advert.get("Image").getAsString());
                result.addProperty("Duration", advert.get("Duration").getAsInt());
            }
            return json(200, result);
        } else if (call.equals("GetSharingTemplate") && argCount == 2) {
            JsonObject result = new JsonObject();
            result.addProperty("ReturnMessage", new String(read(new File(mDataDir, "sharing_template.json")),
                    StandardCharsets.UTF_8).trim());
            result.addProperty("ReturnCode", "0");
            result.addProperty("SessionInfo", segments.get(2));
            return json(200, result);
        } else if (call.equals("GetPageImage") && argCount == 2) {
            File file = dataFile("images/pages/" + segments.get(1) + ".png");
            if (file == null || !(segments.get(2).equals("large") || segments.get(2).equals("small"))) {
                return error(404, "No page image " + segments.get(1) + "/" + segments.get(2));
            }
            return new Answer(200, "image/png", segments.get(2).equals("large") ? read(file) : quarterWidthPng(file));
        } else if ((call.equals("GetPublications") || call.equals("GetPackageFile")) && argCount == 3) {
            JsonObject edition = edition(Long.parseLong(segments.get(1)));
            File folder = new File(mDataDir, "packages/" + segments.get(1));
            if (edition == null || (call.equals("GetPackageFile") && !folder.isDirectory())) {
                return error(404, "No " + (edition == null ? "edition " : "package for edition ") + segments.get(1));
            }
            int userId = Integer.parseInt(segments.get(2));
            int sessionId = Integer.parseInt(segments.get(3));
            if (refused(edition, userId, sessionId)) {
                return refusal();
            }
            if (call.equals("GetPublications")) {
                JsonObject result = new JsonObject();
                result.addProperty("Status", "success");
                result.add("Publications", edition.get("Publications"));
                return json(200, result);
            }
            byte[] zip = zip(folder, edition);
            useFreeDownload(edition, userId, sessionId);
            return new Answer(200, "application/zip", zip);
        } else if (call.equals("GetPublicationData") && argCount == 3) {
            long publicationId = Long.parseLong(segments.get(1));
            JsonObject edition = editionOfPublication(publicationId, "PDF");
            if (edition == null || !edition.has("Pages")) {
                return error(404, "No publication data for " + publicationId);
            }
            int userId = Integer.parseInt(segments.get(2));
            int sessionId = Integer.parseInt(segments.get(3));
            if (refused(edition, userId, sessionId)) {
                return refusal();
            }
            useFreeDownload(edition, userId, sessionId);
            return json(200, replica(edition));
        } else if (call.equals("GetContentItemImage") && argCount == 1) {
            return image("images/items/", segments.get(1));
        } else if (call.equals("GetTeaserList") && argCount == 1) {
            File file = dataFile("teasers/" + segments.get(1) + ".json");
            return file == null ? error(404, "No teaser list for " + segments.get(1)) : json(200, readJson("teasers/" + segments.get(1) + ".json"));
        } else if (call.equals("GetTeaserImage") && argCount == 1) {
            return image("images/teasers/", segments.get(1));
        }
        return error(404, "Unknown data call: " + String.join("/", segments));
    }

    private Answer contentPackageList(String token, int count) throws IOException {
        List<JsonObject> editions = new ArrayList<JsonObject>();
        for (JsonElement e : readJson("editions.json").getAsJsonArray()) {
            if (e.getAsJsonObject().get("DownloadToken").getAsString().equals(token)) {
                editions.add(e.getAsJsonObject());
            }
        }
        Collections.sort(editions, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int byDate = date(b.get("PublicationDate").getAsString()).compareTo(date(a.get("PublicationDate").getAsString()));
                return byDate != 0 ? byDate : Long.compare(b.get("ContentPackageId").getAsLong(), a.get("ContentPackageId").getAsLong());
            }
        });
        JsonArray result = new JsonArray();
        for (JsonObject edition : editions.subList(0, Math.max(0, Math.min(count, editions.size())))) {
            JsonObject item = new JsonObject();
            item.addProperty("ContentPackageId", edition.get("ContentPackageId").getAsString());
            if (edition.has("ThumbnailId")) {
                item.addProperty("ThumbnailId", edition.get("ThumbnailId").getAsString());
            }
            for (String key : Arrays.asList("ContentPackageName", "ContentPackageFormat", "Status")) {
                item.add(key, edition.get(key));
            }
            item.add("StoreProducts", edition.has("StoreProducts") ? edition.get("StoreProducts") : new JsonArray());
            item.add("PublicationDate", edition.get("PublicationDate"));
            item.add("ContentPackageExpirationDate", edition.get("ContentPackageExpirationDate"));
            result.add(item);
        }
        return json(200, result);
    }

    private JsonObject edition(long contentPackageId) throws IOException {
        for (JsonElement e : readJson("editions.json").getAsJsonArray()) {
            if (e.getAsJsonObject().get("ContentPackageId").getAsLong() == contentPackageId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject editionOfPublication(long publicationId, String format) throws IOException {
        for (JsonElement e : readJson("editions.json").getAsJsonArray()) {
            for (JsonElement p : e.getAsJsonObject().getAsJsonArray("Publications")) {
                if (p.getAsJsonObject().get("PublicationId").getAsLong() == publicationId
                        && p.getAsJsonObject().get("PublicationTitleFormat").getAsString().equals(format)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static boolean paid(JsonObject edition) {
        return "Subscription".equalsIgnoreCase(edition.get("Status").getAsString());
    }

    /**
     * A paid edition is refused to a session without a validated subscription when the user has no
     * free download left, unless the user already spent a free download on this very edition.
     */
    private boolean refused(JsonObject edition, int userId, int sessionId) {
        if (!paid(edition) || mValidatedSessions.contains(sessionId)) {
            return false;
        }
        User user = mUsers.get(userId);
        return user == null
                || (user.freeDownloads <= 0 && !user.unlockedEditions.contains(edition.get("ContentPackageId").getAsLong()));
    }

    private void useFreeDownload(JsonObject edition, int userId, int sessionId) {
        long cpId = edition.get("ContentPackageId").getAsLong();
        User user = mUsers.get(userId);
        if (paid(edition) && !mValidatedSessions.contains(sessionId) && user != null && !user.unlockedEditions.contains(cpId)) {
            user.freeDownloads--;
            user.unlockedEditions.add(cpId);
        }
    }

    private Answer refusal() {
        return error(403, "This edition is for subscribers. Log in with your subscription or buy the edition.");
    }

    private Answer image(String folder, String id) throws IOException {
        for (String ext : Arrays.asList(".png", ".jpg")) {
            File file = dataFile(folder + id + ext);
            if (file != null) {
                return new Answer(200, typeOf(file), read(file));
            }
        }
        return error(404, "No image " + folder + id);
    }

    private static byte[] quarterWidthPng(File file) throws IOException {
        BufferedImage large = ImageIO.read(file);
        int width = Math.max(1, large.getWidth() / 4);
        int height = Math.max(1, Math.round(large.getHeight() * (float) width / large.getWidth()));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(large, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "png", out);
        return out.toByteArray();
    }

    /** The edition's package: the files of its folder, then html/index.html and html/index_phone.html. */
    private byte[] zip(File folder, JsonObject edition) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addToZip(zip, folder, "");
        String template = new String(read(new File(mDataDir, "packages/page.html")), StandardCharsets.UTF_8);
        for (String device : Arrays.asList("tablet", "phone")) {
            zip.putNextEntry(new ZipEntry(device.equals("tablet") ? "html/index.html" : "html/index_phone.html"));
            zip.write(page(template, device, edition).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    // ------------------------------------------------------------------ edition content

    /** Rectangles (StartX, StartY, Width, Height in page units) of the 1st and 2nd article of every replica page. */
    private static final double[][] ARTICLE_RECTS = {{50, 150, 900, 550}, {50, 750, 420, 550}};

    /** Article n (from 1) on page p (from 1) of an edition's "Pages", with its ids (scheme in the data README). */
    private static class Article {
        final int p;
        final int n;
        final long pageId;
        final long contentId;
        final String title;
        final String text;

        Article(long cpId, int p, int n, String title) {
            this.p = p;
            this.n = n;
            this.pageId = cpId * 100 + p;
            this.contentId = cpId * 1000 + p * 10 + n;
            this.title = title;
            this.text = title + ". A short sample article of edition " + cpId + ", page " + p + ".";
        }
    }

    private static List<Article> articles(JsonObject edition) {
        List<Article> articles = new ArrayList<Article>();
        JsonArray pages = edition.getAsJsonArray("Pages");
        for (int p = 1; p <= pages.size(); p++) {
            JsonArray titles = pages.get(p - 1).getAsJsonObject().getAsJsonArray("Articles");
            for (int n = 1; n <= titles.size(); n++) {
                articles.add(new Article(edition.get("ContentPackageId").getAsLong(), p, n, titles.get(n - 1).getAsString()));
            }
        }
        return articles;
    }

    /** GetPublicationData answer of the edition: its pages and articles; the 1st article of a page has an image. */
    private JsonObject replica(JsonObject edition) {
        JsonArray pages = new JsonArray();
        JsonArray contents = new JsonArray();
        JsonArray pageItems = new JsonArray();
        JsonArray described = edition.getAsJsonArray("Pages");
        for (int p = 1; p <= described.size(); p++) {
            pages.add(obj("PublicationPageId", edition.get("ContentPackageId").getAsLong() * 100 + p, "PageNumber", p,
                    "Category", described.get(p - 1).getAsJsonObject().get("Category"), "Articles", new JsonArray()));
        }
        for (Article a : articles(edition)) {
            double[] r = ARTICLE_RECTS[a.n - 1];
            pages.get(a.p - 1).getAsJsonObject().getAsJsonArray("Articles").add(obj("ContentId", a.contentId,
                    "StartX", r[0], "StartY", r[1], "Width", r[2], "Height", r[3]));
            long textId = a.contentId * 10 + 1;
            long imageId = a.contentId * 10 + 2;
            JsonArray items = new JsonArray();
            JsonArray itemIds = new JsonArray();
            items.add(obj("ContentItemId", textId, "ContentType", "ContentItemText", "Text", "<p>" + a.text + "</p>", "FileName", ""));
            itemIds.add(textId);
            if (a.n == 1) {
                items.add(obj("ContentItemId", imageId, "ContentType", "ContentItemImage", "Text", "Photo: " + a.title,
                        "FileName", "Image-0-0-" + imageId + ".jpg"));
                itemIds.add(imageId);
            }
            contents.add(obj("ContentId", a.contentId, "Title", a.title, "Items", items));
            pageItems.add(obj("PublicationPageContentItemId", a.contentId * 10 + 5, "ContentId", a.contentId, "ContentItemIds", itemIds));
        }
        return obj("Pages", pages, "Contents", contents, "PageContentItems", pageItems);
    }

    /** The page template filled for the edition: {{NAME}}, {{DEVICE}} (tablet/phone) and {{EDITION}}, the page's data. */
    private String page(String template, String device, JsonObject edition) {
        long cpId = edition.get("ContentPackageId").getAsLong();
        String name = edition.get("ContentPackageName").getAsString();
        String date = edition.get("PublicationDate").getAsString().substring(0, 10);
        String photo = "photo_" + cpId + ".png";
        JsonArray pageIds = new JsonArray();
        JsonArray articles = new JsonArray();
        JsonArray links = new JsonArray();
        for (Article a : articles(edition)) {
            if (a.n == 1) {
                pageIds.add(a.pageId);
            }
            String url = "https://example.com/tw/" + cpId + "/" + a.contentId;
            articles.add(obj("title", a.title, "introduction", a.text, "contentId", String.valueOf(a.contentId), "url", url,
                    "imageFilename", photo, "pageNumber", String.valueOf(a.p), "publicationPageId", String.valueOf(a.pageId),
                    "publicationDate", date));
            links.add(obj("title", a.title, "url", url));
        }
        JsonArray images = new JsonArray();
        images.add(obj("Id", cpId * 10 + 7, "FileName", photo, "Caption", "Photo of " + name));
        JsonObject data = obj("id", cpId, "name", name, "date", date, "pages", pageIds, "articles", articles, "links", links,
                "images", images, "categories", edition.get("Categories"));
        return template.replace("{{NAME}}", name).replace("{{DEVICE}}", device).replace("{{EDITION}}", mGson.toJson(data));
    }

    /** A JSON object of the key, value pairs (values: String, Number, JsonElement; null leaves the key out). */
    private JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                o.add((String) pairs[i], mGson.toJsonTree(pairs[i + 1]));
            }
        }
        return o;
    }

    // ------------------------------------------------------------------ other

    private Answer sendPassword(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        String email = params.get("email");
        boolean known = false;
        for (JsonElement e : readJson("accounts.json").getAsJsonObject().getAsJsonArray("Subscriptions")) {
            if (email != null && e.getAsJsonObject().get("Email").getAsString().equalsIgnoreCase(email)) {
                known = true;
            }
        }
        String status = "";
        String message = "";
        if (known) {
            mPasswordMails.add(email);
        } else {
            status = "error";
            message = "Unknown email address";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><SendPasswordResponse><Status>" + status
                + "</Status><StatusMessage>" + message + "</StatusMessage></SendPasswordResponse>";
        return new Answer(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ helpers

    private JsonElement readJson(String name) throws IOException {
        return JsonParser.parseString(new String(read(new File(mDataDir, name)), StandardCharsets.UTF_8));
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** A regular file inside the data folder, or null. */
    private File dataFile(String relative) throws IOException {
        File file = new File(mDataDir, relative).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(mDataDir.getCanonicalPath() + File.separator)) {
            return null;
        }
        return file;
    }

    private static String typeOf(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static List<String> decodedSegments(String path) {
        List<String> segments = new ArrayList<String>();
        for (String segment : path.split("/", -1)) {
            segments.add(decode(segment));
        }
        return segments;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int intOf(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return fallback;
        }
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + text);
        }
    }

    private Answer json(int code, JsonElement element) {
        return new Answer(code, "application/json; charset=utf-8", mGson.toJson(element).getBytes(StandardCharsets.UTF_8));
    }

    private Answer statusError(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("Status", "error");
        result.addProperty("StatusMessage", message);
        return json(200, result);
    }

    private Answer error(int code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("Status", "error");
        result.addProperty("StatusMessage", message);
        return json(code, result);
    }
}
