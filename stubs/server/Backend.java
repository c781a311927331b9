/*
 * Stand-in backend for tests (not the real service): a small working replacement of the app's
 * backend, on HTTP 127.0.0.1:80 and HTTPS 127.0.0.1:443, answering from the data in
 * stubs/server/data. The app reaches it through -Djdk.net.hosts.file=stubs/hosts and
 * -Djavax.net.ssl.trustStore=<the keystore below>.
 * Start: Backend.start() and Backend.stop() from a test, or java -cp <classes>:<gson> server.Backend
 * System properties: server.data (data folder, default stubs/server/data), server.keystore
 * (default target/server.jks), server.keystore.password (default changeit), server.http.port
 * (80), server.https.port (443), server.log (true prints each request).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    private static Backend sCurrent;

    private final Router mRouter;
    private final HttpServer mHttp;
    private final HttpsServer mHttps;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private Backend() throws IOException, GeneralSecurityException {
        File data = new File(System.getProperty("server.data", "stubs/server/data"));
        mRouter = new Router(new Store(data));
        SSLContext ssl = sslContext();
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("server.http.port", 80)), 0);
        try {
            mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("server.https.port", 443)), 0);
        } catch (IOException e) {
            mHttp.stop(0);
            throw e;
        }
        mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mHttp.createContext("/", handler(false));
        mHttps.createContext("/", handler(true));
        mHttp.setExecutor(mExecutor);
        mHttps.setExecutor(mExecutor);
        mHttp.start();
        mHttps.start();
    }

    /** Starts a fresh backend (stopping one already running), with the state of the data files. */
    public static synchronized Backend start() {
        if (sCurrent != null) {
            sCurrent.shutdown();
        }
        try {
            sCurrent = new Backend();
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Backend could not start: " + e, e);
        }
        return sCurrent;
    }

    /** Stops the running backend, if any; its state is lost. */
    public static synchronized void stop() {
        if (sCurrent != null) {
            sCurrent.shutdown();
        }
    }

    private void shutdown() {
        mHttp.stop(0);
        mHttps.stop(0);
        mExecutor.shutdownNow();
        synchronized (Backend.class) {
            if (sCurrent == this) {
                sCurrent = null;
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        final Backend backend = start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                backend.shutdown();
            }
        });
        System.out.println("Backend on http://127.0.0.1:" + backend.mHttp.getAddress().getPort()
                + " and https://127.0.0.1:" + backend.mHttps.getAddress().getPort() + "; known MSISDNs " + knownMsisdns());
        new CountDownLatch(1).await();
    }

    // ---- for tests ----

    /** Makes the profile hold a paid, active purchase of the offer (billing itself never does). */
    public static void markPaid(String profileId, String offerId) {
        Router router = current().mRouter;
        synchronized (router) {
            router.mVending.markPaid(profileId, offerId, 0, false);
        }
    }

    /** Makes the profile hold a free trial of the offer that began the given days ago (billing itself never does). */
    public static void markTrial(String profileId, String offerId, int daysAgo) {
        Router router = current().mRouter;
        synchronized (router) {
            router.mVending.markPaid(profileId, offerId, daysAgo, true);
        }
    }

    /** What app_check.json answers from now on: "allow", "deny", "optional" or "upgrade". */
    public static void setAppCheck(String appCheck) {
        Router router = current().mRouter;
        synchronized (router) {
            router.mConfig.mAppCheck = appCheck;
        }
    }

    /** The MSISDN the carrier network adds to plain-HTTP token requests; null: not on the carrier network. */
    public static void setGatewayMsisdn(String msisdn) {
        Router router = current().mRouter;
        synchronized (router) {
            router.mAuth.mGatewayMsisdn = msisdn;
        }
    }

    /** Every access token issued so far is expired from now on (refresh tokens stay valid). */
    public static void expireAccessTokens() {
        Router router = current().mRouter;
        synchronized (router) {
            router.mAuth.expireAccessTokens();
        }
    }

    /** Signs a known subscriber in as the carrier gateway would; returns the access token. */
    public static String accessTokenFor(String msisdn) {
        Router router = current().mRouter;
        synchronized (router) {
            String profileId = router.mAuth.profileIdFor(msisdn);
            if (profileId == null) {
                throw new IllegalArgumentException("Unknown MSISDN " + msisdn);
            }
            return router.mAuth.issue(profileId).get("access_token").getAsString();
        }
    }

    /** A Facebook user signs in on Facebook's login page (stand-in, GraphApi); returns the access token it gives. */
    public static String facebookSignIn(String userId) {
        Router router = current().mRouter;
        synchronized (router) {
            return router.mGraph.signIn(userId);
        }
    }

    /** The stream session calls of the profile so far, in order, each as "ref_type action status" ("vod play 200"). */
    public static List<String> streamCalls(String profileId) {
        Router router = current().mRouter;
        synchronized (router) {
            return router.mPrefs.streamCalls(profileId);
        }
    }

    public static List<String> knownMsisdns() {
        Router router = current().mRouter;
        synchronized (router) {
            return router.mAuth.knownMsisdns();
        }
    }

    /** The profile id of a known MSISDN, or null. */
    public static String profileIdFor(String msisdn) {
        Router router = current().mRouter;
        synchronized (router) {
            return router.mAuth.profileIdFor(msisdn);
        }
    }

    private static synchronized Backend current() {
        if (sCurrent == null) {
            throw new IllegalStateException("Backend is not running; call Backend.start() first");
        }
        return sCurrent;
    }

    // ---- HTTP ----

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        File file = new File(System.getProperty("server.keystore", "target/server.jks"));
        char[] password = System.getProperty("server.keystore.password", "changeit").toCharArray();
        if (!file.isFile()) {
            throw new IOException("No keystore at " + file + " (made at build time with keytool -genkeypair)");
        }
        KeyStore keyStore = KeyStore.getInstance(file, password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private HttpHandler handler(final boolean secure) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange, secure);
            }
        };
    }

    private void serve(HttpExchange exchange, boolean secure) throws IOException {
        Reply reply;
        String path = "";
        try {
            Map<String, String> query = Request.parseQuery(exchange.getRequestURI().getRawQuery(), null);
            path = Request.decode(exchange.getRequestURI().getRawPath(), false);
            // A query the app put into the path (details.json{fullquery}) arrives encoded there.
            int mark = path.indexOf('?');
            if (mark >= 0) {
                Request.parseQuery(path.substring(mark + 1), query);
                path = path.substring(0, mark);
            }
            Map<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                if (!header.getValue().isEmpty()) {
                    headers.put(header.getKey().toLowerCase(Locale.US), header.getValue().get(0));
                }
            }
            Request request = new Request(exchange.getRequestMethod(), path, query, headers, read(exchange.getRequestBody()),
                    secure, exchange.getRemoteAddress().getAddress().getHostAddress());
            synchronized (mRouter) {
                reply = mRouter.dispatch(request);
            }
        } catch (Exception e) {
            reply = Reply.error(500, "GEN5000", "Internal error", String.valueOf(e));
        }
        if (Boolean.getBoolean("server.log")) {
            System.out.println("[backend] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        }
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Date", date.format(new Date()));
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
