package it.fenletec.gea5.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.FTPHelper;
import it.fenletec.gea5.common.UtilityHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Foreground service that sends the app's encrypted log files (log_<date>.encrypted, written by
 * LogService) to the crash-report FTP server, in its folder AppConsts.FtpSettings.LogsFolder. The
 * files go as they are, still encrypted. It runs once per start and then stops itself.
 */
public class LogSenderService extends Service {

    private static final String TAG = "LogSenderService";
    private static final int NOTIFICATION_ID = 7001;
    private static final int RESULT_NOTIFICATION_ID = 7002;

    private static volatile boolean running = false;

    /**
     * True from the start of a send until the service stops.
     */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification("Invio dei log in corso…", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        if (!running) {
            running = true;
            new Thread(() -> {
                String result;
                try {
                    int sent = sendLogs();
                    result = sent == 0 ? "Nessun log da inviare." : String.format("Log inviati: %d.", sent);
                } catch (Exception e) {
                    Log.e(TAG, "Invio log non riuscito", e);
                    result = "Invio dei log non riuscito: " + e.getMessage();
                }
                NotificationManagerCompat.from(this).notify(RESULT_NOTIFICATION_ID, buildNotification(result, false));
                running = false;
                stopForeground(true);
                stopSelf();
            }).start();
        }
        return START_NOT_STICKY;
    }

    /**
     * Uploads every .encrypted file of the log directory over one FTP session. The remote name
     * starts with the company and the terminal number, so files of different terminals do not
     * overwrite each other. Returns the number of files sent.
     */
    private int sendLogs() throws IOException {
        File[] files = UtilityHelper.getLogDirectory(this).listFiles((dir, name) -> name.endsWith(".encrypted"));
        if (files == null || files.length == 0) {
            return 0;
        }

        String azienda = AppContext.Dispositivo != null && AppContext.Dispositivo.azienda_desc != null
                ? AppContext.Dispositivo.azienda_desc : "";
        int terminale = AppContext.Letturista != null ? AppContext.Letturista.letturista_numero : 0;

        FTPClient client = FTPHelper.getFTPCrashReportClient();
        try {
            String folder = AppConsts.FtpSettings.LogsFolder;
            FTPHelper.changeWorkingDirectoryFTP(client, folder);
            // changeWorkingDirectoryFTP creates a missing folder without entering it.
            String pwd = client.printWorkingDirectory();
            if (pwd == null || !pwd.endsWith("/" + folder)) {
                client.changeWorkingDirectory(folder);
            }

            int sent = 0;
            for (File file : files) {
                String remoteName = String.format("%s_%d_%s", azienda, terminale, file.getName())
                        .toLowerCase().replaceAll("\\s+", "_");
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    if (!client.storeFile(remoteName, in)) {
                        throw new IOException("Invio di " + file.getName() + " rifiutato: " + client.getReplyString());
                    }
                }
                sent++;
            }
            client.logout();
            return sent;
        } finally {
            if (client.isConnected()) {
                client.disconnect();
            }
        }
    }

    private Notification buildNotification(String text, boolean ongoing) {
        return new NotificationCompat.Builder(this, getString(R.string.logs_notification_channel_id))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Invio log")
                .setContentText(text)
                .setOngoing(ongoing)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
