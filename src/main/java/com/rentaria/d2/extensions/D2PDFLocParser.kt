package com.rentaria.d2.extensions

open class D2PDFLocParser {
  companion object {
    fun getPageIndex(pdfloc: String): Int? {
      val pdflocs = parsePDFLoc(pdfloc)
      return pdflocs.first.pageIndex
    }

    // Splits "start|end" into its start and optional end locations
    private fun parsePDFLoc(pdfloc: String): Pair<D2PDFLoc, D2PDFLoc?> {
      var locs = pdfloc.split("|")
      // A leading "|" yields an empty first part; dropping it keeps the start at locs[0].
      if (locs.first().isEmpty()) {
        locs = locs.drop(1)
      }

      return Pair(parse(locs[0]), if (locs.size > 1) parse(locs[1]) else null)
    }

    // The page index is the second comma-separated value inside "pdfloc(...)"
    fun parse(pdfloc: String): D2PDFLoc {
      val d2PDFLoc = D2PDFLoc(pdfloc)
      // "pdfloc(x,12,y)" gives 12; a missing or non-numeric second value throws.
      d2PDFLoc.pageIndex = pdfloc
          .replace("pdfloc(", "")
          .replace("(", "")
          .replace(")", "")
          .split(",")[1]
          .toInt()
      return d2PDFLoc
    }
  }
}
