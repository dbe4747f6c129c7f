/*
 * Checks that a page's file request opens an image picker and that the page gets the picked
 * image's URI exactly once, or null when the pick is cancelled. A Robolectric shadow stands in for
 * the platform's result parsing. The test calls the activity's WebChromeClient to open the chooser
 * and reads the activity Robolectric recorded as started. It then feeds results back through the
 * activity shadow and collects every value the page's callback receives.
 */
package com.fr.foraum

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileUploadTest.ShadowFileChooserParams::class])
class FileUploadTest {
    // Robolectric has no WebView provider: this stands in for the platform's parseResult.
    @Implements(FileChooserParams::class)
    class ShadowFileChooserParams {
        companion object {
            /**
             * A result of RESULT_OK with a data URI becomes a one-element array. A cancelled
             * result or a null intent becomes null.
             */
            @JvmStatic @Implementation
            fun parseResult(resultCode: Int, data: Intent?) = data?.data?.takeIf { resultCode == RESULT_OK }?.let { arrayOf(it) }
        }
    }

    /**
     * Minimal chooser parameters asking for one image; only the accept type is checked later, on
     * the picker intent.
     */
    private val params = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    @Test fun handsThePickedImageOrNullToThePageOnce() {
        val a = start()
        val answers = mutableListOf<Array<Uri>?>()
        fun choose(): Intent {
            // True means the activity took the callback and will answer it later.
            assertTrue(a.web.webChromeClient.onShowFileChooser(a.webView, { answers.add(it) }, params))
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(1, started.requestCode)
            // The started intent is a chooser that wraps the picking intent in EXTRA_INTENT, and
            // that inner intent carries the accepted type.
            assertEquals("image/*", started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
            return started.intent
        }
        val image = Uri.parse("content://media/images/1")
        val chooser = choose()
        // The same OK result arrives twice, but only the first may reach the page.
        repeat(2) { shadowOf(a).receiveResult(chooser, RESULT_OK, Intent().setData(image)) }
        shadowOf(a).receiveResult(choose(), RESULT_CANCELED, null)
        // Three results arrive in all, but only two answers are expected: the image from the first
        // pick and null from the cancelled one.
        assertEquals(listOf(listOf(image), null), answers.map { it?.toList() })
    }
}
