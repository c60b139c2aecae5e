/*
 * Checks that a day log written through LogService is stored encrypted. It also checks that the
 * maintenance screen's send button makes LogSenderService upload the same encrypted bytes to an
 * FTP server on the local host. Robolectric does not run started services by itself. runLogService
 * therefore drains the queued LogService intents by hand and hands back the first start aimed at
 * another service.
 */
package it.fenletec.gea5.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.activities.maintenance.MaintenanceActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.hoststub.ftp.FtpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The app's day logs (LogService), sent from the maintenance screen (LogSenderService). */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /** Runs the log lines the app has queued, as the system runs LogService; returns the next start. */
    private static Intent runLogService(Application app) {
        Intent next;
        // Stops at the first started intent that is not for LogService, or when none is left. That
        // intent is returned so the caller can run it.
        while ((next = shadowOf(app).getNextStartedService()) != null
                && next.getComponent().getClassName().equals(LogService.class.getName())) {
            // handleIntent runs the service's work on this thread, so the queued line is written
            // before the loop checks the next intent.
            Robolectric.buildIntentService(LogService.class, next).create().handleIntent();
        }
        return next;
    }

    @Test
    public void dayLogIsEncryptedAndSentToTheCrashReportServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activated.seed("http://127.0.0.1:9/");
        Dispositivo device = CommonsDAO.getDispositivo();
        // Points the device's crash report server at the local host, where the FTP server started
        // below listens.
        device.crash_report_server = "127.0.0.1;crash;segreta";
        CommonsDAO.createOrUpdateDispositivo(device);
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        MaintenanceActivity maintenance = Robolectric.buildActivity(MaintenanceActivity.class).setup().get();
        runLogService(app);

        File log = new File(UtilityHelper.getLogDirectory(app), "log_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".encrypted");
        // The file on disk must not show the navigation text, while its decrypted copy must.
        assertFalse(Files.readString(log.toPath()).contains("APERTURA"));
        assertTrue(Files.readString(AppContext.StorageEngine.decryptFile(log).toPath())
                .contains("--->GEA_NAVIGATION*****APERTURA MaintenanceActivity"));

        Path received = Files.createTempDirectory("crash-report");
        // Started before the send click so the upload finds it listening; 21 is the standard FTP
        // port.
        FtpServer ftp = new FtpServer(received, 21);
        maintenance.maintenanceBtnSendLogsClick(null);
        // The send click queues LogSenderService behind any pending LogService lines, and
        // runLogService returns that start.
        Robolectric.buildService(LogSenderService.class, runLogService(app)).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to twenty seconds until the service stops, idling the main looper so its
        // posted work can run.
        while (LogSenderService.isRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ftp.stop();
        // The uploaded file sits under applogs with a company and terminal prefix and must equal
        // the encrypted log byte for byte.
        assertArrayEquals(Files.readAllBytes(log.toPath()),
                Files.readAllBytes(received.resolve("applogs/azienda_di_prova_" + Activated.TERMINAL + "_" + log.getName())));
    }
}
