/*
 * Horizontal placement of a fragment on the 381 px ticket row.
 */
package com.tellefen.revenda

enum class TicketItemAlign {
    Left, Center, Right
}
