package com.valvotia.video.maker.looper.boomerit

import com.google.android.exoplayer2.extractor.Extractor
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.u1.h0.l

object MediaExtractorsFactory: ExtractorsFactory {
    override fun createExtractors(): Array<Extractor> {
        return arrayOf(l(1))
    }
}
