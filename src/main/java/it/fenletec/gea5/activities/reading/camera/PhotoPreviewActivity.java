/*
 * Shows one reading photo full screen, taken either from a local file path passed in the intent or
 * downloaded in the background for a reading and photo index. Both paths end in showPhoto, which
 * hides the progress bar and shows either the image or an error text. The back button only closes
 * the screen.
 */
package it.fenletec.gea5.activities.reading.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.LetturaPhotoDownloader;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.io.File;

public class PhotoPreviewActivity extends BaseActivity {

    /**
     * Intent extra keys. The presence of PARAM_FILE_PATH chooses the local file over the download,
     * and the title is read in either case.
     */
    public final static String PARAM_FILE_PATH = "filepath";
    public final static String PARAM_LETTURA_ID = "letturaId";
    public final static String PARAM_PHOTO_INDEX = "photoIndex";
    public final static String PARAM_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);
        initView();

        LogHelper.logActivityNavigation(PhotoPreviewActivity.class);
    }

    private void initView() {
        try {
            String title = getIntent().getExtras().getString(PARAM_TITLE);
            textViewSetString(R.id.photoPreviewLabelTitle, title);
            // If the path is given but the file does not exist, showPhoto is never called, so
            // neither the image nor the error text is shown.
            if (getIntent().hasExtra(PARAM_FILE_PATH)) {
                String filePath = getIntent().getExtras().getString(PARAM_FILE_PATH);
                File imgFile = new File(filePath);
                if (imgFile.exists()) {
                    // decodeFile returns null for an undecodable file, which showPhoto turns into
                    // the error text.
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    showPhoto(myBitmap);
                }
            } else {
                // The progress bar is made visible only on the download path, and showPhoto hides
                // it again.
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                Lettura lettura = ReadingsDAO.getLetturaById(getIntent().getExtras().getInt(PARAM_LETTURA_ID));
                int index = getIntent().getExtras().getInt(PARAM_PHOTO_INDEX);
                LetturaPhotoDownloader photoDownloader = new LetturaPhotoDownloader(lettura, index, new SharedPreferencesStorage(this, getString(R.string.preference_gea)).get("accessToken", ""), this::showPhoto);
                // The thread pool executor lets the download run alongside other AsyncTasks
                // instead of queueing on the default serial executor.
                photoDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception ex) {
            // Any failure here, such as missing extras making getExtras() null, is reported as an
            // alert instead of crashing.
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    private void showPhoto(Bitmap myBitmap) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        if(myBitmap != null) {
            ImageView myImage = findViewById(R.id.photoPreviewImage);
            myImage.setImageBitmap(myBitmap);
        } else {
            findViewById(R.id.errorText).setVisibility(View.VISIBLE);
        }
    }

    public void photoPreviewBtnBackClick(View view) {
        finish();
    }
}
