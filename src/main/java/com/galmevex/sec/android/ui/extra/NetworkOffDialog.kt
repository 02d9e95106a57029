package com.galmevex.sec.android.ui.extra

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.DismissDialog
import com.galmevex.sec.android.store
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet telling the user that the phone has no network connection.
 */
class NetworkOffDialog : BottomSheetDialogFragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.network_off_dialog, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Without DismissDialog the store keeps the dialog open and MainActivity shows it again.
        store.dispatch(DismissDialog())
        super.onDismiss(dialog)
    }
}
