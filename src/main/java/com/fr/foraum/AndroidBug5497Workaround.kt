package com.fr.foraum

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

// In a full-screen or translucent-status window, adjustResize does not shrink the content when the
// soft keyboard opens. While added, this sizes the content to the visible part of the window.
class AndroidBug5497Workaround(activity: Activity) {
    private val childOfContent: View = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0)
    private var usableHeightPrevious = 0
    private val listener = ViewTreeObserver.OnGlobalLayoutListener { possiblyResizeChildOfContent() }

    fun addListener() {
        childOfContent.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    fun removeListener() {
        childOfContent.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    private fun possiblyResizeChildOfContent() {
        val r = Rect()
        childOfContent.getWindowVisibleDisplayFrame(r)
        val usableHeightNow = r.height()
        if (usableHeightNow != usableHeightPrevious) {
            childOfContent.layoutParams.height = usableHeightNow
            childOfContent.requestLayout()
            usableHeightPrevious = usableHeightNow
        }
    }
}
