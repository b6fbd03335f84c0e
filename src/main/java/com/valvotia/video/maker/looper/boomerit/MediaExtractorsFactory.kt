/*
 * Gives ExoPlayer a single MP4 extractor that ignores edit lists, so only MP4 containers are
 * parsed and edit lists play no part in timing.
 */
package com.valvotia.video.maker.looper.boomerit

import com.google.android.exoplayer2.extractor.Extractor
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor

object MediaExtractorsFactory: ExtractorsFactory {
    override fun createExtractors(): Array<Extractor> {
        return arrayOf(Mp4Extractor(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS))
    }
}
