/*
 * Size, alignment and row-ending flag that build reads to place every fragment.
 */
package com.tellefen.revenda

interface TicketItem {
    var height: Double
    var width: Double
    var align: TicketItemAlign
    var dropLine: Boolean
}
