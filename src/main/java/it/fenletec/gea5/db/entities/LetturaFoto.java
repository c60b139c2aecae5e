/*
 * Maps a file record of table letture_foto, whose id column is foto_id, linking a file name and
 * path to a lettura_id along with indice_foto and an inviato int. toString prints all six fields,
 * one per line.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(id = "foto_id",name="letture_foto")
public class LetturaFoto extends Model {

    @Column(name = "foto_id", notNull = true)
    public long foto_id;

    @Column(name = "lettura_id", notNull = true)
    public int lettura_id;

    @Column(name = "indice_foto")
    public int indice_foto;

    @Column(name = "nome_file", length = 100)
    public String nome_file;

    @Column(name = "percorso_file", length = 255)
    public String percorso_file;

    /**
     * NOT NULL on an int column never fails from Java, since an unset int is 0.
     */
    @Column(name = "inviato", notNull = true)
    public int inviato;

    @Override
    public String toString() {
        String stringPhoto = "";
        stringPhoto += "foto_id= "+ foto_id + "\n";
        stringPhoto += "lettura_id= "+ lettura_id + "\n";
        stringPhoto += "indice_foto= "+ indice_foto + "\n";
        stringPhoto += "nome_file= "+ nome_file + "\n";
        stringPhoto += "percorso_file= " + percorso_file + "\n";
        stringPhoto += "inviato= " + inviato + "\n";
        return stringPhoto;
    }
}
