/*
 * Turns the position tracker on at the office before the menu's sync, with a GPS fix at 45.52,
 * 9.59. It then checks that the worker, scheduled as unique work TrackerWorker, uploads one
 * position and deletes the local row. Finally it runs the worker by hand with the tracker off and
 * checks that nothing new is stored.
 */
package it.fenletec.gea5.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelperTest;
import it.fenletec.gea5.db.entities.PosizioneLetturista;
import it.fenletec.gea5.services.TrackerWorker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/**
 * The position tracker, which the office turns on for the reader (Letturista.tracker) and the
 * menu's sync brings to the device.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest extends MenuWithReadings {
    /**
     * The office file that appears once a position upload has arrived.
     */
    private Path sent;

    @Override
    protected void beforeSync() throws Exception {
        // off when the menu started: nothing scheduled
        assertTrue(WorkManager.getInstance(menu).getWorkInfosForUniqueWork("TrackerWorker").get().isEmpty());
        Path letturisti = office.data.resolve("letturisti.json");
        // The replace needs the exact text "tracker": 0 in the office file. Without a match, the
        // tracker stays off and the upload never arrives.
        Files.writeString(letturisti, Files.readString(letturisti).replace("\"tracker\": 0", "\"tracker\": 1"));
        GPSHelperTest.fusedFix(AppContext.gpsHelper, 45.52, 9.59);
        sent = office.data.resolve("posizioni_letturisti.json");
    }

    @Test
    public void workerUploadsThePositionWhileTheTrackerIsOn() throws Exception {
        waitFor(() -> Files.exists(sent));
        JsonArray posizioni = JsonParser.parseString(office.stored("posizioni_letturisti")).getAsJsonArray();
        assertEquals(1, posizioni.size());
        assertEquals(Activated.TERMINAL, posizioni.get(0).getAsJsonObject().get("terminale").getAsInt());
        // Delta 0: the uploaded latitude must equal the fix exactly.
        assertEquals(45.52, posizioni.get(0).getAsJsonObject().get("latitudine").getAsDouble(), 0);
        // the server has it: the local row goes
        waitFor(() -> new Select().from(PosizioneLetturista.class).count() == 0);

        // turned off by the next sync, the job stays scheduled; its next run stores nothing
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(menu);
        List<WorkInfo> work = workManager.getWorkInfosForUniqueWork("TrackerWorker").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // Turned off in memory only; the worker run below sees it off.
        AppContext.Letturista.tracker = 0;
        // Built from the enqueued work's id and tags and the manager's executors and worker
        // factory, with run attempt count 1, so doWork can be called directly on this thread.
        WorkerParameters run = new WorkerParameters(work.get(0).getId(), Data.EMPTY, work.get(0).getTags(),
                new WorkerParameters.RuntimeExtras(), 1, workManager.getConfiguration().getExecutor(),
                workManager.getWorkTaskExecutor(), workManager.getConfiguration().getWorkerFactory(), null, null);
        new TrackerWorker(menu.getApplicationContext(), run).doWork();
        // Still zero: a run with the tracker off adds no position row.
        assertEquals(0, new Select().from(PosizioneLetturista.class).count());
    }
}
