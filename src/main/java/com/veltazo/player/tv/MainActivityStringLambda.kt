package com.veltazo.player.tv

import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Forwards a string result, together with the captured state, to MainActivity.
class MainActivityStringLambda(
    val version: Int,
    val activity: MainActivity,
    val index: Int,
    val counter: Ref.IntRef,
    val key: String,
    val count: Int,
    val result: Ref.ObjectRef<Any>,
    val fields: Map<String, Any>,
    val item: JSONObject,
    val container: LinearLayout,
    val live: Boolean,
    val scroll: ScrollView,
    val holder: Ref.ObjectRef<Any>
) : (String) -> Unit {
    /**
     * Passes every captured value plus the received text in onDetailsSection's parameter order. The
     * Ref holders are shared, so writes through them reach the creator.
     */
    override fun invoke(text: String): Unit = MainActivity.onDetailsSection(version, activity, index, counter, key, count, result, fields, item, container, live, scroll, holder, text)
}
