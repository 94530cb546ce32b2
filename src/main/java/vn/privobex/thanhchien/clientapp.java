/*
 * Hosts a Cocos2d-x game and bridges its Lua scripts to the MoboSDK. Lua calls the static methods,
 * which post SDK work to the UI thread and send results back to Lua on the GL thread through
 * `_luaCallback`. At login, `login()` either re-checks a cached token or opens the SDK login UI.
 * The SDK then calls `onLoginListener`, which starts `UrlTask`; its HTTP GET is parsed by
 * `showResponseResult`, which reports `SUCCESS|…` to Lua or reopens login. All of this shares
 * static state (`s_instance`, `_luaCallback`, `temp_access_token`, `isSDKinit`) that `onCreate`
 * must set before any bridge method runs.
 */
package vn.privobex.thanhchien;

import Decoder.BASE64Decoder;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.ImagePickerHelper;
import org.json.JSONException;
import org.json.JSONObject;

import vn.mecorp.mobo.sdk.MoboSDK;
import vn.mecorp.mobo.view.OnLoginListener;

public class clientapp extends Cocos2dxActivity implements OnLoginListener{

	public final static int ANDROID_BUILD_GINGERBREAD = 9;
	public final static int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
	
	/**
	 * Set in `onCreate` and dereferenced by every static bridge method, so a Lua call that arrives
	 * before `onCreate` fails with a NullPointerException.
	 */
	public static clientapp s_instance;	
	private static ServiceConnection m_serviceConnection;
	
	/**
	 * Lua function handle registered by `setCallback`; 0 means none is registered. Only
	 * `onLoginListener` checks it, and the other callbacks pass it to Lua as it stands.
	 */
	private static int _luaCallback=0;
	public static String phoneModel;
	
	/**
	 * Last token delivered by the SDK; empty means none is cached. It is cleared on a successful
	 * check so that the next `login()` opens the login UI instead of re-checking the token.
	 */
	private static String temp_access_token = "";
	/**
	 * Set to true in `onCreate`. While it is false, `login` and `pay` return at once and most
	 * lifecycle forwards skip the SDK.
	 */
	private static boolean isSDKinit = false;
	static {
		System.loadLibrary("game");
	}
	
	boolean m_bound = false;
	String sInfo="{\"character_id\":\"17\",\"character_name\":\"BALENO\",\"server_id\":\"0\"}";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// keep screen orientation landscape when the device is rotated
		if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) {
			// 6 matches the platform's sensor-landscape orientation constant, which exists only
			// from API 9, hence the version check.
			setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		// keep screen from dimming
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Assigned before the SDK calls because they, and the delayed runnable below, read
		// `s_instance`.
		s_instance = this;
		
		MoboSDK.getInstance().moboTracking(s_instance,0);
		MoboSDK.getInstance().onCreate(s_instance);
		
		// get phone model
		phoneModel = android.os.Build.MODEL;
				
		Intent serviceIntent = new Intent(this,LocalService.class);
		m_serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				m_bound = true;
			}
			public void onServiceDisconnected(ComponentName name) {
				m_bound = false;
			}
		};
		// `BIND_AUTO_CREATE` starts `LocalService` if it is not running; `m_bound` follows the
		// connection callbacks.
		bindService(serviceIntent, m_serviceConnection, Context.BIND_AUTO_CREATE);
		
		Log.e("cb_", "init");
		isSDKinit = true;
        
        Handler handler = new Handler();
		// The handler belongs to the main thread, so `runMoboSDK` runs there 2000 ms after
		// `onCreate`.
		handler.postDelayed(new Runnable() {
			public void run() {
				MoboSDK.getInstance().runMoboSDK(clientapp.s_instance);
			}
		}, 2000);
        
	}
	
	@Override
	protected void onDestroy() {
		if (m_serviceConnection != null) {
			unbindService(m_serviceConnection);	
			m_bound = false;
		}
				
		MoboSDK.getInstance().onDestroy();
		super.onDestroy();
		// Schedules `System.exit` one second later; see `delayExit`.
		delayExit();
	}
	
	/////////////////////Mobo//////////////////////
	public static String getPhoneModel(){
		return phoneModel;
	}
	
	public static void setCallback(final int luaCallback){
		Log.e("cb_", "set luaCallback success");
		_luaCallback = luaCallback;
	}
	
	public static void initSDK(){
		
	}
	/**
	 * With a cached token, the token is checked again without any UI; otherwise the SDK login UI
	 * opens on the UI thread, and its result comes back through `onLoginListener`.
	 */
	public static void login() {
		Log.e("cb_", "login");
		if(!isSDKinit){
			Log.e("cb_", "login sdk not init");
			return;
		}
		
		if(!"".equals(temp_access_token)){
			Log.e("cb_temp_access_token", "not null");
			requestAccessToken(temp_access_token);
		}else{
			Log.e("cb_temp_access_token", "null");
			s_instance.runOnUiThread(new Runnable() {
				public void run() {
					MoboSDK.getInstance().loginMoboSDK(s_instance);
				}
			});
		}
	}
	@Override
	public void onLoginListener(String accessToken) {
		Log.e("cb_", "login listener");
		temp_access_token = accessToken;
		if(_luaCallback!=0){
			requestAccessToken(accessToken);
		}
		
	}
	public static void logout() {
		Log.e("cb_", "logout");
		s_instance.runOnUiThread(new Runnable() {
			public void run() {				
				MoboSDK.getInstance().logout();
			}
		});
	}
	
	/**
	 * Returns one quoted JSON pair; for example `("server_id", "0")` gives `"server_id":"0"`.
	 * `JSONObject.quote` escapes quotes and backslashes inside the values.
	 */
	public static String PramsBuilder(String key, String param){
		return JSONObject.quote(key) + ":" + JSONObject.quote(param);
	}
	
	public static void pay(final String roleID, final String roleName, final String zoneID){
		Log.e("cb_", "pay");
		if(!isSDKinit){
			Log.e("cb_", "pay sdk not init");
			return;
		}
		
		s_instance.runOnUiThread(new Runnable() {
			public void run() {
				String cid = PramsBuilder("character_id", roleID);
				String cname = PramsBuilder("character_name", roleName);
				String sid = PramsBuilder("server_id", zoneID);
				String s = "{" + cid + "," + cname + "," + sid + "}";
				Log.e("cb_pay", s);
				MoboSDK.getInstance().callPayment();
				
			}
		});
	}	
	
	@Override   
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The SDK sees every key first, and its result is ignored.
		MoboSDK.getInstance().onBack(keyCode, event);	    
		
		// The back key, while a Cocos activity exists, opens a confirm-exit dialog and consumes
		// the key; every other key returns false, so it counts as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK && Cocos2dxActivity.getInstance() != null)
		{
					AlertDialog.Builder dialog = new AlertDialog.Builder(Cocos2dxActivity.getInstance());
				    dialog.setTitle("Thoát game");
				    dialog.setMessage("Xác nhận thoát game?");
				    dialog.setPositiveButton("Xác nhận", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Cocos2dxHelper.sendAlarm(2);
							clientapp.this.finish();
						}
					});
				    dialog.setNegativeButton("Hủy", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				    AlertDialog alert = dialog.create();
				    alert.show();
				    return true;
		}
		return false;
	}
	/**
	 * Toasts need a Looper thread, and Lua calls arrive on the GL thread, so the toast is posted
	 * to the UI thread.
	 */
	public static void makeText(final String content){
    	s_instance.runOnUiThread(new Runnable() {
			public void run() {	   
				Toast.makeText(s_instance, content, Toast.LENGTH_LONG).show();
			}
		});
    }
	
	public static String UploadAvatar(int index,int quality,int width,int height,int byteslimit, int luaFunctionId){		
		return ImagePickerHelper.UploadAvatar(index, quality, width, height, byteslimit, luaFunctionId);
	}
	
	/**
	 * The RTC alarm is held by the system, so it survives the process kill on the next line and
	 * relaunches this activity about 300 ms later in a fresh process.
	 */
	public static void restartApp(){
        AlarmManager am = (AlarmManager) s_instance.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 300, PendingIntent.getActivity(s_instance, 0, new Intent(s_instance, s_instance.getClass()), 0));
        android.os.Process.killProcess(android.os.Process.myPid());    
 
    }
	
	public static void openUrl(String url){
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        // If the stock browser activity does not resolve, the component is cleared, so any app
        // that handles VIEW for this URI can open it.
        if (s_instance.getPackageManager().resolveActivity(intent, 0) == null) intent.setComponent(null);
        AlarmManager am = (AlarmManager) s_instance.getSystemService(Context.ALARM_SERVICE);
        // Same alarm-then-kill pattern as `restartApp`: the URL opens about 300 ms after this
        // process ends.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 300, PendingIntent.getActivity(s_instance, 0, intent, 0));
        android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if(isSDKinit){
	    	MoboSDK.getInstance().onActivityResult(requestCode, resultCode, data);
	    }
	}
	@Override
	public void onBackPressed() {
	    // The back press is forwarded to the SDK as a pause.
	    super.onBackPressed();
	    if(isSDKinit){
	    	MoboSDK.getInstance().onPause();
	    }
	}
	@Override
	protected void onResume() {
	    super.onResume();	  
	    if(isSDKinit){
	    	MoboSDK.getInstance().onResume();
	    }
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(isSDKinit){
			MoboSDK.getInstance().onPause();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		if(isSDKinit){
			MoboSDK.getInstance().onStop();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Forwarded without the `isSDKinit` check; `onCreate` runs before `onStart`, so the flag
		// is already set here.
		MoboSDK.getInstance().onStart();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MoboSDK.getInstance().onConfigurationChanged(newConfig);
	}
	
	/**
	 * First sends "LOGOUT" to Lua on the GL thread, then starts a new `UrlTask`; a fresh instance
	 * is needed because an AsyncTask can execute only once.
	 */
	private static void requestAccessToken(String accessToken){
		Log.e("cb_", "request access token");
		s_instance.runOnGLThread(new Runnable() {
			public void run() {
				 Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_luaCallback, "LOGOUT");
			 }
		 });
	
		
		//check access token
		new UrlTask().execute(accessToken);
	
	}
	// the check got no answer: open the login UI again, as for a refused token
	private static void loginAgain() {
		s_instance.runOnUiThread(new Runnable() {
			public void run() {
				MoboSDK.getInstance().loginMoboSDK(s_instance);
			}
		});
	}
	/**
	 * Called from `doInBackground`, so it runs on the worker thread; that is why every UI and Lua
	 * effect below is posted to another thread. A null response returns with no retry and no Lua
	 * notification.
	 */
	private static void showResponseResult(HttpResponse response) {
		
		if (null == response) {
			return;
		}

		String result = "";
		HttpEntity httpEntity = response.getEntity();
		try {
			InputStream inputStream = httpEntity.getContent();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream));
			String line = "";
			// Lines are joined without separators, which is harmless for a JSON body.
			while ((line = reader.readLine()) != null) {
				result += line;
			}
			Log.e("cb_showResponseResult", "success");
		} catch (Exception e1) {
			Log.e("cb_showResponseResult", "error");
			e1.printStackTrace();
			loginAgain();
			return;
		}
		
		JSONObject json;
		try {
			json = new JSONObject(result);
			int result_code = json.getInt("code");
			
			// The "data" value is parsed as a JSON object that needs both fields below. For
			// example, `mobo_service_id` 12 and `mobo_id` 345 make Lua receive "SUCCESS|12|345".
			if(result_code==500040){
				
				String data = json.getString("data");
				
				JSONObject loginjson = new JSONObject(data);
				final String mobo_service_id = loginjson.getString("mobo_service_id");
				final String mobo_id = loginjson.getString("mobo_id");
				
			 
			//login success
				Log.e("cb_", "login success");
				temp_access_token="";
				
				s_instance.runOnGLThread(new Runnable() {
					 public void run() {
						 Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_luaCallback, "SUCCESS|"+mobo_service_id+"|"+mobo_id);
					 }
				 });
				
			
			}else if(result_code==500041){
				//access_token invalid
				s_instance.runOnUiThread(new Runnable() {
	    			public void run() {
	    					if(isSDKinit){
	    						//run login popup
	    						MoboSDK.getInstance().loginMoboSDK(s_instance);
	    					}
	    			}
    			});
				
			}
		} catch (JSONException e1) {
			Log.e("cb_json", "error");
			e1.printStackTrace();
			loginAgain();
		}
			
		
	}
	
	/**
	 * Runs the token check off the main thread; the network call must not block the UI thread.
	 */
	private static class UrlTask extends AsyncTask<String, Void, Void>{


		@Override
		protected Void doInBackground(String... accessTokens) {

				//start httpget
				try
				{
					// The base URL can be overridden with the system property `mobo.graph`. The
					// token is URL-encoded so that characters such as `+` or `/` survive in the
					// query string.
					String baseURL = System.getProperty("mobo.graph", "https://graph.mobo.vn/") + "?control=user&func=verify_access_token&access_token=";
					String url = baseURL + URLEncoder.encode(accessTokens[0], "UTF-8");

					HttpGet httpGet = new HttpGet(url);
					HttpClient httpClient = new DefaultHttpClient();
					
					// The inner catch covers request failures; the outer catch covers failures
					// while building the URL. Both reopen login.
					try {

						// Make http request
						HttpResponse response = httpClient.execute(httpGet);
						
						showResponseResult(response);
						
						
					} catch (Exception e) {
						Log.e("cb_onLoginListener", "error");
						e.printStackTrace();
						loginAgain();

					}

				}
				catch (Exception e)
				{
					exception = e;	
					loginAgain();
				}
				return null;
			}
		private Exception exception;
		}
	@Override
	public void onLogoutListener() {
		Log.e("cb_", "logout listener");
		s_instance.runOnGLThread(new Runnable() {
			public void run() {
				 Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_luaCallback, "LOGOUT");
				
				
			}
		});
	}
	
	@SuppressWarnings("restriction")
	public static String getFromBASE64(String s) {
	     if (s == null) return null;
	     BASE64Decoder decoder = new BASE64Decoder();
	     try {
	           byte[] b = decoder.decodeBuffer(s);
	           return new String(b);
	     } catch (Exception e) {
	           return null;
	     }
	}
	
	public static void testEvent(final String roleID, final String roleName, final String zoneID){
		Log.e("cb_", "test event");
		
	}
	
	public static void openPromotionDialog(final String roleID, final String roleName, final String zoneID){
		Log.e("cb_", "open promotion");
		
	}
	
	public static void autoRating(final String roleID, final String roleName, final String zoneID){
		Log.e("cb_", "auto rating");
		
	}
	
	public static void sharing(final String roleID, final String roleName, final String zoneID, final int lv){
		Log.e("cb_", "sharing");
		
	}
	// call this function anytime you want send game information to Mobo Server
	public static void sendGameInfo(final String roleID, final String roleName, final String zoneID){
		
		s_instance.runOnUiThread(new Runnable() {
			public void run() {			
				
				String cid = PramsBuilder("character_id", roleID);
				String cname = PramsBuilder("character_name", roleName);
				String sid = PramsBuilder("server_id", zoneID);
				
				// Builds, for example,
				// `{"character_id":"17","character_name":"BALENO","server_id":"0"}`. This local
				// shadows the `sInfo` field.
				String sInfo = "{" + cid + "," + cname + "," + sid + "}";
				Log.e("cb_sendGameInfo", sInfo);
				MoboSDK.getInstance().sendGameInfo(sInfo);
			}
		});
		
	}
	
	public static void moboTrackingStart()
	{
		Log.e("cb_", "track start");
		// `onCreate` passes 0 and these two methods pass 1 and 2; the meaning of each value is up
		// to the SDK.
		MoboSDK.getInstance().moboTracking(s_instance,1);

	}
	public static void moboTrackingEnd()
	{
		Log.e("cb_", "track end");
		MoboSDK.getInstance().moboTracking(s_instance,2);
	}
	/**
	 * The Handler binds to the calling thread's Looper, which is the main thread when called from
	 * `onDestroy`. The Timer thread posts message 1 to it, so `System.exit` runs there 1000 ms
	 * later.
	 */
	public static void delayExit() {
		
		Timer timer = new Timer();
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					Log.e("cb_end", "end");
					System.exit(0);
					break;
				}
				super.handleMessage(msg);
			}
		};
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		timer.schedule(task, 1000);		
	}
}
