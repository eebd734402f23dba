/*
 * Backdates the reader's timers instead of waiting for them. Idle time that falls within a pause
 * must not end the reader, and the eye-guard reminder moves EyeGuardTime on by exactly one period.
 * The reader quits only once LastUserActivity is put 10 more seconds back.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The eye-guard reminder comes every eye-guard minutes; after the auto-sleep minutes the reader quits,
 * but not for time spent paused.
 */
public class IdleTest extends ReaderHarness {
	@Test
	public void eyeGuardThenAutoSleep() throws Exception {
		start();
		MIDletAccess access = MIDletBridge.getMIDletAccess(MIDlet1.instance);
		access.pauseApp();
		// Set while paused, 20 seconds past auto-sleep.
		Displayable1.LastUserActivity = System.currentTimeMillis() - Displayable1.g_AutoSleep * 60000L - 20000;
		sleep(1500);
		access.startApp();
		sleep(1500);
		assertNotNull(MIDletBridge.getMIDletContext(MIDlet1.instance));
		long now = System.currentTimeMillis();
		long eyeGuard = Displayable1.g_EyeGuard * 60000L;
		Displayable1.EyeGuardTime = now - eyeGuard - 1000;
		Displayable1.LastUserActivity = now - Displayable1.g_AutoSleep * 60000L - 1000;
		waitFor(() -> Displayable1.EyeGuardTime == now - 1000);
		sleep(1500);
		assertNotNull(MIDletBridge.getMIDletContext(MIDlet1.instance));
		Displayable1.LastUserActivity -= 10000;
		waitFor(() -> MIDletBridge.getMIDletContext(MIDlet1.instance) == null);
	}
}
