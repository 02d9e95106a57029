/*
 * Lets the user enter an app id and a service id by hand, or pick a pair from history, and then
 * starts a delivery through the shared store. Every submit path goes through dispatchDelivery: the
 * Continue button, the keyboard Done action on the service field, and a tap on a history row. That
 * method validates the pair before dispatching a fixed sequence of actions. The fragment observes
 * manualDeliveryState only between onResume and onPause, and each new state rebuilds the history
 * list.
 */
package com.galmevex.sec.android.ui.manual

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.SaveManualDeliveryEntry
import com.galmevex.sec.android.actions.SetApp
import com.galmevex.sec.android.actions.SetSelectedService
import com.galmevex.sec.android.actions.StartDelivery
import com.galmevex.sec.android.actions.StepBack
import com.galmevex.sec.android.helpers.hideKeyboard
import com.galmevex.sec.android.state.ManualDeliveryState
import com.galmevex.sec.android.store

import org.rekotlin.StoreSubscriber

class ManualDeliveryFragment : Fragment(), StoreSubscriber<ManualDeliveryState> {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_manual_delivery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // One watcher serves both fields and re-reads both on every edit, so the button state
        // always reflects the current pair. It checks the raw text, while the submit paths trim
        // first. For example, "abcd " enables the button (length 5), but after trimming "abcd"
        // fails validation and shows the toast.
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                val continueBtn: Button = requireView().findViewById(R.id.continueBtn)
                val appIdInput: EditText = requireView().findViewById<EditText>(R.id.appIdEditText)
                val appId: String = appIdInput.text.toString()
                val serviceIdTextView = requireView().findViewById<EditText>(R.id.serviceIdEditText)
                val serviceId: String = serviceIdTextView.text.toString()

                continueBtn.isEnabled = validateInput(appId, serviceId)
            }
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            store.dispatch(StepBack())
        }

        requireView().findViewById<EditText>(R.id.appIdEditText).addTextChangedListener(textWatcher)
        requireView().findViewById<EditText>(R.id.serviceIdEditText).addTextChangedListener(textWatcher)
        // Done on the service field submits like Continue. Returning true consumes that action;
        // any other action returns false, so the default handling still runs.
        requireView().findViewById<EditText>(R.id.serviceIdEditText)
            .setOnEditorActionListener { _, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val appId: String = requireView().findViewById<EditText>(R.id.appIdEditText).text.toString().trim()
                    val serviceId: String = requireView().findViewById<EditText>(R.id.serviceIdEditText).text.toString().trim()
                    dispatchDelivery(appId, serviceId)
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }
        requireView().findViewById<Button>(R.id.continueBtn).setOnClickListener {
            val appId: String = requireView().findViewById<EditText>(R.id.appIdEditText).text.toString().trim()
            val serviceId: String = requireView().findViewById<EditText>(R.id.serviceIdEditText).text.toString().trim()
            dispatchDelivery(appId, serviceId)
        }

        // The layout manager and dividers are set once here, while the adapter is replaced in
        // newState each time the state changes.
        requireView().findViewById<RecyclerView>(R.id.manualAppsRecyclerView).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.manualAppsRecyclerView)
            .addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    override fun onResume() {
        super.onResume()

        // With skipRepeats, newState runs only when the selected manualDeliveryState differs from
        // the previous one.
        store.subscribe(this) { subscription ->
            subscription.select { state -> state.manualDeliveryState }.skipRepeats()
        }
    }

    override fun onPause() {
        // Unsubscribing before super.onPause stops newState from touching the view once the
        // fragment is paused.
        store.unsubscribe(this)

        super.onPause()
    }

    /**
     * An empty history hides both the title and the list. Each state builds a fresh adapter whose
     * callback is dispatchDelivery, so tapping a saved pair resubmits it through the same
     * validation.
     */
    override fun newState(state: ManualDeliveryState) {
        requireView().findViewById<TextView>(R.id.manualHistoryTitle).visibility =
            if (state.history.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<RecyclerView>(R.id.manualAppsRecyclerView).visibility =
            if (state.history.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<RecyclerView>(R.id.manualAppsRecyclerView).adapter =
            ManualAppsAdapter(
                state.history, ::dispatchDelivery
            )
    }

    /**
     * On valid input the entry is saved, then the app and service are set, and only then is
     * StartDelivery built from store.state, which is read after those three dispatches. On invalid
     * input a toast is shown and nothing is dispatched. The keyboard is hidden only when the
     * fragment has an activity.
     */
    fun dispatchDelivery(appId: String, serviceId: String) {
        if (validateInput(appId, serviceId)) {
            activity?.let { it.hideKeyboard() }
            store.dispatch(SaveManualDeliveryEntry(appId, serviceId))
            store.dispatch(SetApp(appId))
            store.dispatch(SetSelectedService(serviceId))
            store.dispatch(StartDelivery.from(appId, serviceId, store.state))
        } else {
            Toast.makeText(context, R.string.invalidManualDeliveryInput, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Requires at least 5 characters of app id and a non-empty service id, and whitespace counts
     * toward both. For example, ("abcde", "x") passes, while ("abcd", "x") and ("abcde", "") fail.
     */
    private fun validateInput(appId: String, serviceId: String): Boolean {
        if (appId.length >= 5 && serviceId.isNotEmpty()) {
            return true
        }
        return false
    }
}
