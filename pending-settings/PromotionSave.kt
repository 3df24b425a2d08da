package com.talrevia.app

import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal suspend fun promotionSave(
    on: MutableState<Boolean>,
    text: MutableState<String>,
    linkType: MutableState<String>,
    url: MutableState<String>,
    shape: MutableState<String>,
    pick: MutableState<Bitmap?>,
    zoom: MutableFloatState,
    boxX: MutableFloatState,
    boxY: MutableFloatState,
    saving: MutableState<Boolean>,
    formErr: MutableState<String?>,
    shapes: SnapshotStateList<Pair<String, String>>,
    ready: MutableState<Boolean>,
    img: MutableState<String>,
    savedShape: MutableState<String>,
    hidden: MutableState<Boolean>,
    hiddenNote: MutableState<String>,
    stats: MutableState<JSONObject>,
    textMax: MutableState<Int>,
    urlMax: MutableState<Int>,
) {
    val body = JSONObject()
        .put("on", promoOn(on))
        .put("text", promoText(text).trim())
        .put("link_type", promoLinkType(linkType))
        .put("url", promoUrl(url).trim())
        .put("shape", promoShape(shape))
    val bp = promoPick(pick)
    if (bp != null) {
        // Crop width is the widest box of the shape's ratio that fits, times zoom. A 2000x1000
        // bitmap with ratio 3 gives min(2000, 3000) = 2000, or 1000 at zoom 0.5.
        val (bytes, why) = cutBanner(
            bp, promoBoxX(boxX), promoBoxY(boxY),
            minOf(bp.width.toFloat(), bp.height * shapeRatio(promoShape(shape))) * promoZoom(zoom),
            shapeRatio(promoShape(shape)),
        )
        // A null result carries the reason. The saving flag is cleared before returning so the
        // form is not left busy.
        if (bytes == null) {
            setPromoSaving(saving, false)
            setPromoFormErr(formErr, why)
            return
        }
        body.put("image", "data:image/webp;base64,${Base64.encodeToString(bytes, Base64.NO_WRAP)}")
    }
    val r = SiteApi.lc("widget_promo_save", body)
    // Cleared before branching so every outcome leaves saving off.
    setPromoSaving(saving, false)
    if (r.ok) {
        // The picked image is dropped only on success, so a failed save keeps it for another try.
        setPromoPick(pick, null)
        r.json?.let {
            promotionFill(
                shapes, ready, img, savedShape, hidden, hiddenNote, stats, textMax, urlMax,
                on, text, linkType, url, shape, it, animate = true,
            )
        }
        keepPage("widget_promo", r)
        // Falls back to "Saved." when the message is missing or blank.
        Live.showNotice(r.json?.optString("message")?.ifBlank { "Saved." } ?: "Saved.")
    } else if (r.code == "bad_input") {
        setPromoFormErr(formErr, r.error)
    } else {
        Live.showNotice(r.error)
    }
}
