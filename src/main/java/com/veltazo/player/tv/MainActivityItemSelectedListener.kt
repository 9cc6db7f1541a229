/*
 * Ties a spinner position to the state of the credential inputs. A single position test drives
 * both enabled flags and the password row's visibility, so all three always change together.
 */
package com.veltazo.player.tv

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout

// Enables the credential fields only when the first playlist type is selected.
class MainActivityItemSelectedListener(private val username: EditText, private val password: EditText, private val passwordRow: LinearLayout) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val needsCredentials = position == 0
            username.isEnabled = needsCredentials
            password.isEnabled = needsCredentials
            // GONE frees the row's layout space, where INVISIBLE would keep it.
            passwordRow.visibility = if (needsCredentials) View.VISIBLE else View.GONE
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
