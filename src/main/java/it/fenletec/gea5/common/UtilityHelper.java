/*
 * Static helpers shared across the app: daily text-file logging through AppContext.StorageEngine,
 * alert dialog builders, date arithmetic on fixed text formats, camera image to JPEG conversion,
 * preference access, census field setup, cleanup of files and database rows older than twenty
 * days, printer label templating, system setting checks and sound playback. Most methods stand
 * alone. The dialog factories all start from createAlertDialogOk. The census parser passes each
 * field index through getCensusConfigs and getSingleConfig. getPrinterLabel runs getMatchedString
 * on each template line. State lives outside the class, in AppContext, the ActiveAndroid database
 * and Android system services.
 */
package it.fenletec.gea5.common;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.location.Location;
import android.media.AudioManager;
import android.media.Image;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.ActiveAndroid;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.google.common.primitives.Ints;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfigView;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.db.AttivitaDAO;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.CaricoTerminale;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.net.util.Base64;

/**
 * Holds only static members and keeps no mutable state of its own, so each method works from its
 * arguments, AppContext, the database or system services.
 */
public class UtilityHelper {

    /**
     * Tag for the two cleanup methods below, deleteOldLogsAndPhotos and deleteOldData.
     */
    private static final String LOG_TAG_APP = "TAG_GEA5";
    /**
     * 5 * 1024 = 5120 bytes.
     */
    public static final long MIN_FILE_SIZE = 5 * 1024;
    public static final String filePrefixPhotosLogPath = "photos_log_";
    public static final String filePrefixReadingsLogPath = "readings_log_";
    /**
     * GeaLog and getLogFilePath join this prefix, the current yyyy-MM-dd date and EXTENSION_TXT,
     * so each day gets its own log file.
     */
    public static final String fileLogPath = "log_";
    /**
     * Prefix of the separate daily file that LogStep appends to, named the same way as the main
     * log file.
     */
    public static final String fileLogStepPath = "log_step_";
    public static final String EXTENSION_TXT = ".txt";
    public static final String EXTENSION_ENCRYPTED = ".encrypted";
    public static final String EXTENSION_DECRYPTED = ".decrypted";

    /**
     * Starting value for fromMaptoString and the provider name given to the Location objects in
     * distanceBetweenTwoPoints.
     */
    private static final String STRING_EMPTY = "";

    public static final String BLUETOOTH = "BLUETOOTH";
    public static final String BLUETOOTH_DATA = "BLUETOOTH_DATA";
    /**
     * fromMaptoString writes and fromStringToMap reads these separators, so a key or value
     * containing ";" or "," does not come back unchanged.
     */
    public static final String SEPARATOR_MAP_PAIR = ";";
    public static final String SEPARATOR_MAP_KEYVALUE = ",";

    /**
     * Log tags passed as the tag argument to Log and GeaLog calls.
     */
    public static final String LOG_PHOTO = "LOG_PHOTO_READING";
    public static final String LOG_STARS = "*************";
    public static final String LOG_XML = "LOG_XML";
    public static final String LOG_TAG_TRASMISSIONE = "TRASMISSIONE";
    public static final String LOG_TAG_LOAD_MORE = "LOG_CUSTOM_LOAD";
    public static final String LOG_HELPER_READING = "LOG_READING_HELPER";
    public static final String LOG_RELOAD_READING = "LOG_RELOAD_LIST_READING";
    public static final String LOG_TAG_RECEIVER = "LOG_RECEIVER";
    public static final String LOG_TAG_TRANSMISSION_PHOTO = "LOG_PHOTO_FTL_TRANSMISSION";
    public static final String LOG_TAG_JOB = "LOG_GEA_JOB";
    public static final String LOG_TAG_GET_PHOTO = "GEA_TOP_LOG_PHOTO";
    public static final String LOG_DB_QUERY = "LOG_DB_QUERY";
    public static final String LOG_TAG_READING_CONTENT = "LOG_READING_CONTENT";
    public static final String TAG_LOG = "GEA_LOG_DEBUG";
    public static final String TAG_GPS = "GEA_LOG_GPS";
    public static final String TAG_PHOTO_BUTTON = "TAG_PHOTO_BUTTON";
    public static final String LOG_GEA_TOP = "GEA_TOP_LOG";
    public static final String TAG_LOG_PAGER_SEARCH = "TAG_LOG_PAGER_SEARCH";
    public static final String TAG_LOG_PAGER_READINGS = "LOG_PAGER_READINGS";
    public static final String LOG_PERFORMANCE = "LOG_PERFORMANCE";
    public static final String LOG_CENSIMENTO = "LOG_CENSIMENTO";

    /**
     * Logs the message framed by stars (* ***** .... ******) and appends it to the daily log file
     */
    public static void GeaLog(Context ctx, String tag, String messsage) {
        // Every failure, including a storage error, is printed and swallowed, so logging never
        // throws into the caller.
        try {
            Log.d(tag, LOG_STARS + messsage + LOG_STARS);
            // A new formatter on each call means concurrent callers never share SimpleDateFormat
            // state.
            String nameFile = fileLogPath + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + EXTENSION_TXT;
            // The file line carries the tag and five stars before the message. The logcat line
            // frames the message with LOG_STARS but keeps the tag only as the logcat tag.
            AppContext.StorageEngine.appendTextToFile(ctx, tag + "*****" + messsage, nameFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a timestamped step line to the daily log_step_ file. Unlike GeaLog, the logcat line
     * has stars only before the message, and failures are swallowed in the same way.
     */
    public static void LogStep(Context ctx, String tag, String messsage) {
        try {
            Log.d(tag, LOG_STARS + messsage);
            String nameFile = fileLogStepPath + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + EXTENSION_TXT;
            // "MMM" writes the month as an abbreviated name in the default locale, so the
            // timestamp inside the line differs in form from the numeric date in the file name.
            String datetime = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss").format(new Date());
            AppContext.StorageEngine.appendTextToFile(ctx, datetime + " " + tag + " = " + messsage, nameFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return return the file name of today's log file
     */
    public static String getLogFilePath() {
        // Built exactly as in GeaLog, so it names the file GeaLog appends to today, in the default
        // time zone.
        return UtilityHelper.fileLogPath + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + UtilityHelper.EXTENSION_TXT;
    }


    /**
     * @return return the log directory
     */
    public static File getLogDirectory(Context context) {
        // Delegates to the storage engine, which decides where logs live.
        return AppContext.StorageEngine.getLogDirectory(context);
    }

    /**
     * @return return photo directory
     */
    public static File getPhotoDirectory(Context context) {
        // Delegates to the storage engine, which decides where photos live.
        return AppContext.StorageEngine.getPhotoDirectory(context);
    }


    /**
     * Check the existing file
     */
    public static boolean checkExistsFile(Context ctx, String path) {
        // Only the path is consulted, and the log message speaks of a photo whatever the path
        // points at.
        boolean exist = false;
        File file = new File(path);
        exist = file.exists();
        Log.d(TAG_LOG, "Does the photo exist? " + exist);
        return exist;
    }

    /**
     * A missing file yields 0, so a zero result means either an absent or an empty file.
     */
    public static long getSizeFile(Context ctx, String path) {
        File file = new File(path);
        long size = 0;
        if (file.exists()) {
            size = file.length();
        }
        Log.d(TAG_LOG, "Photo size =  " + size);
        return size;
    }

    public static String getCRCFromFile(File file) {
        try {
            // Guava reads the whole file and computes a CRC32. toString gives each hash byte as
            // two lowercase hex digits, eight characters in all.
            HashCode hc = Files.hash(file, Hashing.crc32());
            return hc.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // An empty string tells the caller that reading failed.
            return "";
        }
    }


    /**
     * Truncating log10(n) + 1 gives the digit count: 999 gives 3.9996, truncated to 3, and 1000
     * gives exactly 4. Zero is special-cased because log10(0) is negative infinity. A negative n
     * makes log10 return NaN, which the int cast turns into 0.
     */
    public static int countDigits(int n) {
        return n == 0 ? 1 : (int) (Math.log10(n) + 1);
    }


    /**
     * Callback set for the listener-based dialogs. Only onButtonPositive and onButtonNegative are
     * invoked by the factories below.
     */
    public interface AlertDialogListener {
        void onButtonPositive();

        void onButtonNegative();

        void onButtonNeutral();
    }

    /**
     * Alert Dialog Factory
     */
    public static AlertDialog.Builder createAlertDialogOk(
            Context ctx,
            int title,
            int text,
            boolean negative,
            boolean neutral) {
        // Returns a builder rather than a shown dialog, so callers can replace buttons before
        // calling show. The OK listener is empty, so pressing it only dismisses.
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Optional negative button labelled std_no, which also only dismisses.
        if (negative) {
            alert.setNegativeButton(R.string.std_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        }

        // Optional neutral button, again with a listener that only dismisses.
        if (neutral) {
            alert.setNeutralButton(R.string.std_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        }

        // Later setPositiveButton or setNegativeButton calls on this builder replace these
        // buttons, which the two listener factories rely on.
        return alert;
    }


    /**
     * Password prompt whose OK button checks the entry against getSecurityPassword and reports a
     * match or a mismatch through the listener.
     */
    public static AlertDialog.Builder createPasswordAlertDialog(
            Context ctx,
            final AlertDialogListener listener) {


        // Declared final so the click listener below can read its text when OK is pressed.
        final EditText mAlertEditText = new EditText(ctx);
        // Combining the text class with the password variation masks the typed characters.
        mAlertEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        InputFilter[] FilterArray = new InputFilter[1];
        // Caps the entry at 12 characters, which is the length getSecurityPassword produces when
        // the date sum has four digits.
        FilterArray[0] = new InputFilter.LengthFilter(12);
        mAlertEditText.setFilters(FilterArray);
        mAlertEditText.setGravity(Gravity.CENTER);
        // The base builder is asked for a negative button, then both buttons are replaced by
        // listener-calling ones. The field gets 30dp of horizontal padding, converted with dpToPx.
        return createAlertDialogOk(ctx, R.string.std_alert_password_title, R.string.std_alert_password_message, true, false)
                .setView(mAlertEditText, UtilityHelper.dpToPx(30), 0, UtilityHelper.dpToPx(30), 0)
                .setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String password = mAlertEditText.getText().toString();
                        // The expected password is computed when OK is pressed, so it belongs to
                        // the day of the click, not the day the dialog opened.
                        if (password.equals(getSecurityPassword())) {
                            listener.onButtonPositive();
                        } else {
                            // A wrong password reaches the listener the same way as Cancel,
                            // through onButtonNegative.
                            listener.onButtonNegative();
                        }
                    }
                })
                .setNegativeButton(R.string.std_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onButtonNegative();
                    }
                });
    }

    /**
     * Generic confirm dialog. The chained setNegativeButton adds a Cancel button that calls the
     * listener whatever negativeButton says. A requested neutral button keeps its dismiss-only
     * listener.
     */
    public static AlertDialog.Builder createAlertDialogWithListener(
            Context ctx,
            int title,
            int message,
            boolean negativeButton,
            boolean neutralButton,
            final AlertDialogListener listener) {
        return createAlertDialogOk(ctx, title, message, negativeButton, neutralButton)
                .setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onButtonPositive();
                    }
                })
                .setNegativeButton(R.string.std_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onButtonNegative();
                    }
                });
    }

    /**
     * Multiplies by the system display density and truncates: at density 2.0, 30dp gives 60px, and
     * at 1.5, 3dp gives 4px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Derived from today's date in the default time zone: the decimal sum of the year, month and
     * day numbers, followed by the four-digit year, the two-digit month and the two-digit day,
     * each written backwards. A month of 04, for example, contributes 40.
     */
    public static String getSecurityPassword() {
        Date currentDate = new Date();
        String year = new SimpleDateFormat("yyyy").format(currentDate);
        String month = new SimpleDateFormat("MM").format(currentDate);
        String day = new SimpleDateFormat("dd").format(currentDate);
        return "" + (Integer.parseInt(year) + Integer.parseInt(month) + Integer.parseInt(day)) +
                new StringBuilder(year).reverse().toString() +
                new StringBuilder(month).reverse().toString() +
                new StringBuilder(day).reverse().toString();
    }


    /**
     * Splits on ";" into pairs and then on "," into key and value, keeping only pieces with
     * exactly two parts. For example, "a,1;b,2" gives {a=1, b=2}. The empty leading segment that
     * fromMaptoString writes, and values containing a comma, are dropped. A repeated key keeps its
     * last value. A null string throws NullPointerException.
     */
    public static HashMap<String, String> fromStringToMap(String stringMap) {
        HashMap<String, String> map = new HashMap<>();
        String[] pair = stringMap.split(SEPARATOR_MAP_PAIR);
        for (String s : pair) {
            String[] keyValue = s.split(SEPARATOR_MAP_KEYVALUE);
            if (keyValue.length == 2) {
                map.put(keyValue[0], keyValue[1]);
            }
        }
        return map;
    }

    /**
     * Each entry is prefixed with ";", so {a=1} becomes ";a,1" and an empty map gives "". Entries
     * follow HashMap iteration order, not insertion order.
     */
    public static String fromMaptoString(HashMap<String, String> map) {
        String string = STRING_EMPTY;
        for (String key : map.keySet()) {
            string = string.concat(SEPARATOR_MAP_PAIR + key + SEPARATOR_MAP_KEYVALUE + map.get(key));
        }
        return string;
    }

    /**
     * Computes a keyed HMAC-SHA1 rather than a plain SHA-1 digest, with both key and value encoded
     * as UTF-8. The 20-byte MAC becomes a 28-character Base64 string.
     */
    public static String encodeSHA1(String value, String key)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(value.getBytes("UTF-8"));
        return new String(Base64.encodeBase64(rawHmac));
    }


    /**
     * SimpleDateFormat is lenient by default and parse(String) ignores trailing text, so an
     * out-of-range day rolls into the next month instead of failing. Only text that cannot be
     * parsed from its start returns false.
     */
    public static boolean isFormattedDate(String date) {
        SimpleDateFormat sdfrmt = new SimpleDateFormat("dd/MM/yyyy");
        Date d = null;
        try {
            // parse throws rather than returning null, so reaching the return means the text was
            // accepted.
            d = sdfrmt.parse(date);
            return (d != null);
        } catch (ParseException e) {
            return false;
        }
    }


    /**
     * An unparseable date returns 0, the same result as a date from today.
     */
    public static int differenceDayFromDate(String lastDate) {
        try {
            return differenceDayFromDate(new SimpleDateFormat("dd/MM/yyyy").parse(lastDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * Subtracts from the current instant and truncates toward zero, so 47 hours gives 1 day. A
     * date later than now gives 0 or a negative count.
     */
    public static int differenceDayFromDate(Date lastDate) {

        Date date = new Date();
        long diff = date.getTime() - lastDate.getTime();

        int daysFromDate = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        return daysFromDate;
    }

    /**
     * Only dd/MM/yyyy is parsed, so both instants fall at local midnight and results are multiples
     * of 1440 minutes, except across a daylight-saving shift. The result is d2 minus d1, and -1
     * signals a parse failure.
     */
    public static long differenceMinutesBetweenDates(String date1, String date2) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        Date d1 = null;
        Date d2 = null;

        try {
            d1 = format.parse(date1);
            d2 = format.parse(date2);

            return (d2.getTime() - d1.getTime()) / (1000 * 60);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same arithmetic as differenceMinutesBetweenDates, except that the second date must use
     * dashes (dd-MM-yyyy) while the first keeps slashes.
     */
    public static long differenceMinutesBetweenDatesCustom(String date1, String date2) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat format2 = new SimpleDateFormat("dd-MM-yyyy");
        Date d1 = null;
        Date d2 = null;

        try {
            d1 = format.parse(date1);
            d2 = format2.parse(date2);

            return (d2.getTime() - d1.getTime()) / (1000 * 60);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Checks whether today falls within the range (yyyy-MM-dd).
     * An empty start defaults to 2000-01-01, an empty end to 2200-12-31.
     */
    public static boolean todayInRange(String rangeStart, String rangeEnd) {
        // Formats today as yyyy-MM-dd so it matches the format checkDateInRange parses.
        String nowString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        return checkDateInRange(nowString, rangeStart, rangeEnd);
    }

    // rangeStart defaults to 2000-01-01, rangeEnd to 2200-12-31; the end day is included
    public static boolean checkDateInRange(String date, String rangeStart, String rangeEnd) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        Date dateCurrent = null;
        if(rangeStart == null || rangeStart.isEmpty()){
            rangeStart = "2000-01-01";
        }

        if(rangeEnd == null || rangeEnd.isEmpty()){
            rangeEnd = "2200-12-31";
        }

        // A null or empty date stands for the current instant, including its time of day, rather
        // than midnight.
        if(JavaHelper.isNullOrEmpty(date)){
            dateCurrent = new Date();
        }

        try {
            if(dateCurrent == null){
                dateCurrent = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            }

            Date dateStart = simpleDateFormat.parse(rangeStart);
            Date dateEnd = simpleDateFormat.parse(rangeEnd);

            // The start is compared at its own midnight. The end is pushed
            // AppConsts.TIME_DAY_MILLIS past its midnight and compared strictly, which lets later
            // times on the end day pass.
            if(dateStart.getTime() <= dateCurrent.getTime() && dateCurrent.getTime() < dateEnd.getTime() + AppConsts.TIME_DAY_MILLIS){
                return true;
            } else {
                return false;
            }

        } catch (ParseException e) {
            // Any unparseable date or bound ends in false.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sets both dates to local midnight before comparing, so two times on the same day give 0.
     * Otherwise the sign follows Calendar.compareTo: negative when date1's day is earlier.
     */
    public static int compareDatesWithoutTime(Date date1, Date date2){
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        calendar1.set(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar1.set(Calendar.MILLISECOND, 0);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        calendar2.set(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar2.set(Calendar.MILLISECOND, 0);

        return calendar1.compareTo(calendar2);
    }

    /**
     * Uses the same midnight truncation and is true when date1's day is the same as or earlier
     * than date2's.
     */
    public static boolean isLowerThenOrEqualTo(Date date1, Date date2){
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        calendar1.set(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar1.set(Calendar.MILLISECOND, 0);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        calendar2.set(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar2.set(Calendar.MILLISECOND, 0);

        return calendar1.compareTo(calendar2) <= 0;
    }

    /**
     * Both times are parsed onto the same base day, so there is no wrap past midnight: 23:00:00 to
     * 01:00:00 gives -1320. A parse failure returns -1.
     */
    public static long differenceMinutesBetweenTimes(String time1, String time2){
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        Date d1 = null;
        Date d2 = null;

        try {
            d1 = format.parse(time1);
            d2 = format.parse(time2);

            return (d2.getTime() - d1.getTime()) / (1000 * 60);
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * JPEG images are copied straight from their single plane. YUV_420_888 images are converted to
     * NV21 and then compressed. Any other format yields null. The image is closed before returning
     * on every path.
     */
    public static byte[] imageToByteArray(Image image) {
        byte[] data = null;
        if (image.getFormat() == ImageFormat.JPEG) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            data = new byte[buffer.capacity()];
            buffer.get(data);
            image.close();
            return data;
        } else if (image.getFormat() == ImageFormat.YUV_420_888) {
            // The dimensions passed are fixed at 640x480 rather than read from the image.
            data = NV21toJPEG(
                    YUV_420_888toNV21(image),
                    640,
                    480);
        }
        image.close();
        return data;
    }

    /**
     * Packs all Y bytes, then all V plane bytes, then all U plane bytes into one array. NV21
     * expects V before U, which is why the V buffer is written first.
     */
    private static byte[] YUV_420_888toNV21(Image image) {

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();

        byte[] nv21 = new byte[ySize + uSize + vSize];
        yBuffer.get(nv21, 0, ySize);
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);
        image.close();
        return nv21;
    }

    /**
     * Compresses the whole frame at JPEG quality 60 on a 0 to 100 scale. Null strides let YuvImage
     * use its default row strides for NV21.
     */
    private static byte[] NV21toJPEG(byte[] nv21, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        yuv.compressToJpeg(new Rect(0, 0, width, height), 60, out);
        byte[] b = out.toByteArray();
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Writes to a store named after the package plus "_preferences_crypt". Only String, Integer
     * and Boolean values are written. Any other type, or null, is skipped without error.
     */
    public static void saveToPreferences(Context ctx, String key, Object value) {

        SharedPreferencesStorage sp = new SharedPreferencesStorage(ctx, ctx.getPackageName() + "_preferences_crypt");

        if (value instanceof String) {
            sp.set(key, (String) value);
        } else if (value instanceof Integer) {
            sp.set(key, (Integer) value);
        } else if (value instanceof Boolean) {
            sp.set(key, (Boolean) value);
        }

    }

    /**
     * Reads from the same store saveToPreferences writes. Each recognised class maps to a get call
     * with a default of "", false or zero. A null key or an unlisted class returns null.
     */
    public static Object readFromPreferences(Context ctx, String key, Class classObj) {

        SharedPreferencesStorage sp = new SharedPreferencesStorage(ctx, ctx.getPackageName() + "_preferences_crypt");
        if (key != null) {
            if (classObj == String.class) {
                return sp.get(key, "");
            } else if (classObj == Long.class) {
                return sp.get(key, 0);
            } else if (classObj == Float.class) {
                return sp.get(key, 0);
            } else if (classObj == Boolean.class) {
                return sp.get(key, false);
            } else if (classObj == Long.class) {
                return sp.get(key, 0L);
            } else if (classObj == Integer.TYPE) {
                return sp.get(key, 0);
            } else if (classObj == Integer.class) {
                return sp.get(key, 0);
            }
        }

        return null;
    }


    /**
     * Accepts only a census string of exactly 100 characters and splits it into five groups of 20.
     * Group 0 holds the general flags. The forniture code picks the supply group: G picks group 1,
     * E group 2, A group 3 and T group 4. Any other length yields an empty list. A null or unknown
     * code leaves censusForn null, so only group 0 counts.
     */
    public static List<ReadingConfigView> getCensusFromField(Appalto appalto, String census, String forniture) {

        List<ReadingConfigView> listConfigs = new ArrayList<>();
        if (census != null && census.length() == 100) {
            String[] arrayTypes = Iterables.toArray(Splitter.fixedLength(20).split(census), String.class);
            // Breaks the general group into 20 one-character flags indexed by field number.
            String[] censusTot = Iterables.toArray(Splitter.fixedLength(1).split(arrayTypes[0]), String.class);
            String[] censusForn = null;
            if (forniture != null && forniture.equals("A")) {
                censusForn = Iterables.toArray(Splitter.fixedLength(1).split(arrayTypes[3]), String.class);
            } else if (forniture != null && forniture.equals("G")) {
                censusForn = Iterables.toArray(Splitter.fixedLength(1).split(arrayTypes[1]), String.class);
            } else if (forniture != null && forniture.equals("E")) {
                censusForn = Iterables.toArray(Splitter.fixedLength(1).split(arrayTypes[2]), String.class);
            } else if (forniture != null && forniture.equals("T")) {
                censusForn = Iterables.toArray(Splitter.fixedLength(1).split(arrayTypes[4]), String.class);
            }

            getCensusConfigs(appalto, censusTot, censusForn, listConfigs);
        }

        return listConfigs;

    }


    /**
     * Expects exactly 20 flags. Index 14 is skipped, as is any index without an entry in
     * AppConsts.CensusType.mapCensus. Each remaining index can add its own field through
     * getSingleConfig plus the extra fields for indexes 17, 6 and 1 below. Results are appended to
     * listConfigs in index order.
     */
    private static List<ReadingConfigView> getCensusConfigs(Appalto appalto, String[] census, String[] censusForniture, List<ReadingConfigView> listConfigs) {
        if (census.length == 20) {
            for (int i = 0; i < census.length; i++) {
                if (i != 14) {
                    if (AppConsts.CensusType.mapCensus.get(i) != null) {
                        ReadingConfigView c = getSingleConfig(census, censusForniture, i, AppConsts.CensusType.mapCensus.get(i), AppConsts.CensusType.mapLabel.get(i));

                        if (c != null) {
                            listConfigs.add(c);
                        }

                        //GET INFO REQUIRED
                        Integer cens = Ints.tryParse(census[i]);
                        // The general flag wins unless it is missing, non-numeric or 0. In that
                        // case the supply flag decides: a general '0' with a supply '2' gives 2.
                        if ((cens == null || cens == 0) && censusForniture != null) {
                            cens = Ints.tryParse(censusForniture[i]);
                        }

                        // A positive flag at index 17 adds five more fields. These are the index-6
                        // field (required), the index-20 field (optional) and three free fields
                        // named piano_nuovo, scala_nuova and interno_nuovo. A flag of 2 marks the
                        // first two as IsEmpty.
                        if(i == 17 && cens != null && cens > 0){
                            ReadingConfigView configViewSN   = new ReadingConfigViewCensimento();
                            ReadingConfigView configViewSNB  = new ReadingConfigViewCensimento();
                            ReadingConfigView configViewSNP  = new ReadingConfigViewCensimento("piano_nuovo", false, "piano_nuovo");
                            ReadingConfigView configViewSNS  = new ReadingConfigViewCensimento("scala_nuova", false, "scala_nuova");
                            ReadingConfigView configViewSNI  = new ReadingConfigViewCensimento("interno_nuovo", false, "interno_nuovo");
                            configViewSN.Label = AppConsts.CensusType.mapLabel.get(6);
                            configViewSNB.Label = AppConsts.CensusType.mapLabel.get(20);
                            configViewSNP.Label = "piano_nuovo";
                            configViewSNS.Label = "scala_nuova";
                            configViewSNI.Label = "interno_nuovo";
                            ((ReadingConfigViewCensimento)configViewSN).FieldName = AppConsts.CensusType.mapCensus.get(6);
                            ((ReadingConfigViewCensimento)configViewSNB).FieldName = AppConsts.CensusType.mapCensus.get(20);
                            ((ReadingConfigViewCensimento)configViewSN).IsRequired = true;
                            ((ReadingConfigViewCensimento)configViewSNB).IsRequired = false;
                            if(cens == 2){
                                ((ReadingConfigViewCensimento) configViewSN).IsEmpty = true;
                                ((ReadingConfigViewCensimento) configViewSNB).IsEmpty = true;
                            }
                            listConfigs.add(configViewSN);
                            listConfigs.add(configViewSNB);
                            listConfigs.add(configViewSNP);
                            listConfigs.add(configViewSNS);
                            listConfigs.add(configViewSNI);
                        } else if(i == 6 && cens != null && cens > 0){
                            ReadingConfigView configViewSNB  = new ReadingConfigViewCensimento();
                            ReadingConfigView configViewSNP  = new ReadingConfigViewCensimento("piano_nuovo", false, "piano_nuovo");
                            ReadingConfigView configViewSNS  = new ReadingConfigViewCensimento("scala_nuova", false, "scala_nuova");
                            ReadingConfigView configViewSNI  = new ReadingConfigViewCensimento("interno_nuovo", false, "interno_nuovo");
                            configViewSNB.Label = AppConsts.CensusType.mapLabel.get(20);
                            ((ReadingConfigViewCensimento)configViewSNB).FieldName = AppConsts.CensusType.mapCensus.get(20);
                            ((ReadingConfigViewCensimento)configViewSNB).IsRequired = false;
                            configViewSNP.Label = "piano_nuovo";
                            configViewSNS.Label = "scala_nuova";
                            configViewSNI.Label = "interno_nuovo";
                            if(cens == 2){
                                ((ReadingConfigViewCensimento) configViewSNB).IsEmpty = true;
                            }
                            listConfigs.add(configViewSNB);
                            listConfigs.add(configViewSNP);
                            listConfigs.add(configViewSNS);
                            listConfigs.add(configViewSNI);
                        } else if(i == 1 && appalto.censimento_sotto_locazione > 0 && cens != null && cens > 0){
                            ReadingConfigViewCensimento notaCenismento = new ReadingConfigViewCensimento("nota", false, "nota");
                            notaCenismento.Label = "nota";
                            listConfigs.add(notaCenismento);
                        }
                    }
                }
            }
        }

        return listConfigs;
    }

    /**
     * The general flag decides first. Only when it is 0 or non-numeric is the supply flag read,
     * and a non-numeric supply character also counts as absent. A non-zero flag yields a required
     * field, and a value of 2 also sets IsEmpty. Null means neither flag asked for the field.
     */
    private static ReadingConfigView getSingleConfig(String[] census, String[] censusForniture, int type, String field, String label) {
        Integer cens = Ints.tryParse(census[type]);
        if (cens != null && cens != 0) {
            ReadingConfigView configView = new ReadingConfigViewCensimento();
            configView.Label = label;
            ((ReadingConfigViewCensimento) configView).FieldName = field;
            ((ReadingConfigViewCensimento) configView).IsRequired = true;
            if (cens == 2) {
                ((ReadingConfigViewCensimento) configView).IsEmpty = true;
            }
            return configView;
        } else {
            Integer censF = censusForniture != null ? Ints.tryParse(censusForniture[type]) : null;
            if (censF != null && censF != 0) {
                ReadingConfigView configView = new ReadingConfigViewCensimento();
                configView.Label = label;
                ((ReadingConfigViewCensimento) configView).FieldName = field;
                ((ReadingConfigViewCensimento) configView).IsRequired = true;
                if (censF == 2) {
                    ((ReadingConfigViewCensimento) configView).IsEmpty = true;
                }
                return configView;
            }
        }

        return null;
    }


    /**
     * Removes log and photo files last modified more than 20 days before now, measured from the
     * current time of day.
     */
    public static void deleteOldLogsAndPhotos(Context ctx) {
        Log.d(LOG_TAG_APP, "DELETING OLD LOGS AND IMAGES " + System.currentTimeMillis());
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_YEAR, -20);
        deleteRecursive(getLogDirectory(ctx), time.getTime());
        deleteRecursive(getPhotoDirectory(ctx), time.getTime());

        Log.d(LOG_TAG_APP, "DELETING OLD LOGS AND IMAGES DONE " + System.currentTimeMillis());
    }

    /**
     * Depth-first: children are pruned before their directory is checked. A directory left empty
     * is deleted whatever its age, including the log or photo root itself. Files are judged by
     * lastModified against minDate.
     */
    private static void deleteRecursive(File fileOrDirectory, Date minDate) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child, minDate);

            if (fileOrDirectory.listFiles().length == 0) {
                    fileOrDirectory.delete();
            }
        } else {
            Date date = new Date(fileOrDirectory.lastModified());
            if (date.before(minDate)) {
                fileOrDirectory.delete();
            }
        }
    }

    /**
     * Uses the same 20-day cutoff as deleteOldLogsAndPhotos, applied to old readings and
     * activities in the database.
     */
    public static void deleteOldData(Context ctx) {
        LogService.geaLog(ctx, LOG_TAG_APP, "DELETING OLD DATA " + System.currentTimeMillis());

        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_YEAR, -20);

        // Both deletion loops run inside one transaction. Marking it successful before
        // endTransaction commits them together.
        ActiveAndroid.beginTransaction();

        // ReadingsDAO decides which readings count as old for this cutoff.
        List<Lettura> oldReadings = ReadingsDAO.getOldReadingsToDelete(time.getTime());
        for (Lettura item : oldReadings) {
            item.delete();
        }

        List<Attivita> attivitaOlderThan = AttivitaDAO.getOlderThan(time.getTime());
        for (Attivita attivita : attivitaOlderThan) {
            attivita.delete();
        }

        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();

        LogService.geaLog(ctx, LOG_TAG_APP, "DELETING OLD DATA DONE " + System.currentTimeMillis());
    }

    /**
     * On API 23 and later the streams change only if the app holds notification policy access.
     * Otherwise the call does nothing. The same flag mutes or unmutes five streams.
     */
    public static void muteVolume(Context ctx, boolean mute) {
        NotificationManager systemService =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted()
        ) {
            AudioManager amanager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            amanager.setStreamMute(AudioManager.STREAM_NOTIFICATION, mute);
            amanager.setStreamMute(AudioManager.STREAM_ALARM, mute);
            amanager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
            amanager.setStreamMute(AudioManager.STREAM_RING, mute);
            amanager.setStreamMute(AudioManager.STREAM_SYSTEM, mute);
        }
    }

    /**
     * Lines are appended without separators, so a file containing "a" and "b" on two lines returns
     * "ab". Bytes are decoded with the platform default charset. Any failure is swallowed and
     * whatever was read so far is returned, which is "" for a missing asset.
     */
    public static String readFromAssetsFile(String fileName, Context context) {
        StringBuilder returnString = new StringBuilder();
        InputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        try {
            fIn = context.getResources().getAssets().open(fileName);
            isr = new InputStreamReader(fIn);
            input = new BufferedReader(isr);
            String line = "";
            while ((line = input.readLine()) != null) {
                returnString.append(line);
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            try {
                if (isr != null)
                    isr.close();
                if (fIn != null)
                    fIn.close();
                if (input != null)
                    input.close();
            } catch (Exception e2) {
                e2.getMessage();
            }
        }
        return returnString.toString();
    }


    /**
     * Location.distanceTo gives metres as a float, truncated here to whole metres. An exception
     * during the computation returns -1.
     */
    public static int distanceBetweenTwoPoints(double oldLatitude, double oldLongitude, double newLatitude, double newLongitude) {
        float distanceTo = 0;
        try {
            Location newLocation = new Location(STRING_EMPTY);
            newLocation.setLatitude(newLatitude);
            newLocation.setLongitude(newLongitude);
            Location oldLocation = new Location(STRING_EMPTY);
            oldLocation.setLatitude(oldLatitude);
            oldLocation.setLongitude(oldLongitude);

            distanceTo = newLocation.distanceTo(oldLocation);

        } catch (Exception e) {
            return -1;
        }
        return (int) distanceTo;
    }


    /**
     * Fills each bracketed token in a template from the reading. A token is a name in square
     * brackets that starts with $, a digit or a letter, followed by letters, digits or
     * underscores, such as [fornitura]. The value comes from the reading's field of that name.
     * Special names in the switch take precedence. Empty results fall back to rilevazioni, act and
     * caricoterminali lookups.
     */
    public static String getMatchedString(String string, Lettura lettura) {
        int numberAct = 0;
        Pattern pattern = Pattern.compile("(\\[[$0-9a-zA-Z][0-9a-zA-Z_]*\\])");
        Matcher matcher = pattern.matcher(string);
        while(matcher.find()) {
            int start = matcher.start();
            String matchString = string.substring(start + 1, matcher.end() - 1);
            // Concatenating with "" turns a null field into the text "null", which the checks
            // below treat as empty.
            String valueToReplace = ""+JavaHelper.get(lettura, matchString);
            switch (matchString){
                case "$nome_letturista" : valueToReplace = AppContext.Letturista.letturista_nome; break;
                case "$telefono_letturista" : valueToReplace = AppContext.Letturista.letturista_telefono+""; break;
                // These four names replace the raw field value with its dictionary text from
                // ReadingHelper.
                case "fornitura" : valueToReplace = ReadingHelper.getDictionaryFornitura(valueToReplace); break;
                case "periodicita" : valueToReplace = ReadingHelper.getDictionaryPeriodicita(valueToReplace); break;
                case "acc" : valueToReplace = ReadingHelper.getDictionaryAccessibilita(valueToReplace); break;
                case "stato_contatore" : valueToReplace = ReadingHelper.getDictionaryStatoContatore(valueToReplace); break;
                // The segn tokens look up the report code for the reading's ente_id. If none is
                // found, the raw field value stays.
                case "segn1" : Segnalazione segn1 = ReadingsDAO.getSegnalazioniByCode(lettura.segn1, lettura.ente_id + ""); if(segn1 != null) valueToReplace = segn1.descrizione; break;
                case "segn2" : Segnalazione segn2 = ReadingsDAO.getSegnalazioniByCode(lettura.segn2, lettura.ente_id + ""); if(segn2 != null) valueToReplace = segn2.descrizione; break;
                case "segn3" : Segnalazione segn3 = ReadingsDAO.getSegnalazioniByCode(lettura.segn3, lettura.ente_id + ""); if(segn3 != null) valueToReplace = segn3.descrizione; break;
                case "$indirizzo_completo" : valueToReplace = lettura.getIndirizzoCompleto(); break;
                case "$localita_completa" : valueToReplace = lettura.getLocalitaCompleta(); break;
                case "$data" : valueToReplace = new SimpleDateFormat("dd/MM/yyyy").format(new Date()); break;
                case "$ora" : valueToReplace = new SimpleDateFormat("HH:mm:ss").format(new Date()); break;
                default: break;
            }

            // Fallback lookups run only when the direct field gave nothing.
            if(valueToReplace.isEmpty() || valueToReplace.equals("null")){
                if(matchString.startsWith("rilevazioni") && lettura.Rilevazioni != null  && lettura.Rilevazioni.size() > 0){ //RILEVAZIONE
                    String tempMatch = matchString;
                    String tempMatch1 = tempMatch.replace("rilevazioni", "");
                    // The "rilevazioni" prefix is removed and the rest is read as a field of the
                    // first entry in Rilevazioni.
                    valueToReplace = ""+JavaHelper.get(lettura.Rilevazioni.get(0), tempMatch1);
                } else if(matchString.startsWith("act") && lettura.mActivities != null && lettura.mActivities.size() >0){ //ACTIVITY
                    try {
                        // An act token ends in an activity number. For act_value the number starts
                        // at character 9, so act_value3 gives 3. For act_descr it starts at
                        // character 15.
                        String tmpString =  matchString.substring(0,9);
                        if(tmpString.equals("act_value")){
                            numberAct = Ints.tryParse(matchString.substring(9));
                        }
                        if(tmpString.equals("act_descr")){
                            numberAct = Ints.tryParse(matchString.substring(15));
                        }
                    } catch (NullPointerException ex){
                        ex.printStackTrace();
                    }

                    if(numberAct > 0){
                        String numberActStr = String.valueOf(numberAct);
                        // Strips the number's digits to get the field name, so act_value3 reads
                        // act_value. If several activities share that activity_number, the last
                        // one wins.
                        String tempMatch = matchString.substring(0,matchString.length() - numberActStr.length());
                        for(ActivityEntity activityEntity : lettura.mActivities){
                            if(activityEntity.activity_number == numberAct){
                                valueToReplace = "" + JavaHelper.get(activityEntity, tempMatch);
                            }
                        }
                    }

                } else if(matchString.startsWith("caricoterminali")){
                    // The "caricoterminali" prefix is removed and the rest is read from the load
                    // record referenced by lettura.carico.
                    CaricoTerminale caricoTerminale = CommonsDAO.getCaricoById(lettura.carico);
                    if(caricoTerminale != null){
                        valueToReplace = "" + JavaHelper.get(caricoTerminale, matchString.replace("caricoterminali", ""));
                    }
                }
            }

            String placeholder = "[" + matchString + "]";

            // Every occurrence of the token is replaced at once, and a "null" value becomes an
            // empty string.
            string = string.replace(placeholder, (!valueToReplace.equals("null")) ? valueToReplace : "");
            // the string has changed, so matching restarts on the new text
            matcher = pattern.matcher(string);
        }
        return string;
    }


    /**
     * Fills each line of the template separately. An empty template yields one empty line, because
     * splitting "" returns a single empty string. A "\r" before the newline stays at the end of
     * each line.
     */
    public static List<String> getPrinterLabel(String printConf, Lettura reading) {
        List<String> result = new ArrayList<>();
        String[] arrayPrint = printConf.split("\n");
        for (String linePrint : arrayPrint){
            result.add(getMatchedString(linePrint, reading));
        }
        return result;
    }


    /**
     * getPackageInfo throws NameNotFoundException for a package the caller cannot see, which maps
     * to false.
     */
    public static boolean isPackageInstalled(Context context, String packageUri) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageUri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Checks a fixed package id for the external print service.
     */
    public static boolean isPrinterServiceInstalled(Context context){
        return isPackageInstalled(context, "com.loopedlabs.escposprintservice");
    }


    public static boolean isDateTimeAutomatic(Context ctx) {
        // A value of 1 means the device takes its time from the network. A missing setting reads
        // as 0, which gives false.
        return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    public static boolean isAirplaneModeOn(Context ctx) {
        return Settings.Global.getInt(ctx.getContentResolver(),Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isDateTimeSynchronizing(Context ctx) {
        // Time counts as synchronizing only when automatic time is on and airplane mode is off.
        return (isDateTimeAutomatic(ctx) && !isAirplaneModeOn(ctx));
    }


    public static void playSoundBeep(int beepType) {
        // A new generator is created on each call on the alarm stream and released after the tone
        // below.
        final ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, 200);

        int delay = 0;
        int tone = 0;

        switch (beepType) {
            // The good beep plays DTMF 0 for 250 ms. The bad beep plays tone 98 for 350 ms. Any
            // other type plays tone 0 for 0 ms.
            case AppConsts.BEEP_TYPE_GOOD:
                tone = ToneGenerator.TONE_DTMF_0;
                delay = 250;
                break;
            case AppConsts.BEEP_TYPE_BAD:
                tone = 98;
                delay = 350;
                break;
            default:
                break;
        }

        toneGen.startTone(
                tone,
                delay);// Quanto tempo deve riprodurre

        // Releases the generator 50 ms after the tone ends. new Handler() binds to the calling
        // thread's Looper, so this must run on a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                toneGen.release();
            }
        }, delay + 50);
    }

    /**
     * Plays alert_positive for the good type and alert_negative for the bad type. Any other type
     * leaves the resource id at 0.
     */
    public static void playAudio(Context context, int beepType){
        int audioUrl = 0;

        switch (beepType){
            case AppConsts.BEEP_TYPE_GOOD:  audioUrl = R.raw.alert_positive; break;
            case AppConsts.BEEP_TYPE_BAD: audioUrl = R.raw.alert_negative; break;
        }

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        MediaPlayer mediaPlayer = MediaPlayer.create(context, audioUrl);
        // The music volume is read before any change, so the completion listener can restore it.
        int origionalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // In volume mode 0 the music stream is raised to its maximum before playback. In other
        // modes the volume is left as is, and the listener restores the same unchanged value.
        if(AppContext.UserSettings.volumeSettings.volumeMode == 0){
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }
        // On completion the volume is put back and the player is released, so each call cleans up
        // its own player.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, origionalVolume, 0);
                mediaPlayer.release();
            }
        });


        try {
            // A failure to start is printed and swallowed, and the completion listener then never
            // runs.
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
