// Stand-in for the Mobo SDK's login listener, which the SDK calls back.
package vn.mecorp.mobo.view;

public interface OnLoginListener {

	void onLoginListener(String accessToken);

	void onLogoutListener();
}
