/*
 * Builds each row of a list of Lettura readings. For every row it looks up the reading's Appalto
 * through CommonsDAO, which supplies the DisplayConfiguration, the 609 repass rule and the
 * defalchi flag. getView inflates a row or reuses a recycled one, and caches the row's child views
 * in a ViewHolder stored as the row tag. It then fills the row from the reading: banners, period
 * or expiry text, the repass label, colours, and the configured title and detail lines. Because
 * rows are recycled, each optional view is shown or hidden, and each background is set, on every
 * bind. getDateFromPrecedente turns the previous reading date into a Calendar for the repass
 * check.
 */
package it.fenletec.gea5.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.Mode609;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.model.DisplayConfiguration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LettureListAdapter extends ArrayAdapter<Lettura> {

    /**
     * Used only for the appointment banner; formats in the default locale and time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public LettureListAdapter(Context context, List<Lettura> letture) {
        super(context, R.layout.lettura_list_item, letture);
    }

    /**
     * Replaces the shown readings with the given list and then asks the list view to redraw.
     */
    public void setLetture(List<Lettura> letture) {
        this.clear();
        this.addAll(letture);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        Context context = parent.getContext();
        View rowView;

        // reuse views
        if (convertView == null) {
            // With attachToRoot false the ListView attaches the row itself; the new row's child
            // views are looked up once and then cached.
            rowView = LayoutInflater.from(context).inflate(R.layout.lettura_list_item, parent, false);

            // configure view holder
            holder = new ViewHolder();
            holder.thumbnail = (ImageView)rowView.findViewById(R.id.lettura_thumb);
            holder.defalchi = (ImageView) rowView.findViewById(R.id.letturaDefalchi);
            holder.accessibilita = (TextView)rowView.findViewById(R.id.lettura_accessibilita);
            holder.fornitura= (TextView)rowView.findViewById(R.id.lettura_fornitura);
            holder.periodicita = (TextView)rowView.findViewById(R.id.lettura_periodicita);
            holder.ordineUtente= (TextView)rowView.findViewById(R.id.lettura_ordine_utente);
            holder.titolo = (TextView)rowView.findViewById(R.id.letturaTitolo);
            holder.sottotitolo= (TextView)rowView.findViewById(R.id.letturaTitolo2);
            holder.avvisoScadenza= (TextView)rowView.findViewById(R.id.avvisoScadenza);
            holder.appuntamento= (TextView)rowView.findViewById(R.id.appuntamento);
            holder.dataScadenza= (TextView)rowView.findViewById(R.id.dataScadenza);
            holder.fasciaOraria = rowView.findViewById(R.id.fasciaOraria);
            holder.letturaVecchia12Mesi = rowView.findViewById(R.id.letturaVecchia12Mesi);
            holder.detailsContainer = rowView.findViewById(R.id.detailsContainer);

            // The holder travels with the row as its tag, so a recycled convertView skips every
            // findViewById call.
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        Lettura lettura = getItem(position);

        // This is a DAO lookup for each bound row; the Appalto provides the display configuration,
        // legge_609, ripassi_609 and flag_defalchi used further down.
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        DisplayConfiguration dc = appalto.getDefaultConfigurazioneVisualizzazioneLista();


        // set thumbnail
        int idThumb = context.getResources().getIdentifier(
                "thumb_contatore_" + lettura.fornitura.toLowerCase(),
                "drawable",
                context.getPackageName()
        );
        // The drawable is found by name, e.g. fornitura "A" looks for thumb_contatore_a;
        // getIdentifier gives 0 when no such drawable exists.
        holder.thumbnail.setImageResource(idThumb);
        // A positive user order number replaces the thumbnail; INVISIBLE rather than GONE keeps
        // the space the thumbnail takes in the layout.
        if (lettura.ordine_utenti > 0){
            holder.ordineUtente.setText(String.valueOf(lettura.ordine_utenti));
            holder.ordineUtente.setVisibility(View.VISIBLE);
            holder.thumbnail.setVisibility(View.INVISIBLE);
        } else {
            holder.ordineUtente.setVisibility(View.GONE);
            holder.thumbnail.setVisibility(View.VISIBLE);
        }

        // set misc test
        holder.fornitura.setText(ReadingHelper.getDictionaryFornitura(lettura.fornitura));
        holder.periodicita.setText(ReadingHelper.getDictionaryPeriodicita(lettura.periodicita));
        holder.accessibilita.setText(ReadingHelper.getDictionaryAccessibilita(lettura.acc));

        // The deadline banner shows only while no contact outcome is recorded; esito_contatto is
        // dereferenced directly here and below, so it must not be null.
        if (lettura.data_limite_avviso != null && lettura.esito_contatto.isEmpty()){

            StringBuilder additionalText = new StringBuilder("DA AVVISARE ENTRO IL " +
                    android.text.format.DateFormat.getDateFormat(context).format(lettura.data_limite_avviso));

            // When the helper returns 1 comparing today with the notice deadline, the text is
            // wrapped as "!! — DA AVVISARE ENTRO IL <date> — !!".
            if(UtilityHelper.compareDatesWithoutTime(new Date(), lettura.data_limite_avviso) == 1){
                additionalText.insert(0, "!! \u2014 ");
                additionalText.append(" \u2014 !!");
            }

            holder.avvisoScadenza.setVisibility(View.VISIBLE);
            holder.avvisoScadenza.setText(additionalText);
        } else {
            holder.avvisoScadenza.setVisibility(View.GONE);
        }

        // aggiungo banner per cartaceo.
        try {
            // With a recorded outcome and modalita_preavviso 4, the outcome string is read as a
            // dd/MM/yyyy-HH:mm timestamp, and the same banner view shows when the paper notice was
            // left; for other modes the banner stays hidden from the branch above.
            if (!lettura.esito_contatto.isEmpty()) {

                if(lettura.modalita_preavviso == 4) {
                    SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy-HH:mm");
                    Date date = sdf2.parse(lettura.esito_contatto);

                    StringBuilder additionalText = new StringBuilder("AVVISO CARTACEO RILASCIATO IL " +
                            android.text.format.DateFormat.getDateFormat(context).format(date) + " " +
                            android.text.format.DateFormat.getTimeFormat(context).format(date));

                    holder.avvisoScadenza.setVisibility(View.VISIBLE);
                    holder.avvisoScadenza.setText(additionalText);

                }
            }
        } catch (Exception ex){
            // A malformed outcome timestamp is not swallowed here: it leaves getView as a
            // RuntimeException.
            throw new RuntimeException(ex);
        }

        // set appuntamento test
        if(lettura.data_ora_appuntamento != null){
            String appuntamentoHTML = "!! \u2014 APP.: %s \u2014 !!";
            // The appointment is formatted with DATE_FORMAT and placed between the "!! — APP.: "
            // and " — !!" markers.
            holder.appuntamento.setText(String.format(appuntamentoHTML, DATE_FORMAT.format(lettura.data_ora_appuntamento)));
            holder.appuntamento.setVisibility(View.VISIBLE);
        } else {
            holder.appuntamento.setVisibility(View.GONE);
        }

        // sottotitolo contatore radio
        if(lettura.matricola_radio != null) {
            holder.sottotitolo.setText(String.format("Radio: %s", lettura.matricola_radio));
            holder.sottotitolo.setVisibility(View.VISIBLE);
        } else {
            holder.sottotitolo.setVisibility(View.GONE);
        }

        // data inizio fine periodo di lettura
        String periodText = "";
        // Start and end present give "<start label> <start> <end label> <end>"; start alone gives
        // only the start part; end alone gives an expiry line; neither leaves periodText empty and
        // the view hidden.
        if(!JavaHelper.isNullOrEmpty(lettura.data_inizio)) {
            periodText += context.getString(R.string.range_reading_start) + " " + ReadingHelper.getFormattedDate(lettura.data_inizio);

            if(!JavaHelper.isNullOrEmpty(lettura.data_fine)) {
                periodText += " " + context.getString(R.string.range_reading_end) + " " + ReadingHelper.getFormattedDate(lettura.data_fine);
            }
        } else if (!JavaHelper.isNullOrEmpty(lettura.data_fine)){
            // 172800000 ms is 48 hours (48 × 3600 × 1000).
            int TWO_DAYS_MILLISECS = 172800000;

            if(BuildConfig.mode609 != Mode609.A2A){
                // paper notice: expiry is the later of data_fine and the notice time plus 48 hours
                if(!lettura.esito_contatto.isEmpty() && lettura.modalita_preavviso == 4) {
                    try {
                        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy-HH:mm");
                        // The paper notice time plus 48 hours is compared with data_fine at local
                        // midnight, and the later of the two is shown.
                        Date date = sdf2.parse(lettura.esito_contatto);

                        Calendar cb = Calendar.getInstance();
                        cb.setTimeInMillis(date.getTime() + TWO_DAYS_MILLISECS);

                        SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
                        // Here data_fine is parsed as yyyy-MM-dd, while the other branches hand it
                        // unparsed to ReadingHelper.getFormattedDate.
                        Date date2 = sdf3.parse(lettura.data_fine);

                        Calendar ca = Calendar.getInstance();
                        ca.setTimeInMillis(date2.getTime());
                        ca.set(Calendar.HOUR_OF_DAY, 0);
                        ca.set(Calendar.MINUTE, 0);
                        ca.set(Calendar.SECOND, 0);
                        ca.set(Calendar.MILLISECOND, 0);

                        // Example: a notice left at 09:30 on day 10 gives cb = day 12 09:30, and a
                        // data_fine of day 11 gives ca = day 11 00:00. cb is not before ca, so the
                        // date and time of cb are shown. With data_fine on day 15, ca is later and
                        // only its date appears.
                        if (cb.before(ca)) {
                            periodText += context.getString(R.string.best_before) + " " + DateFormat.getDateFormat(getContext()).format(new Date(ca.getTimeInMillis()));
                        } else {
                            periodText += context.getString(R.string.best_before) + " " + DateFormat.getDateFormat(getContext()).format(new Date(cb.getTimeInMillis()));
                            periodText += " " + DateFormat.getTimeFormat(getContext()).format(new Date(cb.getTimeInMillis()));
                        }

                    } catch (Exception ex){
                        // On a parse failure nothing is appended, so periodText stays empty and
                        // the expiry view is hidden below.
                        ex.printStackTrace();
                    }
                } else {
                    periodText += context.getString(R.string.best_before) + " " + ReadingHelper.getFormattedDate(lettura.data_fine);
                }
            } else {
                periodText += context.getString(R.string.best_before) + " " + ReadingHelper.getFormattedDate(lettura.data_fine);
            }
        }

        if(!periodText.isEmpty()){
            holder.dataScadenza.setText(periodText);
            // In this mode the text is set, but the view is shown only for fornitura "A".
            if(BuildConfig.mode609 == Mode609.A2A) {
                // mostriamo solo per fornitura "A"
                if (lettura != null && lettura.fornitura != null && lettura.fornitura.equals("A")) {
                    holder.dataScadenza.setVisibility(View.VISIBLE);
                } else {
                    holder.dataScadenza.setVisibility(View.GONE);
                }
            } else {
                holder.dataScadenza.setVisibility(View.VISIBLE);
            }
        } else {
            holder.dataScadenza.setVisibility(View.GONE);
        }

        // fascia oraria di lettura
        if(!JavaHelper.isNullOrEmpty(lettura.fascia_oraria)){
            holder.fasciaOraria.setText(context.getString(R.string.reading_time) + " " + lettura.fascia_oraria);
            holder.fasciaOraria.setVisibility(View.VISIBLE);

        } else {
            holder.fasciaOraria.setVisibility(View.GONE);
        }

        // Null when data_lettura_precedente_ente is not in dd/MM/yyyy form; the repass label then
        // stays hidden.
        Calendar dataLetturaPrecedente = getDateFromPrecedente(lettura.data_lettura_precedente_ente);

        // Hidden by default so that a recycled row never keeps a label from another reading; only
        // a matching rule below shows it.
        holder.letturaVecchia12Mesi.setVisibility(View.GONE);

        // The check applies only to contracts with legge_609 equal to 1 and to readings whose
        // utente text does not contain "CESSATO"; utente must not be null.
        if(appalto.legge_609 == 1 && !lettura.utente.contains("CESSATO")){
            if(dataLetturaPrecedente != null){

                String ripassi609 = appalto.ripassi_609;

                if(ripassi609 != null && (!ripassi609.isEmpty())){
                    // rule format: "<amount>_<unit>", unit is D, M or Y
                    String[] data = ripassi609.split("_");

                    // Example: "6_M" gives n = 6 and u = "M". A rule without "_" or with a
                    // non-numeric amount throws out of getView.
                    int n = Integer.parseInt(data[0]);
                    String u = data[1];

                    Calendar now = Calendar.getInstance();

                    // now is moved back by n units, and the label shows when the previous reading
                    // is older than that moment, with n and the unit in the text, e.g. "6 mese/i".
                    // Calendar is lenient, so in February (MONTH 1) the rule "6_M" sets MONTH to
                    // -5, which rolls over to August of the previous year. Any unit other than M,
                    // Y or D matches no case and leaves the label hidden.
                    switch (u){
                        case "M":
                            now.set(Calendar.MONTH, now.get(Calendar.MONTH) - n);
                            if(now.after(dataLetturaPrecedente)){
                                holder.letturaVecchia12Mesi.setVisibility(View.VISIBLE);
                                holder.letturaVecchia12Mesi.setText(context.getString(R.string.old_12_month)+ " " + n + " mese/i");
                            } else {
                                holder.letturaVecchia12Mesi.setVisibility(View.GONE);
                            }
                            break;
                        case "Y":
                            now.set(Calendar.YEAR, now.get(Calendar.YEAR) - n);
                            if(now.after(dataLetturaPrecedente)){
                                holder.letturaVecchia12Mesi.setVisibility(View.VISIBLE);
                                holder.letturaVecchia12Mesi.setText(context.getString(R.string.old_12_month)+ " " + n + " anno/i");
                            } else {
                                holder.letturaVecchia12Mesi.setVisibility(View.GONE);
                            }
                            break;
                        case "D":
                            // DAY_OF_YEAR rolls over the same way, so going 30 days back from day
                            // 10 of the year lands in the previous year.
                            now.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR) - n);
                            if(now.after(dataLetturaPrecedente)){
                                holder.letturaVecchia12Mesi.setVisibility(View.VISIBLE);
                                holder.letturaVecchia12Mesi.setText(context.getString(R.string.old_12_month)+ " " + n + " giorno/i");
                            } else {
                                holder.letturaVecchia12Mesi.setVisibility(View.GONE);
                            }
                            break;
                    }
                }
            }
        }

        // set icon for defalchi
        holder.defalchi.setVisibility((!JavaHelper.isNullOrEmpty(lettura.matricola_contatore_padre)) && appalto.flag_defalchi != 0 ? View.VISIBLE : View.GONE);


        // color row relative to reading state
        if(lettura.stato.equals("LET")){
            // For state LET the first matching case wins: postcard (cartolina > 0), then no
            // reading value, then flag_lettura "A" in any letter case, then reading done.
            if (lettura.cartolina > 0) {
                rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorReadingPostcard));
            } else if(ReadingHelper.hasReadingValue(lettura) == false) {
                rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorReadingImpossible));
            } else if (!JavaHelper.isNullOrEmpty(lettura.flag_lettura) &&
                    lettura.flag_lettura.equalsIgnoreCase("A")){
                rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.pinkLight));
            } else {
                rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorReadingDone));
            }
        } else if(!JavaHelper.isNullOrEmpty(lettura.data_primo_passaggio) || ReadingHelper.hasReadingValue(lettura) == true){
            // A reading that is not LET but has a first visit date or a reading value counts as
            // first pass done. Otherwise a recorded outcome gives orange and the rest get the
            // default row colour.
            rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorReadingFirstDone));
        } else {
            if(!JavaHelper.isNullOrEmpty(lettura.esito_contatto)) {
                rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.orangeLight));
            } else {
                rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.listRowBackground));
            }
        }

        if (lettura.flag_fuori_giro > 0) {
            // Out-of-round readings (flag_fuori_giro > 0) colour both title lines; otherwise both
            // are reset to the standard colour, which a recycled row needs.
            holder.titolo.setBackgroundColor(ContextCompat.getColor(context, R.color.colorReadingOutPlan));
            holder.sottotitolo.setBackgroundColor(ContextCompat.getColor(context, R.color.colorReadingOutPlan));
        } else {
            holder.titolo.setBackgroundColor(ContextCompat.getColor(context, R.color.coolBlue));
            holder.sottotitolo.setBackgroundColor(ContextCompat.getColor(context, R.color.coolBlue));
        }

        if(dc.title != null) {
            // The title text is produced by the contract's DisplayConfiguration applied to this
            // reading.
            holder.titolo.setText(dc.title.getText(lettura));
        }

        // Detail lines are built anew on every bind, so the lines of a recycled row must be
        // removed first.
        holder.detailsContainer.removeAllViews();

        if(dc.rows != null){
            for(DisplayConfiguration.Row row : appalto.getDefaultConfigurazioneVisualizzazioneLista().rows){
                // Each configured row becomes a single-line TextView that is ellipsized at the
                // end; highlighted rows are set in bold.
                TextView l = new TextView(context);
                l.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                l.setText(row.getText(lettura));
                l.setTextColor(ContextCompat.getColor(context, R.color.listRowTextH1));
                l.setMaxLines(1);
                l.setEllipsize(TextUtils.TruncateAt.END);
                if(row.highlight == true){
                    l.setTypeface(l.getTypeface(), Typeface.BOLD);
                }

                holder.detailsContainer.addView(l);
            }
        }

        return rowView;
    }

    /**
     * Builds a Calendar from "yyyy-MM-dd" text, subtracting one from the month because Calendar
     * months start at 0; hour, minute and second keep the current time.
     */
    private Calendar getDate(String data) {
        String[] sp = data.split("-");
        int anno = Integer.parseInt(sp[0]);
        int mese = Integer.parseInt(sp[1]);
        int giorno = Integer.parseInt(sp[2]);

        Calendar ca = Calendar.getInstance();
        ca.set(Calendar.YEAR, anno);
        ca.set(Calendar.MONTH, mese - 1);
        ca.set(Calendar.DAY_OF_MONTH, giorno);

        return ca;
    }

    /**
     * Parses dd/MM/yyyy into a Calendar at midnight of that day in the default time zone; text
     * that cannot be parsed prints the stack trace and returns null.
     */
    private Calendar getDateFromPrecedente(String data_lettura_precedente_ente) {
        Calendar ca = Calendar.getInstance();

        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");

        Date d;
        try {
            d = f.parse(data_lettura_precedente_ente);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        ca.setTimeInMillis(d.getTime());
        return ca;
    }

    /**
     * Holds a row's child views once they are found; it is stored as the row tag.
     */
    private class ViewHolder {
        private ImageView thumbnail;
        private ImageView defalchi;
        private TextView titolo;
        private TextView sottotitolo;
        private TextView appuntamento;
        private TextView dataScadenza;
        private TextView avvisoScadenza;
        private TextView accessibilita;
        private TextView periodicita;
        private TextView fornitura;
        private TextView ordineUtente;
        private TextView fasciaOraria;
        private TextView letturaVecchia12Mesi;
        private ViewGroup detailsContainer;
    }
}
