/*
 * Checks the shared EndpointManager singleton: invoke returns the answer of the handler registered
 * under a name, and invokes collects the answers of one category only, ordered by each entry's
 * sort value.
 */
package endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.List;

public class EndpointManagerTest {
    @Test
    public void registeredEndpointAnswersInvoke() {
        EndpointManager.getInstance().register("test_echo", p -> "echo " + p);
        assertEquals("echo 1", EndpointManager.getInstance().invoke("test_echo", 1));
        // An unregistered name makes invoke return null rather than throw.
        assertNull(EndpointManager.getInstance().invoke("test_missing", 1));
    }

    @Test
    public void categoryAnswersInSortOrder() {
        EndpointManager.getInstance().registerInCategory("test_b", "test_menu", 5, p -> "b");
        // The sort values, not the order of registration, set the order: -1000, 5 and 20 give a,
        // b, c, although a was registered second.
        EndpointManager.getInstance().registerInCategory("test_a", "test_menu", -1000, p -> "a");
        EndpointManager.getInstance().registerInCategory("test_c", "test_menu", 20, p -> "c");
        // Registered without a category, so it must not appear in the test_menu answers.
        EndpointManager.getInstance().register("test_other", p -> "other");
        assertEquals(List.of("a", "b", "c"), EndpointManager.getInstance().invokes("test_menu", null));
    }
}
