/*
 * Keeps discovered Bluetooth devices for a list where one device can be chosen. add skips any
 * device whose address is already listed. Tapping a row moves the selection and redraws the list,
 * and getSelectedMac and getSelectedName read the chosen device. The selected index and each
 * BleData flag are updated together, and clear resets both.
 */
package com.valrovan.damingecg.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;

import java.util.ArrayList;
import java.util.List;

public class BleDeviceAdapter extends BaseAdapter{
	
	Context mContext;
	List<BleData> list = new ArrayList<BleData>();
	/**
	 * Index into list of the chosen device, or -1 when nothing is chosen.
	 */
	public int selected = -1;
	
	public BleDeviceAdapter(Context context){
		mContext = context;
	}
	
	public void clear(){
		list.clear();
		selected = -1;
	}
	
	/**
	 * A linear scan by hardware address keeps repeated scan results from adding duplicate rows.
	 */
	public void add(BluetoothDevice device){
		for(BleData data : list){
			if(data.getDevice().getAddress().equals(device.getAddress()))
				return;
		}
		list.add(new BleData(device, false));
	}
	
	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}
	
	public String getSelectedMac(){
		if(selected != -1)
			return list.get(selected).getDevice().getAddress();
		else
			return null;
	}
		
	public String getSelectedName(){
		if(selected != -1)
			return list.get(selected).getDevice().getName();
		else
			return null;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call, and convertView is not reused.
		View v = LayoutInflater.from(mContext).inflate(R.layout.ble_listitem_device, null);
		LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.item_device_linear);
		TextView deviceAddress = (TextView) v.findViewById(R.id.device_address);
		TextView deviceName = (TextView) v.findViewById(R.id.device_name);
		
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The old flag is cleared before the new one is set, so at most one row is marked
				// through taps. Any exception here is swallowed.
				try{
					if(selected != -1)
						list.get(selected).setSelected(false);
					selected = position;
					list.get(position).setSelected(true);
					// Invalidating the list makes every visible row redraw with its new border
					// drawable.
					notifyDataSetInvalidated();
				}catch(Exception e){
				}
			}
		});
		
		// The green colour is replaced right away by one of the two border drawables below.
		linearLayout.setBackgroundColor(Color.GREEN);
		
		if(list.get(position).isSelected())
			linearLayout.setBackgroundResource(R.drawable.red_border);
		else
			linearLayout.setBackgroundResource(R.drawable.no_border);

		BluetoothDevice device = list.get(position).getDevice();
		  final String name = device.getName();

		  // A null or empty name falls back to the unknown-device string, and in that case colour
		  // and gravity are left at their layout values.
		  if (name != null && name.length() > 0) {
			  deviceName.setTextColor(Color.BLACK);
			  deviceName.setText(name);
			  deviceName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		  } else {
			  deviceName.setText(R.string.unknown_device);
		  }
		  deviceAddress.setText(device.getAddress());

		  return v;
	}
	
	class BleData{
		
		private BluetoothDevice device;
		private boolean selected;
		
		public BleData(BluetoothDevice device, boolean isselected){
			this.device = device;
			this.selected = isselected;
		}
		
		public BluetoothDevice getDevice() {
			return device;
		}

		public void setDevice(BluetoothDevice device) {
			this.device = device;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean isselected) {
			this.selected = isselected;
		}
		
	}
	
	/**
	 * 自动连接设备使用
	 */
	public boolean Contains(String mac){
		// Matches on the device name containing the given text, not on the address, and selects
		// the first match. It sets that device's flag without clearing the flag of any earlier
		// selection.
		BluetoothDevice device;
		
		for(int i = 0; i < getCount(); i++){
			device = list.get(i).getDevice();
			
			if(device.getName() != null && device.getName().contains(mac)){
				Log.e("BindDevice...", device.getName() + " | " + mac);
				list.get(i).setSelected(true);
				selected = i;
				return true;
			}
		}
		return false;
	}
	
}
