// Stand-in for the cocos2d-x engine's image picker: it opens the system picker
// from the running activity; no picked image is handed back to Lua here.
package org.cocos2dx.lib;

import android.content.Intent;

public class ImagePickerHelper {

	public static String UploadAvatar(int index, int quality, int width, int height, int byteslimit, int luaFunctionId) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		Cocos2dxActivity.getInstance().startActivityForResult(intent, index);
		return "";
	}
}
