package com.galmevex.sec.android.ui.extra

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.DismissDialog
import com.galmevex.sec.android.store
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet telling the user that NFC is off, with a button to the system's NFC settings.
 */
class NfcOffDialog : BottomSheetDialogFragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.nfc_off_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.nfcSettingsBtn).setOnClickListener {
            try {
                startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
            } catch (e: ActivityNotFoundException) {
                // No NFC settings screen on this phone; the sheet closes all the same.
            }
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Without DismissDialog the store keeps the dialog open and MainActivity shows it again.
        store.dispatch(DismissDialog())
        super.onDismiss(dialog)
    }
}
