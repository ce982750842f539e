/*
 * Bitmap fragment; when image creates it, its height and width mirror the bitmap's pixel size.
 */
package com.tellefen.revenda

import android.graphics.Bitmap

class TicketItemImage(
    var image: Bitmap,
    override var height: Double,
    override var width: Double,
    override var align: TicketItemAlign,
    override var dropLine: Boolean
): TicketItem
