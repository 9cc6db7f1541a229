/*
 * Builds the TV account screen from a server account object into a caller-supplied LinearLayout: a
 * heading row, then a two-column body with a fixed-width profile panel on the left and, on the
 * right, a subscription panel followed by one card per saved playlist. Every interaction goes back
 * through the callback lambdas, so the screen keeps no state of its own. `selected` is compared
 * with each provider's "id" to mark the current playlist. Focus is requested only after all views
 * have been added.
 */
package com.veltazo.player.tv

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * "providers" and "user" are read with getJSONArray/getJSONObject, which throw JSONException when
 * absent, while "subscription" may be missing. Views are appended to `parent` without clearing it,
 * so re-rendering needs an emptied parent.
 */
internal fun renderTvAccount(
    design: TvDesign,
    parent: LinearLayout,
    me: JSONObject,
    selected: String,
    open: () -> Unit,
    choose: (JSONObject) -> Unit,
    refresh: () -> Unit,
    parental: () -> Unit,
    signOut: () -> Unit,
    addPlaylist: () -> Unit
) {
    with(design) {
        val providers = me.getJSONArray("providers")
        val subscription = me.optJSONObject("subscription")
        val user = me.getJSONObject("user")
        // Clipping is turned off down the hierarchy (parent, columns, main, panels and action
        // rows) so a child can draw past its bounds without an ancestor cutting it off.
        parent.clipChildren = false
        parent.clipToPadding = false

        val heading = renderTvAccountActionRow()
        parent.addView(heading)
        val title = text("Your account", 34)
        title.setTypeface(null, Typeface.BOLD)
        // Zero width with weight 1 gives the title all the width the back action leaves over.
        heading.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val back = action("Back to watching", true, open)
        heading.addView(back)
        parent.addView(text("Manage your access, playlists and family settings.", 16, muted))
        space(parent, 26)

        val columns = row()
        columns.gravity = Gravity.TOP
        columns.clipChildren = false
        parent.addView(columns)
        val profile = renderTvAccountPanel()
        // The profile column has a fixed scaled width of 300, and the main column at the next
        // block takes the rest with weight 1.
        columns.addView(profile, LinearLayout.LayoutParams(px(300), LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = px(24) })
        val name = user.optString("name").ifBlank { "Streaming Ease member" }
        // The initial comes from the resolved name, so the fallback used for a blank name still
        // yields a letter.
        val initial = text(name.take(1).uppercase(), 30, accent)
        initial.gravity = Gravity.CENTER
        initial.background = shape(Color.rgb(38, 55, 41), 20)
        profile.addView(initial, LinearLayout.LayoutParams(px(64), px(64)))
        space(profile, 20)
        val nameView = text(name, 24)
        nameView.setTypeface(null, Typeface.BOLD)
        profile.addView(nameView)
        space(profile, 8)
        profile.addView(text(user.optString("email"), 15, muted))
        space(profile, 28)
        profile.addView(text("ACCOUNT SETTINGS", 12, muted))
        space(profile, 12)
        profile.addView(sidebarItem("Parental lock", false, parental))
        // Its flag is set only when there are no playlists, the same condition that later gives
        // this view focus.
        val add = action("Add playlist", providers.length() == 0, addPlaylist)
        profile.addView(add)
        if (providers.length() > 0) profile.addView(sidebarItem("Refresh selected playlist", false, refresh))
        space(profile, 18)
        profile.addView(text("Add an M3U URL or Xtream account directly on this TV. Your playlists also appear on your other devices.", 14, muted))
        space(profile, 24)
        profile.addView(sidebarItem("Sign out", false, signOut))

        val main = column()
        main.clipChildren = false
        main.clipToPadding = false
        columns.addView(main, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val access = renderTvAccountPanel()
        main.addView(access)
        // Unlimited wins over trialPending here. Otherwise the "expires" text is formatted, and an
        // empty string is passed when subscription or the field is missing.
        val expiry = when {
            subscription?.optBoolean("unlimited") == true -> "No expiry"
            subscription?.optBoolean("trialPending") == true -> "Starts on first playback"
            else -> TvDates.display(subscription?.optString("expires").orEmpty())
        }
        val accessHeader = row()
        access.addView(accessHeader)
        accessHeader.addView(text("PLAYER SUBSCRIPTION", 12, accent), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // This checks trialPending before unlimited, the opposite order from expiry above, so a
        // subscription with both flags shows "No expiry" beside "READY TO START".
        val status = when {
            subscription?.optBoolean("trialPending") == true -> "READY TO START"
            subscription?.optBoolean("unlimited") == true -> "ACTIVE"
            else -> {
                val expires = subscription?.optString("expires").orEmpty()
                val expiryTime = TvDates.timestamp(expires)
                // Uses the server's "serverTime" when it is supplied, else the device clock. An
                // expiry exactly equal to that time counts as INACTIVE.
                if (expiryTime <= me.optLong("serverTime", System.currentTimeMillis())) "INACTIVE" else "ACTIVE"
            }
        }
        accessHeader.addView(text(status, 12, if (status == "INACTIVE") muted else accent))
        space(access, 12)
        val packageName = subscription?.optString("name").orEmpty().ifBlank { "Player access" }
        val packageTitle = text(packageName, 26)
        packageTitle.setTypeface(null, Typeface.BOLD)
        access.addView(packageTitle)
        space(access, 22)
        val details = row()
        details.gravity = Gravity.TOP
        access.addView(details)
        val policy = me.optJSONObject("accessPolicy")
        // mapOf keeps insertion order, so the three equally weighted cells appear left to right as
        // listed. Max streams falls back to 1 when accessPolicy or maxStreams is missing.
        mapOf(
            "Account expiry" to expiry,
            "Simultaneous streams" to (policy?.optInt("maxStreams", 1) ?: 1).toString(),
            "Saved playlists" to providers.length().toString()
        ).forEach { (label, value) ->
            val cell = column()
            details.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = px(14) })
            renderTvAccountField(cell, label, value)
        }

        // The count is the raw array length, so an empty account shows "0 saved" above the
        // empty-state panel.
        section(main, "Your playlists", "${providers.length()} saved")
        if (providers.length() == 0) {
            val empty = renderTvAccountPanel()
            empty.addView(text("Your library starts here", 22))
            space(empty, 12)
            empty.addView(text("Choose Add playlist to connect your M3U URL or Xtream account.", 16, muted))
            main.addView(empty)
        }
        // "name" and "id" are read with getString, so a provider without either throws and stops
        // the rendering.
        for (i in 0 until providers.length()) {
            val p = providers.getJSONObject(i)
            val card = renderTvAccountPanel()
            main.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = px(14) })
            val line = row()
            card.addView(line)
            val providerName = p.getString("name")
            val providerTitle = text(providerName, 21)
            providerTitle.setTypeface(null, Typeface.BOLD)
            line.addView(providerTitle, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // On the selected provider the marker replaces the type label.
            val type = if (p.getString("id") == selected) "● SELECTED" else p.optString("type").uppercase()
            line.addView(text(type, 12, accent))
            space(card, 20)
            val credentials = row()
            credentials.gravity = Gravity.TOP
            card.addView(credentials)
            val username = column()
            credentials.addView(username, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = px(24) })
            val portal = column()
            // A weight of 1.7 against 1 gives the portal about 63% of the width left after the
            // username's 24 margin.
            credentials.addView(portal, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.7f))
            renderTvAccountField(username, "Username", p.optString("username").ifBlank { "Not provided" })
            // Show the portal URL without its query string
            renderTvAccountField(portal, "Portal", p.optString("url").substringBefore('?'))
            val bottom = renderTvAccountActionRow()
            card.addView(bottom)
            // org.json's isNull is true for both a missing key and JSON null. In that case
            // expiryKnown true shows "No expiry", else "Not supplied".
            val expires = if (!p.isNull("expires")) TvDates.display(p.optString("expires")) else if (p.optBoolean("expiryKnown")) "No expiry" else "Not supplied"
            bottom.addView(text("Provider expiry: $expires", 14, muted), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The lambda captures this iteration's `p`, so choose receives the JSON of the card
            // that was activated.
            bottom.addView(action("Open playlist", p.getString("id") == selected) { choose(p) })
        }
        // With no playlists, focus starts on the add action; otherwise it starts on the back
        // action.
        if (providers.length() == 0) add.requestFocus() else back.requestFocus()
    }
}

/**
 * Padded horizontal row used for the screen heading and for each card's footer.
 */
private fun TvDesign.renderTvAccountActionRow(): LinearLayout = row().apply {
    clipChildren = false
    clipToPadding = false
    setPadding(px(6), px(8), px(6), px(8))
}

/**
 * Rounded, padded column used for the profile, subscription, empty-state and provider-card panels.
 */
private fun TvDesign.renderTvAccountPanel(): LinearLayout = column().apply {
    clipChildren = false
    clipToPadding = false
    setPadding(px(24), px(24), px(24), px(24))
    background = shape(Color.rgb(18, 29, 43), 20)
}

/**
 * Appends an uppercase label, its value and trailing spacing to host. Each caller gives every
 * field its own column cell.
 */
private fun TvDesign.renderTvAccountField(host: LinearLayout, label: String, value: String) {
    host.addView(text(label.uppercase(), 12, muted))
    space(host, 7)
    host.addView(text(value, 17))
    space(host, 18)
}
