/*
 * Captures a signature drawn on a SignaturePad and stamps the current date-time in the top-right
 * corner, plus an optional custom text in the bottom-right corner. The image is compressed to JPEG
 * and stored in both external and internal photo storage. onCreate reads the requested file name
 * and overlay text from the intent. Confirm saves the image and returns its file name and external
 * path as RESULT_OK extras, while Cancel finishes without setting a result.
 */
package it.fenletec.gea5.activities.reading.signature;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.github.gcacace.signaturepad.views.SignaturePad;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SignatureActivity extends BaseActivity {

    /**
     * Padding in pixels between each overlay text and the edge of its background box.
     */
    private static final int TEXT_MARGIN=5;
    public static final String PARAM_FILE_NAME = "filename";
    private String fileName;
    public static final String APPLY_CUSTOM_OVERLAY = "addcustomoverlay";
    private String applyCustomOverlay;
    public static final String RESULT_FILE_NAME = "fileName";


    public static final String RESULT_FILE_PATH = "filePath";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_signature);
        fileName = getIntent().getStringExtra(PARAM_FILE_NAME);
        applyCustomOverlay = getIntent().getStringExtra(APPLY_CUSTOM_OVERLAY);
        LogHelper.logActivityNavigation(SignatureActivity.class);
    }

    /** Confirm: the drawn signature is saved and returned. */
    public void signatureBtnConfirmClick(View view) {
        // savePhoto runs before finish so the result intent is set in time. If saving throws, the
        // error is logged and the activity still finishes without a result from here.
        savePhoto(((SignaturePad) findViewById(R.id.signaturePad)).getSignatureBitmap());
        finish();
    }

    /** Cancel: back to the reading without a signature. */
    public void signatureBtnCancelClick(View view) {
        finish();
    }

    private void savePhoto(Bitmap mapTextBitmap) {
        try {


            Date date = new Date() ;
            SimpleDateFormat dateFormat = new SimpleDateFormat("_yyyyMMdd_HHmmss");

            if (fileName != null && fileName.length() != 0) { // Append a timestamp to the file name
                // The name is cut at its first ".jpg" and a timestamp is inserted, so "sig.jpg"
                // becomes "sig_yyyyMMdd_HHmmss.jpg" with the current time. A name without ".jpg"
                // makes indexOf return -1, and the resulting substring exception is caught below.
                fileName = fileName.substring(0, (fileName.indexOf(".jpg"))) + dateFormat.format(date) + ".jpg";
            } else {
                //Fallback name when none was given
                String dir  = "IMG";
                fileName = dir + dateFormat.format(date) + ".jpg";
            }

            Log.d("LOG_PHOTO_READING", "fileName photo = " + fileName);

            Log.d("LOG_PHOTO_READING", "width = " + mapTextBitmap.getWidth() + " height= " + mapTextBitmap.getHeight());

            // Both overlays draw directly into the bitmap before compression, so they become part
            // of the saved JPEG.
            writeTimeStampToImage(mapTextBitmap, JavaHelper.getCurrentDateTimeString());
            if (!JavaHelper.isNullOrEmpty(applyCustomOverlay)) {
                writeCustomTextToImage(mapTextBitmap, applyCustomOverlay.trim());
            }
            //Save on the filesystem
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // JPEG quality is 75.
            mapTextBitmap.compress(Bitmap.CompressFormat.JPEG, 75, bytes);
            Log.d("LOG_PHOTO_READING", "STREAM COMPRESSED");
            Log.d("LOG_PHOTO_READING", "SIGNATURE Image= " + Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
            // Save the image to external storage
            String fileNamePath =  AppContext.StorageEngine.writeExternalFile(this, AppConsts.STORAGE_PHOTOS_DIR, fileName, bytes.toByteArray());
            //Save a local copy as well
            String fileNamePathInt =  AppContext.StorageEngine.writeInternalFile(this, AppConsts.STORAGE_PHOTOS_DIR, fileName, bytes.toByteArray());

            Log.d("LOG_PHOTO_READING", "SIGNATURE FILEPATH= " + fileNamePathInt);
            Log.d("LOG_PHOTO_READING", "SIGNATURE EXTERNAL FILEPATH= " + fileNamePath);
            //Return the result
            Intent returnIntent = new Intent();
            returnIntent.putExtra(RESULT_FILE_NAME, fileName);
            returnIntent.putExtra(RESULT_FILE_PATH, fileNamePath);
            setResult(RESULT_OK, returnIntent);

            bytes.close();

        } catch (Exception e) {

            logException(e, UIHelper.MessageTypes.Alert);
        }
    }


    private Paint initPaint() {
        Paint paint = new Paint();
        int color = Color.BLACK;
        paint.setColor(color);
        paint.setTextSize(28);
        return paint;
    }

    private void writeCustomTextToImage(Bitmap mapTextBitmap, String text) {
        Canvas canvas = new Canvas(mapTextBitmap);
        Paint paint = initPaint();
        // The text is right-aligned at the bottom edge: a black box is drawn around its metrics,
        // then the paint switches to green for the text, which sits TEXT_MARGIN above the bottom.
        float xPos = canvas.getWidth() - paint.measureText(text) ;
        float yPos = canvas.getHeight() ;
        canvas.drawRect(xPos - TEXT_MARGIN, yPos + paint.getFontMetrics().top - TEXT_MARGIN, paint.measureText(text) + xPos + TEXT_MARGIN, yPos + paint.getFontMetrics().bottom + TEXT_MARGIN, paint);
        paint.setColor(Color.GREEN);
        canvas.drawText(text, xPos, yPos - TEXT_MARGIN, paint);

    }

    private void writeTimeStampToImage(Bitmap mapTextBitmap, String text) {
        Canvas canvas = new Canvas(mapTextBitmap);
        Paint paint = initPaint();
        float xPos = canvas.getWidth() - paint.measureText(text) ;
        float yPos = 0f;
        // The baseline is placed one text size, 28, below the top. The black box spans the font's
        // top-to-bottom metrics around that baseline plus the margin, and the green text is drawn
        // TEXT_MARGIN below that baseline.
        canvas.drawRect(xPos - TEXT_MARGIN, yPos + paint.getTextSize() + paint.getFontMetrics().top - TEXT_MARGIN, paint.measureText(text) + xPos + TEXT_MARGIN, yPos + paint.getTextSize() + paint.getFontMetrics().bottom + TEXT_MARGIN, paint);
        paint.setColor(Color.GREEN);
        canvas.drawText(text, xPos, yPos + paint.getTextSize() + TEXT_MARGIN, paint);

    }
}
