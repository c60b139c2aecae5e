package it.fenletec.gea5.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.PosizioneLetturista;
import it.fenletec.gea5.rest.tasks.PosizioneLetturistaTask;

import java.util.Date;

/**
 * Periodic job of the position tracker (TrackerHelper, every 15 minutes): stores the reader's
 * current GPS position as a PosizioneLetturista row, then sends every stored row with
 * PosizioneLetturistaTask, which deletes the rows the server acknowledges. Rows not sent stay for
 * the next run. Once the office turns the reader's tracker off (Letturista.tracker 0), the job,
 * still scheduled, stores and sends nothing.
 */
public class TrackerWorker extends Worker {

    public TrackerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        Letturista letturista = AppContext.Letturista != null ? AppContext.Letturista : CommonsDAO.getLetturista();
        if (letturista == null || letturista.tracker <= 0) {
            return Result.success();
        }
        GPSHelper gps = AppContext.gpsHelper;
        // The GPS helper lives in the app's process once the home screen has loaded; without it,
        // or without a fix, no position is stored this time.
        if (gps != null && gps.hasLocation()) {
            PosizioneLetturista posizione = new PosizioneLetturista();
            posizione.latitudine = gps.getLatitude();
            posizione.longitudine = gps.getLongitude();
            long time = gps.getLocationTime();
            posizione.dataoraposizione = time > 0 ? new Date(time) : new Date();
            posizione.terminale = letturista.letturista_numero;
            posizione.save();
        }

        // The upload is asynchronous and has no status listener, so it needs no activity.
        new PosizioneLetturistaTask(context, "posizione_letturista", "Invio posizione…").doWork();
        return Result.success();
    }
}
