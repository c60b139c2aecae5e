package it.fenletec.gea5.common;

import androidx.fragment.app.FragmentManager;

import it.fenletec.gea5.activities.alert.AlertDialog;
import it.fenletec.gea5.db.AttivitaDAO;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Alert;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Attivita;

import java.util.Calendar;

/**
 * Decides whether the alert tied to an appalto must be shown. Every path calls the listener
 * exactly once, either at once or when the dialog is dismissed. The one exception is an unknown
 * periodicita, which throws instead.
 */
public class AlertHelper
{
    //apre l'alert riferito all'appalto appena caricato.
    public static void checkAppaltoAlert(Appalto appalto, FragmentManager fm, final PrimitiveListener<Void> listener)
    {
        // A null or 0 alert_id means the appalto has no alert. The listener is called here without
        // a null check, so callers of this method must pass one.
        if (appalto == null || appalto.alert_id == null || appalto.alert_id == 0)
        {
            listener.listen(null);
            return;
        }

        Alert alert = CommonsDAO.getAlert(appalto.alert_id);

        // controllo che non sia gia' stata eseguita un'attivita' nel periodo dell'alert
        Attivita last_act = AttivitaDAO.getLastByEntity(Alert.class, alert.alert_id+"");
        UtilityHelper.GeaLog(AppContext.mainActivity, AppConsts.TAG_CHECK, AppConsts.Log.STEP_CHECK_CONTRACT_ACT);
        if (last_act != null) //se esiste un'attività... ma è nel periodo corrente si esce
        {
            LogHelper.logAttivita(last_act);

            //ricavo la periodicità in giorni.
            int period = 0;
            switch (alert.periodicita)
            {
                case "giornaliero": period = 1; break;
                case "settimanale": period = 7; break;
                // A month counts as 30 days, whatever the calendar month's real length.
                case "mensile": period = 30; break;
                // Reached only when a previous activity exists. An alert with no activity yet
                // opens without its periodicita being checked.
                default: throw new IllegalArgumentException("Unrecognized alert's periodicita.");
            }

            //svuoto l'ora,minuto,secondo,millisecondo
            //per ottenere solo il dato della data dell'ultima attività.
            Calendar cal = Calendar.getInstance();
            cal.setTime(last_act.data_ora);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            //controllo differenza in giorni tra le date.
            if (UtilityHelper.differenceDayFromDate(cal.getTime()) < period)
            {
                UtilityHelper.GeaLog(AppContext.mainActivity, AppConsts.TAG_CHECK, AppConsts.Log.STEP_CHECK_CONTRACT_ACT+" attività già inserita");
                listener.listen(null);
                return; //non devo creare l'attività perchè già inserita.
            }
        }

        openAppaltoAlert(appalto, fm, listener);
    }

    public static void openAppaltoAlert(Appalto appalto, FragmentManager fm, final PrimitiveListener<Void> listener) {
        UtilityHelper.GeaLog(AppContext.mainActivity, AppConsts.TAG_CHECK, AppConsts.Log.STEP_CHECK_CONTRACT_ACT+" apertura alert");

        //apro dialog per inserimento attività
        AlertDialog ad = AlertDialog.newInstance(appalto.alert_id, appalto.ente_id);
        // The dismiss listener is attached only after show. With a null listener the dialog closes
        // without resuming the flow.
        ad.show(fm, "alertDialog");

        if (listener != null) {
            //quando l'alert si chiude chiamo questo listener che permette di far continuare il flusso
            ad.setOnDismissListener(dialog -> listener.listen(null));
        }
    }
}
