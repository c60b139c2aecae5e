/*
 * Wipes the main local tables synchronously, without any network call, but only when no readings
 * are still waiting to be uploaded. Otherwise it fails with a message explaining why.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

public class ClearTask extends BaseTask {

    public ClearTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DELETE);
    }

    @Override
    public void doWork() {
        setStatus(new StartedStatus());

        // The guard protects readings not yet sent: a single pending reading blocks the whole
        // wipe.
        if(ReadingsDAO.hasLettureToUpload()) {
            setStatus(new FailedStatus("Impossibile eliminare dati dal dispositivo: alcune letture effettuate devono ancora essere inviate."));
        } else {
            // Runs only when nothing is left to upload. The success status is set right after, on
            // the same thread.
            CommonsDAO.clearMainTables();
            setStatus(new SuccessfulStatus("Operazione eseguita con successo!"));
        }
    }
}
