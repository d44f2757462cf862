package es.zenravia.calvira.user;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

import es.zenravia.calvira.user.constants.STConstants;
import es.zenravia.calvira.user.service.STServiceController;
import stubs.backend.BackendServer;
import stubs.central.CentralServer;

/**
 * Test rule: the backend replacement and the taxi central stand-in on the ports STConstants names,
 * seeded from stubs/seed.json, fresh for each test.
 */
public class StandIns extends ExternalResource {

	public BackendServer backend;
	public CentralServer central;

	@Override
	protected void before() throws Throwable {
		backend = BackendServer.start(STConstants.REST_PORT, new File("stubs/seed.json"));
		central = CentralServer.start(STConstants.SOCKET_PORT, backend);
	}

	@Override
	protected void after() {
		STServiceController.getInstance().stopSocket();
		central.stop();
		backend.stop();
	}

	/**
	 * Idles the main looper until the condition holds (background tasks run for real meanwhile);
	 * fails after ten seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(50);
		}
	}
}
