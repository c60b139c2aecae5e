/*
 * Maps a file record, linked through lettura_id, to a row of table letture_firme with id column
 * firma_id. It carries no Gson annotations, and toString prints its three fields one per line.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(id = "firma_id",name="letture_firme")
public class LetturaFirma extends Model {

    @Column(name = "lettura_id", notNull = true)
    public int lettura_id;

    @Column(name = "nome_file", length = 100)
    public String nome_file;

    @Column(name = "percorso_file", length = 255)
    public String percorso_file;

    @Override
    public String toString() {
        String stringPhoto = "";
        stringPhoto += "lettura_id= "+ lettura_id + "\n";
        stringPhoto += "nome_file= "+ nome_file + "\n";
        stringPhoto += "percorso_file= " + percorso_file + "\n";
        return stringPhoto;
    }
}
