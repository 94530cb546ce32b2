package vn.privobex.thanhchien;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Starts clientapp in Robolectric, its Android host here: `mvn -q test -Dtest=Start`.
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(clientapp.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
	}
}
