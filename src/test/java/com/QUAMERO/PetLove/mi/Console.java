/*
 * A reader thread moves standard input lines into a queue. The test loop polls that queue every
 * 100 ms, advances the main looper by the wall time that has passed, and runs each line through
 * call. Before each poll, report drives any services the app asked for and prints everything
 * Robolectric recorded since the last look. The counters and the notified set remember what has
 * already been printed. The loop ends once input has closed and the queue is empty.
 */
package com.QUAMERO.PetLove.mi;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.*;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

/**
 * The console start (not a test): Robolectric plays Android and standard input plays the Unity
 * engine. Each line "Method" or "Method argument" calls that public method of the running
 * MainActivity; what the app sends to Unity, and what it shows or asks of the system, is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
	/**
	 * Services are keyed by class name: created at the first start and destroyed at a stop, so
	 * repeated starts reach one instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Tracked by object identity, so a notification is printed once.
	 */
	private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Positions in lists that only grow: each report prints the entries past them. startId counts
	 * start commands from 1.
	 */
	private int unity, broadcasts, dialogs, startId;
	/**
	 * Written by the reader thread and read by the loop.
	 */
	private volatile boolean ended;

	/**
	 * Running through JUnit lets the Robolectric runner set up Android first; the exit status is 0
	 * only if run passed.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Console.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;)
					lines.add(line);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Set after the last line is queued, so ended together with an empty queue means no
			// more input.
			ended = true;
		});
		reader.setDaemon(true);
		reader.start();
		long clock = System.currentTimeMillis();
		while (true) {
			report(app);
			String line = lines.poll(100, TimeUnit.MILLISECONDS);
			long now = System.currentTimeMillis();
			// For example, if the poll waited 100 ms, the looper runs 100 ms of delayed work, so
			// timers follow real time.
			shadowMainLooper().idleFor(Duration.ofMillis(now - clock)); // the app's clock follows the wall clock
			clock = now;
			if (line != null)
				call(activity, line.trim());
			else if (ended && lines.isEmpty())
				break;
		}
		report(app);
	}

	/** calls the named public method of MainActivity as a Unity script does, with at most one String */
	private void call(MainActivity activity, String line) {
		// The split is at the first space only, so "XiaomiPay gem100|order7" passes
		// "gem100|order7", spaces and all.
		String[] words = line.split(" ", 2);
		for (Method method : MainActivity.class.getMethods()) {
			// The first public method with that name and at most one parameter wins; with no
			// argument given, "" is passed.
			if (method.getName().equals(words[0]) && method.getParameterCount() <= 1) {
				try {
					Object[] argument = method.getParameterCount() == 0 ? new Object[0]
							: new Object[] { words.length > 1 ? words[1] : "" };
					Object result = method.invoke(activity, argument);
					if (method.getReturnType() != void.class)
						System.out.println("returns: " + result);
				} catch (ReflectiveOperationException e) {
					// For a method that threw, the cause is the exception it raised.
					System.out.println("failed: " + e.getCause());
				}
				return;
			}
		}
		System.out.println("no such method: " + words[0]);
	}

	/** hands service intents to the manifest's services and prints what has come since the last look */
	private void report(Application app) throws ClassNotFoundException {
		ShadowApplication android = shadowOf(app);
		// Robolectric only records startService; each intent is resolved to the manifest's service
		// class and given a real lifecycle here.
		for (Intent intent; (intent = android.getNextStartedService()) != null;) {
			String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
			Intent start = intent;
			System.out.println("service started: " + name);
			services.computeIfAbsent(name, n -> Robolectric.buildService(type, start).create())
					.withIntent(start).startCommand(0, ++startId);
		}
		for (Intent intent; (intent = android.getNextStoppedService()) != null;) {
			System.out.println("service stopped: " + intent.getComponent().getClassName());
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null)
				service.destroy();
		}
		// Lets the services' posted work run before its output is gathered.
		shadowMainLooper().idle();
		for (Intent intent; (intent = android.getNextStartedActivity()) != null;)
			System.out.println("activity started: " + intent.toUri(0));
		List<Intent> sent = android.getBroadcastIntents();
		for (; broadcasts < sent.size(); broadcasts++)
			System.out.println("broadcast: " + sent.get(broadcasts).toUri(0));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if (notified.add(notification))
				System.out.println("notification: " + shadowOf(notification).getContentTitle() + ": "
						+ shadowOf(notification).getContentText());
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (; dialogs < shown.size(); dialogs++) {
			// Every shown dialog must be an AlertDialog, or this cast throws.
			ShadowAlertDialog dialog = shadowOf((AlertDialog) shown.get(dialogs));
			System.out.println("dialog: " + dialog.getTitle() + ": " + dialog.getMessage());
		}
		// The UnityPlayer stub logs each message under this tag.
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		for (; unity < messages.size(); unity++)
			System.out.println("to Unity: " + messages.get(unity).msg);
	}
}
