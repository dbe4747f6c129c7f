/*
 * Checks MainActivity's launch: the layout, the status bar colour and the WebView settings. It
 * also checks that the home page loads with the Firebase token or without it, and that content is
 * sized to the visible frame only while the activity is resumed. Each test drives its own
 * lifecycle controller, so it can stop after create or pause partway.
 */
package com.fr.foraum

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import java.io.IOException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN))
    /**
     * Taken before any lifecycle call, so each test decides how far the activity gets.
     */
    private val a = controller.get()

    @Test fun showsLayoutStatusBarAndBranding() {
        controller.setup()
        assertTrue(a.webView.parent is SwipeRefreshLayout)
        for (id in listOf(R.id.progressBar1, R.id.progressBar)) assertEquals(View.VISIBLE, a.findViewById<View>(id)!!.visibility)
        // Branding is shown exactly when the branding string resource is "true".
        assertEquals(a.getString(R.string.branding) == "true", a.findViewById<View>(R.id.branding)!!.visibility == View.VISIBLE)
        assertEquals(a.getColor(R.color.colorPrimary), a.window.statusBarColor)
        assertTrue(a.webView.settings.javaScriptEnabled && a.webView.settings.domStorageEnabled)
    }

    /**
     * Create alone loads nothing. The page that carries the token loads only once the main looper
     * runs its queued work.
     */
    @Test fun loadsHomePageOnceTheTokenArrives() {
        controller.create()
        assertNull(a.web.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("$SITE/android/go/" + FirebaseInstanceId.getInstance().instanceId.result.token, a.web.lastLoadedUrl)
    }

    /**
     * Makes the token request fail at once, as it would offline.
     */
    @Implements(FirebaseInstanceId::class)
    class FailingInstanceId {
        @Implementation fun getInstanceId(): Task<InstanceIdResult> = Tasks.forException(IOException("offline"))
    }

    @Test @Config(shadows = [FailingInstanceId::class])
    fun loadsHomePageWithoutTokenWhenItCantBeHad() {
        controller.setup()
        // A failed token request still loads the bare site, with no token path.
        assertEquals(SITE, a.web.lastLoadedUrl)
    }

    @Test fun sizesContentToTheVisibleFrameOnlyInForeground() {
        controller.setup()
        val content = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        fun layoutWithHeight(dp: Int): Int {
            // Shrinking the screen height to 300dp shrinks the window's visible frame, as an open
            // keyboard would.
            RuntimeEnvironment.setQualifiers("+h${dp}dp")
            // Global layout listeners react only when this dispatch happens, so each height change
            // is followed by one.
            a.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
            return Rect().also { content.getWindowVisibleDisplayFrame(it) }.height()
        }
        val keyboardShown = layoutWithHeight(300)
        assertEquals(keyboardShown, content.layoutParams.height)
        // While paused, a new height must leave the content's layout height at the old value.
        controller.pause()
        assertNotEquals(keyboardShown, layoutWithHeight(500))
        assertEquals(keyboardShown, content.layoutParams.height)
        controller.resume()
        // Resume also forwards pause and resume to the WebView, and sizing picks up the current
        // frame again.
        assertTrue(a.web.wasOnPauseCalled() && a.web.wasOnResumeCalled())
        assertEquals(layoutWithHeight(500), content.layoutParams.height)
    }
}
