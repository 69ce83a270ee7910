/*
 * Progress dialog that tells its owner through SaveCallBack when back is pressed, before the
 * default ProgressDialog handling runs. A null callback is allowed and is simply skipped.
 */
package com.valrovan.damingecg.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

public class SaveDialog extends ProgressDialog {

	private SaveCallBack saveCallBack;
	private Context context;
	public SaveDialog(Context context,SaveCallBack saveCallBack) {
		super(context);
		this.context=context;
		this.saveCallBack=saveCallBack;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(saveCallBack!=null){
				saveCallBack.Cancel();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	
	public interface SaveCallBack{
		
		public void Cancel();
		
	}
	
}
