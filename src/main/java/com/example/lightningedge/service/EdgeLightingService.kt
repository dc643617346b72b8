/*
 * Draws a border of a chosen colour and width around the whole screen from an overlay window owned
 * by a started service. OverlayService owns at most one view: the first start adds it to the
 * WindowManager, later starts get that same view back, and onDestroy removes it. Each start that
 * carries a theme restyles the existing view rather than adding another.
 */
package com.example.lightningedge.service

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import com.example.lightningedge.utils.ThemeModel

/** A started service that shows one view over other apps until it is stopped. */
abstract class OverlayService : Service() {

    private var overlay: View? = null

    override fun onBind(intent: Intent?) = null

    fun <V : View> overlay(params: LayoutParams, create: () -> V): V {
        @Suppress("UNCHECKED_CAST")
        return overlay as V? ?: create().also {
            overlay = it
            // Type and format are set here over whatever the caller passed, and params only take
            // effect on the first call, since later calls return the stored view before reaching
            // this block.
            params.type = LayoutParams.TYPE_APPLICATION_OVERLAY
            params.format = PixelFormat.TRANSLUCENT
            (getSystemService(WINDOW_SERVICE) as WindowManager).addView(it, params)
        }
    }

    override fun onDestroy() {
        overlay?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        super.onDestroy()
    }
}

class EdgeLightingService : OverlayService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, and a missing or wrong extra is treated the
        // same way: it returns here and leaves any existing border as it is.
        val theme = intent?.getSerializableExtra(THEME) as? ThemeModel ?: return START_NOT_STICKY
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0,
            LayoutParams.FLAG_NOT_FOCUSABLE or LayoutParams.FLAG_NOT_TOUCHABLE, 0
        )
        overlay(params) { View(this) }.background = GradientDrawable().apply { setStroke(theme.width, theme.color) }
        return START_STICKY
    }

    companion object {
        const val THEME = "theme"
    }
}
