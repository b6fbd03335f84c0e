/*
 * Dialog button handler that cancels the clicked dialog; a null dialog is ignored.
 */
package com.valvotia.video.maker.looper.boomerit

import android.content.DialogInterface

object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        di?.cancel()
    }
}
