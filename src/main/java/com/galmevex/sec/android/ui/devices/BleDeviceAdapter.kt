/*
 * Lists discovered Bluetooth LE devices, with each row showing the device name and address.
 * Tapping a row asks the application's devices manager to stop discovery and then to connect to
 * that device. If the manager is null, the tap does nothing.
 */
package com.galmevex.sec.android.ui.devices

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galmevex.sec.android.GalmevexApplication
import com.galmevex.sec.android.R

/**
 * The adapter only reads the list it is given, so the item count always tracks models.size.
 */
class BleDeviceAdapter(private val models: List<BluetoothDevice>) : RecyclerView.Adapter<BleDeviceAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: BleDeviceAdapter.ViewHolder, position: Int) {
        val model = models[position]
        holder.titleTextView.text = model.name
        holder.subTitleTextView.text = model.address
        holder.itemView.setOnClickListener {
            GalmevexApplication.devicesManager?.stopBleDiscovery()
            GalmevexApplication.devicesManager?.connectBleDevice(model)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BleDeviceAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.ble_device_item_layout, parent, false)
        return ViewHolder(
                itemView = view)
    }

    override fun getItemCount(): Int {
        return models.size
    }

    /**
     * Looks up both text views once per inflated row, so each rebinding reuses them instead of
     * searching again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.title)
        val subTitleTextView: TextView = itemView.findViewById(R.id.subTitle)
    }
}
