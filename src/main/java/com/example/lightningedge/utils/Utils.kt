/*
 * Small helpers for dialogs, click throttling and controlling EdgeLightingService. The running
 * check matches the service by class name, so checkServiceOrStartService sends a theme only when
 * the service is not up, and a new theme never reaches an instance that is already running through
 * it.
 */
package com.example.lightningedge.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.example.lightningedge.service.EdgeLightingService

fun createAnyDialog(context: Context, view: View): AlertDialog = AlertDialog.Builder(context).setView(view).create()

/** Runs the action on a click, ignoring clicks that come within [interval] ms of the last one that ran. */
fun View.onSafeClick(interval: Long = 600, action: (View) -> Unit) {
    var nextAllowed = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // With interval 600 and a run at 1000 ms, clicks up to 1599 are dropped and one at 1600
        // runs; nextAllowed lives in this closure, so each onSafeClick call keeps its own window.
        if (now >= nextAllowed) {
            nextAllowed = now + interval
            action(it)
        }
    }
}

fun isServiceRunning(context: Context, service: Class<*>) =
    (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningServices(Int.MAX_VALUE)
        .any { it.service.className == service.name }

fun checkServiceOrStartService(context: Context, themeModel: ThemeModel) {
    if (!isServiceRunning(context, EdgeLightingService::class.java)) {
        context.startService(Intent(context, EdgeLightingService::class.java).putExtra(EdgeLightingService.THEME, themeModel))
    }
}

fun stopService(context: Context) = context.stopService(Intent(context, EdgeLightingService::class.java))
