package com.galmevex.sec.android.ui.extra

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.DismissDialog
import com.galmevex.sec.android.store
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet telling the user that the service is under maintenance, with the status message
 * read by MainActivity's status check. The message is kept in the arguments, so the sheet comes
 * back with it when the fragment manager recreates it through the no-argument constructor.
 */
class MaintenanceDialog() : BottomSheetDialogFragment() {

    constructor(message: String) : this() {
        arguments = Bundle().apply { putString(ARG_MESSAGE, message) }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.maintenance_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.maintenanceMessageText).text =
                arguments?.getString(ARG_MESSAGE).orEmpty()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Without DismissDialog the store keeps the dialog open and MainActivity shows it again.
        store.dispatch(DismissDialog())
        super.onDismiss(dialog)
    }

    companion object {
        private const val ARG_MESSAGE = "message"
    }
}
