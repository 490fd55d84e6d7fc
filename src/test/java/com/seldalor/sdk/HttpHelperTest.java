/*
 * Checks HttpHelper against VendorBackend: secondLogin hands the response body or a failure text
 * to its callback on the main thread, and onEvent posts the event name with a creation time in
 * seconds to the analysis endpoint.
 */
package com.seldalor.sdk;

import static com.evdelix.evdelix_dsdk.ChannelTestSupport.await;
import static org.junit.Assert.*;

import android.os.Looper;

import com.evdelix.dalanagentsdk.BuildConfig;
import com.evdelix.evdelix_dsdk.ChannelTestSupport;
import com.seldalor.sdk.callback.UnionCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stub.VendorBackend;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private VendorBackend backend;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = ChannelTestSupport.backend();
    }

    /**
     * Each result records whether it ran on the main looper thread; the shared await drains that
     * looper, and exactly one callback must have arrived.
     */
    private String secondLogin(String url) throws Exception {
        results.clear();
        HttpHelper.secondLogin(url, new UnionCallback<String>() {
            public void onSuccess(String body) {
                results.add(Looper.getMainLooper().isCurrentThread() + " ok " + body);
            }

            public void onFailure(String message) {
                results.add(Looper.getMainLooper().isCurrentThread() + " failed " + message);
            }
        });
        await(() -> !results.isEmpty());
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void secondLoginAnswersTheBody() throws Exception {
        String result = secondLogin(BuildConfig.secondLoginUrl + "?uid=u1&session_id=s1");
        assertTrue(result, result.startsWith("true ok {"));
        JSONObject body = new JSONObject(result.substring("true ok ".length()));
        // The backend's token is the MD5 of "uid:session_id", so a match shows that both query
        // values reached it.
        assertEquals(VendorBackend.md5("u1:s1".getBytes()), body.getJSONObject("loginInfo").getString("token"));
    }

    @Test
    public void secondLoginFailuresAnswerTheirText() throws Exception {
        // Without uid and session_id the backend answers 400 with its own message, yet the
        // callback gets 服务器异常 instead.
        assertEquals("true failed 服务器异常", secondLogin(BuildConfig.secondLoginUrl));
        // Nothing is expected to listen on local port 9; the failure text starts with the
        // exception's class name.
        assertTrue(secondLogin("http://127.0.0.1:9/").startsWith("true failed java.net.ConnectException"));
    }

    @Test
    public void onEventPostsTheClick() throws Exception {
        // Taken in seconds, like create_time, so the posted value must fall between this and the
        // time after the post.
        long before = System.currentTimeMillis() / 1000;
        HttpHelper.onEvent(RuntimeEnvironment.getApplication(), "ev_test");
        await(() -> backend.requests().stream().anyMatch(r -> r.contains("ev_test")));
        String request = backend.requests().stream().filter(r -> r.contains("ev_test")).findFirst().get();
        assertTrue(request, request.startsWith("POST /v1/data/analysis {"));
        JSONObject click = new JSONObject(request.substring(request.indexOf('{'))).getJSONArray("click").getJSONObject(0);
        assertEquals("ev_test", click.getString("event"));
        assertTrue(click.getLong("create_time") >= before && click.getLong("create_time") <= System.currentTimeMillis() / 1000);
    }
}
