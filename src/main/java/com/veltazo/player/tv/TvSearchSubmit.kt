/*
 * Decides whether a TV search field's editor action or key event should submit the search, and
 * keeps no state: accepts weighs an IME action code together with optional key details, while
 * rawEnter judges a bare key event on its own.
 */
package com.veltazo.player.tv

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo

internal object TvSearchSubmit {
    /**
     * Accepts both semantic IME actions and raw Enter/search key events.
     * Delete, back and escape keys never submit, and neither do repeats:
     * a held key would otherwise submit again on every repeat.
     */
    fun accepts(
        action: Int,
        keyCode: Int? = null,
        keyAction: Int? = null,
        repeat: Int = 0,
    ): Boolean {
        // A null keyCode is not in this list, so calls that pass only an action get past this
        // filter.
        val editingKey =
            keyCode in listOf(
                KeyEvent.KEYCODE_DEL,
                KeyEvent.KEYCODE_FORWARD_DEL,
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_ESCAPE,
            )
        if (editingKey || repeat > 0) return false
        // Any other key is rejected before the action is read; DPAD_CENTER passes here, but with
        // IME_NULL it still fails the set check below.
        if (keyCode != null &&
            keyCode != KeyEvent.KEYCODE_DPAD_CENTER &&
            keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER &&
            keyCode != KeyEvent.KEYCODE_SEARCH &&
            keyCode != KeyEvent.KEYCODE_ENTER
        ) {
            return false
        }
        // IME_NULL submits only on key-up of Enter, numpad Enter or Search, so one press never
        // submits on both down and up.
        return action == EditorInfo.IME_ACTION_GO ||
            action == EditorInfo.IME_ACTION_SEARCH ||
            action == EditorInfo.IME_ACTION_SEND ||
            action == EditorInfo.IME_ACTION_NEXT ||
            action == EditorInfo.IME_ACTION_DONE ||
            (
                action == EditorInfo.IME_NULL &&
                    keyCode in setOf(
                        KeyEvent.KEYCODE_ENTER,
                        KeyEvent.KEYCODE_NUMPAD_ENTER,
                        KeyEvent.KEYCODE_SEARCH,
                    ) &&
                    keyAction == KeyEvent.ACTION_UP
            )
    }

    fun rawEnter(
        keyCode: Int,
        keyAction: Int,
        repeat: Int = 0,
    ): Boolean =
        keyCode in setOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_SEARCH) &&
            keyAction == KeyEvent.ACTION_UP &&
            repeat == 0
}
