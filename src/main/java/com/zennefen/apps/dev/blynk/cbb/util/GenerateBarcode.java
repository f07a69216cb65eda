package com.zennefen.apps.dev.blynk.cbb.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws member and card codes offline: Code 128 barcodes (any ASCII text) and QR codes, black on
 * white. Null when the text can't be encoded.
 */
public class GenerateBarcode {

	private static String TAG = GenerateBarcode.class.getCanonicalName();

	public static Bitmap getBarcodeBitmap(String data, int width, int height) {
		return draw(new Code128Writer(), BarcodeFormat.CODE_128, data, width, height);
	}

	public static Bitmap getQRCodeBitmap(String data, int width, int height) {
		return draw(new QRCodeWriter(), BarcodeFormat.QR_CODE, data, width, height);
	}

	private static Bitmap draw(Writer writer, BarcodeFormat format, String data, int width, int height) {
		try {
			return toBitmap(writer.encode(data, format, width, height));
		} catch (Exception e) {
			Log.e(TAG, format + " of \"" + data + "\" failed: " + e);
			return null;
		}
	}

	private static Bitmap toBitmap(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);
		return bmp;
	}
}
