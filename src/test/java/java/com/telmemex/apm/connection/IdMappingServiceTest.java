/*
 * Drives IdMappingService with a sender whose /ids answer the test controls. A lookup that misses
 * returns null and queues its key. Parented keys are "parent|child", and async ones get an
 * "async|" prefix. A failed request keeps the queued keys. After an answer, keys it left out are
 * not asked for again. Ids are kept per app.
 */
package java.com.chronon.apm.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IdMappingServiceTest {

    /** Answers /ids with answer, or fails when it is null; records the keys asked for. */
    private static class FakeSender extends DataSenderService {
        final List<List<String>> asked = new ArrayList<>();
        Map<String, Object> answer;

        FakeSender() {
            // Passes a null poller and a config for app "shop"; the overridden sendIdRequest means
            // no request reaches the configured address.
            super(null, new AgentConfig("shop", "http://localhost:1", "", 0, 0, 0, ImmutableSet.<String>of(), false));
        }

        @Override
        Map<String, Object> sendIdRequest(String appName, List<String> keys) {
            asked.add(keys);
            // A null answer makes the request count as failed.
            return answer;
        }
    }

    @Test
    public void keysWithoutIdsAreAskedForUntilAnswered() {
        IdMappingService service = new IdMappingService();
        FakeSender sender = new FakeSender();
        assertNull(service.getId("shop", "/cart"));
        assertNull(service.getParentedId("shop", "SQL/x", "/cart", false));
        assertNull(service.getParentedId("shop", "SQL/x", "/cart", true));
        service.requestIds(sender);
        // All three misses go out in one request, in lookup order: the plain name, then parent and
        // child joined by "|", then the same key with "async|" in front.
        assertEquals(List.of("/cart", "/cart|SQL/x", "async|/cart|SQL/x"), sender.asked.get(0));

        service.requestIds(sender);
        // The failed first call leaves all three keys queued, so the second call asks for the same
        // list.
        assertEquals("a failed call keeps its keys", sender.asked.get(0), sender.asked.get(1));

        // Answers two of the three keys; "/cart|SQL/x" is left out.
        sender.answer = ImmutableMap.<String, Object>of("/cart", 7L, "async|/cart|SQL/x", 9L);
        service.requestIds(sender);
        assertEquals(Long.valueOf(7), service.getId("shop", "/cart"));
        assertEquals(Long.valueOf(9), service.getParentedId("shop", "SQL/x", "/cart", true));
        // The same key under another app has no id, so this miss queues "/cart" again for "other".
        assertNull(service.getId("other", "/cart"));
        service.requestIds(sender);
        // Exactly one more request is made, and it holds only "/cart"; "/cart|SQL/x", which the
        // earlier answer left out, is not asked for again.
        assertEquals("only the other app's key is asked for again", List.of(List.of("/cart")), sender.asked.subList(3, sender.asked.size()));
    }
}
