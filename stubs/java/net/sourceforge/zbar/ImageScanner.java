package net.sourceforge.zbar;

// Stand-in for ZBar's scanner: the greyscale frame is decoded for real by ZXing (every format it reads,
// several symbols a frame).

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

	private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

	/** ZBar's scan densities have no ZXing counterpart: ZXing reads every row it needs. */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Returns the number of symbols found; getResults() then holds them. */
	public int scanImage(Image image) {
		List<Symbol> symbols = new ArrayList<Symbol>();
		// Image.format is never read, so any frame is scanned as grey luminance, unlike ZBar,
		// whose scanner takes only Y800 or GREY images.
		if (image.data != null && image.data.length >= image.width * image.height) {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width,
					image.height, 0, 0, image.width, image.height, false);
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			try {
				Result[] found = new GenericMultipleBarcodeReader(new MultiFormatReader())
						.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
				for (Result result : found) {
					symbols.add(new Symbol(result.getText(), result.getBarcodeFormat()));
				}
			} catch (NotFoundException e) {
				// no symbol in this frame
			}
		}
		results = new SymbolSet(symbols);
		return symbols.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
