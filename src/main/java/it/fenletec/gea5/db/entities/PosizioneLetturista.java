/*
 * Stores one position sample (longitude, latitude, timestamp and terminale) in table
 * posizioni_letturisti. The table uses ActiveAndroid's default id column because @Table names
 * none.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.util.Date;

@Table(name = "posizioni_letturisti")
public class PosizioneLetturista extends Model {

    @Column(notNull = true)
    @Expose
    public double longitudine;

    @Column(notNull = true)
    @Expose
    public double latitudine;

    @Column(notNull = true)
    @Expose
    public Date dataoraposizione;

    @Column(notNull = true)
    @Expose
    public int terminale;
}
