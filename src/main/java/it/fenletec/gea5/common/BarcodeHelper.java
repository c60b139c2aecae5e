package it.fenletec.gea5.common;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.util.EnumMap;
import java.util.Map;

/**
 * Renders text as a black-on-white barcode bitmap with zxing. For linear formats (e.g. CODE_39)
 * dimension is the width in pixels of one module; for 2D formats it is the side of the image.
 */
public class BarcodeHelper {

    /** Height of a linear barcode, in modules. */
    private static final int LINEAR_HEIGHT_MODULES = 40;

    private final String contents;
    private final BarcodeFormat format;
    private final int dimension;

    public BarcodeHelper(String contents, BarcodeFormat format, int dimension) {
        this.contents = contents;
        this.format = format;
        this.dimension = Math.max(1, dimension);
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        if (isLinear()) {
            // Size 0 gives one pixel per module and a one-row matrix, scaled up below.
            BitMatrix matrix = new MultiFormatWriter().encode(contents, format, 0, 0, hints);
            return toBitmap(matrix, dimension, LINEAR_HEIGHT_MODULES * dimension);
        }
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
        return toBitmap(matrix, 1, matrix.getHeight());
    }

    /**
     * Square Data Matrix of dimension x dimension pixels, whatever format was given.
     */
    public Bitmap encodeDataMatrixAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
        BitMatrix matrix = new DataMatrixWriter().encode(contents, BarcodeFormat.DATA_MATRIX, dimension, dimension, hints);
        return toBitmap(matrix, 1, matrix.getHeight());
    }

    private boolean isLinear() {
        switch (format) {
            case QR_CODE:
            case DATA_MATRIX:
            case AZTEC:
            case PDF_417:
            case MAXICODE:
                return false;
            default:
                return true;
        }
    }

    /**
     * Draws each matrix column moduleWidth pixels wide; a one-row matrix is stretched to height
     * pixels, otherwise rows map one to one.
     */
    private static Bitmap toBitmap(BitMatrix matrix, int moduleWidth, int height) {
        int width = matrix.getWidth() * moduleWidth;
        int[] pixels = new int[width * height];
        boolean singleRow = matrix.getHeight() == 1;
        for (int y = 0; y < height; y++) {
            int row = singleRow ? 0 : y;
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x / moduleWidth, row) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
