package com.tallelio.terminal.ui

import com.tallelio.terminal.core.CancelledOrder
import com.tallelio.terminal.core.CashOp
import com.tallelio.terminal.core.Deal

/** Запись Истории — закрытая сделка, операция со счётом или отменённый
 *  ордер; t — момент события в миллисекундах (0, если дата неизвестна). */
internal sealed class HistEntry(val t: Long) {
    class DealE(val deal: Deal) : HistEntry(deal.closedAt)
    /**
     * An operation without a date gets t = 0 instead of failing, so it still has a timestamp.
     */
    class OpE(val op: CashOp) : HistEntry(op.at?.epochMillis ?: 0L)
    /** Отменённый ордер. */
    class OrderE(val order: CancelledOrder) : HistEntry(order.at?.epochMillis ?: 0L)
}
