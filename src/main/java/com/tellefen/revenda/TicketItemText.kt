/*
 * Text fragment that holds its measured size and the Paint that build reuses to draw it.
 */
package com.tellefen.revenda

import android.graphics.Paint

class TicketItemText(
    override var height: Double,
    override var width: Double,
    override var align: TicketItemAlign,
    var str: String,
    override var dropLine: Boolean,
    var paint: Paint
) : TicketItem
