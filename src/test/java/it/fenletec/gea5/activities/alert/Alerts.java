package it.fenletec.gea5.activities.alert;

import it.fenletec.gea5.db.entities.Alert;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Form;

/**
 * Test data: a form, and a daily alert of appalto 12 (ente 1) with that form, as the office's
 * form and alert downloads store them.
 */
public final class Alerts {
    public static final int ALERT_ID = 3;

    private Alerts() {
    }

    /** Form 9 with these fields, each an &lt;Attivita&gt; of the form's XML. */
    public static void form(String... fields) {
        Form form = new Form();
        form.form_id = 9;
        form.config_xml = "<Views>" + String.join("", fields) + "</Views>";
        form.save();
    }

    public static Appalto daily(String... fields) {
        form(fields);
        Alert alert = new Alert();
        alert.alert_id = ALERT_ID;
        alert.titolo = "Controllo cassetta";
        alert.messaggio = "Verifica la cassetta delle chiavi prima di iniziare.";
        alert.form_id = 9;
        alert.periodicita = "giornaliero";
        alert.save();
        Appalto appalto = new Appalto();
        appalto.appalto_id = 12;
        appalto.ente_id = 1;
        appalto.alert_id = ALERT_ID;
        return appalto;
    }

    public static String field(int order, String type, String name, boolean required, String more) {
        return "<Attivita><OrderNumber>" + order + "</OrderNumber><ActType>" + type + "</ActType><FieldName>" + name
                + "</FieldName><Label>" + name + "</Label><IsRequired>" + required + "</IsRequired>" + more + "</Attivita>";
    }
}
