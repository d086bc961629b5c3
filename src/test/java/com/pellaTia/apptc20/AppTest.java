package com.pellaTia.apptc20;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSinistra;
import com.pellaTia.apptc20.notifiche_push.PushNotificationManager;

import backend.BackendServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the app's tests: the backend stand-in runs on the port of R.string.indirizzo, on a copy of its sample
 * data, and the app is driven as a user drives it, with the real network and the main looper idled in between.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected BackendServer server;
	protected Path data;

	@Before
	public void startServer() throws IOException {
		data = Files.createTempDirectory("backend");
		Path sample = Paths.get("stubs/server/data");
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = data.resolve(sample.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
			}
		}
		int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.indirizzo)).getPort();
		server = BackendServer.start(data, port);
	}

	/** The app's statics outlive a test (the sandbox keeps its classes): each test starts as a new process. */
	@Before
	public void newProcess() throws ReflectiveOperationException {
		Field centrale = CentraleNotificheDatiCambiati.class.getDeclaredField("my");
		centrale.setAccessible(true);
		if (centrale.get(null) != null)
			((CentraleNotificheDatiCambiati) centrale.get(null)).pause();
		for (Field f : new Field[] { centrale, TCDBHelper.class.getDeclaredField("instance"),
				MenuDinamicoSinistra.class.getDeclaredField("istanza"), PushNotificationManager.class.getDeclaredField("br") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** The server stops even when the app's tasks fail to end, so that a failure stays with its own test. */
	@After
	public void stopServer() {
		try {
			finisciITask();
		} finally {
			server.stop();
		}
	}

	/**
	 * Lets the app's running tasks end and their results land, as before the process or the device goes. The pool must
	 * look idle twice, a moment apart: a task that hands the next queued one to another thread leaves it idle for an instant.
	 */
	protected static void finisciITask() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		BooleanSupplier fermi = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
		waitFor(() -> fermi.getAsBoolean() && attendi(50) && fermi.getAsBoolean());
	}

	private static boolean attendi(long millis) {
		try { Thread.sleep(millis); } catch (InterruptedException e) { throw new AssertionError(e); }
		return true;
	}

	/** Idles the main looper until the condition holds (the app's tasks run on real threads). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Waits for the activity to start another one, and starts it as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (!expected.getName().equals(started[0].getComponent().getClassName()))
			throw new AssertionError("started " + started[0].getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(expected, started[0]);
		return c.setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> activity) {
		return Robolectric.buildActivity(activity).setup().get();
	}

	protected static String text(Activity a, int id) {
		View v = a.findViewById(id);
		return v == null ? null : ((TextView) v).getText().toString();
	}
}
