/*
 * Checks how page-load progress, passed straight into the WebChromeClient, fades and hides the
 * overlay and stops the refresh spinner. It also checks that pulling to refresh shows the overlay
 * again and reloads the page once.
 */
package com.fr.foraum

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoadingTest {
    private val a = start()
    private val overlay = a.findViewById<View>(R.id.progressBar1)!!
    private val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)!!
    private fun progress(p: Int) = a.web.webChromeClient.onProgressChanged(a.webView, p)

    @Test fun progressFadesTheOverlayThenHidesIt() {
        swipe.isRefreshing = true
        progress(15)
        assertTrue(swipe.isRefreshing)
        progress(40)
        // By 40 the spinner has stopped, but the overlay is still visible.
        assertFalse(swipe.isRefreshing || overlay.visibility != View.VISIBLE)
        progress(95)
        // By 95 the overlay has faded to translucent white, and branding, overlay and bar are all
        // gone.
        assertEquals(Color.parseColor("#60ffffff"), (overlay.background as ColorDrawable).color)
        for (id in listOf(R.id.branding, R.id.progressBar1, R.id.progressBar))
            assertEquals(View.GONE, a.findViewById<View>(id)!!.visibility)
    }

    @Test fun pullToRefreshShowsTheOverlayAndReloads() {
        progress(100)
        // The refresh listener is held in a private field, so it is read by reflection, and
        // calling it stands in for a pull gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(1, a.web.reloadInvocations)
    }
}
