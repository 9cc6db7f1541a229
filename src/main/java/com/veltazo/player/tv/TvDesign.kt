/*
 * Builds the TV interface's views in code and loads their network artwork, scaling every size from
 * a design width of 1440 to the actual screen width. Small builders (text, shape, row, column,
 * focus, action) are composed into larger pieces such as header, card, rail and hero, which add
 * their views straight into a parent LinearLayout in call order. Artwork is fetched on a
 * two-thread pool, downsampled, kept in a shared byte-bounded LruCache and posted back to the UI
 * thread. A closed flag, set by close(), stops late downloads from caching or touching views once
 * the owner tears down.
 */
package com.veltazo.player.tv

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Holds the activity that every view is created from. The image pool, the cache and the closed
 * flag are shared by every card built through one instance.
 */
class TvDesign(private val activity: Activity) {
    val ink = Color.rgb(11, 16, 25)
    val accent = Color.rgb(183, 244, 119)
    val muted = Color.rgb(151, 166, 185)
    private val images: ExecutorService = Executors.newFixedThreadPool(2)
    private val cache = ImageCache()
    private var closed = false
    /**
     * Recomputed on each read, so sizes follow the current display width. For example, 1920 / 1440
     * ≈ 1.333 and 720 / 1440 = 0.5.
     */
    private val scale: Float get() = activity.resources.displayMetrics.widthPixels / 1440f

    /**
     * Truncates toward zero, so small values can vanish on narrow screens. At scale 0.5, px(1) is
     * 0, and callers that need a visible line guard against that.
     */
    fun px(value: Int) = (value * scale).toInt()

    fun close() {
        closed = true
        images.shutdownNow()
        cache.evictAll()
    }

    fun text(value: String, size: Int = 15, color: Int = Color.WHITE): TextView = TextView(activity).apply {
        text = value
        // textSize is in sp, so dividing by scaledDensity cancels the system conversion. The drawn
        // pixel size is then size * scale: 15 at scale 1.333 gives about 20 px.
        textSize = size * scale / resources.displayMetrics.scaledDensity
        setTextColor(color)
        setFontFeatureSettings("kern")
        includeFontPadding = false
    }

    fun shape(color: Int, radius: Int = 12, stroke: Int = 0): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = px(radius).toFloat()
        // A stroke colour of 0 (transparent) gets a 1-unit hairline and any other colour gets 3.
        // coerceAtLeast(1) keeps the width from truncating to 0, as with px(1) at scale 0.5.
        setStroke(px(if (stroke == 0) 1 else 3).coerceAtLeast(1), stroke)
    }

    fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    fun row() = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    fun space(parent: LinearLayout, height: Int) = parent.addView(View(activity), LinearLayout.LayoutParams(1, px(height)))

    /**
     * Gives a view a resting fill and swaps in a lighter fill, an accent ring and a raised
     * elevation while focused. The listener replaces any focus listener set earlier, and a later
     * setOnFocusChangeListener replaces this one.
     */
    fun focus(view: View, normal: Int = Color.rgb(23, 34, 49), radius: Int = 12) {
        view.isFocusable = true
        view.isClickable = true
        view.background = shape(normal, radius)
        // Text colour restored when a TextView loses focus.
        val restingTextColor = (view as? TextView)?.currentTextColor
        view.setOnFocusChangeListener { v, on ->
            v.background = shape(if (on) Color.rgb(33, 48, 65) else normal, radius, if (on) accent else Color.TRANSPARENT)
            (v as? TextView)?.let { textView ->
                restingTextColor?.let { textView.setTextColor(if (on) Color.WHITE else it) }
            }
            v.elevation = px(if (on) 6 else 1).toFloat()
            // Keep the newly focused view inside the viewport.
            if (on) v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), false)
        }
    }

    /**
     * Primary buttons pair ink text with an accent fill; the others use white text on a dark fill.
     * Because focus() runs after text(), the resting colour it restores is the one chosen here.
     */
    fun action(title: String, primary: Boolean = false, click: () -> Unit): TextView = text(title, 15, if (primary) ink else Color.WHITE).apply {
        gravity = Gravity.CENTER
        setPadding(px(20), px(12), px(20), px(12))
        setTypeface(null, Typeface.BOLD)
        focus(this, if (primary) accent else Color.rgb(27, 39, 55), 10)
        setOnClickListener { click() }
        minimumHeight = px(46)
        // The right and bottom margins space consecutive buttons in a row and let wrapped rows
        // breathe. header and sidebarItem overwrite these params.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.rightMargin = px(10); it.bottomMargin = px(8) }
        contentDescription = title
    }

    /**
     * Unlike focus(), the focus listener only toggles the ring on a fixed fill. There is no
     * elevation change and no scroll into view.
     */
    fun iconAction(icon: Int, label: String, primary: Boolean = false, click: () -> Unit) = ImageButton(activity).apply {
        setImageResource(icon)
        contentDescription = label
        // tooltipText exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= 26) tooltipText = label
        imageTintList = ColorStateList.valueOf(if (primary) ink else Color.WHITE)
        setPadding(px(14), px(14), px(14), px(14))
        scaleType = ImageView.ScaleType.FIT_CENTER
        isFocusable = true
        isClickable = true
        background = shape(if (primary) accent else Color.rgb(27, 39, 55), 16)
        setOnFocusChangeListener { v, on ->
            v.background = shape(if (primary) accent else Color.rgb(27, 39, 55), 16, if (on) accent else Color.TRANSPARENT)
        }
        layoutParams = LinearLayout.LayoutParams(px(52), px(52)).also { it.rightMargin = px(12) }
        setOnClickListener { click() }
    }

    /**
     * Turns off clipping on both the scroll view and the content it wraps. The enlarged focus ring
     * and raised elevation of a child can then draw past the row bounds.
     */
    fun controlRail(content: LinearLayout) = HorizontalScrollView(activity).apply {
        isHorizontalScrollBarEnabled = false
        clipToPadding = false
        clipChildren = false
        content.clipChildren = false
        content.clipToPadding = false
        // Padding keeps focused children from being clipped at the edges.
        setPadding(px(6), px(8), px(6), px(8))
        addView(content)
    }

    /**
     * Appends a full-width bar to parent with three overlaid layers: a left-aligned wordmark,
     * centred navigation tabs, and a right-aligned group of clock, playlist button and account
     * button. It then adds a 10-unit gap.
     */
    fun header(
        parent: LinearLayout,
        selected: String,
        navigate: (String) -> Unit,
        account: () -> Unit,
        playlist: () -> Unit,
        playlistName: String = "Choose playlist"
    ) {
        val header = FrameLayout(activity).apply {
            minimumHeight = px(72)
            setPadding(px(4), px(6), px(4), px(6))
            clipChildren = false
            clipToPadding = false
            setBackgroundColor(ink)
        }
        // Added to parent before it is filled, so the header always sits above anything the caller
        // adds afterwards.
        parent.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        header.addView(ImageView(activity).apply {
            setImageResource(R.drawable.streamease_wordmark)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Streaming Ease"
        }, FrameLayout.LayoutParams(px(185), px(54), Gravity.CENTER_VERTICAL or Gravity.LEFT))
        val tabs = row().apply {
            gravity = Gravity.CENTER
            isBaselineAligned = false
            setPadding(px(5), px(5), px(5), px(5))
            clipChildren = false
            clipToPadding = false
        }
        val tabScroll = HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            isFillViewport = true
            clipToPadding = false
            clipChildren = false
            addView(tabs)
        }
        header.addView(tabScroll, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER).apply {
            // The 290-unit side margins reserve room for the wordmark (185 wide) and the
            // right-hand group. The centred tabs therefore scroll instead of overlapping them.
            leftMargin = px(290); rightMargin = px(290)
        })
        // Each key is passed back through navigate, and the key equal to selected is drawn as the
        // primary button.
        listOf("home" to "Home", "live" to "Live TV", "movies" to "Movies", "series" to "Series", "favorites" to "My list").forEach { (key, title) ->
            tabs.addView(action(title, key == selected) { navigate(key) }.apply {
                // The tag "tv-nav-" plus the key lets other code find a tab by key. The generated
                // id gives each tab a distinct focus target.
                id = View.generateViewId(); tag = "tv-nav-$key"
                minimumHeight = px(42); maxLines = 1; setPadding(px(14), px(10), px(14), px(10))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.leftMargin = px(2); it.rightMargin = px(2)
                }
                // The selected tab keeps its accent fill; focus adds an accent ring.
                background = shape(if (key == selected) accent else ink, 24)
                // This replaces the listener from focus() inside action(), so tabs only toggle the
                // ring. They get no elevation change, no white text swap and no
                // requestRectangleOnScreen.
                setOnFocusChangeListener { v, on -> v.background = shape(if (key == selected) accent else ink, 24, if (on) accent else Color.TRANSPARENT) }
            })
        }
        header.addView(row().apply {
            isBaselineAligned = false
            clipChildren = false
            clipToPadding = false
            // The time is formatted once when the header is built, in the device locale's 12-hour
            // pattern.
            val sdf = SimpleDateFormat("h:mm a", Locale.getDefault())
            addView(text(sdf.format(Date()), 13, muted), LinearLayout.LayoutParams(px(74), WRAP_CONTENT))
            // A blank playlistName shows the default label. The contentDescription below still
            // uses the raw value.
            addView(action(playlistName.ifBlank { "Choose playlist" }) { playlist() }.apply {
                maxWidth = px(140); maxLines = 1; minimumHeight = px(44); setPadding(px(12), px(10), px(12), px(10))
                // With maxWidth set, long playlist names are cut with an ellipsis rather than
                // widening the group.
                ellipsize = TextUtils.TruncateAt.END
                contentDescription = "Selected playlist: $playlistName. Change playlist"
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.rightMargin = px(8) }
            })
            addView(iconAction(R.drawable.ic_account, "Account", false, account).apply {
                layoutParams = LinearLayout.LayoutParams(px(44), px(44))
            })
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.RIGHT))
        space(parent, 10)
    }

    /**
     * Reuses action() for styling and focus, then swaps in a full-width row 56 units tall. Text is
     * allowed to wrap to two lines before it ellipsizes.
     */
    fun sidebarItem(title: String, selected: Boolean = false, click: () -> Unit) = action(title, selected, click).apply {
        gravity = Gravity.CENTER_VERTICAL
        maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, px(56)).also { it.bottomMargin = px(8) }
    }

    /**
     * Adds a 20-unit gap, a title row and a 14-unit gap. The title takes weight 1, which pushes
     * the note to the right edge; an empty note still adds an empty TextView.
     */
    fun section(parent: LinearLayout, title: String, note: String = "") {
        space(parent, 20)
        parent.addView(row().apply { addView(text(title, 22, Color.WHITE).apply { setTypeface(null, Typeface.BOLD) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); addView(text(note, 12, muted)) })
        space(parent, 14)
    }

    /**
     * Only http and https URLs are loaded; any other string returns at once and leaves the view as
     * it is. onLoaded runs on the UI thread only after a bitmap is shown, so a failed load never
     * calls it.
     */
    fun artwork(view: ImageView, url: String, onLoaded: () -> Unit = {}) {
        if (!url.startsWith("https://") && !url.startsWith("http://")) return
        // Reuse already decoded bitmaps.
        cache.get(url)?.let { view.tag = url; view.setImageBitmap(it); onLoaded(); return }
        // Each view remembers the last URL requested. A slower download for an earlier URL then
        // fails the tag check below and is dropped.
        view.tag = url
        images.execute {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                // Each phase is limited to five seconds. A timeout is caught below and leaves the
                // placeholder showing.
                conn.connectTimeout = 5000; conn.readTimeout = 5000
                conn.inputStream.use { input ->
                    val bytes = input.readNBytesLimited(3 * 1024 * 1024)
                    // Cheap metadata-only pass, then decode to a card size.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    // Unreadable data reports no size, so nothing is decoded or cached.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@use
                    var sample = 1
                    // Halves until both sides fit within 384. A 1920×1080 image goes 1920, 960,
                    // 480, 240, ending at sample 8 and roughly 240×135.
                    while (bounds.outWidth / sample > 384 || bounds.outHeight / sample > 384) sample *= 2
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
                        inSampleSize = sample
                        // RGB_565 uses two bytes per pixel and drops alpha. The 240×135 example
                        // therefore costs about 64,800 bytes in the cache.
                        inPreferredConfig = Bitmap.Config.RGB_565
                    })
                    // Checked again on the UI thread, because close() can run between decoding and
                    // the posted block.
                    if (bitmap != null && !closed) {
                        cache.put(url, bitmap)
                        activity.runOnUiThread { if (!closed && view.tag == url) { view.setImageBitmap(bitmap); onLoaded() } }
                    }
                }
            } catch (e: OutOfMemoryError) { cache.evictAll() } catch (e: Exception) { } finally { conn?.disconnect() }
        }
    }

    /**
     * Reads at most max bytes and asks only for the remaining room on each read, so the output
     * never exceeds max. A longer stream is cut off at max and the rest is left unread.
     */
    private fun InputStream.readNBytesLimited(max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8_192)
        while (out.size() < max) {
            val n = read(buffer, 0, minOf(buffer.size, max - out.size())); if (n < 0) break; out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }

    /**
     * Builds a focusable card. Artwork, a placeholder, badges and an optional remove button are
     * layered in a frame; the optional progress bar, title and subtitle are stacked below. A ratio
     * of 0 leaves the frame at its fixed height, and compact shrinks it from 180 to 100 units.
     */
    fun card(title: String, subtitle: String, logo: String = "", progress: Double = 0.0, compact: Boolean = false, rating: Double = 0.0, artworkRatio: Float = 0f, ageRating: String = "", remove: (() -> Unit)? = null, click: () -> Unit) = column().apply {
        setPadding(px(3), px(3), px(3), px(3)); focus(this); setOnClickListener { click() }
        contentDescription = "$title. $subtitle"
        // The gradient background shows behind the placeholder and around artwork that is fitted
        // rather than cropped.
        val art = ArtFrame(artworkRatio, activity).also {
            it.clipChildren = true; it.clipToPadding = true
            it.background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.rgb(37, 75, 86), Color.rgb(20, 36, 56))
            )
        }
        addView(art, LinearLayout.LayoutParams(MATCH_PARENT, px(if (compact) 100 else 180)))
        // Placeholder stays visible until the artwork has loaded.
        val fallback = column().apply {
            gravity = Gravity.CENTER
            contentDescription = "Image unavailable"
        }
        fallback.addView(ImageView(activity).apply {
            setImageResource(R.drawable.thumbnail_fallback_logo)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }, LinearLayout.LayoutParams(px(56), px(56)))
        fallback.addView(text("Image unavailable", 12, muted).apply {
            gravity = Gravity.CENTER
            setPadding(px(4), px(8), px(4), 0)
        })
        art.addView(fallback, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        if (logo.isNotBlank()) {
            // Portrait artwork is fitted whole; other ratios are cropped to fill the frame.
            val viewImage = ImageView(activity).apply {
                adjustViewBounds = false
                cropToPadding = true
                // A ratio between 0 and 1 means a portrait image, for example 0.667 for 2:3.
                scaleType = if (artworkRatio > 0f && artworkRatio < 1f) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            }
            art.addView(viewImage, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The placeholder is hidden only once a bitmap is shown, so a failed or skipped load
            // keeps it visible.
            artwork(viewImage, logo) { fallback.visibility = View.GONE }
        }
        // Badges are added after the artwork, so they draw on top of it.
        if (ageRating.isNotBlank()) art.addView(text(ageRating, 12, Color.WHITE).apply {
            setPadding(px(8), px(4), px(8), px(4)); background = shape(0xEE101925.toInt(), 6)
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.LEFT).apply { topMargin = px(7); leftMargin = px(7) })
        if (rating > 0.0) art.addView(text("★ $rating", 12, accent).apply {
            setPadding(px(8), px(4), px(8), px(4)); background = shape(0xEE09111E.toInt(), 6)
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.RIGHT).apply { topMargin = px(7); rightMargin = px(7) })
        remove?.let { removeAction ->
            id = View.generateViewId()
            val button = text("×", 25, Color.WHITE).apply {
                id = View.generateViewId(); gravity = Gravity.CENTER; setTypeface(null, Typeface.BOLD)
                focus(this, 0xEE101925.toInt(), 12)
                contentDescription = "Remove $title from watch history"
                if (Build.VERSION.SDK_INT >= 26) tooltipText = "Remove from watch history"
                setOnClickListener { removeAction() }
            }
            // Down from the dismiss button leads back to the card body.
            button.nextFocusDownId = id
            // Up from the card body reaches the remove button, which sits in the card's top-left
            // corner.
            nextFocusUpId = button.id
            art.addView(
                button,
                FrameLayout.LayoutParams(px(44), px(44), Gravity.TOP or Gravity.LEFT).apply {
                    topMargin = px(8); leftMargin = px(8)
                }
            )
        }
        // The play glyph is purely decorative and is not focusable.
        art.addView(text("▶", 15, Color.WHITE).apply { gravity = Gravity.CENTER; background = shape(0x880B1019.toInt(), 20) }, FrameLayout.LayoutParams(px(32), px(32), Gravity.BOTTOM or Gravity.RIGHT).apply { rightMargin = px(10); bottomMargin = px(10) })
        // Progress is a fraction clamped to 0..1 and scaled to 1000 steps. For example, 0.42 gives
        // 420 and 1.5 gives 1000.
        if (progress > 0) addView(ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000; this.progress = (1000 * progress.coerceIn(0.0, 1.0)).toInt(); progressTintList = ColorStateList.valueOf(accent) }, LinearLayout.LayoutParams(MATCH_PARENT, px(4)))
        // Titles wrap over several lines instead of being ellipsized.
        addView(text(title, 14, Color.WHITE).apply {
            setPadding(px(15), px(12), px(15), px(5))
            isSingleLine = false
            minLines = 2
            maxLines = Int.MAX_VALUE
            ellipsize = null
            includeFontPadding = true
            setTypeface(null, Typeface.BOLD)
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Multi-line subtitles may show up to eight lines; any other subtitle is held to one.
        addView(text(subtitle, 12, muted).apply { setPadding(px(15), 0, px(15), px(14)); maxLines = if (subtitle.contains("\n")) 8 else 1 })
    }

    /**
     * Every card gets the same fixed width (307 design units by default) and a 16-unit right gap.
     * The list is added in order and views are not copied, so each card must not already have a
     * parent.
     */
    fun rail(parent: LinearLayout, cards: List<View>, width: Int = 307) {
        val scroll = HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            // Keep focused cards from being clipped at the viewport edge.
            setClipChildren(false)
            clipToPadding = false
        }
        scroll.addView(row().apply {
            setPadding(px(4), px(5), px(4), px(5))
            setClipChildren(false)
            cards.forEach { addView(it, LinearLayout.LayoutParams(px(width), WRAP_CONTENT).also { p -> p.rightMargin = px(16) }) }
        })
        parent.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    fun hero(parent: LinearLayout, title: String, description: String, watch: () -> Unit, myList: () -> Unit) {
        val panel = FrameLayout(activity).apply {
            background = shape(0xFF132C37.toInt(), 22)
            // Clips the landscape and gradient children to the rounded background shape.
            clipToOutline = true
        }
        parent.addView(panel, LinearLayout.LayoutParams(MATCH_PARENT, px(365)))
        // Drawn first, so the gradient overlay and copy paint over it.
        panel.addView(Landscape(activity), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        panel.addView(View(activity).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xFF101A27.toInt(), 0xEE101A27.toInt(), 0x10101A27)
            )
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val copy = column().apply {
            setPadding(px(42), px(34), px(20), px(20))
        }
        panel.addView(copy, FrameLayout.LayoutParams(px(670), MATCH_PARENT))
        copy.addView(text("TONIGHT’S SPOTLIGHT", 11, accent).apply { letterSpacing = 0.2f; setTypeface(null, Typeface.BOLD) })
        space(copy, 17)
        copy.addView(text(title, 52, Color.WHITE).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setTypeface(null, Typeface.BOLD) })
        space(copy, 15)
        copy.addView(text(description, 14, Color.rgb(169, 184, 200)).apply { maxLines = 2 })
        space(copy, 20)
        copy.addView(row().apply { addView(action("▶  Watch now", true, watch)); addView(action("＋  My list", false, myList)) })
        // Fills the panel and uses gravity with padding to sit the caption in the bottom-right
        // corner above the other layers.
        panel.addView(text("A WORLD WORTH EXPLORING", 10, muted).apply { letterSpacing = 0.2f; setPadding(0, 0, px(24), px(22)); gravity = Gravity.BOTTOM or Gravity.RIGHT }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /**
     * Draws a fixed 1000×460 scene and stretches it to the view with separate x and y scales. At
     * 1200×365 that is 1.2 across and about 0.79 down, so the shapes are distorted rather than
     * cropped.
     */
    private inner class Landscape(context: Context) : View(context) {
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val s = width / 1000f
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            fun poly(color: Int, vararg p: Float) {
                paint.color = color
                // Takes coordinate pairs, closes the last point back to the first, and fills the
                // shape with the current paint colour.
                val path = Path().apply { moveTo(p[0], p[1]); for (i in 2 until p.size step 2) lineTo(p[i], p[i + 1]); close() }
                canvas.drawPath(path, paint)
            }
            // save and restore bracket the scale, so the canvas state is unchanged after drawing.
            canvas.save(); canvas.scale(s, height / 460f)
            // The shader is cleared after each gradient rectangle, because poly() fills with
            // paint.color only while no shader is set.
            paint.shader = LinearGradient(0f, 0f, 0f, 460f, Color.rgb(18, 41, 61), Color.rgb(115, 146, 143), Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, 1000f, 460f, paint); paint.shader = null
            paint.color = 0xFFACB99C.toInt(); canvas.drawCircle(744f, 110f, 50f, paint)
            poly(0xFF344E58.toInt(), 0f, 285f, 153f, 122f, 238f, 221f, 373f, 59f, 548f, 285f, 641f, 163f, 760f, 275f, 887f, 68f, 1000f, 236f, 1000f, 460f, 0f, 460f)
            poly(0xFF89A4A2.toInt(), 373f, 59f, 308f, 148f, 346f, 141f, 375f, 170f, 393f, 128f, 425f, 138f)
            poly(0xFF89A4A2.toInt(), 887f, 68f, 825f, 167f, 866f, 150f, 885f, 174f, 906f, 150f, 934f, 159f)
            poly(0xFF183944.toInt(), 0f, 337f, 145f, 231f, 321f, 330f, 538f, 186f, 732f, 328f, 865f, 238f, 1000f, 340f, 1000f, 460f, 0f, 460f)
            paint.shader = LinearGradient(0f, 325f, 0f, 460f, 0xFF557E80.toInt(), 0xFF142D3D.toInt(), Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 337f, 1000f, 460f, paint); paint.shader = null
            poly(0xFF0D222C.toInt(), 0f, 420f, 332f, 364f, 191f, 460f, 0f, 460f)
            poly(0xFF0B1824.toInt(), 751f, 389f, 793f, 381f, 784f, 394f, 756f, 394f)
            poly(0xFFD1D8C0.toInt(), 773f, 361f, 786f, 377f, 773f, 377f)
            canvas.restore()
        }
    }
}

/** Decoded artwork by URL, bounded by the bitmaps' byte counts to an eighth of the heap. */
internal class ImageCache : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
    /**
     * Sizes entries by bitmap bytes, matching the capacity unit. On a 256 MB heap that is about 32
     * MB, or roughly 500 of the 64,800-byte card images.
     */
    override fun sizeOf(key: String, value: Bitmap) = value.byteCount
}

/** With a ratio, no taller than width / ratio, so portrait art fitted whole never stretches a card. */
internal class ArtFrame(private val ratio: Float, context: Context) : FrameLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Without a positive ratio, the frame measures as a plain FrameLayout.
        if (ratio <= 0f) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // A fixed positive height in the layout params takes priority over the spec size. For
        // example, a card's 180 units is used even when the parent offers more.
        val given = layoutParams?.height?.takeIf { it > 0 } ?: MeasureSpec.getSize(heightMeasureSpec)
        // Never taller than width / ratio. At width 300 and ratio 2 the cap is 150, so 150 is used
        // instead of 180; at ratio 0.667 the cap is 449, so 180 stands.
        val height = minOf(given, (MeasureSpec.getSize(widthMeasureSpec) / ratio).toInt())
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
