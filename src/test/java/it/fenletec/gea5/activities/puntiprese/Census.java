package it.fenletec.gea5.activities.puntiprese;

import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;

import java.util.Date;

/**
 * Test data: an active water census (fornitura "A") for ente 1, its prese and erogazioni, as the
 * office's census download stores them.
 */
public final class Census {
    private Census() {
    }

    /** Six-digit presa codes and at least one photo of each presa. */
    public static ConfigurazioneCensimentoPrese water() {
        Ente ente = new Ente();
        ente.ente_id = 1;
        ente.ente_descrizione = "Acque Bergamasche";
        ente.save();
        ConfigurazioneCensimentoPrese census = new ConfigurazioneCensimentoPrese();
        census.configurazione_id = 1;
        census.ente_id = 1;
        census.fornitura = "A";
        census.attiva = true;
        census.regola_punto_presa_id = "\\d{6}";
        census.foto_punto_presa = 1;
        census.save();
        return census;
    }

    public static PuntoPresa presa(ConfigurazioneCensimentoPrese census, String code, long time) {
        PuntoPresa presa = new PuntoPresa(census);
        presa.punto_presa_id = code;
        presa.data_ora = new Date(time);
        presa.save();
        return presa;
    }

    public static PuntoErogazione erogazione(ConfigurazioneCensimentoPrese census, PuntoPresa presa, String code) {
        PuntoErogazione erogazione = new PuntoErogazione(presa, census);
        erogazione.punto_erogazione_id = code;
        erogazione.data_ora = new Date();
        erogazione.save();
        return erogazione;
    }
}
