/*
 * Checks where the activity sends the WebView after deep links, push extras, in-page links, back
 * presses and changes in the network. Each case launches its own activity through start. It then
 * reads the last URL loaded, the activity started, or the WebView's cache mode.
 */
package com.fr.foraum

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK
import android.webkit.WebSettings.LOAD_DEFAULT
import com.github.kittinunf.fuel.core.Client
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * The site's host matches in any letter case and over plain http too. Another host or a
     * non-web scheme loads the home page instead.
     */
    @Test fun deepLinkLoadsWhenOnTheSiteElseHome() {
        fun open(uri: String) = start(Intent(Intent.ACTION_VIEW, Uri.parse(uri))).web.lastLoadedUrl
        assertEquals("http://WWW.Forum-Site.example/t/1", open("http://WWW.Forum-Site.example/t/1"))
        assertEquals(SITE, open("https://other.example/t/1"))
        assertEquals(SITE, open("ftp://www.forum-site.example/t/1"))
    }

    /**
     * Launches like a tapped push message: an ACTION_MAIN intent with each pair added as a string
     * extra.
     */
    private fun push(vararg extras: Pair<String, String>) =
        start(Intent(Intent.ACTION_MAIN).apply { extras.forEach { putExtra(it.first, it.second) } }).web.lastLoadedUrl

    @Test fun privateMessageLoadsLinkOnTheSiteElseHome() {
        assertEquals("$SITE/pm/5", push("link" to "/pm/5", "type" to "privateMessage"))
        // This link is appended to SITE, and the result would name another host after the "@", so
        // the home page loads instead.
        assertEquals(SITE, push("link" to "@other.example/pm/5", "type" to "privateMessage"))
        // An unknown message type loads nothing at all.
        assertNull(push("link" to "/pm/5", "type" to "other"))
    }

    @Test fun notificationMarksItReadAndOpenedThenLoadsLink() {
        val posted = LinkedBlockingQueue<String>()
        // Swaps Fuel's HTTP client so requests are recorded, not sent, and each one gets an empty
        // response.
        FuelManager.instance.client = object : Client {
            override fun executeRequest(request: Request) = Response(request.url).also { posted.add("${request.method} ${request.url}") }
        }
        assertEquals("$SITE/n/9", push("link" to "/n/9", "type" to "notification", "user" to "7", "id" to "3"))
        // Compared as a set because the two POSTs can arrive in either order. The queue waits up
        // to ten seconds for each one, since they may come from another thread. User 7 and id 3
        // appear in both paths.
        assertEquals(setOf("POST $SITE/api/notifications/read/7/3", "POST $SITE/api/notifications/open/7/3"),
            setOf(posted.poll(10, SECONDS), posted.poll(10, SECONDS)))
    }

    @Test fun keepsSiteLinksAndHandsOthersToAnotherApp() {
        val a = start()
        // False lets the WebView load site links itself, and no activity is started.
        assertFalse(a.web.webViewClient.shouldOverrideUrlLoading(a.webView, "$SITE/t/1"))
        assertNull(shadowOf(a).nextStartedActivity)
        for (url in listOf("https://other.example/t/1", "mailto:someone@forum-site.example")) {
            assertTrue(a.web.webViewClient.shouldOverrideUrlLoading(a.webView, url))
            val started = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to Uri.parse(url), started.action to started.data)
        }
        // From here on, starting an intent that no activity resolves throws. The unhandled scheme
        // must still return true, with nothing escaping.
        shadowOf(a.application).checkActivities(true)
        assertTrue(a.web.webViewClient.shouldOverrideUrlLoading(a.webView, "nothing:handles-this"))
    }

    @Test fun backGoesBackInHistoryElseLeaves() {
        val a = start()
        a.web.setCanGoBack(true)
        a.onBackPressed()
        // With history, back calls goBack once and leaves the activity running. Without history,
        // back finishes it.
        assertTrue(a.web.goBackInvocations == 1 && !a.isFinishing)
        a.web.setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun cacheModeFollowsTheNetworkAtLaunchAndAtEachNavigation() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Kept so the later loop can set the device online again.
        val online = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        val a = start()
        assertEquals(LOAD_CACHE_ELSE_NETWORK, a.webView.settings.cacheMode)
        // Each visited-history update checks the network again: online gives LOAD_DEFAULT, offline
        // gives LOAD_CACHE_ELSE_NETWORK.
        for ((network, mode) in listOf(online to LOAD_DEFAULT, null to LOAD_CACHE_ELSE_NETWORK)) {
            shadowOf(manager).setActiveNetworkInfo(network)
            a.web.webViewClient.doUpdateVisitedHistory(a.webView, "$SITE/t/1", false)
            assertEquals(mode, a.webView.settings.cacheMode)
        }
    }
}
