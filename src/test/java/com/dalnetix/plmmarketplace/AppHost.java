package com.dalnetix.plmmarketplace;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import standin.StandInService;

/** Plays the host's part: the stand-in service, the app's start, its tabs, and waiting. */
class AppHost {

	/** Starts the stand-in service and the app, as Android starts PLMActivity. */
	static PLMActivity startApp() throws Exception {
		StandInService.start();
		Field instance = SQLiteDBHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return Robolectric.buildActivity(PLMActivity.class).setup().get();
	}

	/** Starts a tab's activity from its content intent, as the tab host would. */
	static <T extends Activity> T startTab(PLMActivity app, String tag, Class<T> type) {
		return start(type, tabIntent(app, tag));
	}

	static Intent tabIntent(PLMActivity app, String tag) {
		TabHost.TabSpec spec = shadowOf(app.getTabHost()).getSpecByTag(tag);
		return shadowOf(spec).getContentAsIntent();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the activity that the given one asked for last. */
	static <T extends Activity> T startNext(Activity from, Class<T> type) {
		return start(type, shadowOf(from).getNextStartedActivity());
	}

	/** Points the JVM's HTTP proxy at a closed port: the web services can't be reached. */
	static void unreachable() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
	}

	/** Points the JVM's HTTP proxy at a server that gives the same answer to every request. */
	static void answering(String xml) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = xml.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Runs the main looper until no other thread is, or runs, the given class's code, then once more. */
	static void waitForThreadsOf(Class<?> owner) throws Exception {
		waitFor(() -> {
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				if (thread.getKey().getClass().getName().startsWith(owner.getName()))
					return false;
				for (StackTraceElement frame : thread.getValue())
					if (thread.getKey() != Thread.currentThread()
							&& frame.getClassName().startsWith(owner.getName()))
						return false;
			}
			return true;
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
