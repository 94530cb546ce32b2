package vn.privobex.thanhchien;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

// The service that clientapp binds while it runs.
public class LocalService extends Service {

	private final IBinder m_binder = new Binder();

	@Override
	public IBinder onBind(Intent intent) {
		return m_binder;
	}
}
