package com.dordatro.pillpopper.data

/**
 * Import/export of the medication list as a spreadsheet (CSV). Pure
 * string work: export writes a CSV string and import reads one back.
 *
 * The exported header has fixed names. Import accepts several header
 * spellings ("name", "medication", "store name", …) so files edited
 * in other apps still map onto the right columns.
 */
object MedsCsv {
    /** Accepted header aliases → canonical field key. */
    private val aliases = mapOf(
        "name" to "name", "medication" to "name",
        "brand" to "brand",
        "dosage" to "dosage", "dose" to "dosage",
        "form" to "form",
        "notes" to "notes", "note" to "notes",
        "active" to "active", "isactive" to "active", "is_active" to "active",
        "store" to "store", "storename" to "store", "store_name" to "store",
        "onhand" to "onHand", "on_hand" to "onHand", "qty" to "onHand",
        "quantity" to "onHand", "currentqty" to "onHand",
        "reorderat" to "reorderAt", "reorder_at" to "reorderAt",
        "reorder" to "reorderAt", "reorderthresh" to "reorderAt",
        "unit" to "unit", "unitlabel" to "unit", "unit_label" to "unit",
    )

    /** Serialize rows to CSV text (header + rows, CRLF, BOM-prefixed). */
    fun write(rows: List<MedCsvRow>): String = buildString {
        append('﻿')
        append("name,brand,dosage,form,notes,active,store,on_hand,reorder_at,unit")
        for (r in rows) {
            append("\r\n")
            append(
                listOf(
                    r.name, r.brand, r.dosage, r.form, r.notes,
                    if (r.active) "true" else "false",
                    r.store, num(r.onHand), num(r.reorderAt),
                    r.unit.ifBlank { "units" },
                ).joinToString(",") { cell(it) },
            )
        }
        append("\r\n")
    }

    /**
     * Parse CSV text into rows. Requires a recognized "name" column.
     * Rows with a blank name are skipped.
     */
    fun parse(text: String): List<MedCsvRow> {
        val grid = parseGrid(text)
        if (grid.isEmpty()) error("The file is empty.")
        val header = grid.first().map { headerKey(it) }
        if (!header.contains("name")) {
            throw IllegalStateException("CSV needs a header row with a name column.")
        }
        return grid.drop(1).mapNotNull { line ->
            var name = ""; var brand = ""; var dose = ""
            var form = "Tablet"; var notes = ""; var active = true
            var store = ""; var onHand = 0.0; var reorder = 10.0
            var unit = "units"
            header.forEachIndexed { i, key ->
                val v = line.getOrElse(i) { "" }
                when (key) {
                    "name" -> name = v.trim()
                    "brand" -> brand = v.trim()
                    "dosage" -> dose = v.trim()
                    "form" -> form = v.trim().ifBlank { "Tablet" }
                    "notes" -> notes = v.trim()
                    "active" -> active = parseActive(v)
                    "store" -> store = v.trim()
                    "onHand" -> onHand = parseNumber(v, 0.0)
                    "reorderAt" -> reorder = parseNumber(v, 10.0)
                    "unit" -> unit = v.trim().ifBlank { "units" }
                }
            }
            if (name.isBlank()) return@mapNotNull null
            MedCsvRow(name, brand, dose, form, notes, active, store, onHand, reorder, unit)
        }
    }

    private fun num(v: Double): String =
        if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

    /** Quote a cell when it contains a comma, quote, or newline. */
    private fun cell(v: String): String =
        if (v.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + v.replace("\"", "\"\"") + "\""
        } else {
            v
        }

    private fun headerKey(h: String): String? {
        val k = h.trim().lowercase().replace(" ", "").replace("-", "")
        return aliases[k] ?: aliases[h.trim().lowercase().replace(" ", "_").replace("-", "_")]
    }

    private fun parseActive(v: String): Boolean {
        val s = v.trim().lowercase()
        return s !in listOf("false", "no", "0", "inactive", "off")
    }

    private fun parseNumber(v: String, fallback: Double): Double =
        v.trim().toDoubleOrNull()?.coerceAtLeast(0.0) ?: fallback

    /**
     * RFC-4180-ish tokenizer: quoted fields may span commas/newlines,
     * with `""` meaning a literal quote. Strips a BOM.
     */
    private fun parseGrid(text: String): List<List<String>> {
        val src = text.removePrefix("﻿")
        val rows = mutableListOf<List<String>>()
        val row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        fun pushCell() { row.add(cell.toString()); cell.clear() }
        fun pushRow() {
            pushCell()
            if (row.any { it.isNotBlank() }) rows.add(row.toList())
            row.clear()
        }
        while (i < src.length) {
            val c = src[i]
            when {
                quoted -> when {
                    c == '"' && i + 1 < src.length && src[i + 1] == '"' -> {
                        cell.append('"'); i++
                    }
                    c == '"' -> quoted = false
                    else -> cell.append(c)
                }
                c == '"' -> quoted = true
                c == ',' -> pushCell()
                c == '\n' || c == '\r' -> {
                    if (c == '\r' && i + 1 < src.length && src[i + 1] == '\n') i++
                    pushRow()
                }
                else -> cell.append(c)
            }
            i++
        }
        if (cell.isNotEmpty() || row.isNotEmpty()) pushRow()
        return rows
    }
}
