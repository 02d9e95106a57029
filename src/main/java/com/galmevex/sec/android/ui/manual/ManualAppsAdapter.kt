/*
 * Shows each string pair as one row, with the first value in the upper text view and the second in
 * the lower one. Tapping a row passes both values of that pair to the dispatch callback, so the
 * owner decides what a selection does.
 */
package com.galmevex.sec.android.ui.manual

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galmevex.sec.android.R

class ManualAppsAdapter(
    private val models: List<Pair<String, String>>,
    private val dispatch: (String, String) -> Unit
) : RecyclerView.Adapter<ManualAppsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val appIdTextView: TextView = itemView.findViewById(R.id.modelId)
        val serviceIdTextView: TextView = itemView.findViewById(R.id.modelDesc)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.model_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.appIdTextView.text = models[position].first
        holder.serviceIdTextView.text = models[position].second
        // The listener reads the pair at the position given during bind, so the callback receives
        // the same values the row displays.
        holder.itemView.setOnClickListener {
            dispatch(models[position].first, models[position].second)
        }
    }

    override fun getItemCount() = models.size
}
