package com.maven.mavenflip.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dates in Portuguese, as the editions show them. */
object DateUtil {
    private val locale = Locale("pt", "BR")

    private fun format(pattern: String, date: Date) = SimpleDateFormat(pattern, locale).format(date)

    /** "quarta-feira, 10 de dezembro de 2026" */
    fun formatFullDate(date: Date) = format("EEEE, d 'de' MMMM 'de' yyyy", date)

    /** "Dezembro 2026" */
    fun formatMonthExtendedYear(date: Date) =
        format("MMMM yyyy", date).replaceFirstChar { it.titlecase(locale) }

    /** "10/12/2026" */
    fun formatCoverDate(date: Date) = format("dd/MM/yyyy", date)
}
