/*
 * Shows a QR code image in a dialog with no title bar. The from flag picks the source: 1 loads a
 * local URI, and 0 loads a path through Universal Image Loader with memory and disk caching. A
 * long press opens a confirm menu. On confirm, the image view's drawing cache is saved as a PNG in
 * the app's image folder and the file is passed to the media scanner. The same flag picks the file
 * name: a timestamp for network images, or the user's name for local ones.
 */
package com.valrovan.damingecg.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.utils.DateUtilSDF;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.ScreenShotUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Date;

/**
 * 显示放大二维码的view
 */
public class QRCodeDialog extends Dialog {

	ImageView qrCodeView;
	String path;
	Context context;
	// -1，未设置，0，网络图片，1，本地图片
	int from = -1;

	public QRCodeDialog(Context context, String imgPath, int from) {
		super(context);
		path = imgPath;
		this.context = context;
		this.from = from;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_qrcode);
		qrCodeView = (ImageView) findViewById(R.id.dialog_qr_code_view);
		// Required so that getDrawingCache in the save handler can return the rendered QR image.
		qrCodeView.setDrawingCacheEnabled(true);
		DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Any other from value, including the default -1, leaves the image view empty.
		if (from == 1) {
			qrCodeView.setImageURI(Uri.parse(path));
		} else if (from == 0) {
			ImageLoader.getInstance().displayImage(path, qrCodeView,
					displayImageOptions);
		}

		qrCodeView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				AlertDialog.Builder menu = new AlertDialog.Builder(context);
				menu.setMessage(BaseApplication.resource
						.getString(R.string.save_qrcode));
				menu.setPositiveButton(
						BaseApplication.resource.getString(R.string.ensure),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String imgPath = null;
								if (from == 0) {
									imgPath = Program.getSDLangLangImagePath()
											+ "/"
											+ DateUtilSDF.format(new Date(),
													"yyyyMMddHHmmss") + ".png";
								} else if (from == 1) {
									imgPath = Program.getSDLangLangImagePath()
											+ "/qr_"
											+ BaseApplication.userData.myName
											+ ".png";

								}
								ScreenShotUtils.savePic(
										qrCodeView.getDrawingCache(), imgPath);
								// Frees the cache but keeps it enabled, so a later save builds it again.
								qrCodeView.destroyDrawingCache();
								// Registers the saved file with the media store so that gallery
								// apps can list it; no MIME type and no completion callback are
								// given.
								MediaScannerConnection.scanFile(context,
										new String[] { imgPath }, null, null);
							}
						});
				menu.setNeutralButton(
						BaseApplication.resource.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				menu.show();
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});

	}
}
