/*
 * Exercises the app's sync tasks against the local office server that Office.start launches for
 * each test. The cases cover a full download filling the ORM tables, uploading a saved reading
 * exactly once, refreshing an expired access token, and stopping a chain when sign-in is refused.
 * Others check that local rows survive when the server is gone or has no letturista. Each test
 * builds the main menu as the tasks' Context and runs tasks through TasksHandler or
 * Office.syncAll. It then reads the outcome from the reported statuses, the database and the
 * office's stored data.
 */
package it.fenletec.gea5.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.fenletec.gea5.Office;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Lavorazione;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.EntiTask;
import it.fenletec.gea5.rest.tasks.LavorazioniTask;
import it.fenletec.gea5.rest.tasks.LetturistaTask;
import it.fenletec.gea5.rest.tasks.PuntiPresaTask;
import it.fenletec.gea5.rest.tasks.RegisterTask;
import it.fenletec.gea5.rest.tasks.UploadRadioDatiTask;
import it.fenletec.gea5.rest.tasks.status.CompletedStatus;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.UnauthenticatedStatus;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The fake server for this test; the tests write JSON files into office.data before a task
     * reads them, and office.stored shows what the server holds.
     */
    private Office office;
    private MainMenuActivity menu;

    @Before
    public void setUp() throws Exception {
        office = Office.start();
        // The activity serves as the Context that every task is built with.
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Runs after every test, including tests that stopped the server themselves.
        office.server.stop();
    }

    private void syncAll() throws InterruptedException {
        Office.syncAll(menu);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        Office.waitFor(done);
    }

    /** Runs tasks as the app's TasksHandler does; answers every status they report. */
    private List<Status> run(BaseTask... tasks) throws InterruptedException {
        List<Status> statuses = new ArrayList<>();
        // Statuses from all tasks go into one list, in the order TasksHandler reports them.
        new TasksHandler(List.of(tasks), (task, status) -> statuses.add(status)).start();
        // Waits until the last reported status is a CompletedStatus, and one of two things also
        // holds. Either that status is an UnauthenticatedStatus, which ends the chain early, or
        // the last task's own status is a CompletedStatus, meaning every task got its turn.
        waitFor(() -> !statuses.isEmpty() && statuses.get(statuses.size() - 1) instanceof CompletedStatus
                && (statuses.get(statuses.size() - 1) instanceof UnauthenticatedStatus || tasks[tasks.length - 1].getStatus() instanceof CompletedStatus));
        return statuses;
    }

    @Test
    public void downloadFillsTheDatabase() throws Exception {
        syncAll();

        // These counts are fixed by the office's sample data, so changing that data means changing
        // these numbers.
        assertEquals(7, new Select().from(Lettura.class).count());
        assertEquals(7, new Select().from(LetturaRilevazione.class).count());
        assertEquals(2, new Select().from(Ente.class).count());
        assertEquals(1, new Select().from(Appalto.class).count());
        assertEquals(1, new Select().from(Configurazione.class).count());
        assertEquals(1, new Select().from(Messaggio.class).count());
        // the terminal has them now: a plain download brings nothing again
        assertTrue(office.stored("letture").contains("\"CAR\""));
        assertFalse(office.stored("letture").contains("\"ASS\""));
    }

    @Test
    public void savedReadingIsUploadedOnce() throws Exception {
        syncAll();
        // Puts reading 1001 in state LET with the value 1302, which the next sync must send.
        Lettura lettura = new Select().from(Lettura.class).where("lettura_id = ?", 1001).executeSingle();
        lettura.stato = "LET";
        lettura.save();
        LetturaRilevazione rilevazione = new Select().from(LetturaRilevazione.class).where("let_lettura_id = ?", 1001).executeSingle();
        rilevazione.lettura = "1302";
        rilevazione.save();

        syncAll();
        assertTrue(office.stored("letture").contains("\"1302\""));
        Lettura sent = new Select().from(Lettura.class).where("lettura_id = ?", 1001).executeSingle();
        // After the upload the reading moves from LET to SPE; the second upload below checks that
        // it is not sent again.
        assertEquals("SPE", sent.stato);

        String before = office.stored("letture");
        // Runs the upload task alone a second time. It must not fail, and the server's stored
        // readings must be the same string as before.
        List<Status> again = run(new RegisterTask(menu, "letture-upload", "Invio letture…", false, true));
        assertFalse(again.get(again.size() - 1) instanceof FailedStatus);
        assertEquals(before, office.stored("letture"));
    }

    @Test
    public void expiredTokenIsRefreshedAndRefusedSignInStopsTheChain() throws Exception {
        SharedPreferencesStorage prefs = new SharedPreferencesStorage(menu, menu.getString(R.string.preference_gea));
        // Only the access token is spoiled, so the task must refresh it and still download both
        // Enti.
        prefs.set("accessToken", "scaduto");
        List<Status> statuses = run(new EntiTask(menu, "enti", "Download enti…"));
        assertFalse(statuses.get(statuses.size() - 1) instanceof FailedStatus);
        assertEquals(2, new Select().from(Ente.class).count());
        assertNotEquals("scaduto", prefs.get("accessToken", ""));

        // With both tokens spoiled, sign-in is refused and the first task ends with
        // UnauthenticatedStatus. The second task never starts, so its status stays null.
        prefs.set("accessToken", "scaduto");
        prefs.set("refreshToken", "scaduto");
        EntiTask next = new EntiTask(menu, "enti-2", "Download enti…");
        statuses = run(new EntiTask(menu, "enti", "Download enti…"), next);
        assertTrue(statuses.get(statuses.size() - 1) instanceof UnauthenticatedStatus);
        assertNull(next.getStatus());
    }

    @Test
    public void refusedUploadReportsTheServersReason() throws Exception {
        syncAll();
        Lettura lettura = new Select().from(Lettura.class).where("lettura_id = ?", 1002).executeSingle();
        lettura.stato = "LET";
        lettura.save();
        SharedPreferencesStorage prefs = new SharedPreferencesStorage(menu, menu.getString(R.string.preference_gea));
        // Spoiled tokens make the upload fail, and the FailedStatus message must carry the
        // server's reason, Non autorizzato.
        prefs.set("accessToken", "scaduto");
        prefs.set("refreshToken", "scaduto");

        List<Status> statuses = run(new RegisterTask(menu, "letture-upload", "Invio letture…", false, true));
        assertTrue(((FailedStatus) statuses.get(statuses.size() - 1)).getErrorMessage().contains("Non autorizzato"));
    }

    @Test
    public void refusedSignInEndsAnUploadOfSeveralBatches() throws Exception {
        // Eleven radio rows, enough for the several batches the test name speaks of. The refused
        // sign-in must still leave UnauthenticatedStatus as the last status.
        for (int i = 0; i < 11; i++) {
            RadioDato dato = new RadioDato();
            dato.uuid = "radio-" + i;
            dato.chiave = "rsi";
            dato.save();
        }
        SharedPreferencesStorage prefs = new SharedPreferencesStorage(menu, menu.getString(R.string.preference_gea));
        prefs.set("accessToken", "scaduto");
        prefs.set("refreshToken", "scaduto");

        List<Status> statuses = run(new UploadRadioDatiTask(menu, "radiodati", "Invio radio dati…"));
        assertTrue(statuses.get(statuses.size() - 1) instanceof UnauthenticatedStatus);
    }

    @Test
    public void unreachableServerStopsWithTheFailureAndKeepsTheReadingsAndLavorazioni() throws Exception {
        syncAll();
        Lettura lettura = new Select().from(Lettura.class).where("lettura_id = ?", 1002).executeSingle();
        lettura.stato = "LET";
        lettura.save();
        // With the server gone, the upload fails and reading 1002 stays LET for a later sync. The
        // Lavorazioni download fails too, but the two rows already stored remain.
        office.server.stop();

        List<Status> statuses = run(new RegisterTask(menu, "letture-upload", "Invio letture…", false, true));
        assertTrue(statuses.get(statuses.size() - 1) instanceof FailedStatus);
        assertEquals("LET", ((Lettura) new Select().from(Lettura.class).where("lettura_id = ?", 1002).executeSingle()).stato);
        statuses = run(new LavorazioniTask(menu, "lavorazioni", "Download lavorazioni…"));
        assertTrue(statuses.get(statuses.size() - 1) instanceof FailedStatus);
        assertEquals(2, new Select().from(Lavorazione.class).count());
    }

    @Test
    public void unreachableServerKeepsTheDownloadedPuntiPresa() throws Exception {
        // Puts one punto presa in the office's data, so the first download stores exactly one row.
        Files.writeString(office.data.resolve("punti_presa.json"), "[{\"punto_presa_id\":\"100001\",\"ente_id\":1,\"fornitura\":\"A\","
                + "\"latitudine\":45.69,\"longitudine\":9.67,\"riapposizione\":false,\"data_ora\":\"2024-05-02 09:30:00\",\"punti_erogazione\":[]}]");
        run(new PuntiPresaTask(menu, "prese", "Download prese…"));
        assertEquals(1, new Select().from(PuntoPresa.class).count());
        // The second download fails and must not clear the row the first one stored.
        office.server.stop();

        List<Status> statuses = run(new PuntiPresaTask(menu, "prese", "Download prese…"));
        assertTrue(statuses.get(statuses.size() - 1) instanceof FailedStatus);
        assertEquals(1, new Select().from(PuntoPresa.class).count());
    }

    @Test
    public void officeWithoutLetturistaFailsTheTask() throws Exception {
        // An empty letturisti list makes LetturistaTask report a failure instead of completing.
        Files.writeString(office.data.resolve("letturisti.json"), "[]");
        List<Status> statuses = run(new LetturistaTask(menu, "letturista", "Download letturista…"));
        assertTrue(statuses.get(statuses.size() - 1) instanceof FailedStatus);
    }
}
