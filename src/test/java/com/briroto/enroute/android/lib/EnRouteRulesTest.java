package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.lib.json.JsonSerializer;
import com.briroto.android.testing.TestSupport;
import com.briroto.enroute.android.api.GSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules EnRoute's jobs rest on: what becomes of each call of a batch, when a stored token
 * counts, and which session is recommended.
 */
@RunWith(RobolectricTestRunner.class)
public class EnRouteRulesTest
{
    /**
     * An ok entry completes; retry, or a failure with an HTTP code of 500 or more, goes back to
     * the queue; rate_limited is dropped; another failure, or an entry without an answer, fails.
     * A batch refused for its token fails whole and ends the session.
     */
    @Test
    public void eachCallOfABatchIsCompletedRetriedDroppedOrFailed()
    {
        List<String> outcomes = new ArrayList<>();
        GVector<GApiCall> calls = new GVector<>();
        // There are seven calls but only six answer entries below. "unanswered" therefore has no
        // entry and fails with a null reason.
        for (String name : new String[] { "ok", "retry", "unavailable", "missing", "limited", "gone", "unanswered" })
        {
            calls.addElement(new Call(name, outcomes));
        }
        Listener listener = new Listener();
        BatchQueue batch = new BatchQueue(listener, calls);
        // Answers are matched to calls by position in the body array, not by name.
        assertTrue(batch.parseBatch("{\"result\":\"ok\",\"body\":["
                + "{\"code\":200,\"body\":{\"result\":\"ok\",\"body\":{}}},"
                + "{\"code\":200,\"body\":{\"result\":\"retry\"}},"
                + "{\"code\":503,\"body\":{\"result\":\"failure\",\"error\":\"server_error\"}},"
                + "{\"code\":200,\"body\":{\"result\":\"failure\",\"error\":\"not_found\"}},"
                + "{\"code\":429,\"body\":{\"result\":\"rate_limited\"}},"
                + "{\"code\":404,\"body\":{\"result\":\"failure\",\"error\":\"not_found\"}}]}"));
        batch.handleBatchCompletion();
        // Only completions and failures reach a call's listener. Retried and dropped calls report
        // nothing.
        assertEquals("[ok completed, missing failed: not_found, gone failed: not_found, unanswered failed: null]", outcomes.toString());
        // The queue keeps retry and unavailable, in their original order. limited is gone without
        // any callback.
        assertEquals(2, batch.getEndpoints().size());
        assertEquals("retry", batch.getEndpoints().at(0).url());
        assertEquals("unavailable", batch.getEndpoints().at(1).url());
        // The batch counts as completed because its envelope was ok, even though single calls
        // failed.
        assertEquals("completed", listener.outcome);

        outcomes.clear();
        GVector<GApiCall> refused = new GVector<>();
        refused.addElement(new Call("refused", outcomes));
        batch = new BatchQueue(listener, refused);
        // parseBatch accepts a refused envelope too. The refusal takes effect only in
        // handleBatchCompletion.
        assertTrue(batch.parseBatch("{\"result\":\"failure\",\"error\":\"invalid_token\"}"));
        batch.handleBatchCompletion();
        // This string also proves the order. Had sessionFailed run first, batchFailed would have
        // overwritten its text with "failed".
        assertEquals("failed, session failed", listener.outcome);
        // A batch refused whole tells none of its calls' listeners.
        assertTrue(outcomes.isEmpty());
    }

    /**
     * A token counts only with an hour or more left; each server has its own, except that the
     * legacy single token, while stored, counts for every server until the next save drops it.
     */
    @Test
    public void aStoredTokenCountsWithAnHourLeft()
    {
        TokenStorage storage = new TokenStorage(HalFactory.createContextHolder(TestSupport.context()));
        long now = System.currentTimeMillis();
        // 1800000 ms is 30 minutes, under the hour needed, so this token does not count.
        storage.saveToken("a.example", "short", now + 1800000L);
        assertFalse(storage.hasToken("a.example"));
        // 7200000 ms is 2 hours, so this token counts.
        storage.saveToken("a.example", "long", now + 7200000L);
        assertEquals("long", storage.loadToken("a.example"));
        assertNull(storage.loadToken("b.example"));

        GStorageUnit unit = CoreFactory.createStorage(TestSupport.context(), "tracking");
        GPrimitive data = unit.load();
        // The legacy token lives under these keys in the "tracking" storage unit.
        data.put("tracking_token", "legacy");
        data.put("tracking_token_expire", now + 7200000L);
        unit.save(data);
        assertEquals("legacy", storage.loadToken("a.example"));
        assertEquals("legacy", storage.loadToken("b.example"));

        // Any save drops the legacy token, so "a.example" falls back to its own stored "long".
        storage.saveToken("b.example", "b", now + 7200000L);
        assertEquals("long", storage.loadToken("a.example"));
        assertEquals("b", storage.loadToken("b.example"));
        assertFalse(unit.load().hasKey("tracking_token"));
    }

    /**
     * None without sessions; among sessions not started, the newest; a started session over a
     * newer one that comes before or after it.
     */
    @Test
    public void theRecommendedSessionIsTheStartedOrNewestOne()
    {
        SessionManager manager = new SessionManager();
        assertNull(manager.getRecommendedSession());
        @SuppressWarnings("unchecked")
        GVector<GSession> sessions = (GVector<GSession>)manager.getSessions();
        GSession older = session(1, 1000, "");
        GSession newer = session(2, 2000, "");
        sessions.addElement(older);
        sessions.addElement(newer);
        assertEquals(newer, manager.getRecommendedSession());

        // Created at 500, it is older than both others, so only its completed:false state can make
        // it win.
        GSession started = session(3, 500, ",\"completed\":false");
        sessions.addElement(started);
        assertEquals(started, manager.getRecommendedSession());
        // A newer unstarted session added after it still loses.
        sessions.addElement(session(4, 3000, ""));
        assertEquals(started, manager.getRecommendedSession());
    }

    private static GSession session(long id, long created, String state)
    {
        // The state string begins with its own comma, so an empty one adds nothing to the JSON.
        return new Session(JsonSerializer.toPrimitive("{\"_id\":" + id + ",\"created_time\":" + created
                + ",\"tasks\":[]" + state + "}"));
    }

    /**
     * A call of the batch that notes how it ended.
     */
    private static class Call extends ApiCall
    {
        Call(final String name, final List<String> outcomes)
        {
            _name = name;
            _listener = new ApiListenerBase()
            {
                @Override
                public void complete(Object result, Object extra)
                {
                    outcomes.add(name + " completed");
                }

                @Override
                public void failed(String reason)
                {
                    outcomes.add(name + " failed: " + reason);
                }
            };
        }

        @Override
        public String url()
        {
            return _name;
        }

        private final String _name;
    }

    private static class Listener implements GBatchListener
    {
        @Override
        public void batchCompleted(BatchQueue batchQueue)
        {
            outcome = "completed";
        }

        @Override
        public void batchFailed(BatchQueue batchQueue)
        {
            outcome = "failed";
        }

        @Override
        public void sessionFailed(String errorCode)
        {
            outcome += ", session failed";
        }

        String outcome;
    }
}
