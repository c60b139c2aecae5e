/*
 * Persists one punti_presa row for an ente and fornitura, with reference and GPS coordinates, and
 * carries its photo names and PuntoErogazione list for JSON. The configuration constructor copies
 * ente and fornitura, may generate the id, and starts the record unsent. getPhotosFolderName
 * places photos under the storage photo directory by id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "punti_presa")
public class PuntoPresa extends Model {

    @Column(unique = true, notNull = true)
    @Expose
    public String punto_presa_id;

    @Column(notNull = true)
    @Expose
    public int ente_id;

    @Column(notNull = true)
    @Expose
    public String fornitura;

    @Column(notNull = true)
    @Expose
    public double latitudine;
    @Column(notNull = true)
    @Expose
    public double longitudine;
    @Column(notNull = true)
    @Expose
    public double gps_latitudine;
    @Column(notNull = true)
    @Expose
    public double gps_longitudine;
    @Column(notNull = true)
    @Expose
    public double gps_accuratezza;
    @Column(notNull = true)
    @Expose
    public double gps_altitudine;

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
    @Column
    @Expose
    public String dispositivo;

    @Column
    @Expose
    public Integer catalogo_id;
    @Column
    @Expose
    public String note;
    @Column
    @Expose
    public boolean dielettrico;



    @Expose
    public List<String> photos = new ArrayList<String>();
    @Expose
    @SerializedName("punti_erogazione")
	public List<PuntoErogazione> puntiErogazione = new ArrayList<PuntoErogazione>();





    public PuntoPresa() {

    }

    public PuntoPresa(ConfigurazioneCensimentoPrese conf) {
        if (conf.genera_punto_presa_id)
            this.punto_presa_id = AppContext.Letturista.letturista_numero + String.valueOf(System.currentTimeMillis());

        this.ente_id = conf.ente_id;
        this.fornitura = conf.fornitura;
        this.dielettrico = false;
        this.inviato = false;
    }

    public String getPhotosFolderName() {
        // Without an id the path ends in the fixed name new_presa, so photos of an unsaved presa
        // still have a folder.
        String puntoPresaId = this.punto_presa_id != null ? this.punto_presa_id : "/new_presa";
        return String.format("%s/%s", AppConsts.STORAGE_PHOTOS_DIR, puntoPresaId);   
    }

}
