package com.brivario

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

// Keeps the hidden menu panel moved off-screen whenever the layout changes.
class HideMenuOnLayoutListener(private val group: ViewGroup,private val activity: MenuActivity) : ViewTreeObserver.OnGlobalLayoutListener{
    override fun onGlobalLayout() {
        if (group.visibility == View.INVISIBLE){
            if (!activity.isMenuShow){
                // Shifting by the panel's own width puts it just past the right edge. It is
                // reapplied after every layout pass because the width can change.
                group.animate().translationX(group.width.toFloat()).start()
            }
        }

    }
}
