/*
 * Tells DiffUtil how two device lists differ: rows match by cin ignoring case, and they are
 * unchanged when their DeviceModel values are equal.
 */
package com.galmevex.sec.android.ui.devices

import androidx.recyclerview.widget.DiffUtil

import com.galmevex.sec.android.model.DeviceModel

/**
 * Takes the new list first, then the old one.
 */
class DiffCallback(
    private val newDevices: List<DeviceModel>,
    private val oldDevices: List<DeviceModel>
) : DiffUtil.Callback() {
    override fun getOldListSize() = oldDevices.size

    override fun getNewListSize() = newDevices.size

    /**
     * Two null cins, including those from out-of-range positions, count as the same item.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        newDevices.getOrNull(newItemPosition)?.cin
            .equals(oldDevices.getOrNull(oldItemPosition)?.cin, ignoreCase = true)

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        newDevices.getOrNull(newItemPosition) == oldDevices.getOrNull(oldItemPosition)
}
