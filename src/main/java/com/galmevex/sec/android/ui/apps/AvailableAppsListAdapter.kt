/*
 * Binds one row per available app id into a RecyclerView, pairing each id with its AppModel to
 * show name, organization and logo. Each row's controls dispatch actions to the global store: the
 * about area and the info menu select the app and open its page, while the connect button selects
 * a service and starts delivery. A row's content depends on whether the model's description has
 * loaded, is still loading or failed.
 */
package com.galmevex.sec.android.ui.apps

import android.net.Uri
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.NavigateTo
import com.galmevex.sec.android.actions.SetApp
import com.galmevex.sec.android.actions.SetSelectedService
import com.galmevex.sec.android.actions.StartDelivery
import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.helpers.getServicesForApp
import com.galmevex.sec.android.helpers.graphics.BitmapHelper
import com.galmevex.sec.android.helpers.graphics.GlideApp
import com.galmevex.sec.android.model.AppModel
import com.galmevex.sec.android.state.NavigationStep
import com.galmevex.sec.android.store

/**
 * availableApps sets the row count and order; appDescriptions is only searched for a model
 * matching each id, so it may also hold models for apps not listed.
 */
class AvailableAppsListAdapter(
    private val availableApps: List<String>,
    private val appDescriptions: List<AppModel>
)
    : RecyclerView.Adapter<AvailableAppsListAdapter.ViewHolder>() {
    /**
     * Looks up the row's child views once per inflated row, so each bind reuses them instead of
     * searching the view tree again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.title)
        val subtitleTextView: TextView = itemView.findViewById(R.id.subtitle)
        val iconImageView: ImageView = itemView.findViewById(R.id.imageView)
        val infoBtn: ImageButton = itemView.findViewById(R.id.infoBtn)
        val connectBtn: Button = itemView.findViewById(R.id.connectBtn)
        val aboutAppBtn: ConstraintLayout = itemView.findViewById(R.id.aboutAppBtn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params resolve against it.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.available_apps_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = availableApps.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = availableApps[position]
        // Ids match ignoring case, so "App.One" pairs with a model whose appId is "app.one", and
        // the first such model wins. When no model matches, the let block is skipped and nothing
        // in the row is set.
        val appModel = appDescriptions.find { it.appId.equals(currentItem, ignoreCase = true) }
        appModel?.let { model ->
            val description = model.description
            // A recycled holder may still show another app's icon, connect button and about
            // listener; only a loaded description sets them again below.
            GlideApp.with(holder.itemView.context).clear(holder.iconImageView)
            holder.connectBtn.visibility = View.GONE
            holder.aboutAppBtn.setOnClickListener(null)
            when (description) {
                is Result.Ok -> {
                    // Read at bind time, so a change to the debug setting shows only when a row is
                    // bound again.
                    val isDevModeOpen = store.state.settingsState.devModeDebugData
                    // In debug mode the subtitle becomes "(app.one) " followed by the organization
                    // name; otherwise it is the name alone.
                    val appIdPrefix = if(isDevModeOpen) "($currentItem) " else ""
                    holder.aboutAppBtn.setOnClickListener {
                        store.dispatch(SetApp(currentItem))
                        store.dispatch(NavigateTo(NavigationStep.SelectedApp))
                    }
                    holder.titleTextView.text = description.value.name.toString()
                    holder.subtitleTextView.text = appIdPrefix + description.value.organization.name

                      // Loads the logo from the URI held in the description; if loading fails,
                      // image_error is shown instead.
                      BitmapHelper.newInstance(holder.itemView.context)
                          .error(R.drawable.image_error)
                          .load(Uri.parse(description.value.logo.toString()))
                          .into(holder.iconImageView)

                      // A null result is treated as no services, which hides the connect button
                      // further down.
                      val services = getServicesForApp(model, false) ?: emptyList()

                      // A recycled holder may have hidden the button for an app without services
                      holder.connectBtn.visibility = View.VISIBLE

                      // Two or more services open a menu to choose from, exactly one connects on a
                      // single tap, and none hides the button.
                      if(services.size > 1){
                          // The popup is built once per bind and anchored to the connect button; a
                          // tap only shows it.
                          val popup = PopupMenu(holder.itemView.context, holder.connectBtn)
                          popup.menuInflater.inflate(R.menu.service_list_menu, popup.menu)

                          services.forEach { service ->
                              val servicesText = if(isDevModeOpen) "(${service.serviceId}) ${service.description.title}" else service.description.title.toString()
                              // Each item's listener captures its own service. store.state is
                              // evaluated after SetApp and SetSelectedService are dispatched, so
                              // StartDelivery.from receives the state they produced.
                              popup.menu.add(servicesText).setOnMenuItemClickListener {
                                  store.dispatch(SetApp(currentItem))
                                  store.dispatch(SetSelectedService(service.serviceId))
                                  store.dispatch(StartDelivery.from(service.appId, service.serviceId, store.state))
                                  true
                              }
                          }
                          holder.connectBtn.setOnClickListener({
                              popup.show()
                          })
                      }
                      else if (services.isNotEmpty()) {
                              val service = services.first()
                              holder.connectBtn.setOnClickListener {
                                  store.dispatch(SetApp(currentItem))
                                  store.dispatch(SetSelectedService(service.serviceId))
                                  store.dispatch(StartDelivery.from(service.appId, service.serviceId, store.state))
                              }
                      } else {
                          holder.connectBtn.visibility = View.GONE
                      }
                }

                is Result.Loading -> {
                    // Loading and Err set only the text; the icon, connect button and about
                    // listener were cleared above.
                    holder.titleTextView.text = currentItem
                    holder.subtitleTextView.setText(R.string.loadingStr)
                }

                is Result.Err -> {
                    holder.titleTextView.text = currentItem
                    // Shows the failure's localized message after "Error:"; a null message yields
                    // "Error:null".
                    holder.subtitleTextView.text = "Error:" + description.error.localizedMessage
                }
            }

            // Set for every matched model whatever its load state, so the info menu still works
            // while loading or after an error.
            holder.infoBtn.setOnClickListener {
                val popup = PopupMenu(holder.itemView.context, holder.infoBtn)
                val inflater: MenuInflater = popup.menuInflater
                inflater.inflate(R.menu.app_list_menu, popup.menu)
                popup.show()

                // Every item of app_list_menu does the same: select this app and open its page.
                // Returning true marks the click as handled.
                popup.setOnMenuItemClickListener {
                    store.dispatch(SetApp(currentItem))
                    store.dispatch(NavigateTo(NavigationStep.SelectedApp))
                    true
                }
            }
        }
    }
}
