/*
 * Sends a new terminal number to the server for the global letturista. The new value is written
 * into AppContext.Letturista before the request and rolled back if the server rejects it or the
 * call fails. It needs AppContext.Letturista to be non-null, as set by LetturistaTask. On success
 * the object is saved locally and the task succeeds; otherwise it fails with the HTTP reason or
 * the throwable message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class NumeroTerminaleTask extends BaseTask {

    /**
     * Value to apply, given at construction and written to the global letturista when doWork
     * starts.
     */
    private int numeroTerminale;

    public NumeroTerminaleTask(Context context,String tag, String title, int numeroTerminale) {
        super(context, tag, title, BaseTask.TaskType.UPLOAD);
        this.numeroTerminale = numeroTerminale;
    }

    @Override
    public void doWork() {

        setStatus(new StartedStatus());

        // Kept for rollback. Example: old value 3 and new value 5; the global holds 5 while the
        // request is in flight and goes back to 3 on failure.
        final int oldNumeroTerminale = AppContext.Letturista.letturista_numero;
        // Set before the request because the whole letturista object, with the new number, is sent
        // as the request body.
        AppContext.Letturista.letturista_numero = numeroTerminale;

        SyncDownService service = RestClient.getService(context, SyncDownService.class);

        service.updateNumeroTerminale(AppContext.Letturista.letturista_id, AppContext.Letturista)
                .enqueue(
                        new Callback<ApiResponse<Letturista>>() {

                            @Override
                            @EverythingIsNonNull
                            public void onResponse(Call<ApiResponse<Letturista>> call, Response<ApiResponse<Letturista>> response) {

                                if(checkResponse(response)) {

                                    // Only saved after server acceptance, so the database never
                                    // holds an unconfirmed number.
                                    AppContext.Letturista.save();

                                    // return success
                                    SuccessfulStatus s = new SuccessfulStatus(response.body().message);
                                    NumeroTerminaleTask.this.setStatus(s);

                                } else {
                                    // restore old value
                                    AppContext.Letturista.letturista_numero = oldNumeroTerminale;

                                    // return failure
                                    FailedStatus s = new FailedStatus(response.message());
                                    NumeroTerminaleTask.this.setStatus(s);
                                }
                            }

                            @Override
                            @EverythingIsNonNull
                            public void onFailure(Call<ApiResponse<Letturista>> call, Throwable t) {

                                // restore old value
                                AppContext.Letturista.letturista_numero = oldNumeroTerminale;

                                // return failure
                                FailedStatus s = new FailedStatus(t.getMessage());
                                NumeroTerminaleTask.this.setStatus(s);
                            }
                        }
                );
    }
}
