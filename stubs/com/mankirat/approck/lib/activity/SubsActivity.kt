// Stand-in for the approck library's plans screen (not served): lists the plans; nothing can be bought.
package com.mankirat.approck.lib.activity

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class SubsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = plans.orEmpty().joinToString("\n") { if (it == selectedId) "● $it" else "○ $it" }
        })
    }

    companion object {
        var plans: List<String>? = null
        var selectedId = ""

        fun setPurchaseModel(list: List<String>?) = run { plans = list }

        fun setSelectedSubs(id: String) = run { selectedId = id }
    }
}
