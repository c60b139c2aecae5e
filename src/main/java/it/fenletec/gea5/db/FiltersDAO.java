/*
 * Builds the option lists for the reading filters by running raw SQL over the letture table,
 * grouping by one column and counting the readings in each group. Each group becomes a
 * ListboxItemWrapper holding a code, a display label and the row count; coded columns get their
 * label from a ReadingHelper dictionary, while locality and address use the raw value as both code
 * and label. Every method walks the cursor from the first row for getCount() steps, closes it, and
 * returns null only when rawQuery gave no cursor.
 */
package it.fenletec.gea5.db;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;

import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.entities.ListboxItemWrapper;

import java.util.ArrayList;
import java.util.List;

public class FiltersDAO {

    public static List<ListboxItemWrapper> getEnte()
    {
        // The inner join drops readings whose ente_id has no matching Ente row, so their readings
        // are counted in no group.
        Cursor c = ActiveAndroid.getDatabase().rawQuery("Select l.ente_id,e.ente_descrizione, count(*) as CountRows from letture l inner join Ente e on l.ente_id = e.ente_id group by l.ente_id,e.ente_descrizione", null);
        if (c != null)
        {
            List<ListboxItemWrapper> items = new ArrayList<ListboxItemWrapper>();
            // On an empty result getCount() is zero, the loop does not run and an empty list is
            // returned.
            c.moveToFirst();

            int ente_id;
            int countRows;
            String descrizione;

            for (int i = 0; i < c.getCount(); i++)
            {
                // Columns are looked up by name, so the SQL aliases such as CountRows must match
                // these strings.
                ente_id = c.getInt(c.getColumnIndex("ente_id"));
                descrizione = c.getString(c.getColumnIndex("ente_descrizione"));
                countRows = c.getInt(c.getColumnIndex("CountRows"));
                items.add(new ListboxItemWrapper(Integer.toString(ente_id),descrizione,countRows));
                c.moveToNext();
            }
            c.close();
            return items;
        }
        // A null is returned only when no cursor was obtained, which callers must handle
        // separately from an empty list.
        return null;
    }

    public static List<ListboxItemWrapper> getFornitura()
    {
        // SQL grouping puts every reading with a null fornitura into one group, which is then read
        // back with a null code.
        Cursor c = ActiveAndroid.getDatabase().rawQuery("Select fornitura, count(*) as CountRows from letture group by fornitura ", null);
        if (c != null)
        {
            List<ListboxItemWrapper> items = new ArrayList<ListboxItemWrapper>();
            c.moveToFirst();

            String code;
            String descrizione;
            int countRows;

            for (int i = 0; i < c.getCount(); i++)
            {
                code = c.getString(c.getColumnIndex("fornitura"));
                // The code is translated into its display text by the fornitura dictionary.
                descrizione = ReadingHelper.getDictionaryFornitura(code);
                countRows = c.getInt(c.getColumnIndex("CountRows"));
                items.add(new ListboxItemWrapper(code, descrizione, countRows));
                c.moveToNext();
            }

            c.close();
            return items;
        }
        return null;
    }

    public static List<ListboxItemWrapper> getPeriodicita()
    {
        Cursor c = ActiveAndroid.getDatabase().rawQuery("Select periodicita, count(*) as CountRows from letture group by periodicita ", null);
        if (c != null)
        {
            List<ListboxItemWrapper> items = new ArrayList<ListboxItemWrapper>();
            c.moveToFirst();

            String code;
            String descrizione;
            int countRows;

            for (int i = 0; i < c.getCount(); i++)
            {
                code = c.getString(c.getColumnIndex("periodicita"));
                // The periodicity code is translated by its own dictionary in the same way.
                descrizione = ReadingHelper.getDictionaryPeriodicita(code);
                countRows = c.getInt(c.getColumnIndex("CountRows"));
                items.add(new ListboxItemWrapper(code, descrizione, countRows));
                c.moveToNext();
            }

            c.close();
            return items;
        }
        return null;
    }

    public static List<ListboxItemWrapper> getLocalita()
    {
        Cursor c = ActiveAndroid.getDatabase().rawQuery("Select localita, count(*) as CountRows from letture group by localita ", null);
        if (c != null)
        {
            List<ListboxItemWrapper> items = new ArrayList<ListboxItemWrapper>();
            c.moveToFirst();

            String descrizione;
            int countRows;

            for (int i = 0; i < c.getCount(); i++)
            {
                descrizione = c.getString(c.getColumnIndex("localita"));
                countRows = c.getInt(c.getColumnIndex("CountRows"));
                // A locality has no separate code, so its text is used both as value and as label.
                items.add(new ListboxItemWrapper(descrizione, descrizione, countRows));
                c.moveToNext();
            }

            c.close();
            return items;
        }
        return null;
    }

    public static List<ListboxItemWrapper> getIndirizzo()
    {
        Cursor c = ActiveAndroid.getDatabase().rawQuery("Select indirizzo, count(*) as CountRows from letture group by indirizzo ", null);
        if (c != null)
        {
            List<ListboxItemWrapper> items = new ArrayList<ListboxItemWrapper>();
            c.moveToFirst();

            String descrizione;

            int countRows;

            for (int i = 0; i < c.getCount(); i++)
            {
                descrizione = c.getString(c.getColumnIndex("indirizzo"));
                countRows = c.getInt(c.getColumnIndex("CountRows"));
                // Addresses are handled like localities: the text is both value and label.
                items.add(new ListboxItemWrapper(descrizione, descrizione, countRows));
                c.moveToNext();
            }

            c.close();
            return items;
        }
        return null;
    }

    public static List<ListboxItemWrapper> getAccessibilita()
    {
        Cursor c = ActiveAndroid.getDatabase().rawQuery("Select acc, count(*) as CountRows from letture group by acc ", null);
        if (c != null)
        {
            List<ListboxItemWrapper> items = new ArrayList<ListboxItemWrapper>();
            c.moveToFirst();
            String code;
            String descrizione;
            int countRows;
            for (int i = 0; i < c.getCount(); i++)
            {
                code = c.getString(c.getColumnIndex("acc"));
                // The accessibility code from the acc column is translated by the accessibility
                // dictionary.
                descrizione = ReadingHelper.getDictionaryAccessibilita(code);
                countRows = c.getInt(c.getColumnIndex("CountRows"));
                items.add(new ListboxItemWrapper(code, descrizione, countRows));
                c.moveToNext();
            }
            c.close();
            return items;
        }
        return null;
    }
}
