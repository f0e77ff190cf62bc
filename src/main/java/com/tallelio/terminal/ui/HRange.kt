package com.tallelio.terminal.ui

/** Быстрый диапазон таблицы истории. */
internal enum class HRange(val label: String) { ALL("All"), TODAY("Today"), WEEK("Week"), MONTH("Month"), CUSTOM("Custom") }
