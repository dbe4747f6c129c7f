/*
 * Shared helpers: start takes an activity through setup with a given intent, and the two
 * extensions reach its WebView and that WebView's Robolectric shadow.
 */
package com.fr.foraum

import android.content.Intent
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

const val SITE = "https://www.forum-site.example"

fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

val MainActivity.webView: WebView get() = findViewById(R.id.webview)!!
val MainActivity.web: ShadowWebView get() = shadowOf(webView)
