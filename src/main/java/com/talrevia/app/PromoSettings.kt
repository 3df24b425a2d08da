/*
 * Builds the settings screen for a promotion banner, and the helpers it uses to load, crop and
 * save that banner. PromotionScreen keeps every field as a remembered state object and passes
 * those objects to promotionFill, promotionSave and promotionCenterBox, which write into them
 * directly. Loading fills the form from a cached copy first and then from the server response. A
 * newly picked picture is framed in CropArea, where the crop box is kept in source-pixel
 * coordinates. On save, cutBanner crops and encodes the picture off the main thread, promotionSave
 * sends the form, and promotionFill copies the server reply back into the form.
 */
package com.talrevia.app

import android.graphics.Bitmap
import android.os.Build
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlin.math.roundToInt
import org.json.JSONObject

// Promotion banner: a picture at the top of the chat + optional line of text.
// Picture shape: the operator chooses it; the app crops the picture to that
// shape and saves it at most 900 px wide. The shape list comes from the server.
// Views and taps are shown here as numbers and %.
private fun shapeRatio(shape: String): Float {
    // Turns a "width:height" shape string into a width/height ratio, e.g. "3:1" gives 3.0 and
    // "4:3" gives about 1.333.
    val p = shape.split(":")
    // A missing or non-numeric part falls back to 3 and 1, so "abc" splits into ["abc"] and gives
    // 3/1 = 3.0.
    val a = p.getOrNull(0)?.toFloatOrNull() ?: 3f
    val b = p.getOrNull(1)?.toFloatOrNull() ?: 1f
    // A zero or negative part, as in "0:1", would make an unusable or infinite ratio, so the 3:1
    // default is used instead.
    return if (a > 0f && b > 0f) a / b else 3f
}

/**
 * Crops a (x, y, w, w/ratio) rectangle, in source pixels, out of the bitmap, scales it down to at
 * most 900 px wide and encodes it as lossy WebP. It returns the bytes with an empty message, or
 * null with a message the user can read. It runs on Dispatchers.Default because decoding and
 * scaling a large bitmap is CPU-heavy.
 */
private suspend fun cutBanner(bmp: Bitmap, x: Float, y: Float, w: Float, ratio: Float): Pair<ByteArray?, String> =
    withContext(Dispatchers.Default) {
        try {
            // Both sides are clamped to the bitmap, so rounding can never ask for more pixels than
            // exist. For a 1200x800 picture at ratio 3 with w = 1200, this gives cw = 1200 and ch
            // = 400.
            val cw = minOf(w.roundToInt(), bmp.width)
            val ch = minOf((cw / ratio).roundToInt(), bmp.height)
            // Crops narrower than 300 source pixels are refused rather than scaled up.
            if (cw < 300 || ch < 1) return@withContext null to "The part you chose is too small. Please use a bigger picture (at least 900 pixels wide is best)."
            // The origin is clamped so the crop fits inside the bitmap. The range is never
            // inverted, because cw and ch were already capped at the bitmap's size.
            val cx = x.roundToInt().coerceIn(0, bmp.width - cw)
            val cy = y.roundToInt().coerceIn(0, bmp.height - ch)
            val cut = Bitmap.createBitmap(bmp, cx, cy, cw, ch)
            // Only downscaling happens: a 1200-wide crop becomes 900x300 at ratio 3, while a
            // 700-wide crop keeps its own size.
            val tw = minOf(900, cw)
            // The target height is recomputed from the ratio and kept at 1 or more, because
            // createScaledBitmap rejects a zero dimension.
            val th = maxOf(1, (tw / ratio).roundToInt())
            // When no scaling is needed the crop itself is encoded, which avoids a second bitmap
            // allocation.
            val scaled = if (tw != cw) Bitmap.createScaledBitmap(cut, tw, th, true) else cut
            val out = ByteArrayOutputStream()
            // WEBP_LOSSY only exists from API 30; older devices use the deprecated WEBP constant,
            // whose output is lossy at a quality below 100.
            val fmt = if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY
                      else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
            // Quality is 88 on the 0..100 scale.
            scaled.compress(fmt, 88, out)
            out.toByteArray() to ""
        } catch (e: OutOfMemoryError) {
            null to "The picture is too large for this phone."
        } catch (e: Exception) {
            null to "Could not read that picture."
        }
    }

/**
 * The whole promotion screen. While loading it shows a spinner; on a load error, or when the
 * server reports the feature as not ready, it shows a message; otherwise it shows the form, the
 * save button and the view/tap statistics.
 */
@Composable
fun PromotionScreen() {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each field is kept both as a state object (the ...S name), which the helper functions write
    // into, and as a delegated var that the composable reads and writes.
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    val readyS = remember { mutableStateOf(true) }; var ready by readyS
    val onS = remember { mutableStateOf(false) }; var on by onS
    val textS = remember { mutableStateOf("") }; var text by textS
    val linkTypeS = remember { mutableStateOf("none") }; var linkType by linkTypeS
    val urlS = remember { mutableStateOf("") }; var url by urlS
    val shapeS = remember { mutableStateOf("3:1") }; var shape by shapeS      // selected (the next save applies it)
    val savedShapeS = remember { mutableStateOf("3:1") }; var savedShape by savedShapeS // shape the stored picture is in
    val imgS = remember { mutableStateOf("") }; var img by imgS
    val hiddenS = remember { mutableStateOf(false) }; var hidden by hiddenS
    val hiddenNoteS = remember { mutableStateOf("") }; var hiddenNote by hiddenNoteS
    val shapes = remember { mutableStateListOf<Pair<String, String>>() }
    // Holds the JSON "stats" object as the server sent it. Each key maps to an array of [views,
    // taps].
    val statsS = remember { mutableStateOf(JSONObject()) }; var stats by statsS
    // These two limits start at 60 and 300 and are replaced by the server values in promotionFill.
    val textMaxS = remember { mutableStateOf(60) }; var textMax by textMaxS
    val urlMaxS = remember { mutableStateOf(300) }; var urlMax by urlMaxS

    val savingS = remember { mutableStateOf(false) }; var saving by savingS
    val formErrS = remember { mutableStateOf<String?>(null) }; var formErr by formErrS

    // --- Picture ---
    // `pick` = the operator's freshly-chosen picture (crop stage). Null = showing
    // the already-saved one.
    val pickS = remember { mutableStateOf<Bitmap?>(null) }; var pick by pickS
    val boxXS = remember { mutableFloatStateOf(0f) }; var boxX by boxXS // top-left of the crop box,
    val boxYS = remember { mutableFloatStateOf(0f) }; var boxY by boxYS // in source-pixel coordinates
    val zoomS = remember { mutableFloatStateOf(1f) }; var zoom by zoomS // crop-box size fraction (0.3..1), set by the slider

    // Local shorthand that passes all the screen's state objects to promotionFill. With vals =
    // false the editable fields are left alone.
    fun fill(c: JSONObject, vals: Boolean) = promotionFill(shapes, readyS, imgS, savedShapeS, hiddenS, hiddenNoteS, statsS,
        textMaxS, urlMaxS, onS, textS, linkTypeS, urlS, shapeS, c, vals = vals)

    // Recentres the crop box for the current shape and zoom. It does nothing when no new picture
    // is picked.
    fun centerBox() = promotionCenterBox(pickS, shapeS, zoomS, boxXS, boxYS)

    // Pick a picture -> bitmap for on-screen cropping.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { pickPromoImage(ctx, uri, pickS, zoomS, shapeS, boxXS, boxYS, formErrS) }
    }

    // Runs once per time the screen enters composition. It shows the cached copy at once, then
    // replaces it with the server's answer.
    LaunchedEffect(Unit) {
        val cached = pageCopy("widget_promo")
        var shown = ""
        // shown records the editable values exactly as the cache set them, so that later the code
        // can tell whether the user has edited anything.
        if (cached != null) { fill(cached, true); shown = "${on}|${text}|${linkType}|${url}|${shape}"; loading = false }
        // loading is cleared again here for the case where there was no cache.
        val r = SiteApi.lc("widget_promo_get")
        loading = false
        if (!r.ok) {
            // A failed request is only shown as a page error when nothing was cached. Otherwise
            // the cached form stays on screen and savedCopyNotice is called.
            if (cached == null) err = r.error else savedCopyNotice()
            return@LaunchedEffect
        }
        val c = r.json ?: return@LaunchedEffect
        keepPage("widget_promo", r)
        // The fresh values may overwrite the form only if there was no cache, or if the five
        // editable values still match the snapshot and no picture has been picked. In any other
        // case the user's edits are kept and only the server-owned fields are refreshed.
        val untouched = cached == null || ("${on}|${text}|${linkType}|${url}|${shape}" == shown && pick == null)
        fill(c, untouched)
    }

    SettingsPage("Promotion") {
        // The checks run in order, so a load error hides the "not ready" message, and the form
        // appears only when ready is true.
        when {
            loading -> Loading()
            err != null -> Info(err ?: "", danger = true)
            !ready -> Info("Promotion banners are not switched on yet on this server. Please try again later.", danger = true)
            else -> {
                Text("A banner at the top of your chat, above the greeting: a picture and an optional line of text. Visitors can tap it (if you add a link), or close it with ✕ (it comes back on their next visit). Shown in your website widget and on your direct chat link.",
                    color = vc.dim, fontSize = 12.sp)

                // hiddenNote, if present, is added after a colon. Hiding does not stop the user
                // from editing.
                if (hidden) Info("Hidden by Talrevia${if (hiddenNote.isNotEmpty()) ": $hiddenNote." else "."} Your banner is not shown to anyone. You can change it; it stays hidden until the Talrevia team allows it again.", danger = true)
                SwitchRow("Show the banner", on) { on = it; formErr = null }

                // -- Shape picker (the operator chooses how the picture is framed) --
                Text("Shape", color = vc.text, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    shapes.forEach { (value, label) ->
                        val selected = shape == value
                        // One tile per server-provided shape. Tapping a tile selects it and
                        // recentres the crop box, because the box's size depends on the ratio.
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                                .border(1.dp, if (selected) vc.accent else vc.border, RoundedCornerShape(8.dp))
                                .background(vc.panel)
                                .clickable { shape = value; centerBox(); formErr = null }
                                .padding(horizontal = 2.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // A small swatch drawn in the shape's own proportions, 30 dp wide,
                            // with its height taken from shapeRatio.
                            Box(
                                Modifier.width(30.dp).aspectRatio(shapeRatio(value)).background(if (selected) vc.accent else vc.dim, RoundedCornerShape(2.dp))
                            )
                            Text(value, color = vc.text, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            Text(label, color = vc.dim, fontSize = 9.sp, maxLines = 1)
                        }
                    }
                }

                // -- Picture --
                Text("Picture", color = vc.text, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // The picture area has three states: a freshly picked bitmap (shown as the crop
                // editor), the saved picture at img, or nothing.
                val bm = pick
                if (bm != null) {
                    // The crop box always uses the currently selected shape. The saved preview
                    // below uses savedShape instead.
                    val r = shapeRatio(shape)
                    // The crop area reports drag positions in source pixels, and they are written
                    // straight into boxX and boxY.
                    CropArea(bm, r, boxX, boxY, zoom) { x, y -> boxX = x; boxY = y }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Size", color = vc.text2, fontSize = 13.sp, modifier = Modifier.width(44.dp))
                        // The slider resizes the box around its centre. For a 1200x800 picture at
                        // ratio 3, moving from zoom 1 to 0.5 shrinks the width from 1200 to 600,
                        // so boxX grows by 300 and boxY by 600/3/2 = 100.
                        Slider(
                            value = zoom,
                            onValueChange = { z ->
                                val pr = shapeRatio(shape)
                                val old = minOf(bm.width.toFloat(), bm.height * pr) * zoom
                                val w = minOf(bm.width.toFloat(), bm.height * pr) * z
                                // keep the centre of the crop still while resizing
                                boxX = (boxX + (old - w) / 2).coerceIn(0f, bm.width - w)
                                boxY = (boxY + (old - w) / pr / 2).coerceIn(0f, bm.height - w / pr)
                                zoom = z
                            },
                            valueRange = 0.3f..1f, modifier = Modifier.weight(1f)
                        )
                    }
                    Text("Drag the box to choose the part that is shown.", color = vc.dim, fontSize = 11.sp)
                } else if (img.isNotEmpty()) {
                    // Preview the saved picture in its saved shape.
                    AsyncImage(
                        model = img, contentDescription = "Your banner",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()
                            .aspectRatio(shapeRatio(savedShape)).clip(RoundedCornerShape(8.dp))
                    )
                    // A saved picture cannot be re-cut to a new shape without the source bitmap,
                    // so a new picture is needed. The save button refuses with the same reason.
                    if (shape != savedShape) Info("New shape: choose the picture again so it can be cut to this shape.", danger = true)
                } else {
                    Info("No picture yet.")
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The button label only changes its wording; both labels open the same
                    // image-only system picker.
                    SmallButton(if (bm == null && img.isEmpty()) "Choose a picture" else "Choose another picture", vc.accent) {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                    // Dropping the pick returns the view to the saved picture; the next save then
                    // sends no image.
                    if (bm != null) SmallButton("Keep the saved one") { pick = null; formErr = null }
                }
                Text("Saved 900 pixels wide, in the shape above. A picture at least 900 pixels wide looks best.", color = vc.dim, fontSize = 11.sp)

                // -- Text --
                OutlinedTextField(
                    value = text, onValueChange = { text = it.replace("\n", " "); formErr = null },
                    label = { Text("Line of text next to the ✕ (optional)") }, placeholder = { Text("e.g. 20% off all stickers this week") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    supportingText = { Text("${countChars(text)} / $textMax", color = if (countChars(text) > textMax) vc.badgePendingText else vc.dim, fontSize = 11.sp) }
                )

                // -- Link target --
                HorizontalDivider(color = vc.border)
                Text("When a visitor taps the banner", color = vc.text, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // Only two link types exist here, and promotionFill maps anything other than "url"
                // to "none".
                listOf("none" to "No link (the banner is only shown)", "url" to "A web address").forEach { (v, label) ->
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { linkType = v; formErr = null },
                        verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = linkType == v, onClick = { linkType = v; formErr = null })
                        Text(label, color = vc.text, fontSize = 14.sp)
                    }
                }
                // The address field is only shown for "url", but url keeps its value when the user
                // switches to "none", and it is still sent on save.
                if (linkType == "url") {
                    // Each edit trims the text and cuts it to urlMax characters, so the field can
                    // never hold more than the server limit.
                    OutlinedTextField(
                        value = url, onValueChange = { url = it.trim().take(urlMax); formErr = null },
                        label = { Text("Web address") }, placeholder = { Text("https://shop.example/promo") },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                        supportingText = { Text("Opens in a new tab, so the chat stays open. Links must start with https://", color = vc.dim, fontSize = 11.sp) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
                    )
                }

                formErr?.let { Info(it, danger = true) }
                // Checks the form locally before saving. The first failing rule sets formErr, and
                // nothing is sent until every rule passes.
                PrimaryButton("Save", loading = saving, onClick = {
                    val msg = when {
                        // The limit is checked on the trimmed text, which is also what is sent, so
                        // surrounding spaces do not count.
                        countChars(text.trim()) > textMax -> "The text can be at most $textMax characters."
                        linkType == "url" && url.isBlank() -> "Type your link, or choose \"No link\"."
                        linkType == "url" && url.startsWith("http://", ignoreCase = true) -> "Please use a secure link that starts with https://"
                        on && pick == null && img.isEmpty() -> "Choose a picture for your banner, or turn it off."
                        // Catches a shape change with only the old picture present, since the
                        // stored picture is still in savedShape's proportions.
                        pick == null && img.isNotEmpty() && shape != savedShape -> "You chose a new shape: please choose the picture again, so it can be cut to that shape."
                        else -> null
                    }
                    formErr = msg
                    if (msg == null) {
                        // saving is set here, before the coroutine starts, so the button shows its
                        // loading state at once. promotionSave clears it on every path.
                        saving = true
                        scope.launch {
                            // Receives the state objects themselves, not their current values, so
                            // it can write results back after the request finishes.
                            promotionSave(onS, textS, linkTypeS, urlS, shapeS, pickS, zoomS, boxXS, boxYS, savingS, formErrS,
                                shapes, readyS, imgS, savedShapeS, hiddenS, hiddenNoteS, statsS, textMaxS, urlMaxS)
                        }
                    }
                })

                // -- Stats: views and taps for today, 7 and 30 days, taps as % of views --
                HorizontalDivider(color = vc.border)
                Text("Views and taps", color = vc.text, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // Each period reads its [views, taps] array. A missing array or entry counts as 0.
                listOf("today" to "Today", "d7" to "Last 7 days", "d30" to "Last 30 days").forEach { (k, label) ->
                    val a = stats.optJSONArray(k)
                    val views = a?.optInt(0) ?: 0
                    val taps = a?.optInt(1) ?: 0
                    // Tap rate is taps/views as a percentage with one decimal, e.g. 7 taps out of
                    // 200 views shows "3.5%". It is capped at 100%, and shows "–" when there are
                    // no views, to avoid dividing by zero.
                    val pct = if (views > 0) String.format(Locale.US, "%.1f%%", minOf(100.0, taps * 100.0 / views)) else "–"
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Text(label, color = vc.text2, fontSize = 13.sp, modifier = Modifier.weight(1.4f))
                        Text("$views views", color = vc.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Text("$taps taps", color = vc.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Text(pct, color = vc.dim, fontSize = 13.sp, modifier = Modifier.weight(0.8f))
                    }
                }
                Text("A view = the banner was shown in an open chat (once per visit).", color = vc.dim, fontSize = 11.sp)
            }
        }
    }
}

// The interactive crop: the picture with a fixed-ratio crop box over it. It
// shows the part that will be saved, in the same ratio.
@Composable
private fun CropArea(bmp: Bitmap, ratio: Float, x: Float, y: Float, zoom: Float, onMove: (Float, Float) -> Unit) {
    // The ImageBitmap wrapper is rebuilt only when the bitmap changes, not on every recomposition.
    val ib = remember(bmp) { bmp.asImageBitmap() }
    val density = LocalDensity.current
    BoxWithConstraints(
        Modifier.fillMaxWidth().aspectRatio(bmp.width.toFloat() / bmp.height)
            .clip(RoundedCornerShape(6.dp)).background(Color.Black)
    ) {
        // The area is full width, with the picture's own aspect ratio, so one uniform scale maps
        // source pixels to screen pixels on both axes.
        val widthPx = with(density) { maxWidth.toPx() }
        val scale = widthPx / bmp.width // device px per source px
        // The largest box of this ratio that fits the picture, times zoom. A 2000x500 picture at
        // ratio 3 gives min(2000, 1500) = 1500 at zoom 1, so the box is 1500x500.
        val w = minOf(bmp.width.toFloat(), bmp.height * ratio) * zoom
        val h = w / ratio
        // The box is clamped again here, so a stale x or y (for example after a shape change) is
        // still drawn inside the picture.
        val curX = x.coerceIn(0f, bmp.width - w)
        val curY = y.coerceIn(0f, bmp.height - h)
        // The drag handler lives as long as the bitmap, because its pointerInput key is bmp. It
        // reads position, size, scale and callback through these holders, so it always sees the
        // latest values without restarting.
        val pos = rememberUpdatedState(Offset(curX, curY))
        val move = rememberUpdatedState(onMove)
        val sizeNow = rememberUpdatedState(Size(w, h))
        val scaleNow = rememberUpdatedState(scale)
        // FillBounds is correct here because the box already has the bitmap's exact aspect ratio.
        Image(ib, contentDescription = "Picture to cut", contentScale = ContentScale.FillBounds, modifier = Modifier.fillMaxSize())
        // Dim everything OUTSIDE the crop box, so the saved part reads at a glance.
        Canvas(Modifier.fillMaxSize()) {
            // The box edges are converted from source pixels to canvas pixels with the same scale
            // the image is drawn at.
            val l = curX * scale; val t = curY * scale
            val cw = w * scale; val ch = h * scale
            val dim = Color(0x99000000)
            // Four bands are drawn: full-width bands above and below the box, then side bands only
            // as tall as the box. Together they cover everything outside the box exactly once.
            drawRect(dim, Offset(0f, 0f), Size(size.width, t))
            drawRect(dim, Offset(0f, t + ch), Size(size.width, size.height - t - ch))
            drawRect(dim, Offset(0f, t), Size(l, ch))
            drawRect(dim, Offset(l + cw, t), Size(size.width - l - cw, ch))
            // The white outline is drawn last so it sits over the dimmed bands.
            drawRect(Color.White, Offset(l, t), Size(cw, ch), style = Stroke(width = 2.dp.toPx()))
        }
        // A movable crop box. Drag to move; use the Size slider to change its size.
        Box(
            Modifier.offset { IntOffset((curX * scale).roundToInt(), (curY * scale).roundToInt()) }
                .size(with(density) { (w * scale).toDp() }, with(density) { (h * scale).toDp() })
                .pointerInput(bmp, remember(bmp) { CropAreaDragHandler(bmp, scaleNow, pos, sizeNow, move) })
        )
    }
}

/**
 * Sends the form to the server, including a freshly cropped picture if one was picked, then
 * applies the reply. It always clears saving before it returns. A crop failure or a "bad_input"
 * reply goes to formErr; any other failure is shown as a notice.
 */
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
    // Text and URL are sent trimmed, but the state itself keeps what the user typed.
    val body = JSONObject()
        .put("on", on.value)
        .put("text", text.value.trim())
        .put("link_type", linkType.value)
        .put("url", url.value.trim())
        .put("shape", shape.value)
    // With no new pick, no "image" key is sent.
    val bp = pick.value
    if (bp != null) {
        // The crop width is worked out with the same formula used in CropArea and
        // promotionCenterBox, so the saved part matches the box drawn on screen.
        val (bytes, why) = cutBanner(
            bp, boxX.floatValue, boxY.floatValue,
            minOf(bp.width.toFloat(), bp.height * shapeRatio(shape.value)) * zoom.floatValue,
            shapeRatio(shape.value),
        )
        // On a crop failure nothing is sent, and cutBanner's message is shown under the form.
        if (bytes == null) {
            saving.value = false
            formErr.value = why
            return
        }
        // The bytes are sent as a base64 data URL with the WebP media type. NO_WRAP keeps it on a
        // single line.
        body.put("image", "data:image/webp;base64,${Base64.encodeToString(bytes, Base64.NO_WRAP)}")
    }
    val r = SiteApi.lc("widget_promo_save", body)
    // saving is cleared before the reply is handled, so the button is usable again on every
    // branch.
    saving.value = false
    // On success the pick is dropped and the form is refilled with vals = true, so the editable
    // fields, the saved picture and savedShape all show the stored state.
    if (r.ok) {
        pick.value = null
        r.json?.let {
            promotionFill(
                shapes, ready, img, savedShape, hidden, hiddenNote, stats, textMax, urlMax,
                on, text, linkType, url, shape, it, vals = true,
            )
        }
        keepPage("widget_promo", r)
        // A blank or missing "message" falls back to "Saved.".
        Live.showNotice(r.json?.optString("message")?.ifBlank { "Saved." } ?: "Saved.")
    } else if (r.code == "bad_input") {
        formErr.value = r.error
    } else {
        Live.showNotice(r.error)
    }
}

// With vals = false only the server-owned fields (status, stored picture, limits, stats, shape
// list) are updated; with true the editable values are set to the stored ones as well.
internal fun promotionFill(
    shapes: SnapshotStateList<Pair<String, String>>, ready: MutableState<Boolean>, img: MutableState<String>,
    savedShape: MutableState<String>, hidden: MutableState<Boolean>, hiddenNote: MutableState<String>,
    stats: MutableState<JSONObject>, textMax: MutableState<Int>, urlMax: MutableState<Int>,
    on: MutableState<Boolean>, text: MutableState<String>, linkType: MutableState<String>, url: MutableState<String>,
    shape: MutableState<String>, c: JSONObject, vals: Boolean,
) {
    // Each server-owned field falls back to a default when its key is missing, so a partial reply
    // still leaves every field set.
    ready.value = c.optBoolean("ready", true)
    img.value = c.optString("img", "")
    // savedShape always follows the stored picture. shape (the selection) is only moved to it when
    // vals is true.
    savedShape.value = c.optString("shape", "3:1")
    hidden.value = c.optBoolean("hidden", false)
    hiddenNote.value = c.optString("hidden_note", "")
    stats.value = c.optJSONObject("stats") ?: JSONObject()
    textMax.value = c.optInt("text_max", 60)
    urlMax.value = c.optInt("url_max", 300)
    // The shape list is replaced only when the reply includes "shapes"; otherwise the previous
    // list is kept.
    c.optJSONArray("shapes")?.let { ja ->
        shapes.clear()
        // Entries that are not JSON objects are skipped. Missing "value" or "label" keys become
        // empty strings.
        for (i in 0 until ja.length()) ja.optJSONObject(i)?.let { shapes.add(it.optString("value") to it.optString("label")) }
    }
    // Returning here keeps the user's unsaved edits while the server-owned fields above are
    // refreshed.
    if (!vals) return
    on.value = c.optBoolean("on", false)
    text.value = c.optString("text", "")
    // Any link_type other than "url" becomes "none", so the radio buttons always have one of their
    // two options selected.
    linkType.value = if (c.optString("link_type") == "url") "url" else "none"
    url.value = c.optString("url", "")
    // The selection is reset to the stored shape, which clears the "new shape" warning and that
    // save check.
    shape.value = savedShape.value
}

/**
 * Puts the crop box in the middle of the picked bitmap for the current shape and zoom. It does
 * nothing when no picture is picked.
 */
internal fun promotionCenterBox(
    pick: MutableState<Bitmap?>, shape: MutableState<String>, zoom: MutableFloatState,
    boxX: MutableFloatState, boxY: MutableFloatState,
) {
    val b = pick.value ?: return
    val r = shapeRatio(shape.value)
    // Box width in source pixels, using the same formula as CropArea.
    val w = minOf(b.width.toFloat(), b.height * r) * zoom.floatValue
    boxX.floatValue = (b.width - w) / 2
    // For a 1200x800 picture at ratio 3 and zoom 1, the box is 1200x400, so boxX = 0 and boxY =
    // (800 − 400)/2 = 200.
    boxY.floatValue = (b.height - w / r) / 2
}
