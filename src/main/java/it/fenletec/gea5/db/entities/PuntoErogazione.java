/*
 * Persists one punti_erogazione row linked by punto_presa_id to a PuntoPresa and carries the
 * fields sent as JSON. The two-argument constructor ties the record to its presa and may generate
 * its id. setCampoCollegato copies a value from a Lettura according to the configuration for that
 * reading. getPhotosFolderName builds the photo path from both ids.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.PreseDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "punti_erogazione")
public class PuntoErogazione extends Model {

    @Column(unique = true, notNull = true)
    @Expose
    public String punto_erogazione_id;

    @Column(notNull = true)
    @Expose
    public String punto_presa_id;

    @Column
    public Integer codice_utente;
    @Column
    @Expose
    public Integer tipo;
    @Column
    @Expose
    public String note;
    @Column
    @Expose
    public Integer riga;
    @Column
    @Expose
    public Integer colonna;
    @Column
    @Expose
    public String campo_collegato;
    @Column
    @Expose
    public String posizione;

    @Column(notNull = true)
    @Expose
    public boolean riapposizione;
    @Column(notNull = true)
    public boolean modificato;


    @Column(notNull = true)
    public boolean inviato;

    @Column(notNull = true)
    @Expose
    public Date data_ora;
    @Column
    @Expose
    public Date data_ora_cancellazione;


    @Expose
    public List<String> photos = new ArrayList<String>();

    public PuntoErogazione() {

    }

    public PuntoErogazione(PuntoPresa puntoPresa, ConfigurazioneCensimentoPrese conf) {
        if(conf.genera_punto_erogazione_id) {
            // The id is the letturista number followed by the current time in milliseconds, e.g.
            // number 12 at millis 5000 gives "125000". When generation is off the id stays null
            // and must be set before saving, since the column is notNull and unique.
            this.punto_erogazione_id = AppContext.Letturista.letturista_numero + String.valueOf(System.currentTimeMillis());
        }

        this.punto_presa_id = puntoPresa.punto_presa_id;
        this.inviato = false;
    }

    @Override
    public String toString() {
        return punto_erogazione_id;
    }

    public void setCampoCollegato(Lettura l) {
        ConfigurazioneCensimentoPrese conf = PreseDAO.getConfgurazioneByEnteAndFornitura(l.ente_id, l.fornitura);

        // The configuration's campo_collegamento names the value read from the reading through
        // JavaHelper.get. A null result stores null instead of calling toString.
        Object obj = JavaHelper.get(l, conf.campo_collegamento);
        this.campo_collegato = obj != null ? obj.toString() : null;
    }

    public String getPhotosFolderName() {
        String puntoPresaId = this.punto_presa_id;
        // A point without an id still gets a folder: presa P1 gives
        // STORAGE_PHOTOS_DIR/P1/new_erogazione.
        String puntoErogazioneId = this.punto_erogazione_id != null ? this.punto_erogazione_id : "new_erogazione";
        return String.format("%s/%s/%s", AppConsts.STORAGE_PHOTOS_DIR, puntoPresaId, puntoErogazioneId);
    }

}
