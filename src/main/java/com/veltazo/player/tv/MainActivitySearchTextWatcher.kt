/*
 * Hooks edits of a search field into MainActivity.scheduleSearchSubmit, passing the same shared
 * pending Runnable holder each time. Only onTextChanged acts, and the other two callbacks are
 * empty.
 */
package com.veltazo.player.tv

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlin.jvm.internal.Ref

// Reschedules the search submit on every text change once scheduling is active.
class MainActivitySearchTextWatcher(private val scheduled: Ref.BooleanRef, private val input: EditText, private val pending: Ref.ObjectRef<Runnable>) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // While scheduled is false, edits are ignored and nothing is queued.
            if (scheduled.element) MainActivity.scheduleSearchSubmit(input, pending)
        }

        override fun afterTextChanged(s: Editable?) {}
    }
