/*
 * Binds a fixed list of DeviceModel entries into RecyclerView rows, each showing a title, a
 * subtitle and an image, and reports a tapped row's model through the setActiveDevice callback.
 * onCreateViewHolder inflates a row, and the ViewHolder looks up its three views once.
 * onBindViewHolder then fills those views from the model's description when it is Result.Ok, or
 * with an error title, an error message and a fallback icon for any other Result.
 */
package com.galmevex.sec.android.ui.devices

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galmevex.sec.android.R
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.helpers.graphics.BitmapHelper
import com.galmevex.sec.android.helpers.prettyFid
import com.galmevex.sec.android.model.DeviceModel
import com.galmevex.sec.local.models.DeviceDescription

class DeviceAdapter(
    private val models: List<DeviceModel>,
    private val setActiveDevice: (DeviceModel) -> Unit
) : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {
    /**
     * Holds the row's three child views, found once when the holder is created, so each bind can
     * reuse them without searching the layout again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deviceTitle: TextView = itemView.findViewById(R.id.deviceTitle)
        val deviceSubTitle: TextView = itemView.findViewById(R.id.deviceSubTitle)
        val deviceImageView: ImageView = itemView.findViewById(R.id.deviceImageView)
    }

    /**
     * The parent is passed so the row gets its layout params, but attachToRoot is false because
     * RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate the custom layout
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.device_list_item_layout, parent, false)

        // Return a new holder instance
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // If position equals the list size, the holder is left as it is and no click listener is
        // set.
        if (position == models.size) return // no model to bind at this position
        val model = models[position]

        // Set item views based on the data model
        if (model.description is Result.Ok<DeviceDescription>) {
            // The is-check above smart-casts description, so value can be read here without a
            // cast.
            val description = model.description.value

            holder.deviceTitle.text = description.name.toString()
            // When cin is null the subtitle is emptied, so a recycled cell shows no other
            // device's identifier.
            holder.deviceSubTitle.text = description.cin?.prettyFid()

            // Loads the description's image URL into the row, and shows image_error if the load
            // fails.
            BitmapHelper.newInstance(holder.deviceImageView.context)
                .error(R.drawable.image_error)
                .load(description.imageUrl)
                .into(holder.deviceImageView)

        } else {
            // Reached for any Result other than Ok.
            BitmapHelper.newInstance(holder.deviceImageView.context)
                .load(R.drawable.ic_device_icon_fallback)
                .into(holder.deviceImageView)

            holder.deviceTitle.text =
                holder.deviceTitle.context.getString(R.string.error)
            holder.deviceSubTitle.text = "Error getting device information"
        }

        // Set on every bind, so a recycled row always reports the model it shows now and not the
        // one it showed before.
        holder.itemView.setOnClickListener { setActiveDevice(model) }
    }

    override fun getItemCount(): Int = models.size
}
