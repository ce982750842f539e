/*
 * Lays out a receipt as a list of text and image fragments on a 381 px wide page, then renders it
 * into one Bitmap. The chained methods text, image, line, dropLine and qrCode only append
 * fragments to the shared printFragments list. build is the single consumer: it sizes the bitmap,
 * places each fragment relative to the one before it and then empties the list, so one builder can
 * produce several tickets in turn.
 */
package com.tellefen.revenda

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.journeyapps.barcodescanner.BarcodeEncoder

import kotlin.math.floor
import kotlin.math.max

class TicketBuilder {

    /**
     * Fragments are kept in insertion order. A fragment whose dropLine is false shares its row
     * with the next fragment.
     */
    private var printFragments: MutableList<TicketItem> = mutableListOf()

    /**
     * Appends a sample ticket and renders it at once, which also clears any fragments queued
     * before the call.
     */
    fun test(): Bitmap =
        this.line()
            .text("TESTE", Typeface.DEFAULT_BOLD, TicketItemAlign.Center)
            .line()
            .text("TESTE REALIZADO ÀS: ", Typeface.DEFAULT_BOLD, fontSize = 22f, dropLine = false)
            .line()
            .build()

    fun line(): TicketBuilder =
        this.text("----------------------------------------------", fontSize = 32f)

    /**
     * Appends n + 1 blank rows, because j runs from 0 through n; for example, dropLine(2) adds
     * three single-space lines.
     */
    fun dropLine(n: Int): TicketBuilder {

        var j = 0

        while (j <= n) {

            this.text(" ")

            j++

        }

        return this

    }

    /**
     * The QR bitmap is width by height pixels in the 381 px layout space, and the defaults of
     * image center it.
     */
    fun qrCode(str: String, width: Int = 250, height: Int = 250): TicketBuilder {

        val qrCode = MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, width, height)
        val image = BarcodeEncoder().createBitmap(qrCode)
        this.image(image)

        return this

    }

    @SuppressLint("WrongConstant")
    fun text(
        str: String,
        typeface: Typeface = Typeface.DEFAULT,
        align: TicketItemAlign = TicketItemAlign.Left,
        fontSize: Float = 26f,
        dropLine: Boolean = true
    ): TicketBuilder {

        // Each newline-separated piece gets its own Paint and its own wrap pass.
        str.split("\n").forEach { text ->

            // Width of the earlier fragments this piece continues on the same row, so the 370 px
            // wrap counts them too.
            var accumulatedHorizontalSpace = 0.0

            val textPaint = Paint()
            textPaint.typeface = typeface
            textPaint.textSize = fontSize

            // Row height is the font's full ascent-to-descent span, rounded up, so every fragment
            // from one call has the same height.
            val itemHeight = Math.ceil(textPaint.descent().toDouble() - textPaint.ascent())

            // width already taken by the preceding fragments on the same line
            if (this.printFragments.size > 0 && this.printFragments[this.printFragments.size - 1] is TicketItemText && this.printFragments[this.printFragments.size-1].dropLine == false){

                // Walks back over the run of text fragments still open on this row and sums their
                // widths; an image or a row-ending fragment stops the walk.
                for (w in (this.printFragments.size-1) downTo 0) {

                    if (this.printFragments[w] is TicketItemText && this.printFragments[w].dropLine == false) {

                        accumulatedHorizontalSpace += this.printFragments[w].width

                    } else {

                        break

                    }

                }

            }

            // Grows the prefix one character at a time until it is the whole piece or the row
            // passes 370 px. An empty piece, such as the one between two consecutive newlines,
            // makes this range empty and adds no fragment.
            for (l in 1..text.length) {

                val curStr = text.substring(0, l)

                val curWCeil = Math.ceil(textPaint.measureText(curStr).toDouble())

                // cut the line once it would pass the printable width, the rest goes on a new fragment
                if ( l == text.length || (curWCeil + accumulatedHorizontalSpace) > 370) {

                    // Each fragment keeps its own Paint, because build() draws with it later. A
                    // fragment cut at the width ends its row, so the remainder starts the next one.
                    val fragment = TicketItemText(
                        itemHeight,
                        curWCeil,
                        align,
                        text.substring(0, l),
                        dropLine || l < text.length,
                        textPaint
                    )

                    this.printFragments.add(fragment)

                    if (l < text.length) {

                        // The remainder goes through the same wrap recursively with the caller's
                        // dropLine, so only the last piece of a wrapped line keeps it. Its
                        // open-row width starts at zero, because the fragment just added ends the
                        // row.
                        this.text(text.substring(l), typeface, align, fontSize, dropLine)

                    }

                    break

                }

            }

        }

        return this

    }

    /**
     * Appends each newline-separated piece as one fragment measured at its full width, with no
     * wrapping at the page edge.
     */
    fun text_bkp(
        str: String,
        typeface: Typeface = Typeface.DEFAULT,
        align: TicketItemAlign = TicketItemAlign.Left,
        fontSize: Float = 26f,
        dropLine: Boolean = true
    ): TicketBuilder {

        str.split("\n").forEach { text ->

            val textPaint = Paint()
            textPaint.typeface = typeface
            textPaint.textSize = fontSize

            val itemHeight = Math.ceil(textPaint.descent().toDouble() - textPaint.ascent())
            val itemWidth = Math.ceil(textPaint.measureText(text).toDouble())

            val fragment = TicketItemText(
                itemHeight,
                itemWidth,
                align,
                text,
                dropLine,
                textPaint
            )

            this.printFragments.add(fragment)

        }

        return this

    }


    /**
     * The bitmap is not resized, so its pixel size counts directly as layout units.
     */
    fun image(
        img: Bitmap,
        align: TicketItemAlign = TicketItemAlign.Center,
        dropLine: Boolean = true
    ): TicketBuilder {

        val fragment = TicketItemImage(
            img,
            img.height.toDouble(),
            img.width.toDouble(),
            align,
            dropLine
        )

        this.printFragments.add(fragment)

        return this

    }

    fun build(width: Int = 381, verticalSpacing: Int = 0, horizontalSpacing: Int = 0): Bitmap {

        // Sums every fragment's height plus verticalSpacing, including fragments that share a row,
        // then adds a 10 px bottom margin.
        var totalHeight = 0

        this.printFragments.forEach {
            totalHeight += it.height.toInt() + verticalSpacing
        }

        totalHeight += 10

        // layout is done on a 381 px wide ticket and scaled to the requested width
        val scale = width.toFloat() / 381

        // Example: width 576 gives scale 576 / 381 ≈ 1.512, so a total of 100 layout px becomes
        // ceil(151.2) = 152 pixel rows.
        val newHeight = Math.ceil(totalHeight.toDouble() * scale).toInt()

        val inputImage = Bitmap.createBitmap(width, newHeight, Bitmap.Config.ARGB_4444)
        val canva = Canvas(inputImage)

        canva.translate(0F, 0F)
        // Scaling the canvas lets all placement below use 381-wide layout coordinates.
        canva.scale(scale, scale)
        canva.drawColor(Color.WHITE)

        var startWidth = 0
        var startHeight = 0

        this.printFragments.forEachIndexed { index, item ->

            when (item.align) {

                TicketItemAlign.Left -> {

                    // Continues the row after the previous fragment when that fragment left it
                    // open; the index > 0 check keeps the first item at x 0, y 0.
                    if (!this.printFragments[max(0, index - 1)].dropLine && index > 0) {

                        startWidth = this.printFragments[max(0, index - 1)].width.toInt() + startWidth + horizontalSpacing

                    } else {

                        if (index > 0) {

                            // A new row starts below the previous fragment, whatever that
                            // fragment's alignment.
                            startHeight += this.printFragments[max(0, index - 1)].height.toInt() + verticalSpacing

                        }

                        startWidth = 0

                    }

                }

                TicketItemAlign.Center -> {

                    // Example: a 250 px QR code gets x = floor(131 / 2) = 65.
                    startWidth = floor((381 - item.width) / 2).toInt()

                    // Center and Right always move down a row, except the first item, which starts
                    // at the top.
                    if (index > 0) startHeight += this.printFragments[max(0, index - 1)].height.toInt() + verticalSpacing

                }

                TicketItemAlign.Right -> {

                    startWidth = (381 - item.width.toInt())

                    if (index > 0) startHeight += this.printFragments[max(0, index - 1)].height.toInt() + verticalSpacing

                }

            }

            if (item is TicketItemText) {

                // Text is drawn at a fixed baseline 30 px below the row top, while images are
                // placed by their top-left corner.
                canva.drawText(item.str, startWidth.toFloat(), startHeight.toFloat() + 30, item.paint)

            } else if (item is TicketItemImage) {

                val tpaint = Paint()

                canva.drawBitmap(item.image, startWidth.toFloat(), startHeight.toFloat(), tpaint)

            }

        }

        // Clearing the list lets the next chain start a fresh ticket.
        this.printFragments = mutableListOf<TicketItem>()

        return inputImage

    }

}
