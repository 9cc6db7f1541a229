package com.veltazo.player.tv

import org.json.JSONObject

// Orders items sharing the reference item's group first.
class MainActivityGroupComparator(private val item: JSONObject) : Comparator<JSONObject> {
        /**
         * Arguments are swapped so a matching group (true) sorts before a non-matching one.
         */
        override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(b.optString("group") == item.optString("group"), a.optString("group") == item.optString("group"))
    }
