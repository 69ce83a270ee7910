/*
 * Shows the update-version layout. When userData.versionMark is "1", pressing back also shows a
 * have_to_update toast. In both cases the key still goes on to the default dialog handling.
 */
package com.valrovan.damingecg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.utils.UIUtil;

public class UpdateVersionDialog extends Dialog{

	private Context context;
	
	public UpdateVersionDialog(Context context) {
		super(context);
		this.context=context;
		// Sets the shared resources here so that onKeyDown can read the toast string.
		BaseApplication.resource = context.getResources();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_update_version);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if("1".equals(BaseApplication.userData.versionMark)){
				UIUtil.setToast(context, BaseApplication.resource.getString(R.string.have_to_update));
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
