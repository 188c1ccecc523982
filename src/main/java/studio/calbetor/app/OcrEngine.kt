/*
 * Turns a photo, given as a base64 data URL or taken from the clipboard, into recognised text rows
 * with boxes, and turns bitmaps back into JPEG data URLs. Decoding subsamples large images and
 * applies the EXIF rotation first. recognize runs ML Kit once on a small copy to decide whether to
 * turn the image by 90 or 270 degrees, then reads the full frame. It groups the ML Kit lines into
 * bands by vertical overlap, merges bands into rows, and rereads each row that looks like maths
 * from an enlarged crop. All recognition goes through one lazily created recognizer and blocks the
 * calling thread.
 */
package studio.calbetor.app

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.util.Base64
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * On-device text recognition with ML Kit: recognised lines are grouped into rows,
 * rows that look like maths are normalised and rescanned on an enlarged crop.
 */
object OcrEngine {

    /**
     * Result of recognize: rows from top to bottom, the rotation applied in degrees (0, 90 or
     * 270), and the bitmap whose pixel coordinates every box refers to.
     */
    data class Outcome(@JvmField val lines: List<Line>, @JvmField val rotated: Int, @JvmField val frame: Bitmap)

    /**
     * One merged row. The box is the union of its ML Kit lines in frame pixels, and math records
     * whether the joined text passed looksMath before it was normalised.
     */
    data class Line(
        @JvmField val text: String,
        @JvmField val left: Int, @JvmField val top: Int, @JvmField val right: Int, @JvmField val bottom: Int,
        @JvmField val pieces: List<Piece>,
        @JvmField val math: Boolean,
        @JvmField val guess: Boolean, // text was normalised or taken from a rescan
    )

    /**
     * A single recognised element. block holds the row index, line is always 0 here, and order
     * counts across all rows so pieces can be put back in reading order.
     */
    data class Piece(
        @JvmField val text: String,
        @JvmField val left: Int, @JvmField val top: Int, @JvmField val right: Int, @JvmField val bottom: Int,
        @JvmField val block: Int, val line: Int, @JvmField val order: Int,
    )

    /**
     * One ML Kit line, holding its non-blank trimmed elements and the union of their boxes.
     */
    private data class RawLine(
        val text: String,
        val units: List<Pair<String, Rect>>,
        val left: Int, val top: Int, val right: Int, val bottom: Int,
    )

    /**
     * Created on first use and shared by every recognizeRawLines call, including the rescans.
     */
    private val recognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    @JvmStatic fun decodeBase64Bitmap(base64: String): Bitmap? {
        // Accepts either a full data URL, where everything after the first "base64," marker is
        // taken, or bare base64.
        val commaIndex = base64.indexOf("base64,")
        val raw = if (commaIndex >= 0) base64.substring(commaIndex + "base64,".length) else base64
        // Base64.decode sits outside the try, so malformed base64 throws IllegalArgumentException
        // to the caller instead of returning null.
        val bytes = Base64.decode(raw, Base64.DEFAULT)
        return try {
            // This first pass reads only the dimensions, so the real decode can be subsampled.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val opts = BitmapFactory.Options().apply { inSampleSize = sampleSizeFor(bounds) }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
            // BitmapFactory ignores EXIF orientation, so the rotation is read from the original
            // bytes and applied here.
            rotate(bitmap, exifRotation(ByteArrayInputStream(bytes)))
        } catch (e: Exception) { null }
    }

    @JvmStatic fun getClipboardBitmap(context: Context): Bitmap? {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip ?: return null
        // Items are tried in order and the first whose URI decodes wins. Items without a URI,
        // streams that cannot be opened and failed decodes move on to the next item.
        for (i in 0 until clip.itemCount) {
            val uri = clip.getItemAt(i).uri ?: continue
            try {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // The URI is opened three times, once each for bounds, pixels and EXIF, because
                // each read consumes its stream.
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                val opts = BitmapFactory.Options().apply { inSampleSize = sampleSizeFor(bounds) }
                val raw = context.contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it, null, opts)
                } ?: continue
                return rotate(raw, exifRotation(context.contentResolver.openInputStream(uri)))
            } catch (e: Exception) { }
        }
        // Reached when there is no clip, no item with a URI, or no item that decodes.
        return null
    }

    /**
     * Returns the smallest power of two that brings the long side to at most 2200 px, using
     * integer division. For example, 5000 px gives 2500 at 2 and 1250 at 4, so the result is 4.
     */
    private fun sampleSizeFor(bounds: BitmapFactory.Options): Int {
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return 1
        var size = 1
        val long = maxOf(bounds.outWidth, bounds.outHeight)
        while (long / size > 2200) size *= 2
        return size
    }

    /**
     * Maps the EXIF orientation to degrees. Flipped or transposed orientations, a null stream and
     * any read error all give 0, and the stream is closed here.
     */
    private fun exifRotation(stream: InputStream?): Int {
        stream ?: return 0
        return try {
            stream.use {
                when (ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                )) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }
            }
        } catch (e: Exception) { 0 }
    }

    private fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        // Multiples of 360 return the input itself. Any other angle recycles the input, so callers
        // must not touch the bitmap they passed in afterwards.
        if (degrees % 360 == 0) return bitmap
        val m = Matrix().apply { postRotate(degrees.toFloat()) }
        val out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
        // createBitmap can hand back the same instance, and that instance must not be recycled.
        if (out !== bitmap) bitmap.recycle()
        return out
    }

    /** Scale so the long side <= maxSide. */
    private fun scaleToMax(bitmap: Bitmap, maxSide: Int): Bitmap {
        // Never enlarges, and the result may be the input itself. For example, 3000x2000 with a
        // maxSide of 900 gives r = 0.3 and a 900x600 result.
        val long = maxOf(bitmap.width, bitmap.height)
        if (long <= maxSide) return bitmap
        val r = maxSide.toFloat() / long
        val w = (bitmap.width * r).toInt().coerceAtLeast(1)
        val h = (bitmap.height * r).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }

    private fun recognizeRawLines(bitmap: Bitmap): List<RawLine> {
        // Rotation 0 is passed because orientation has already been fixed by rotate.
        val task = recognizer.process(InputImage.fromBitmap(bitmap, 0))
        // Waits up to 40 seconds. A timeout or a recognition failure throws out of recognize.
        val result = Tasks.await(task, 40, TimeUnit.SECONDS)
        val lines = mutableListOf<RawLine>()
        for (block in result.textBlocks) {
            for (line in block.lines) {
                // Elements are preferred, and a line with none falls back to the whole line as one
                // unit. Units without a box or with blank text are dropped.
                val units = (if (line.elements.isNotEmpty()) {
                    line.elements.map { it.text to it.boundingBox }
                } else {
                    listOf(line.text to line.boundingBox)
                }).filter { it.second != null && it.first.isNotBlank() }
                    .map { it.first.trim() to it.second!! }
                // Skipping empty lines guarantees that units is non-empty for the min and max
                // calls below.
                if (units.isEmpty()) continue
                val text = units.joinToString(" ") { it.first }
                lines.add(
                    RawLine(
                        text,
                        units,
                        units.minOf { it.second.left },
                        units.minOf { it.second.top },
                        units.maxOf { it.second.right },
                        units.maxOf { it.second.bottom },
                    )
                )
            }
        }
        return lines
    }

    /** Fraction of lines that are wider than 1.2x their height. */
    private fun wideLineRatio(lines: List<RawLine>): Float {
        // For example, 3 wide lines out of 4 give 0.75.
        if (lines.isEmpty()) return 0f
        val wide = lines.count { it.right - it.left > (it.bottom - it.top) * 1.2f }
        return wide.toFloat() / lines.size
    }

    @JvmStatic fun recognize(bitmap: Bitmap): Outcome {
        // Orient: if most recognised lines are taller than wide, the photo is
        // sideways — try +/-90 and keep whichever reads better.
        var work = bitmap
        var rotated = 0
        val first = recognizeRawLines(scaleToMax(work, 900))
        // Trial rotations happen only when there are at least two lines and at least half of them
        // are more than 1.3 times taller than wide. For example, 3 tall lines out of 5 gives 0.6,
        // so the image is turned.
        if (first.size >= 2 &&
            first.count { it.bottom - it.top > (it.right - it.left) * 1.3f }.toFloat() / first.size >= 0.5f
        ) {
            // rotate() recycles its input, so both candidates are built from copies and the
            // caller's bitmap stays usable (OcrPlugin makes its thumbnail from it).
            val plus = rotate(bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false), 90)
            val minus = rotate(bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false), 270)
            val plusScore = wideLineRatio(recognizeRawLines(scaleToMax(plus, 900)))
            val minusScore = wideLineRatio(recognizeRawLines(scaleToMax(minus, 900)))
            // Ties favour +90. The candidate that is not chosen is not recycled.
            if (plusScore >= minusScore) { work = plus; rotated = 90 } else { work = minus; rotated = 270 }
        }
        // All boxes from here on are in this frame's pixels, with the long side at most 2200.
        val frame = scaleToMax(work, 2200)
        val raw = recognizeRawLines(frame)
        if (raw.isEmpty()) return Outcome(emptyList(), rotated, frame)

        // Group lines whose vertical extents overlap by more than half of the shorter one.
        val bands = mutableListOf<MutableList<RawLine>>()
        // Lines are visited by top edge and compared only with the last band, whose extent grows
        // as lines join. For example, a band spanning 100–140 and a line spanning 110–150 overlap
        // by 30, which is more than half of 40, so the line joins.
        for (line in raw.sortedBy { it.top }) {
            val band = bands.lastOrNull()
            if (band != null) {
                val top = band.minOf { it.top }
                val bottom = band.maxOf { it.bottom }
                val overlap = min(bottom, line.bottom) - max(top, line.top)
                if (overlap > min(bottom - top, line.bottom - line.top) * 0.5f) {
                    band.add(line)
                    continue
                }
            }
            bands.add(mutableListOf(line))
        }
        // Lines inside a band are put in order from left to right.
        val sortedBands = bands.map { band -> band.sortedBy { it.left } }

        // Merge a band into the previous row when they are vertically close, overlap
        // horizontally and differ in height or one of them is very short.
        val rows = mutableListOf<MutableList<RawLine>>()
        for (band in sortedBands) {
            val prev = rows.lastOrNull()
            if (prev != null) {
                val prevLeft = prev.minOf { it.left }
                val prevRight = prev.maxOf { it.right }
                val prevTop = prev.minOf { it.top }
                val prevBottom = prev.maxOf { it.bottom }
                val left = band.minOf { it.left }
                val right = band.maxOf { it.right }
                val top = band.minOf { it.top }
                val bottom = band.maxOf { it.bottom }
                val prevHeight = prevBottom - prevTop
                val height = bottom - top
                // A vertical gap larger than 0.95 times the shorter height keeps the bands apart.
                // Overlapping bands have a negative gap and always pass this test.
                if (!(top - prevBottom > min(prevHeight, height) * 0.95f)) {
                    val overlap = (min(prevRight, right) - max(prevLeft, left)).toFloat()
                    val prevWidth = prevRight - prevLeft
                    val width = right - left
                    // Bands must overlap horizontally by at least 55% of the narrower width, and
                    // the narrower one must be at least 35% as wide as the wider one.
                    if (!(overlap < min(prevWidth, width) * 0.55f) &&
                        !(min(prevWidth, width).toFloat() / max(prevWidth, width) < 0.35f)
                    ) {
                        // Finally, one band must be over 1.35 times taller than the other, or
                        // either must hold at most four characters. For example, heights 40 and 25
                        // merge because 40 > 33.75.
                        if (prevHeight > height * 1.35f || height > prevHeight * 1.35f ||
                            prev.joinToString("") { it.text }.length <= 4 ||
                            band.joinToString("") { it.text }.length <= 4
                        ) {
                            prev.addAll(band)
                            continue
                        }
                    }
                }
            }
            rows.add(band.toMutableList())
        }

        // A single counter across all rows gives each piece a global reading-order index.
        var order = 0
        val lines = rows.mapIndexed { index, row ->
            val units = ArrayList<Pair<String, Rect>>()
            // Pieces follow the order of lines in the row, with each line's units sorted by left
            // edge. A merged row is therefore not sorted by left edge across its bands.
            for (rawLine in row) units.addAll(rawLine.units.sortedBy { it.second.left })
            val pieces = units.map { (unitText, box) ->
                Piece(unitText, box.left, box.top, box.right, box.bottom, index, 0, order++)
            }
            // Runs of whitespace collapse to single spaces.
            val joined = row.joinToString(" ") { it.text }.replace(Regex("\\s+"), " ").trim()
            val (text, guess) = if (!looksMath(joined)) {
                joined to false
            } else {
                val normalized = normalizeMath(joined)
                // guess is true only when normalising changed the text. For example, "SIN x << 2"
                // becomes "sin x ≤ 2".
                normalized to (normalized != joined)
            }
            Line(
                text,
                row.minOf { it.left }, row.minOf { it.top }, row.maxOf { it.right }, row.maxOf { it.bottom },
                pieces,
                looksMath(joined),
                guess,
            )
        }

        // Rescan math lines on an enlarged crop and keep the reading with the higher math score.
        val result = lines.map { line ->
            var current = line
            // Rows that are not maths are returned unchanged.
            if (line.math) {
                // The crop takes a 10 px margin around the row, clamped to the frame.
                val left = (line.left - 10).coerceAtLeast(0)
                val top = (line.top - 10).coerceAtLeast(0)
                val right = (line.right + 10).coerceAtMost(frame.width)
                val bottom = (line.bottom + 10).coerceAtMost(frame.height)
                val width = right - left
                val height = bottom - top
                // Crops smaller than 12x8 are skipped.
                if (width >= 12 && height >= 8) {
                    var crop = Bitmap.createBitmap(frame, left, top, width, height)
                    val longSide = max(crop.width, crop.height)
                    // Small crops are enlarged toward a 900 px long side, by at most 2.5 times.
                    // For example, 300x40 scales by 2.5 to 750x100, and 500x60 scales by 1.8 to
                    // 900x108.
                    if (longSide < 900) {
                        val scale = min(2.5f, 900f / longSide)
                        crop = Bitmap.createScaledBitmap(
                            crop, (crop.width * scale).toInt(), (crop.height * scale).toInt(), true
                        )
                    }
                    val rescanned = recognizeRawLines(crop)
                    if (rescanned.isNotEmpty()) {
                        // The rescan is normalised too, so both readings are scored alike.
                        val text = normalizeMath(rescanned.joinToString(" ") { it.text }.replace(Regex("\\s+"), " ").trim())
                        // The rescan replaces the text only with a strictly higher mathScore. The
                        // box and pieces stay those of the first reading, so the text may no
                        // longer match the pieces.
                        if (text.isNotEmpty() && mathScore(text) > mathScore(line.text)) {
                            current = Line(
                                text, line.left, line.top, line.right, line.bottom,
                                line.pieces, line.math, true,
                            )
                        }
                    }
                }
            }
            current
        }
        return Outcome(result, rotated, frame)
    }

    // Lower-case function names, then read "<<" / ">>" as ≤ / ≥
    private fun normalizeMath(text: String): String = MATH.replace(text) { it.value.lowercase(Locale.ROOT) }
        .replace(Regex("\\s*<<\\s*"), " ≤ ")
        .replace(Regex("\\s*>>\\s*"), " ≥ ")
        .trim()

    // Math function names and differentials, case-insensitive.
    private val MATH = Regex("(?i)(sin|cos|tan|cot|sec|csc|lim|log|ln|dx|dy|dz)")

    private fun looksMath(text: String): Boolean {
        // Any one of these symbol characters is enough to mark the text as maths.
        if (text.any { it in "=<>∫√∑π^_≤≥±∞" }) return true
        // MATH has no word boundaries, so a name inside a word, such as "cos" in "cost", also
        // counts.
        return MATH.containsMatchIn(text)
    }

    private fun mathScore(text: String): Int =
        3 * text.count { it in "=<>∫√∑π^_≤≥±∞" } + 2 * MATH.findAll(text).count()

    /** JPEG data URL of the bitmap, long side scaled down to at most 1100 px. */
    @JvmStatic fun encodeJpegDataUrl(bitmap: Bitmap): String {
        // Only shrinks, so 2200x1650 becomes 1100x825 at quality 82, while smaller bitmaps are
        // encoded as they are.
        val r = 1100f / maxOf(bitmap.width, bitmap.height)
        val small = if (r < 1f) Bitmap.createScaledBitmap(
            bitmap, (bitmap.width * r).toInt().coerceAtLeast(1),
            (bitmap.height * r).toInt().coerceAtLeast(1), true
        ) else bitmap
        val out = ByteArrayOutputStream()
        small.compress(Bitmap.CompressFormat.JPEG, 82, out)
        // NO_WRAP keeps the base64 on one line, so the data URL has no line breaks.
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    @JvmStatic fun thumbnailDataUrl(bitmap: Bitmap): String {
        // Works the same way but targets a 260 px long side at quality 70. For example, 1040x780
        // becomes 260x195.
        val r = 260f / max(bitmap.width, bitmap.height)
        val w = (bitmap.width * r).toInt().coerceAtLeast(1)
        val h = (bitmap.height * r).toInt().coerceAtLeast(1)
        val small = if (r < 1f) Bitmap.createScaledBitmap(bitmap, w, h, true) else bitmap
        val out = ByteArrayOutputStream()
        small.compress(Bitmap.CompressFormat.JPEG, 70, out)
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

}
