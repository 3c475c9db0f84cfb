/*
 * Builds a pick-one dialog from the devices the shared heart-rate device manager has found,
 * showing each device's name looked up by its address. The tapped row's position goes to one
 * registered listener, and Cancel just closes the dialog.
 */
package com.cynerix.heartrate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cynerix.goup.manager.DeviceManagerByHrm;

import java.util.ArrayList;
import java.util.List;

public class DeviceListDialogFragment extends DialogFragment {
	public DeviceListDialogFragmentListener listener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		List<String> devices = new ArrayList<String>();
		List<BluetoothDevice> theDevices = DeviceManagerByHrm.getInstance().getDeviceList();
		for (BluetoothDevice device : theDevices) {
			String address = device.getAddress();
			// A device without an address gets no row.
			if (address != null) {
				String deviceName = DeviceManagerByHrm.getInstance().deviceNameValues.get(address);
				devices.add(deviceName);
			}
		}
		
		CharSequence[] cs = devices.toArray(new CharSequence[devices.size()]);
		builder.setTitle(R.string.c2_choose_your_device)
				.setItems(cs, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					// which is the zero-based position of the tapped row. With no listener set,
					// the tap only closes the dialog.
					listener.onDeviceSelected(which);
				}
			}
		});
		
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	/**
	 * Only one listener is kept, so a later call replaces the earlier one.
	 */
	public void addListener(DeviceListDialogFragmentListener listener) {
		this.listener = listener;
	}
	
	public interface DeviceListDialogFragmentListener {
		public void onDeviceSelected(int which);
	}
	
}
