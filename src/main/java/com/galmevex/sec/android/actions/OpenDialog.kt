/*
 * An action carrying the DialogStep to show; DismissDialog, by contrast, has no fields.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.state.DialogStep

import org.rekotlin.Action

class OpenDialog(val dialog: DialogStep) : Action
