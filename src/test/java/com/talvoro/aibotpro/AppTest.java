/*
 * Robolectric tests that run the app against local HTTP servers. Before each test, AiServer starts
 * on a free port and its address and a key go into the SharedPreferences file that ReplyBot reads;
 * after each test it stops. The tests cover the start screen storing settings and starting
 * AutoReplyService, a bot reply filling a notification's RemoteInput, the bot staying silent, two
 * crash paths, and AnalyticsTracker posting a form. The sent list collects callback output from
 * ReplyBot and the tracker.
 */
package com.talvoro.aibotpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;
import android.widget.Switch;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import aiserver.AiServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Opened by the same name that MainActivity and ReplyBot use, so what is written here is what
	 * the code under test reads.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(StringDecoder.decode(""), 0);
	private HttpServer server;
	private final List<String> sent = new ArrayList<>();

	@Before
	public void startAiServer() throws Exception {
		// Port 0 lets the OS pick a free port, and the real port is read back from getAddress.
		server = AiServer.start(0);
		prefs.edit().putString(ReplyBot.SERVER, "http://127.0.0.1:" + server.getAddress().getPort()).putString(ReplyBot.KEY, "key").commit();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void switchingOnStoresTheFlagAndTellsTheServiceItsApps() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		((EditText) activity.findViewById(R.id.edittext1)).setText("com.example.chat\norg.example.sms\n");
		((EditText) activity.findViewById(R.id.edittext2)).setText("http://127.0.0.1:9");
		((Switch) activity.findViewById(R.id.switch1)).setChecked(true);
		// Returns the earliest recorded startService, here the one made by the switch listener.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(AutoReplyService.class.getName(), started.getComponent().getClassName());
		assertEquals(AutoReplyService.configAction, started.getAction());
		// The trailing newline is removed by trim before splitting, so exactly two names are
		// expected.
		assertEquals(Arrays.asList("com.example.chat", "org.example.sms"), started.getSerializableExtra(StringDecoder.decode("")));
		assertTrue(prefs.getBoolean(StringDecoder.decode(""), false));
		assertEquals("http://127.0.0.1:9", prefs.getString(ReplyBot.SERVER, ""));
		// Opened again, the screen shows what was stored and tells the service again.
		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		assertTrue(((Switch) again.findViewById(R.id.switch1)).isChecked());
		assertNotNull(shadowOf(again).getNextStartedService());
	}

	@Test
	public void aiReplyFillsTheRemoteInputAndFiresTheReplyAction() throws Exception {
		AutoReplyService service = Robolectric.setupService(AutoReplyService.class);
		// Robolectric records this broadcast when it is sent, which is how the test later sees the
		// filled reply.
		PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("reply"), 0);
		NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, "Reply", reply)
				.addRemoteInput(new RemoteInput.Builder("text").build()).build();
		// The action is added only through WearableExtender, not as a plain notification action.
		Notification notification = new NotificationCompat.Builder(app, "chat")
				.extend(new NotificationCompat.WearableExtender().addAction(action)).build();
		// getDeclaredMethod plus setAccessible lets the test call a non-public method.
		Method sendReplies = AutoReplyService.class.getDeclaredMethod("sendReplies", Notification.class, List.class);
		sendReplies.setAccessible(true);
		new ReplyBot(service, replies -> {
			try {
				sendReplies.invoke(service, notification, replies);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}).handleMessage("Family", "see you at \"6\"", true, "com.example.chat");
		Intent fired = shadowOf(app).getBroadcastIntents().get(0);
		// AiServer copies the still-escaped content into its JSON answer, so the quotes around 6
		// survive the round trip. The reply is "You said: " followed by the title, ": " and the
		// message.
		assertEquals("You said: Family: see you at \"6\"", RemoteInput.getResultsFromIntent(fired).getCharSequence("text").toString());
		// Posted from a chosen app, the notification goes to a worker thread that ends once the bot is done.
		prefs.edit().putBoolean(StringDecoder.decode(""), true).commit();
		service.onStartCommand(new Intent(AutoReplyService.configAction)
				.putExtra(StringDecoder.decode(""), new ArrayList<>(Arrays.asList("com.example.chat"))), 0, 1);
		notification.extras.putString(StringDecoder.decode(""), "Family");
		// Threads alive before posting are recorded, so only threads started by
		// onNotificationPosted are joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		service.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null, 0, 0,
				notification, Process.myUserHandle(), null, 0));
		List<Thread> workers = new ArrayList<>(Thread.getAllStackTraces().keySet());
		workers.removeAll(before);
		for (Thread worker : workers) {
			// Waits up to 5 s for each worker. A worker still alive fails the test under its
			// thread name.
			worker.join(5000);
			assertFalse(worker.getName(), worker.isAlive());
		}
	}

	@Test
	public void botSendsNothingWhenNotAllowedOrRefused() {
		// replyAllowed false returns before any network call.
		new ReplyBot(app, sent::addAll).handleMessage("Family", "hi", false, "com.example.chat");
		// An empty key sends "Bearer ", which fails AiServer's Bearer \S+ check and gets 401, so
		// handleMessage returns at the status check.
		prefs.edit().putString(ReplyBot.KEY, "").commit();
		new ReplyBot(app, sent::addAll).handleMessage("Family", "hi", true, "com.example.chat");
		assertEquals(0, sent.size());
	}

	@Test
	public void uncaughtExceptionMakesTheCrashScreenIntentThenStopsAtTheHiddenServiceName() {
		assertTrue(app instanceof SketchApplication);
		// Calls the application's default handler directly and expects it to throw
		// NullPointerException.
		assertThrows(NullPointerException.class, () -> Thread.getDefaultUncaughtExceptionHandler()
				.uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));
		// FLAG_NO_CREATE gives null unless a matching PendingIntent (request code 11111,
		// DebugActivity) already exists, so non-null shows the handler created it before throwing.
		assertNotNull(PendingIntent.getActivity(app, 11111, new Intent(app, DebugActivity.class),
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE));
	}

	@Test
	public void crashScreenFindsItsViewsThenStopsAtTheHiddenColour() {
		Intent intent = new Intent(app, DebugActivity.class).putExtra(StringDecoder.decode(""), "trace");
		assertThrows(StringIndexOutOfBoundsException.class, () -> Robolectric.buildActivity(DebugActivity.class, intent).create());
	}

	@Test
	public void trackerPostsTheFormAndCallsBackOnTheUiThread() throws Exception {
		// The server echoes the request body, so the response the callback gets is exactly the
		// encoded form.
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		echo.start();
		HashMap<String, Object> params = new HashMap<>();
		params.put("note", "a b&c");
		track(params, "http://127.0.0.1:" + echo.getAddress().getPort() + "/report");
		// stop(0) closes the listener at once, so the second request to the same port is refused.
		echo.stop(0);
		// The tag is added first, then the echoed body.
		assertEquals(Arrays.asList("report", "note=a+b%26c"), sent);
		// The same request to a port where nothing listens gives onError.
		sent.clear();
		track(params, "http://127.0.0.1:" + echo.getAddress().getPort() + "/report");
		assertEquals("error report", sent.get(0));
	}

	private void track(HashMap<String, Object> params, String url) throws InterruptedException {
		// A started MainActivity supplies the target for runOnUiThread.
		AnalyticsTracker tracker = new AnalyticsTracker(Robolectric.setupActivity(MainActivity.class));
		tracker.setParams(params, 0);
		tracker.startRequest("POST", url, "report", new AnalyticsTracker.AnalyticsCallback() {
			@Override
			public void onResponse(String tag, String response, HashMap<String, Object> headers) {
				assertTrue(Looper.getMainLooper().isCurrentThread());
				sent.addAll(Arrays.asList(tag, response));
			}

			@Override
			public void onError(String tag, String message) {
				sent.add("error " + tag);
			}
		});
		// Robolectric's main looper runs posted tasks only when idled, so the loop idles it every
		// 10 ms, up to about 5 s, until a callback has added to sent.
		for (int i = 0; i < 500 && sent.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
