/*
 * Edits user settings: initView copies current values from AppContext into checkboxes and
 * spinners, and the save button writes the widget states back, persists them with
 * UserSettings.save and closes the screen. The printer spinner is built from paired Bluetooth
 * devices and rebuilt when the user accepts the request to turn Bluetooth on. In MADDALENA radio
 * builds, a changed frequency choice first asks for confirmation and, if accepted, restarts the
 * app through a scheduled relaunch of MainMenuActivity.
 */
package it.fenletec.gea5.activities.usersettings;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.activities.reading.printer.BluetoothDeviceListFragment;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.wmbus.config.RadioModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UserSettingsActivity extends BaseActivity {
	private int apiAndroidVersion;
	/**
	 * Frequency position when the screen opened; the save handler compares it with the current
	 * spinner position to decide whether to show the restart dialog.
	 */
	private int startValueMaddalenaRadio;
	/**
	 * Request code checked in onActivityResult to recognise the Bluetooth enable request.
	 */
	private int REQUEST_ENABLE_BT = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_settings);
		initView();
		LogHelper.logActivityNavigation(UserSettingsActivity.class);
	}

	private void initView() {
		try{
			//Check Preview Auto Close
			Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
			CheckBox autoClosePreviewCheckbox = (CheckBox) findViewById(R.id.userSettingAutoClosePreviewCheckBox);
			autoClosePreviewCheckbox.setChecked(AppContext.UserSettings.cameraAutoClosePreview);

			//Search Mode
			Spinner spinnerSearchMode = (Spinner) findViewById(R.id.userSettingSearchModeSpinner);
			ArrayAdapter<String> spinnerSearchModeArrayAdapter = new ArrayAdapter<String>(this, R.layout.usersettings_spinner_item, getResources().getStringArray(R.array.search_modes));
			spinnerSearchModeArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			spinnerSearchMode.setAdapter(spinnerSearchModeArrayAdapter);
			// Stored settings are spinner positions, so each saved value is an index into the
			// matching string array.
			spinnerSearchMode.setSelection(AppContext.UserSettings.matricolaSearchMode);

			//Volume Mode
			Spinner spinnerVolumeMode = (Spinner) findViewById(R.id.userSettingVolumeModeSpinner);
			ArrayAdapter<String> spinnerVolumeModeArrayAdapter = new ArrayAdapter<String>(this, R.layout.usersettings_spinner_item, getResources().getStringArray(R.array.volume_modes));
			spinnerVolumeModeArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			spinnerVolumeMode.setAdapter(spinnerVolumeModeArrayAdapter);
			spinnerVolumeMode.setSelection(AppContext.UserSettings.volumeSettings.volumeMode);

			//Printer
			preparePinterConfig();

			// The printer list is filled just above and rebuilt in onActivityResult when Bluetooth
			// comes on.
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				// Bluetooth is not enabled
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The result arrives in onActivityResult, which refills the printer spinner only
				// if the user turned Bluetooth on.
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}

			mButtonAddPrinter = (Button) findViewById(R.id.settings_button_add_printer);
			mButtonAddPrinter.setOnClickListener(mClickListener);

			//Lettura Sound
			CheckBox letturaSoundCheckBox = (CheckBox) findViewById(R.id.checkBoxLetturaSound);
			letturaSoundCheckBox.setChecked(AppContext.VolumeSettings.letturaSound);

			CheckBox disconnectedBluetoothSoundCheckBox = (CheckBox) findViewById(R.id.checkBoxBtDisconnectedSound);
			disconnectedBluetoothSoundCheckBox.setChecked(AppContext.VolumeSettings.disconnectedBluetoothSound);

			//Maddalena frequency
			Spinner spinnerMaddalenaFrequency = (Spinner) findViewById(R.id.maddalenaSpinner);
			ArrayAdapter<String> spinnerMaddalenaFrequencyArrayAdapter = new ArrayAdapter<String>(this, R.layout.usersettings_spinner_item, getResources().getStringArray(R.array.maddalena_modes));
			spinnerMaddalenaFrequencyArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			spinnerMaddalenaFrequency.setAdapter(spinnerMaddalenaFrequencyArrayAdapter);
			spinnerMaddalenaFrequency.setSelection(AppContext.UserSettings.maddalenaRadio);

			startValueMaddalenaRadio = AppContext.UserSettings.maddalenaRadio;

			// Removing the children hides the frequency section; the save handler ignores this
			// spinner for other radio models, so the leftover spinner reference is never read.
			if(BuildConfig.radioModel != RadioModel.MADDALENA) {
				LinearLayout linearLayout = (LinearLayout) findViewById(R.id.maddalenaLinearLayout);
				linearLayout.removeAllViews();
			}
		}
		catch(Exception ex){
			logException(ex, UIHelper.MessageTypes.Alert);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code or a refusal leaves the spinner as filled in initView.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK)
			preparePinterConfig();
	}

	/**
	 * Builds the printer choices from bonded device names and preselects the stored deviceName;
	 * devices with null or empty names are skipped.
	 */
	private void preparePinterConfig(){
		Set<BluetoothDevice> pairedDevices = getBondedDevices();
		List<String> list = new ArrayList<String>();
		int deviceNameIndex = 0;

		// The blank first entry stands for no printer and is position 0, which is also the
		// selection when no device name matches.
		list.add("");
		if(pairedDevices != null){
			for(BluetoothDevice bt : pairedDevices) {
				if(!JavaHelper.isNullOrEmpty(bt.getName())) {
					list.add(bt.getName());
					// Example: bonded devices "A" and "B" with stored name "B" give the list ["",
					// "A", "B"] and index 2; with duplicate names the last match wins.
					if (AppContext.UserSettings.deviceName.equals(bt.getName())) {
						deviceNameIndex = list.size() - 1;
					}
				}
			}
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				this,
				android.R.layout.simple_spinner_item,
				list
		);

		// Drop down layout style
		dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		// attaching data adapter to spinner
		Spinner spinner = (Spinner) findViewById(R.id.userSettingCombo);

		spinner.setAdapter(dataAdapter);

		// With only the blank entry there is nothing to preselect, so the spinner keeps its
		// default position.
		if (list.size() > 1) {
			((Spinner) findViewById(R.id.userSettingCombo)).setSelection(deviceNameIndex);
		}
	}

	public void userSettingBtnCancelClick(View v)
	{
		this.finish();
	}

	public void userSettingBtnSaveClick(View v){
		try
		{
			AppContext.UserSettings.cameraAutoClosePreview =
					((CheckBox) findViewById(R.id.userSettingAutoClosePreviewCheckBox)).isChecked();
			// Saves the displayed name, so choosing the blank entry stores an empty string.
			AppContext.UserSettings.deviceName =
					((Spinner) findViewById(R.id.userSettingCombo)).getSelectedItem().toString();
			AppContext.UserSettings.matricolaSearchMode =
					((Spinner) findViewById(R.id.userSettingSearchModeSpinner)).getSelectedItemPosition();
			AppContext.UserSettings.volumeSettings.volumeMode =
					((Spinner) findViewById(R.id.userSettingVolumeModeSpinner)).getSelectedItemPosition();

			AppContext.UserSettings.volumeSettings.letturaSound =
					((CheckBox) findViewById(R.id.checkBoxLetturaSound)).isChecked();
			AppContext.UserSettings.volumeSettings.disconnectedBluetoothSound =
					((CheckBox) findViewById(R.id.checkBoxBtDisconnectedSound)).isChecked();

			if(BuildConfig.radioModel == RadioModel.MADDALENA){
				// Only a changed frequency needs the dialog; an unchanged one saves and closes
				// directly.
				if(startValueMaddalenaRadio != ((Spinner) findViewById(R.id.maddalenaSpinner)).getSelectedItemPosition()){
					new AlertDialog.Builder(this)
							.setTitle(R.string.maddalena_title_alert)
							.setMessage(R.string.maddalena_descritpion_alert)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(R.string.maddalena_yes_alert, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// The new frequency is written only on confirmation; the other
									// settings were assigned above in every path.
									AppContext.UserSettings.maddalenaRadio =
											((Spinner) findViewById(R.id.maddalenaSpinner)).getSelectedItemPosition();
									save();
									restart();
								}
							})
							.setNegativeButton(R.string.maddalena_no_alert, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Declining saves everything except the frequency, which keeps
									// its previous value.
									save();
									finish();
								}
							}).show();
				}
				else {
					save();
					finish();
				}
			}
			else{
				save();
				finish();
			}
		}
		catch(Exception ex){
			logException(ex, UIHelper.MessageTypes.Alert);
		}
	}

	/**
	 * Schedules MainMenuActivity to open about 100 ms later through AlarmManager, then ends the
	 * process so the app starts fresh with the new frequency.
	 */
	private void restart() {
		Intent mStartActivity = new Intent(this, MainMenuActivity.class);
		int mPendingIntentId = 123456;
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, and
		// FLAG_IMMUTABLE is required for PendingIntent on newer Android versions.
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
		// Must come after the alarm is set; the relaunch depends on the alarm, since nothing after
		// this line runs.
		System.exit(0);
	}

	private void save(){
		AppContext.UserSettings.save(this);
	}

	@Nullable
	private Set<BluetoothDevice> getBondedDevices() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = null;

		if(bluetoothAdapter != null) {
			pairedDevices = bluetoothAdapter.getBondedDevices();
		}

		return pairedDevices;
	}

	private Button mButtonAddPrinter;
	/**
	 * Shows the device list fragment in R.id.frame and adds the transaction to the back stack, so
	 * Back removes the fragment instead of closing the settings screen.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			BluetoothDeviceListFragment fragment = BluetoothDeviceListFragment.newInstance();

			getSupportFragmentManager().beginTransaction()
					.add(R.id.frame, fragment, "list")
					.addToBackStack(null)
					.commitAllowingStateLoss();
		}
	};
}
