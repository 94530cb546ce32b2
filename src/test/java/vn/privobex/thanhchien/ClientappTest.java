/*
 * Runs clientapp in Robolectric and checks each job the game's scripts can call, by what it leaves
 * behind: lines logged under the SDK, Lua-bridge and helper tags, toasts, dialogs, started intents
 * and scheduled alarms. A local HTTP server answers the access-token checks, and its address is
 * put in the mobo.graph system property. Each test gets a fresh activity and calls clientapp's
 * static methods. Work that clientapp posts to the main looper only runs once the test idles the
 * looper. Token checks finish on another thread, so those tests poll with await.
 */
package vn.privobex.thanhchien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

// Each job as the game's Lua scripts call it. No test may destroy the activity:
// onDestroy's delayed exit would end the JVM.
@RunWith(RobolectricTestRunner.class)
public class ClientappTest {

	/**
	 * One server for the whole class, started before the first test and stopped after the last;
	 * JUnit needs both of those hooks to be static, so the field is static too.
	 */
	private static HttpServer graph;
	private clientapp app;

	// Mobo's graph server as this test needs it: "good+&" is a valid token, any other is refused.
	@BeforeClass
	public static void startGraph() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the property is set
		// below.
		graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		graph.createContext("/", exchange -> {
			// The raw query is compared whole, so parameter order and encoding must match exactly.
			// In "good+&" the plus becomes %2B and the ampersand %26. Any other token, or the same
			// token in another order or encoding, gets code 500041.
			String query = exchange.getRequestURI().getRawQuery();
			// In the accepted answer, data is itself a JSON string with escaped quotes inside. The
			// login test expects its two ids, 7 and 42, to reach Lua.
			String body = query.equals("control=user&func=verify_access_token&access_token=good%2B%26")
					? "{\"code\":500040,\"data\":\"{\\\"mobo_service_id\\\":\\\"7\\\",\\\"mobo_id\\\":\\\"42\\\"}\"}"
					: "{\"code\":500041}";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length given is the UTF-8 byte count, not the character count, because the
			// response is sent with a fixed length.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		graph.start();
		System.setProperty("mobo.graph", "http://127.0.0.1:" + graph.getAddress().getPort() + "/");
	}

	@AfterClass
	public static void stopGraph() {
		// Stops at once, without waiting for exchanges still open.
		graph.stop(0);
	}

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, so every test begins with a
		// bound, running activity.
		app = Robolectric.buildActivity(clientapp.class).setup().get();
	}

	/**
	 * Gives only the message texts, in the order logged; Robolectric clears the log between tests.
	 */
	private static List<String> logged(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static List<String> lua() {
		return logged("Cocos2dxLuaJavaBridge");
	}

	/**
	 * Runs only tasks that are due now; delayed tasks need idleFor, as in the launch test.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The token check runs on a background thread and answers through the main looper.
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 250 times at 20 ms, about five seconds. Each round idles the looper so a
		// result posted from the background thread gets delivered. The last assert fails the test
		// if the condition never came true.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Expects the newest dialog to be the SDK's login dialog, whose only view is the token field.
	 * OK passes the text to clientapp's login listener. The dialog is returned so the caller can
	 * wait for a newer one to appear.
	 */
	private static AlertDialog typeToken(String token) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(token);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void launchedClientappKeepsLandscapeAndScreenOnBindsTheServiceAndRunsTheSdkLater() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(clientapp.class.getName(), launch.getComponent().getClassName());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.getRequestedOrientation());
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(app.m_bound);
		assertEquals(LocalService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Right after setup only tracking step 0 is logged; the SDK start comes later, within the
		// two seconds idled next.
		assertEquals(List.of("moboTracking 0"), logged("MoboSDK"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(logged("MoboSDK").contains("runMoboSDK"));
	}

	@Test
	public void loginVerifiesTheTokenAndAsksAgainWhenItIsRefused() throws Exception {
		// a token that comes before Lua set its callback is kept for the next login()
		clientapp.setCallback(0);
		// The callback id here is 0, so nothing may reach Lua yet.
		app.onLoginListener("good+&");
		idle();
		assertTrue(lua().isEmpty());
		clientapp.setCallback(5);
		clientapp.login();
		// The expected message is callback id 5, then SUCCESS and the two ids from the server's
		// answer.
		await(() -> lua().contains("5 SUCCESS|7|42"));

		// with no token left, login() opens the SDK's login UI; a refused token opens it again
		ShadowLog.reset();
		clientapp.login();
		idle();
		AlertDialog refused = typeToken("bad");
		// A newer dialog than the one just used shows the login UI was opened again.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != refused);
		assertFalse(lua().contains("5 SUCCESS|7|42"));

		// a check that can't reach the server opens it again too
		String server = System.getProperty("mobo.graph");
		// Nothing is expected to listen on port 1, so the check can't reach a server.
		System.setProperty("mobo.graph", "http://127.0.0.1:1/");
		AlertDialog unreachable = typeToken("good+&");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != unreachable);
		// Restores the real address so the next attempt reaches the test server and succeeds.
		System.setProperty("mobo.graph", server);
		typeToken("good+&");
		await(() -> lua().contains("5 SUCCESS|7|42"));
	}

	@Test
	public void logoutTellsLua() {
		clientapp.setCallback(9);
		clientapp.logout();
		idle();
		assertEquals(List.of("9 LOGOUT"), lua());
	}

	@Test
	public void payCallsTheSdkWhichAnswersUnpaid() {
		clientapp.pay("17", "BALENO", "0");
		idle();
		assertTrue(logged("MoboSDK").contains("callPayment: unpaid"));
		assertEquals("Payment: unpaid", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendGameInfoHandsTheCharacterToTheSdk() {
		clientapp.sendGameInfo("17", "BALENO", "0");
		idle();
		assertTrue(logged("MoboSDK").contains("sendGameInfo {\"character_id\":\"17\",\"character_name\":\"BALENO\",\"server_id\":\"0\"}"));
	}

	@Test
	public void trackingStartAndEndAreSteps1And2() {
		clientapp.moboTrackingStart();
		clientapp.moboTrackingEnd();
		// Setup already logged step 0, so start and end add 1 and 2 after it.
		assertEquals(List.of("moboTracking 0", "moboTracking 1", "moboTracking 2"), logged("MoboSDK"));
	}

	@Test
	public void backKeyAsksBeforeTheGameEnds() {
		// True means clientapp consumed the key.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Thoát game", shadowOf(dialog).getTitle().toString());
		// Choosing no must neither send the alarm nor finish the activity.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(app.isFinishing());
		assertTrue(logged("Cocos2dxHelper").isEmpty());

		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("sendAlarm 2"), logged("Cocos2dxHelper"));
		// Finishing is checked, but the activity is never destroyed.
		assertTrue(app.isFinishing());
	}

	private Intent nextAlarmIntent() {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
	}

	@Test
	public void openUrlSetsAnAlarmThatViewsTheUrlAndEndsTheProcess() {
		clientapp.openUrl("http://example.com/news");
		Intent intent = nextAlarmIntent();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/news", intent.getDataString());
		assertNull(intent.getComponent()); // no stock browser here: any browser opens it
		// Robolectric records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		// Adds an activity that handles http views under the stock browser's package; after this,
		// openUrl's intent names it explicitly.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("http");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		clientapp.openUrl("http://example.com/news");
		assertEquals("com.android.browser.BrowserActivity", nextAlarmIntent().getComponent().getClassName());
	}

	@Test
	public void restartAppSetsAnAlarmThatStartsClientapp() {
		clientapp.restartApp();
		assertEquals(clientapp.class.getName(), nextAlarmIntent().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void uploadAvatarOpensTheImagePicker() {
		// Returns an empty string at once; the picker is started as an activity instead.
		assertEquals("", clientapp.UploadAvatar(1, 80, 128, 128, 100000, 3));
		assertEquals(Intent.ACTION_PICK, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void getFromBASE64DecodesAndGivesNullForNullOrBadInput() {
		assertEquals("xin chào", clientapp.getFromBASE64("eGluIGNow6Bv"));
		assertNull(clientapp.getFromBASE64(null));
		// One character is not a valid Base64 length, so decoding fails and null comes back.
		assertNull(clientapp.getFromBASE64("A"));
	}

	@Test
	public void makeTextShowsALongToast() {
		clientapp.makeText("Hello");
		idle();
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		// The toast must use the long duration, not the short one.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}
}
