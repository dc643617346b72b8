// Stand-in for the approck library (not served): opens a store page with a plain VIEW intent; the billing client
// knows its products and answers unpaid, and only a test sets isPremium.
package com.mankirat.approck.lib

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.MutableLiveData

object Utils {

    fun openPlayStore(context: Context, url: String, appId: String) {
        val link = url.ifEmpty { "https://play.google.com/store/apps/details?id=$appId" }
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }
}

class InAppSubs(private val products: List<String>) {

    val isPremium = MutableLiveData(false)

    fun getAllProductList() = products
}
