/*
 * Lets the operator check a tag through an external NFC reader app and records the outcome on the
 * current reading. The button launches that app for a read, and its result comes back through
 * onActivityResult under this fragment's own request code. The JSON payload is parsed, and its
 * "detachment_number" value is matched against the supply points stored for the reading's ente and
 * fornitura. The reading's tag_check becomes 1 on a match and -1 otherwise, and the view is
 * recoloured from it. validateData then uses tag_check, the reading's report codes and the
 * config's IsRequired flag to decide whether the section may be left.
 */
package it.fenletec.gea5.activities.reading.content;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewCheckTag;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.services.LogService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReadingTagCheckFragment extends ReadingBaseFragment {
    private static final String ARG_CONFIG = "p_config";
	/**
	 * Identifies the external app's result in onActivityResult; any other request code is passed
	 * to the superclass.
	 */
	private static final int CRYPTO_NFC_REQUEST_CODE = 5102;

    private ImageView tagResultImage;
	private TextView tagTextCheck;

    private ReadingConfigViewCheckTag config;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param letturaIdx Current lettura idx.
     * @return A new instance of fragment ReadingTagCheckFragment.
     */
    public static ReadingTagCheckFragment newInstance(int letturaIdx, ReadingConfigViewCheckTag config) {
        ReadingTagCheckFragment fragment = new ReadingTagCheckFragment();
		fragment.letturaIdx = letturaIdx;

        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaIdx);
        fragment.setArguments(args);

        // The bundle is already attached through setArguments, so this config is still read back
        // from getArguments in onCreateView.
        args.putSerializable(ARG_CONFIG, config);

        return fragment;
    }

    public ReadingTagCheckFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            config = (ReadingConfigViewCheckTag) getArguments().getSerializable(ARG_CONFIG);
        }

		View view = inflater.inflate(R.layout.fragment_reading_tag_check, container, false);

		view.findViewById(R.id.nfc_button).setOnClickListener(v -> {
			// Returns null when the package is not installed, which leads to the toast below.
			Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.idnova.cryptonfc");
			if (intent != null) {
				intent.putExtra("ACTION_TYPE", "ACTION_TYPE_READ");
				// Clears the flags that come with a launch intent, such as the new-task flag,
				// which would stop a result from coming back to the caller.
				intent.setFlags(0);
				getActivity().startActivityForResult(intent, CRYPTO_NFC_REQUEST_CODE);

			} else {
				Toast.makeText(getActivity(), "App CryptoNfc non installata sul terminale.", Toast.LENGTH_SHORT).show();
			}
		});

		tagResultImage = view.findViewById(R.id.tag_result_image);
		tagTextCheck = view.findViewById(R.id.tag_check_text);

		// Restores the look from a tag_check saved earlier; a value of 0 keeps the layout's
		// default look.
		updateMainView(view);

		return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A QR result (5100) belongs to the field that asked for it: this section starts none.
        switch(requestCode) {
			case CRYPTO_NFC_REQUEST_CODE:
				// A cancelled or empty result gives a null status, so nothing is recorded.
				String status = data != null ? data.getStringExtra("STATUS") : null;
				if ("OK".equals(status)) {
					String dataRead = data.getStringExtra("DATA_READ");
					Gson gson = new Gson();
					Map<String, String> response = gson.fromJson(dataRead, new TypeToken<Map<String, String>>(){}.getType());

					// The code read from the tag is passed on as is and may be null if the key is
					// absent.
					String puntoErogazioneId = response.get("detachment_number");
					checkCampoCollegato(puntoErogazioneId);
				}
				// Results for this request code, whatever their status, stop here and never reach
				// the superclass.
				return;

			default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

	@Override
	public boolean validateData() {
        // Only a passed check (1) returns at once; a failed check (-1) or no check (0) goes on to
        // the report codes.
        if (lettura.tag_check > 0) {
            return true;
        }

        // Con una segnalazione di tipo "non trovato" il controllo del tag non è richiesto
        List<String> segnalazioni = Arrays.asList(lettura.segn1, lettura.segn2, lettura.segn3);
        // For example, with tag_check -1 and a segn2 whose Segnalazione has flag_non_trovato 1,
        // validation passes; blank codes are skipped.
        for (String segn : segnalazioni) {
            if (segn == null || segn.trim().isEmpty()) {
                continue;
            }

            Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(segn, lettura.ente_id + "");
            if (segnalazione != null && segnalazione.flag_non_trovato == 1) {
                return true;
            }
        }

        // Blocks the user only when the config marks the check as required; otherwise a failed or
        // missing check still passes.
        if (this.config.IsRequired) {
            UIHelper.showMessage(getActivityFrag(), "Attenzione!", "Il controllo del tag non è stato superato.");
            return false;
        }

        return true;
	}

	private void updateMainView(View mainView) {
		// Only 1 and -1 change the look; no branch resets it for other values.
		if (lettura.tag_check == 1) {
			mainView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.customerDataTableDetailRowBackground));
            tagResultImage.setImageResource(R.drawable.btn_confirm);
		} else if (lettura.tag_check == -1) {
			mainView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.darkRed));
            tagResultImage.setImageResource(R.drawable.icon_clear);
		}
	}

	private void checkCampoCollegato(String newCampoCollegatoCode) {
		// Shows the raw code read from the tag, whether or not it matches.
		this.tagTextCheck.setText(newCampoCollegatoCode);

		ConfigurazioneCensimentoPrese config = PreseDAO.getConfgurazioneByEnteAndFornitura(lettura.ente_id, lettura.fornitura);
		LogService.geaLog(getContext(), "NFC CHECK", "Checking TAG " + newCampoCollegatoCode + " for lettura (id: " + lettura.lettura_id + ")");

		String check = null;
		if (config != null) {
			// A supply point found for this reading and code is the only way the check passes.
			PuntoErogazione puntoErogazione = PreseDAO.getPuntoErogazioneForCampoCollegatoCheck(lettura.lettura_id, config, newCampoCollegatoCode);

			if (puntoErogazione != null) {
				check = "OK";
				lettura.tag_check = 1;
				LogService.geaLog(getContext(), "NFC CHECK", "Check SUCCESS for lettura (id: " + lettura.lettura_id + ")");
			}
		}

		// A missing config and a missing match both end here as a failure.
		if (check == null) {
			check = "FAILED";
			lettura.tag_check = -1;
			LogService.geaLog(getContext(), "NFC CHECK", "Check FAILURE for lettura (id: " + lettura.lettura_id + ")");
		}

        updateMainView(getView());
	}
}
