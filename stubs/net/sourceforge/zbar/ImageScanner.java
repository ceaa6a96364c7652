// Stand-in for the ZBar Android library (net.sourceforge.zbar): the scanner hands each Y800
// (8-bit grey) frame to ZXing core and returns the codes ZXing decodes.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import java.util.HashMap;
import java.util.Map;

public class ImageScanner {
    private final Map<Integer, Integer> config = new HashMap<Integer, Integer>();
    private SymbolSet results = new SymbolSet();

    public void setConfig(int symbology, int config, int value) {
        this.config.put(config, value);
    }

    /** Decodes the frame's luminance plane; returns the number of codes found (0 for none). */
    public int scanImage(Image image) {
        results = new SymbolSet();
        byte[] data = image.getData();
        int width = image.getWidth();
        int height = image.getHeight();
        if (data == null || data.length < width * height) {
            return 0;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap)) {
                results.add(new Symbol(result.getText()));
            }
        } catch (ReaderException e) {
            return 0;
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
