// Stand-in for the Mobo sign-in and payment SDK (no Mobo account service here):
// its login UI is a dialog with one field where the access token is typed, and its
// payment always answers unpaid.
package vn.mecorp.mobo.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import vn.mecorp.mobo.view.OnLoginListener;

/**
 * Keeps the activity given to onCreate and casts it to OnLoginListener, so onCreate must come
 * first and that activity must implement the listener; the dialog's OK button and logout call it
 * back, while the lifecycle hooks do nothing.
 */
public class MoboSDK {

	private static final String TAG = "MoboSDK";
	private static final MoboSDK sInstance = new MoboSDK();

	private Activity mActivity;

	public static MoboSDK getInstance() {
		return sInstance;
	}

	public void onCreate(Activity activity) {
		mActivity = activity;
	}

	public void runMoboSDK(Activity activity) {
		Log.i(TAG, "runMoboSDK");
	}

	public void loginMoboSDK(Activity activity) {
		final EditText token = new EditText(activity);
		token.setHint("access token");
		new AlertDialog.Builder(activity)
				.setTitle("Mobo")
				.setView(token)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener().onLoginListener(token.getText().toString());
					}
				})
				.show();
	}

	public void logout() {
		listener().onLogoutListener();
	}

	public void callPayment() {
		Log.i(TAG, "callPayment: unpaid");
		Toast.makeText(mActivity, "Payment: unpaid", Toast.LENGTH_LONG).show();
	}

	public void sendGameInfo(String info) {
		Log.i(TAG, "sendGameInfo " + info);
	}

	public void moboTracking(Activity activity, int step) {
		Log.i(TAG, "moboTracking " + step);
	}

	public void onBack(int keyCode, KeyEvent event) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	private OnLoginListener listener() {
		return (OnLoginListener) mActivity;
	}
}
