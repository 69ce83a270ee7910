/*
 * Decodes a QR code from a still picture. onCreate scans the Uri the Intent carries, if any; the
 * choose button asks the system for an image, whose result comes back through onActivityResult
 * into the same scan. Decoding reads the picture twice: first only its size, to pick a
 * power-of-two sample size, then the pixels, which ZXing reads with QR as the only format. A read
 * code is broadcast to this app's package only and the screen finishes; a failure shows a toast
 * and waits for another choice.
 */
package com.valrovan.damingecg.codescan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.BaseActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.utils.UIUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码扫描: reads a QR code from a picture, either the one the starting Intent's data names (a
 * file or content Uri) or one the user chooses. Its text goes out as the broadcast
 * "com.valrovan.damingecg.GET_SCAN_INFO" with extra "SCAN_INFO", which GuardianActivity waits
 * for, and the screen closes. A picture without a readable code leaves the screen open.
 */
public class CaptureActivity extends BaseActivity {
    private static final int PICK_PICTURE = 1;
    /** Pictures are read at most about this wide and high; a QR code needs far less. */
    private static final int MAX_SIDE = 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.scan_title);
        setContentView(R.layout.activity_capture);
        findViewById(R.id.capture_choose_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PICTURE);
            }
        });
        if (getIntent().getData() != null) {
            scan(getIntent().getData());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, another request or a result without a Uri does nothing and leaves the screen
        // as it was.
        if (requestCode == PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            scan(data.getData());
        }
    }

    private void scan(Uri picture) {
        String text = decode(picture);
        if (text == null) {
            UIUtil.setLongToast(this, BaseApplication.resource.getString(R.string.scan_no_code));
            return;
        }
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(new Intent("com.valrovan.damingecg.GET_SCAN_INFO").putExtra("SCAN_INFO", text)
                .setPackage(getPackageName()));
        finish();
    }

    /** The text of the QR code in the picture, or null when it cannot be read or holds none. */
    private String decode(Uri picture) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        read(picture, options);
        // A size of zero or less means the stream could not be opened or is not a picture
        // BitmapFactory can read.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits: 4000 x 3000 gives inSampleSize 4,
        // about 1000 x 750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        // A second stream is opened, since the size pass has already consumed the first.
        Bitmap bitmap = read(picture, options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels have been copied out, so the bitmap's memory is freed before the slower
        // decode.
        bitmap.recycle();
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        // TRY_HARDER makes ZXing spend more time looking for a code in the picture.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /** The picture decoded with options (only its size when inJustDecodeBounds), or null. */
    private Bitmap read(Uri picture, BitmapFactory.Options options) {
        // Try-with-resources closes the stream on every path, including the exception ones.
        try (InputStream in = getContentResolver().openInputStream(picture)) {
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
