/*
 * restoreState reads the security content and the notify id from a bundle, and saveState writes
 * them back. A restore, then a save, then a restore into a new command keeps both values. An empty
 * bundle restores null content and an id of -1.
 */
package notify.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bundle.BundleWrapper;

@RunWith(RobolectricTestRunner.class)
public class VerifyCallbackCommandTest {
    @Test
    public void stateSurvivesSaveAndRestore() {
        BundleWrapper handedIn = new BundleWrapper(new Bundle());
        // The key strings have to match those the command reads.
        handedIn.putString("OnVerifyCallBackCommand.EXTRA_SECURITY_CONTENT", "verify-7");
        handedIn.putLong("notify_id", 42L);
        // The empty braces create an anonymous subclass, so the command can be built directly.
        VerifyCallbackCommand received = new VerifyCallbackCommand(2006) { };
        received.restoreState(handedIn);

        BundleWrapper saved = new BundleWrapper(new Bundle());
        // The second command sees only what saveState wrote, so the test covers both directions.
        received.saveState(saved);
        VerifyCallbackCommand restored = new VerifyCallbackCommand(2006) { };
        restored.restoreState(saved);
        assertEquals("verify-7", restored.getSecurityContent());
        assertEquals(42L, restored.getNotifyId());

        // A state saved without the id restores it as -1.
        VerifyCallbackCommand empty = new VerifyCallbackCommand(2006) { };
        empty.restoreState(new BundleWrapper(new Bundle()));
        assertNull(empty.getSecurityContent());
        assertEquals(-1L, empty.getNotifyId());
    }
}
