package com.dordatro.pillpopper.print

import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument
import java.io.FileOutputStream

/** Hands the report lines to the system print service, which prints them or saves them as a PDF. */
fun printCaregiverReport(context: Context, text: String) {
    context.getSystemService(PrintManager::class.java)
        .print("Pill Popper caregiver report", ReportDocument(context, text.split("\n")), null)
}

/** Lays the lines out as text pages: wrapped to the page width, a new page when one is full. */
internal class ReportDocument(private val context: Context, internal val lines: List<String>) : PrintDocumentAdapter() {
    private var attributes: PrintAttributes? = null

    override fun onLayout(
        oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancel: CancellationSignal?,
        callback: LayoutResultCallback, extras: Bundle?,
    ) {
        if (cancel?.isCanceled == true) return callback.onLayoutCancelled()
        attributes = newAttributes
        val info = PrintDocumentInfo.Builder("caregiver-report.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
        callback.onLayoutFinished(info, true)
    }

    override fun onWrite(
        pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancel: CancellationSignal?,
        callback: WriteResultCallback,
    ) {
        val pdf = PrintedPdfDocument(context, attributes ?: return callback.onWriteFailed("No layout"))
        val paint = Paint().apply { textSize = 11f; isAntiAlias = true }
        val margin = 48f
        val lineHeight = paint.fontSpacing
        var index = 0
        var page = pdf.startPage(index)
        val width = page.info.pageWidth - 2 * margin
        var y = margin
        for (line in lines) {
            var rest = line
            do {
                if (y + lineHeight > page.info.pageHeight - margin) {
                    pdf.finishPage(page); page = pdf.startPage(++index); y = margin
                }
                val count = paint.breakText(rest, true, width, null).coerceAtLeast(1).coerceAtMost(rest.length)
                y += lineHeight
                page.canvas.drawText(rest, 0, count, margin, y, paint)
                rest = rest.substring(count)
            } while (rest.isNotEmpty())
        }
        pdf.finishPage(page)
        try {
            FileOutputStream(destination.fileDescriptor).use { pdf.writeTo(it) }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: java.io.IOException) {
            callback.onWriteFailed(e.message)
        } finally {
            pdf.close()
        }
    }
}
