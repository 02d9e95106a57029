/*
 * Fills one row of the installed-apps list per installed app ID, looking up that app's model and
 * drawing its name, organisation, logo and optional primary-service button from the shared store
 * state. Taps dispatch store actions that select the app, then navigate or start a delivery. When
 * the model carries extra info, the standard app content is hidden and one inflated view per info
 * item takes its place. In dev mode, app and service IDs are shown in front of visible text.
 */
package com.galmevex.sec.android.ui.apps

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.NavigateTo
import com.galmevex.sec.android.actions.SetApp
import com.galmevex.sec.android.actions.SetSelectedService
import com.galmevex.sec.android.actions.StartDelivery
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.helpers.paymentTokenAppIds
import com.galmevex.sec.android.helpers.getServicesForApp
import com.galmevex.sec.android.helpers.graphics.BitmapHelper
import com.galmevex.sec.android.helpers.toPx
import com.galmevex.sec.android.model.AppModel
import com.galmevex.sec.android.state.NavigationStep
import com.galmevex.sec.android.store
import com.galmevex.sec.core.models.AppDescription
import ru.noties.markwon.Markwon

class AppListAdapter(
        private val installedApps: List<String>,
        private val appDescriptions: List<AppModel>) : RecyclerView.Adapter<AppListAdapter.ViewHolder>() {


    /**
     * Rows are keyed by position in installedApps. The model is matched ignoring case, so "App.X"
     * binds the model for "app.x", and the row is only bound when a match exists.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val installedAppId = installedApps[position]
        appDescriptions.find { it.appId.equals(installedAppId, true) }?.let { appModel ->
            val state = store.state
            val isDevMode = state.settingsState.devModeDebugData
            // In dev mode the subtitle becomes e.g. "(app.x) Org name"; otherwise the prefix is
            // empty.
            val appIdPrefix = if (isDevMode) "(${appModel.appId}) " else ""
            // A recycled holder may still show another app's service button; only an app with a
            // primary service shows it again below.
            holder.primaryServiceButton.visibility = View.GONE

            (appModel.description as? Result.Ok<AppDescription>)?.let { appDescription ->

                holder.titleTextView.text = appDescription.value.name.toString()
                holder.subtitleTextView.text = "$appIdPrefix${appDescription.value.organization.name}"
                // SetApp is dispatched before NavigateTo, so the selected-app screen is reached
                // after the app has been set.
                holder.itemSelector.setOnClickListener {
                    store.dispatch(SetApp(installedAppId))
                    store.dispatch(NavigateTo(NavigationStep.SelectedApp))
                }

                val url = Uri.parse(appDescription.value.logo.toString())

                BitmapHelper.newInstance(holder.itemView.context)
                        .error(R.drawable.image_error)
                        .load(url)
                        .into(holder.iconImageView)

                // Only the first service returned for the app (queried with true) becomes the
                // row's button; with none, the button stays hidden from the reset above.
                val primaryPersonalisationService = getServicesForApp(appModel, true).firstOrNull()

                primaryPersonalisationService?.let { primaryService ->
                    holder.primaryServiceButton.visibility = View.VISIBLE
                    val serviceTitle = if (isDevMode) {
                        "(${primaryService.serviceId}) ${primaryService.description.title}"
                    } else {
                        primaryService.description.title.toString()
                    }
                    holder.primaryServiceButton.text = serviceTitle
                    // store.state is read when the button is clicked, after the app and service
                    // have been dispatched, rather than when the row was bound.
                    holder.primaryServiceButton.setOnClickListener {
                        store.dispatch(SetApp(installedAppId))
                        store.dispatch(SetSelectedService(primaryService.serviceId))
                        store.dispatch(StartDelivery.from(primaryService.appId, primaryService.serviceId, store.state))
                    }
                }
            }


            val extraInfo = appModel.extraInfo

            // Extra info replaces the normal app content. Null and empty lists both fall to the
            // else branch, which restores it.
            if (!extraInfo.isNullOrEmpty()) {
                holder.appContent.visibility = View.GONE
                holder.extraContent.visibility = View.VISIBLE
                // A recycled holder still carries the item views added for an earlier row, so they
                // are cleared before new ones are added.
                holder.extraContent.removeAllViews()
                extraInfo.forEach { item ->
                    val itemView = LayoutInflater.from(holder.extraContent.context).inflate(R.layout.instance_element_item_view, null)

                    if (item.description != null) {
                        itemView.findViewById<TextView>(R.id.instanceElementDescription).visibility = View.VISIBLE
                        // In dev mode the markdown is prefixed with the first service model's app
                        // ID and a line break.
                        Markwon.setMarkdown(itemView.findViewById<TextView>(R.id.instanceElementDescription), if (isDevMode) "(${appModel.serviceModels.firstOrNull()?.appId})<br>${item.description}" else item.description.toString())
                        // Clears any movement method on the description view after the markdown is
                        // set.
                        itemView.findViewById<TextView>(R.id.instanceElementDescription).movementMethod = null
                    } else {
                        itemView.findViewById<TextView>(R.id.instanceElementDescription).visibility = View.GONE
                    }

                    if (!item.image.isNullOrEmpty()) {
                        val isPaymentApp = paymentTokenAppIds.contains(appModel.appId)
                        itemView.findViewById<ImageView>(R.id.instanceElementImage).visibility = View.VISIBLE
                        val url = Uri.parse(item.image)
                        val requestOptions = if (isPaymentApp) {
                            //payment token images get rounded corners
                            RequestOptions().transform(RoundedCorners(8.toPx()))
                        } else {
                            RequestOptions()
                        }

                        val glide = BitmapHelper.newInstance(holder.extraContent.context)
                        glide.load(url).apply(requestOptions).into(itemView.findViewById<ImageView>(R.id.instanceElementImage))
                    } else {
                        itemView.findViewById<ImageView>(R.id.instanceElementImage).visibility = View.GONE
                    }

                    holder.extraContent.addView(itemView)
                }
            } else {
                holder.appContent.visibility = View.VISIBLE
                holder.extraContent.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.apps_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return installedApps.size
    }

    /**
     * Looks up each child view once, when the holder is created, so binding reuses these
     * references.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.application_title)
        val subtitleTextView: TextView = itemView.findViewById(R.id.application_subtitle)
        val iconImageView: ImageView = itemView.findViewById(R.id.application_icon)
        val appContent: Group = itemView.findViewById(R.id.appContent)
        val extraContent: LinearLayout = itemView.findViewById(R.id.extraContent)
        val itemSelector: View = itemView.findViewById(R.id.itemSelector)
        val primaryServiceButton: Button = itemView.findViewById(R.id.primaryServiceButton)
    }
}
