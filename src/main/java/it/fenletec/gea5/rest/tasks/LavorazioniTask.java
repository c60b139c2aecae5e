/*
 * Downloads the processings (Lavorazione) linked to the readings stored on the device and replaces
 * the local table with them. doWork collects the reading progressive numbers locally and sends
 * them as the request parameter. The callback empties the table, writes the returned rows and
 * reports success, or reports failure with the throwable's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lavorazione;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Task che recupera la lista delle lavorazioni collegate ai progressivi delle letture e sincronizza il database locale.
 */
public class LavorazioniTask extends BaseTask {
  /**
   * Registered as a DOWNLOAD task.
   */
  public LavorazioniTask(Context context, String tag, String name) {
    super(context, tag, name, TaskType.DOWNLOAD);
  }

  @Override
  public void doWork() {
    setStatus(new StartedStatus());

    // Recupero dell'elenco locale dei progressivi
    List<Integer> progressivi = ReadingsDAO.getProgressiviFromLetture();

    SyncDownService service = RestClient.getService(context, SyncDownService.class);

    Call<ApiResponse<List<Lavorazione>>> call = service.getLavorazioni(progressivi);
    call.enqueue(new Callback<ApiResponse<List<Lavorazione>>>() {
      @EverythingIsNonNull
      @Override
      public void onResponse(Call<ApiResponse<List<Lavorazione>>> call, Response<ApiResponse<List<Lavorazione>>> response) {
        // The old processings are deleted only after checkResponse accepts the response, so a
        // failed call keeps them.
        if (checkResponse(response)) {
          // Eliminazione del contenuto della tabella
          ReadingsDAO.deleteAllLavorazioni();
          // The table was just emptied, so the result holds exactly the processings the server
          // returned for the sent progressives.
          CommonsDAO.createOrUpdate(response.body().data, true);

          setStatus(new SuccessfulStatus(response.body().message));
        }
      }

      @EverythingIsNonNull
      @Override
      public void onFailure(Call<ApiResponse<List<Lavorazione>>> call, Throwable t) {
        setStatus(new FailedStatus(t.getMessage()));
      }
    });
  }
}
