/*
 * Lets the user choose one available item and a quantity to take from it. onCreate loads the items
 * available for the ente id passed in the arguments. The spinner and the quantity field each
 * update shared state and then re-check whether confirm should be enabled. Confirming compares the
 * quantity with the item's remaining stock, then either shows a toast or passes the pair to the
 * listener and closes the dialog.
 */
package it.fenletec.gea5.custom_view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.common.primitives.Ints;

import it.fenletec.gea5.R;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.MagazzinoConsumabili;

import java.util.List;

public class MagazzinoConsumabiliDialog extends DialogFragment {
 /**
  * Parsed quantity; it is 0 when the field is empty or does not hold a valid int.
  */
 private int quantita;
 private MagazzinoConsumabili selectedConsumabile;
 private List<MagazzinoConsumabili> consumabili;
 private MagazzinoConsumabiliListener listener;

 public MagazzinoConsumabiliDialog() {}

 public void setListener(MagazzinoConsumabiliListener listener) {
  this.listener = listener;
 }

 @Override
 public void onCreate(@Nullable Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // Needs an arguments bundle with an int under "ente_id"; the list is loaded once, before the
  // view exists.
  consumabili = CommonsDAO.getAvailableConsumabiliByEnte(getArguments().getInt("ente_id"));
 }

 @Nullable
 @Override
 public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
  View view = inflater.inflate(R.layout.fragment_reading_content_magazzino_consumabili_dialog, container);
  Button confirmButton = view.findViewById(R.id.confirmButton);
  confirmButton.setOnClickListener(v -> onConfirmButtonClicked());
  Spinner spinner = view.findViewById(R.id.articoloSpinner);
  // Raw adapter, so each item is shown through its toString.
  spinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, consumabili));
  spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    selectedConsumabile = consumabili.get(position);
    // Confirm is enabled only with a positive quantity and a selection. The text watcher applies
    // the same test, so the two inputs can be set in either order.
    confirmButton.setEnabled(quantita > 0 && selectedConsumabile != null);
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {
    selectedConsumabile = null;
    confirmButton.setEnabled(false);
   }
  });

  EditText quantitaEditText = view.findViewById(R.id.quantitaEditText);
  quantitaEditText.addTextChangedListener(new TextWatcher() {
   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Examples: "12" gives 12; "" or "abc" gives 0; a value outside int range makes tryParse
    // return null, so 0; "-3" gives -3, which keeps confirm disabled.
    Integer parsed = s.length() > 0 ? Ints.tryParse(s.toString()) : null;
    quantita = parsed != null ? parsed : 0;
    confirmButton.setEnabled(quantita > 0 && selectedConsumabile != null);
   }

   @Override
   public void afterTextChanged(Editable s) {}
  });

  return view;
 }

 private void onConfirmButtonClicked() {
  // For example, quantity 5 against quantita_residua 3 shows the toast and keeps the dialog open,
  // while 3 against 3 goes through.
  if (quantita > selectedConsumabile.quantita_residua) {
   Toast.makeText(getActivity(), String.format("Non puoi scaricare %d unità di questo articolo, quando ne hai a disposizione %d.", quantita, selectedConsumabile.quantita_residua), Toast.LENGTH_SHORT).show();
  } else {
   // The listener is optional; the dialog closes either way once the quantity fits.
   if (listener != null) listener.onResponse(new MagazzinoConsumabiliDialogResponse(selectedConsumabile, quantita));
   dismiss();
  }
 }

 public interface MagazzinoConsumabiliListener {
  void onResponse(MagazzinoConsumabiliDialogResponse response);
 }

 public static class MagazzinoConsumabiliDialogResponse {
  public MagazzinoConsumabili consumabile;
  public int quantita;

  /**
   * Private constructor, so only the dialog builds responses.
   */
  private MagazzinoConsumabiliDialogResponse(MagazzinoConsumabili consumabile, int quantita) {
   this.consumabile = consumabile;
   this.quantita = quantita;
  }
 }
}
