/*
 * Exercises EvdelixRetryManager end to end: models that are pushed, or already stored in
 * EvdelixRetryDb, are sent, and rows are deleted once sent. Failures and connection errors are
 * retried, and a before-listener can rewrite or destroy a model first. Analysis requests reach the
 * shared VendorBackend. Other requests go to a local HttpServer that records each request in seen,
 * and the retry listener records each response code in codes.
 */
package com.evdelix.net_retry;

import static com.evdelix.net_retry.http.request.Request.DataType.HTTP;
import static com.evdelix.net_retry.http.request.Request.DataType.JSON;
import static com.evdelix.net_retry.http.request.Request.RequestMethod.GET;
import static com.evdelix.net_retry.http.request.Request.RequestMethod.POST;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.VendorBackend;

@RunWith(RobolectricTestRunner.class)
public class EvdelixRetryManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Each request the local server got, as method, URI, X-Token, Content-Type and body joined by
     * spaces; an absent header prints as null.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Response codes given to the retry listener, in order of arrival; ioErrorIsReportedAndRetried
     * expects -1 here when nothing is listening.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private VendorBackend backend;
    private HttpServer server;
    private EvdelixRetryManager manager;

    @Before
    public void setUp() throws Exception {
        backend = VendorBackend.start();
        backend.reset();
        // Clears the private static singleton so that getInstance() builds a new manager instead
        // of returning one that an earlier test initialised and gave listeners.
        Field instance = EvdelixRetryManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = EvdelixRetryManager.getInstance();
        server = serve(0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private HttpServer serve(int port) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Token")
                    + " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        s.start();
        return s;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void listen() {
        manager.setRetryListener((model, response) -> codes.add(response.getResponseCode()));
    }

    /**
     * Polls every 20 ms for up to 15 s; unlike ChannelTestSupport.await, it does not drain the
     * main looper.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void failedRequestIsRetriedUntilSentThenItsRowIsDeleted() throws Exception {
        manager.init(ctx);
        listen();
        // The first POST to this path gets 500 and the retry gets 200, because the backend answers
        // 200 to any analysis body containing "event".
        backend.failNext("/v1/data/analysis", 1);
        EvdelixRetryModel model = new EvdelixRetryModel("https://sdk.example/v1/data/analysis", POST, null, 50, 1);
        model.setData(Map.<String, Object>of("event", "login"), JSON);
        manager.push(model, true);

        await(() -> codes.contains(200));
        assertEquals(List.of(500, 200), codes);
        // The backend logs method, path and body, so two identical entries show that the retry
        // resent the same JSON body.
        assertEquals(Collections.nCopies(2, "POST /v1/data/analysis {\"event\":\"login\"}"), backend.requests());
        assertTrue(new EvdelixRetryDb(ctx).getAll().isEmpty());
    }

    @Test
    public void storedRowsAreSentOnNextInitAfterTheirDelayWithHeadersAndDataThenDeleted() throws Exception {
        // These rows go straight into the database before init(), so the manager can only find
        // them by reading it at startup.
        EvdelixRetryModel get = new EvdelixRetryModel(url("/get?x=1"), GET, Map.of("X-Token", "t1"), 300, 1);
        get.setData(Map.<String, Object>of("a", 1), HTTP);
        EvdelixRetryModel post = new EvdelixRetryModel(url("/post"), POST, Map.of("X-Token", "t2"), 300, 1);
        post.setData(Map.<String, Object>of("b", "2"), HTTP);
        EvdelixRetryModel json = new EvdelixRetryModel(url("/json"), POST, null, 300, 1);
        json.setData(Map.<String, Object>of("c", 3), JSON);
        EvdelixRetryDb db = new EvdelixRetryDb(ctx);
        db.add(get);
        db.add(post);
        db.add(json);
        long start = System.currentTimeMillis();
        manager.init(ctx);

        await(() -> seen.size() == 3);
        // By the time all three requests have arrived, at least 300 ms have passed, which matches
        // the 300 that each model was built with.
        assertTrue(System.currentTimeMillis() - start >= 300);
        // GET data is appended to the query, with each pair ending in &, and has no body or
        // Content-Type; HTTP POST data becomes a form body and JSON data a JSON body, in the order
        // the rows were added.
        assertEquals(List.of("GET /get?x=1&a=1& t1 null ", "POST /post t2 application/x-www-form-urlencoded b=2&",
                "POST /json null application/json {\"c\":3}"), seen);
        await(() -> db.getAll().isEmpty());
    }

    @Test
    public void beforeListenerMayChangeOrDestroyTheModel() throws Exception {
        manager.init(ctx, model -> {
            if (model.getUrl().endsWith("/drop")) {
                model.setDestroy(true);
            } else {
                model.setUrl(url("/changed"));
            }
        });
        listen();
        manager.push(new EvdelixRetryModel(url("/drop"), GET, null, 0, 1));
        manager.push(new EvdelixRetryModel(url("/kept"), GET, null, 0, 1));

        await(() -> codes.contains(200));
        // A single request arrives, at /changed, and codes holds a single 200, so the destroyed
        // model is neither sent nor reported.
        assertEquals(List.of("GET /changed null null "), seen);
        assertEquals(List.of(200), codes);
    }

    @Test
    public void ioErrorIsReportedAndRetried() throws Exception {
        int port = server.getAddress().getPort();
        server.stop(0);
        manager.init(ctx);
        listen();
        manager.push(new EvdelixRetryModel("http://127.0.0.1:" + port + "/late", GET, null, 50, 1));

        await(() -> codes.contains(-1));
        // Serving again on the same port lets a later retry of the same model succeed.
        server = serve(port);
        await(() -> codes.contains(200));
        assertEquals(List.of("GET /late null null "), seen);
    }
}
