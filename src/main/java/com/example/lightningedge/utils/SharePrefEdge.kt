/*
 * Reads the edge-lighting settings from the private edge_prefs store: whether the edge is on, off
 * by default, and its theme, which is cyan and 12 pixels wide when unset.
 */
package com.example.lightningedge.utils

import android.content.Context
import android.graphics.Color
import java.io.Serializable

/** The edge's colour and width in pixels. */
data class ThemeModel(val color: Int, val width: Int) : Serializable

class SharePrefEdge(context: Context) {

    private val prefs = context.getSharedPreferences("edge_prefs", Context.MODE_PRIVATE)

    fun isEnable() = prefs.getBoolean("is_enable", false)

    fun getThemeModel() = ThemeModel(prefs.getInt("color", Color.CYAN), prefs.getInt("width", 12))
}
