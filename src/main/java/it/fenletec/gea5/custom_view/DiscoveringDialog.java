/*
 * Lets the user pick a radio device over Bluetooth through the WalkBy SDK. When the view is
 * created, it registers for discovery callbacks, starts scanning and fills the list with paired
 * devices whose name contains the substring chosen by the build's radio model. Matching devices
 * found during the scan are added as they arrive. Tapping a paired device, or a pairing that
 * completes, stores the device and dismisses the dialog. Dismissal stops scanning, unregisters the
 * callback and hands the stored device, possibly null, to the listener.
 */
package it.fenletec.gea5.custom_view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothDiscoveringCallBack;

import java.util.ArrayList;
import java.util.List;

public class DiscoveringDialog extends DialogFragment implements WalkByBluetoothDiscoveringCallBack, AdapterView.OnItemClickListener {
 //Widgets
 private ListView tasksListView;
 private BluetoothDeviceAdapter adapter;
 private DeviceListener deviceListener;
 /**
  * This is the device handed to the listener on dismiss; it stays null if the confirm button
  * closes the dialog before any device is chosen.
  */
 private BluetoothDevice pairedDevice;

 public void setOnResultListener(DeviceListener deviceListener){
  this.deviceListener = deviceListener;
 }

 @Nullable
 @Override
 public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
  // Not cancelable, so back presses and outside taps do not close it. Only the confirm button, a
  // tap on a paired device or a finished pairing dismiss it.
  this.setCancelable(false);
  View rootView = inflater.inflate(R.layout.discovering_dialog, container);
  rootView.findViewById(R.id.confitmButton).setOnClickListener(view -> {
   this.dismiss();
  });
  tasksListView = rootView.findViewById(R.id.tasksListView);

  return rootView;
 }

 @Override
 public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
  super.onViewCreated(view, savedInstanceState);
  // The callback is registered before scanning starts, so events from this scan reach the dialog.
  WalkBySdk.Bluetooth().registerDiscoveringCallBack(this);
  WalkBySdk.Bluetooth().startScanning();
  //check if any devices are already paired
  List<BluetoothDevice> btDevices = new ArrayList<>();
  for(BluetoothDevice bt: WalkBySdk.Bluetooth().getPairedDevices()){
   String name = null;
   // Each radio model has its own name substring. For MADDALENA, a stored maddalenaRadio of 0
   // selects "Arrow" and any other value selects "UniCo". A model with no case leaves name null,
   // and no paired device is listed.
   switch (BuildConfig.radioModel){
    case MBWBLUE: name = "MBWBLUE";
     break;
    case MADDALENA_UNICO: name = "UniCo";
     break;
    case MADDALENA_ARROW_COLLECT: name = "Arrow";
     break;
    case MADDALENA: name = AppContext.UserSettings.maddalenaRadio==0?"Arrow":"UniCo";
     break;
   }
   // Matching is case-sensitive: with "UniCo", a device named "UniCo-07" is listed but "unico-07"
   // is not.
   if(name != null && bt.getName() != null && bt.getName().contains(name))
   {
    btDevices.add(bt);
   }
  }
  tasksListView.setOnItemClickListener(this);
  adapter = new BluetoothDeviceAdapter(getContext(), R.layout.bluetooth_list_item, btDevices);
  tasksListView.setAdapter(adapter);
 }

 @Override
 public void onDismiss(DialogInterface dialog) {
  super.onDismiss(dialog);
  WalkBySdk.Bluetooth().stopScanning();
  WalkBySdk.Bluetooth().unregisterDiscoveringCallback();
  // Runs on every dismissal, including the confirm button with nothing chosen, so the listener
  // must handle a null device.
  if(deviceListener!=null)
  deviceListener.onPositiveResult(pairedDevice);
 }

 @Override
 public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
  BluetoothDevice device = adapter.getItem(position);
  // A device that is already paired is taken at once; otherwise pairing is requested, and
  // onDevicePaired completes the selection.
  if(WalkBySdk.Bluetooth().getPairedDevices().contains(device))
  {
   pairedDevice = device;
   this.dismiss();
  }
  else{
   WalkBySdk.Bluetooth().pairDevice(adapter.getItem(position));
  }
 }

 @Override
 public void onDiscoveryStarted() {
  UtilityHelper.LogStep(getContext(), "GEA_STEP", "STEP_DISCOVERING_STARTED");
 }

 @Override
 public void onDiscoveryFinished() {
  UtilityHelper.LogStep(getContext(), "GEA_STEP", "STEP_DISCOVERING_FINISHED");
 }

 @Override
 public void onDeviceFound(BluetoothDevice bluetoothDevice) {
  // Unnamed devices are skipped here and in the paired-device filter, so every list entry has a
  // name.
  if(bluetoothDevice.getName()!=null)
   switch (BuildConfig.radioModel){
    case MBWBLUE:
    if(bluetoothDevice.getName().contains("MBWBLUE")){
     // Removing before adding keeps one entry per device when it is reported again, and moves that
     // entry to the end of the list.
     adapter.remove(bluetoothDevice);
     adapter.add(bluetoothDevice);
    }
    break;
    case MADDALENA_UNICO:
     if(bluetoothDevice.getName().contains("UniCo")) {
      adapter.remove(bluetoothDevice);
      adapter.add(bluetoothDevice);
     }
     break;
    case MADDALENA_ARROW_COLLECT:
     if(bluetoothDevice.getName().contains("Arrow")) {
      adapter.remove(bluetoothDevice);
      adapter.add(bluetoothDevice);
     }
     break;
    case MADDALENA:
     // Same rule as the paired-device filter: 0 looks for "Arrow", anything else for "UniCo".
     if(AppContext.UserSettings.maddalenaRadio==0) {
      if (bluetoothDevice.getName().contains("Arrow")) {
       adapter.remove(bluetoothDevice);
       adapter.add(bluetoothDevice);
      }
     }
     else {
      if (bluetoothDevice.getName().contains("UniCo")) {
       adapter.remove(bluetoothDevice);
       adapter.add(bluetoothDevice);
      }
     }
     break;
   }
 }

 @Override
 public void onDevicePaired(BluetoothDevice bluetoothDevice) {
  pairedDevice = bluetoothDevice;
  this.dismiss();
 }

 @Override
 public void onDeviceUnpaired(BluetoothDevice bluetoothDevice) {

 }

 private static class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDevice> {

  public BluetoothDeviceAdapter(@NonNull Context context, int resource, @NonNull List<BluetoothDevice> objects) {
   super(context, resource, objects);
  }

  @NonNull
  @Override
  public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
   //Reuse old view if available
   ViewHolder viewHolder;
   // A new row inflates the layout and caches its label in a holder; a recycled row reuses the
   // holder stored in its tag.
   if (convertView == null) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    convertView = inflater.inflate(R.layout.bluetooth_list_item, parent, false);
    viewHolder = new ViewHolder();
    viewHolder.labelTextView = convertView.findViewById(R.id.labelTextView);
    convertView.setTag(viewHolder);
   } else {
    viewHolder = (ViewHolder) convertView.getTag();
   }

   //Data binding
   BluetoothDevice device = getItem(position);
   // The row text is the name with the address in parentheses directly after it, with no space
   // between.
   viewHolder.labelTextView.setText(device.getName() + "(" + device.getAddress() + ")");

   return convertView;
  }

  private static class ViewHolder{
   private TextView labelTextView;
  }
 }

 public interface DeviceListener {

  void onPositiveResult(BluetoothDevice device);
 }
}
