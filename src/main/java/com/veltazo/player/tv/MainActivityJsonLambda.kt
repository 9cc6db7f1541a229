package com.veltazo.player.tv

import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Forwards a JSON result, together with the captured state, to MainActivity.
class MainActivityJsonLambda(
    val version: Int,
    val activity: MainActivity,
    val done: Ref.BooleanRef,
    val pending: Ref.ObjectRef<Any>,
    val item: JSONObject
) : (JSONObject) -> Unit {
    /**
     * Holds no logic. done and pending are shared Ref cells, so onPlayAnswer's writes reach the
     * creator.
     */
    override fun invoke(json: JSONObject): Unit = MainActivity.onPlayAnswer(version, activity, done, pending, item, json)
}
