/*
 * Field-less action; nothing but its type is carried.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class UnsetActiveDevice : Action
