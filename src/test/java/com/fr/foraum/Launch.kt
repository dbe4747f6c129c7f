package com.fr.foraum

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start, not a test: launches MainActivity in Robolectric, the app's host here, as Android would, with
// -Durl= as a deep link and -Dlink=, -Dtype=, -Duser=, -Did= as a push link, then prints what the app did.
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun launch() {
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("url")?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        for (key in listOf("link", "type", "user", "id")) System.getProperty(key)?.let { intent.putExtra(key, it) }
        val a = start(intent)
        shadowOf(Looper.getMainLooper()).idle()
        println("Loaded: " + (a.web.lastLoadedUrl ?: "nothing"))
        for ((name, id) in listOf("branding" to R.id.branding, "overlay" to R.id.progressBar1, "progress bar" to R.id.progressBar))
            println("$name: " + if (a.findViewById<View>(id)!!.visibility == View.VISIBLE) "shown" else "hidden")
    }
}
