/*
 * Parses CFI-style location strings into step lists with character-offset terminals, then turns
 * them into CSS selectors, XPath strings, DOM ranges and SHA-256-based highlight or bookmark ids.
 * All members live in the companion object. parseCFI splits an optional "start|end" pair, and
 * parse strips the wrappers and separates the spine part before "!" from the in-document path.
 * parseComponent and parseStep map each even step to an element index and each odd step to a text
 * index, and stepsToQuerySelector renders them. convertLocator ties these together, changing the
 * given Locator in place from its partial CFI, the publication's reading order and its table of
 * contents. Strings without "epubcfi(" are parsed with no spine part, so their spinePos stays
 * null.
 */
package com.rentaria.d2.extensions

import java.text.SimpleDateFormat
import java.util.Date

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.html.DomRange

class D2CFIParser {
    companion object {
        /**
         * The spine position comes from the second step of the part before "!", so it is null for
         * strings without "epubcfi(". For example, "epubcfi(/6/4!/4/2/1:5)" gives 1, because step
         * 4 is element index 1.
         */
        fun getResourceIndex(cfiStr: String): Int? {
            return parseCFI(cfiStr).first.spinePos
        }

        /**
         * Only element and id steps of the start path are rendered; text steps and the character
         * offset are dropped. For example, "epubcfi(/6/4!/4/2/1:5)" yields
         * "html>*:nth-child(2)>*:nth-child(1)".
         */
        fun convertToCssSelector(cfiStr: String): String {
            return parseCFI(cfiStr).let {
                stepsToQuerySelector(it.first.path!!.steps)
            }
        }

        /**
         * Returns null when the locator has no DOM range. Otherwise it hashes the partial CFI plus
         * each point's selector, text node index and character offset, in that order. Throws if
         * the partial CFI or the end point is null.
         */
        fun highlightRangeToSha256(locator: Locator): String? {
            return locator.locations.domRange?.let { (start, end) ->
                "R2_HIGHLIGHT_${
                    (
                        locator.locations.partialCfi!! + start.cssSelector +
                                start.textNodeIndex + start.charOffset +
                                end!!.cssSelector + end.textNodeIndex + end.charOffset
                    ).sha256()
                }"
            }
        }

        /**
         * The date takes part only when both creationDate and dateFormat are given; otherwise null
         * is appended, which concatenation renders as "null". A locator with a DOM range gets an
         * R2_HIGHLIGHT_ id that also covers href, progression and position, unlike
         * highlightRangeToSha256. One without a DOM range gets an R2_BOOKMARK_ id built from href,
         * progression, position and date only.
         */
        fun locationsToSha256(
            locator: Locator,
            creationDate: Date? = null,
            dateFormat: String? = null
        ): String {
            // Shadows the pattern parameter with a formatter built from it; SimpleDateFormat
            // throws IllegalArgumentException on an invalid pattern.
            val dateFormat = dateFormat?.let { SimpleDateFormat(it) }
            val createDateString = if (dateFormat != null && creationDate != null)
                dateFormat.format(creationDate) else null
            return locator.locations.domRange?.let { (start, end) ->
                "R2_HIGHLIGHT_${
                    (
                        locator.href +
                                locator.locations.partialCfi!! +
                                start.cssSelector + start.textNodeIndex + start.charOffset +
                                end!!.cssSelector + end.textNodeIndex + end.charOffset +
                                locator.locations.progression +
                                locator.locations.position +
                                createDateString
                    ).sha256()
                }"
            } ?: "R2_BOOKMARK_${
                (
                    locator.href + locator.locations.progression +
                            locator.locations.position + createDateString
                ).sha256()
            }"
        }

        /**
         * Returns the locator paired with a highlight id, or with an empty id when the locator has
         * no partial CFI or the CFI has no end part. The locator is changed in place, so the first
         * element of the pair is the object that was passed in.
         */
        fun convertLocator(locator: Locator, publication: Publication): Pair<Locator, String> {
            // Copies the receiver and, for each key of another, joins the old and new values as a
            // distinct, comma-separated string. For example, {"a":"X"} merged with {"a":"Y"} gives
            // "X, Y", while merging with {"a":"X"} keeps "X".
            fun Map<String, String>.mergeWith(another: Map<String, String>) = this.toMutableMap()
                .also { mergedMap ->
                    another.forEach { (key, value) ->
                        mergedMap[key] = listOfNotNull(mergedMap[key], value)
                            .toSet().joinToString(", ")
                    }
                }

            // Maps each href in the table of contents tree to its title, recursing into children;
            // a child that shares its parent's href gets both titles merged by mergeWith. An entry
            // without a title adds nothing for itself, but its children are still walked.
            fun tocTitles(linkList: List<Link>): Map<String, String> = mutableMapOf<String, String>()
                .also { mappedRes ->
                    linkList.forEach { linkRes ->
                        linkRes.title?.let { linkTitle ->
                            mappedRes[linkRes.href!!] = linkTitle
                        }
                        mappedRes.putAll(mappedRes.mergeWith(tocTitles(linkRes.children)))
                    }
                }

            val tocTitles = tocTitles(publication.tableOfContents)

            var id = ""
            locator.locations.partialCfi?.let { partialCfi ->
                if (locator.locations.domRange != null && locator.locations.cssSelector != null) {
                    // A locator that already has both a DOM range and a CSS selector is returned
                    // unchanged, paired with the id from highlightFrameId.
                    return locator to locator.highlightFrameId()!!
                }
                // Only a missing color is given the default; an existing one is kept.
                if (locator.color == null) {
                    locator.color = "#FFFF00"
                }
                val (start, end) = parseCFI(partialCfi)
                // readingOrder is indexed directly, so a spine position past its end throws
                // IndexOutOfBoundsException. The title is null when the href is not in the table
                // of contents map.
                start.spinePos?.let { spinePos ->
                    publication.readingOrder[spinePos].let { link ->
                        locator.title = tocTitles[link.href]
                        locator.href = link.href
                    }
                }

                end?.let {
                    val res = toRangeInfo(start, it)
                    val (start1, end1) = DomRange.Point(
                        res.startContainerElementCssSelector,
                        res.startContainerChildTextNodeIndex,
                        res.startOffset
                    ) to DomRange.Point(
                        res.endContainerElementCssSelector,
                        res.endContainerChildTextNodeIndex,
                        res.endOffset
                    )
                    // Keeps the name only when its length equals the end offset minus the start
                    // offset; for example, start 5 and end 17 accept a 12-character name.
                    // Otherwise the context value is used instead.
                    if (locator.text.name?.length != end1.charOffset!! - start1.charOffset!!) {
                        locator.text = Locator.Text(null, locator.text.context)
                    } else {
                        locator.text = Locator.Text(null, locator.text.name)
                    }
                    locator.locations.domRange = DomRange(start1, end1)
                    // Concatenates the same fields, in the same order, that highlightRangeToSha256
                    // reads from the DOM range stored just above, together with the same partial
                    // CFI.
                    id = "R2_HIGHLIGHT_${
                        (
                            partialCfi + res.startContainerElementCssSelector +
                                    res.startContainerChildTextNodeIndex + res.startOffset +
                                    res.endContainerElementCssSelector +
                                    res.endContainerChildTextNodeIndex +
                                    res.endOffset
                        ).sha256()
                    }"
                }
                // Progression is cleared and the CSS selector is taken from the start path
                // whenever there is a partial CFI, even when there is no end part.
                locator.locations.progression = null
                locator.locations.cssSelector = stepsToQuerySelector(start.path!!.steps)
            }

            return locator to id
        }

        /**
         * Splits on "|" into a start part and an optional end part, dropping an empty first piece
         * such as the one a leading "|" produces. Parts after the second are ignored. When both
         * paths end in a character offset, both CFIs are marked as a range and each gets both
         * offsets. The two branches differ only in the isEpubcfi flag passed to parse.
         */
        private fun parseCFI(cfiStr: String): Pair<D2CFI, D2CFI?> {
            var isEpubcfi = cfiStr.contains("epubcfi(")

            if (isEpubcfi) {
                val queryParts = cfiStr.split("|").toMutableList()

                if (queryParts.firstOrNull()!!.isEmpty()) queryParts.removeAt(0)

                val startCfi = parse(queryParts[0], isEpubcfi)
                var endCfi: D2CFI? = null

                if (queryParts.size > 1) {
                    endCfi = parse(queryParts[1], isEpubcfi)
                }

                endCfi?.let { endPart ->
                    getRange(startCfi.path!!, endPart.path!!)?.let {
                        startCfi.range = true;
                        startCfi.start = it.offsetStart
                        startCfi.end = it.offsetEnd
                        endPart.range = true
                        endPart.start = it.offsetStart
                        endPart.end = it.offsetEnd
                    }
                }
                return startCfi to endCfi;
            } else {

                val queryParts = cfiStr.split("|").toMutableList()

                if (queryParts.firstOrNull()!!.isEmpty()) queryParts.removeAt(0)

                val startCfi = parse(queryParts[0], isEpubcfi)
                var endCfi: D2CFI? = null

                if (queryParts.size > 1) {
                    endCfi = parse(queryParts[1], isEpubcfi)
                }

                endCfi?.let { endPart ->
                    getRange(startCfi.path!!, endPart.path!!)?.let {
                        startCfi.range = true;
                        startCfi.start = it.offsetStart
                        startCfi.end = it.offsetEnd
                        endPart.range = true
                        endPart.start = it.offsetStart
                        endPart.end = it.offsetEnd
                    }
                }
                return startCfi to endCfi;
            }
        }

        /**
         * The D2CFI keeps the unmodified input, while parsing works on a copy with "epubcfi(",
         * "point(" and every parenthesis removed. For example, "epubcfi(/6/4!/4/2/1:5)" becomes
         * "/6/4!/4/2/1:5", with base "/6/4" and path "/4/2/1:5".
         */
        fun parse(cfiStr: String, isEpubcfi: Boolean): D2CFI {
            val cfi = D2CFI(cfiStr)

            val cfiStr = cfiStr.replace("epubcfi(", "")
                .replace("point(", "")
                .replace("(", "")
                .replace(")", "")

            val chapterStr = getChapterComponent(cfiStr)
            if (isEpubcfi) cfi.base = parseComponent(chapterStr)


            val pathStr = getPathComponent(cfiStr)
            cfi.path = parseComponent(pathStr!!)

            if (isEpubcfi) {
                // Needs at least two base steps; base "/6/4" gives steps with indexes 2 and 1, so
                // spinePos is 1.
                cfi.spinePos = (cfi.base!!.steps[1].index)
            }
            return cfi

        }

        fun getChapterComponent(cfiStr: String): String {
            return cfiStr.split("!")[0]
        }

        /**
         * Returns the second and third comma-separated pieces only when there are exactly three,
         * so "a,b,c" gives [b, c]; any other count gives null.
         */
        fun getRange(cfiStr: String): List<String>? {
            val components = cfiStr.split(",")
            return if (components.size == 3) {
                return mutableListOf(components[1], components[2])
            } else null
        }

        /**
         * Null unless both components ended in a character offset.
         */
        fun getRange(start: Component, end: Component): D2Range? {
            return start.terminal?.let { startTerminal ->
                end.terminal?.let { endTerminal ->
                    return D2Range(startTerminal.offset!!, endTerminal.offset!!)
                }
            }
        }

        /**
         * With "!", the path is whatever follows the first "!", up to any comma. Without it, the
         * first two characters are dropped from the piece before any comma, so "/4/2/1:5" becomes
         * "/2/1:5".
         */
        fun getPathComponent(cfiStr: String): String? {
            val components = cfiStr.split("!")
            return if (components.size > 1) {
                components[1].split(",")[0]
            } else {
                components[0].split(",")[0].drop(2)
            }
        }

        fun parseComponent(componentStr: String): Component {
            val component = Component()
            val parts = componentStr.replace("(", "")
                .replace(")", "")
                .split("/").toMutableList()

            // The empty piece in front of a leading "/" adds nothing, because parseStep returns
            // null for it.
            if (parts[0].equals("")) {
                parts.drop(1)
            }

            for (part in parts) {
                // A part containing ":" is the terminal: the number before the colon becomes the
                // step and the number after it becomes the character offset. A step containing "~"
                // before any "@" counts as 1, and anything after "@" is ignored. A step above 1
                // sets text node index 1, otherwise 0. The step is kept only when its index is 1,
                // so "1:5" adds no step, while "3:10" adds a text step with index 1.
                if (part.contains(":")) {
                    val split = part.split(":")
                    val pos = when {
                        split[0].contains("@") || split[0].contains("~") -> {
                            val check = split[0].split("@")[0]
                            if (check.contains("~")) {
                                1
                            } else {
                                check.toInt()
                            }

                        }
                        else -> split[0].toInt()
                    }
                    component.terminal = parseTerminal(split[1])
                    when {
                        pos > 1 -> component.terminal?.textNodeIndex = 1
                        else -> component.terminal?.textNodeIndex = 0
                    }
                    val step = parseStep(pos.toString())

                    step?.let {
                        if (it.index == 1) {
                            component.steps.add(it)
                        }
                    }
                    continue
                }
                parseStep(part)?.let {
                    component.steps.add(it)
                }
            }
            return component
        }

        /**
         * Only the text before any ":" is read, and toInt throws NumberFormatException if it is
         * not a plain integer; the second field is left null.
         */
        fun parseTerminal(terminalStr: String): Terminal {
            val chars = terminalStr.split(":")
            return Terminal(chars[0].toInt(), null)
        }

        /**
         * Returns the text between the first and second colon, or an empty string when there is no
         * colon.
         */
        fun getCharacterOffsetComponent(cfiStr: String): String {
            val components = cfiStr.split(":")
            return when {
                components.size > 1 -> components[1]
                else -> ""
            }
        }

        /**
         * An id in brackets is removed before the number is read, so "4[x]" gives id "x". Even
         * numbers are elements with index n/2-1 and odd numbers are text nodes with index (n-1)/2:
         * 2→element 0, 4→element 1, 1→text 0, 3→text 1. Empty input gives null.
         */
        fun parseStep(part: String): Step? {
            if (part.isNotEmpty()) {
                var id: String? = null
                var locationStr = part
                if (part.contains("[") || part.contains("]")) {
                    id = part.substringAfter("[").substringBefore("]")
                    locationStr = part
                        .replace("[$id]", "")
                        .replace("]", "")
                        .replace("[", "")
                }

                val location = locationStr.toInt()
                var index: Int
                var type: String

                if (location % 2 == 0) {
                    type = "element"
                    index = location / 2 - 1
                } else {
                    type = "text"
                    index = (location - 1) / 2
                }
                return Step(type = type, index = index, id = id)
            }
            return null
        }

        fun stepsToXpath(steps: List<Step>): String {
            return mutableListOf<String>(".", "*").also {
                for (part in steps) {
                    val pos = part.index + 1
                    if (part.id !== null)
                        it.add("*[position()=$pos and @id=\'${part.id}\']")
                    else if (part.type == "text")
                        it.add("text()[$pos]")
                    else it.add("*[$pos]")
                }
            }.joinToString("/")
        }

        /**
         * Text steps are skipped and an id step emits only "#id", with every part joined by the
         * child combinator. For example, steps [element 1, element 0 with id "x"] give
         * "html>*:nth-child(2)>#x".
         */
        fun stepsToQuerySelector(steps: List<Step>): String {
            return mutableListOf<String>("html").also {
                for (part in steps) {
                    val pos = part.index + 1
                    when {
                        part.id !== null -> it.add("#${part.id}")
                        part.type != "text" -> it.add("*:nth-child($pos)")
                    }
                }
            }.joinToString(">")
        }

        /**
         * Both paths must end in a character offset; a missing terminal throws through the !!
         * operators.
         */
        fun toRangeInfo(start: D2CFI, end: D2CFI): RangeInfo {
            return RangeInfo(
                startContainerElementCssSelector = stepsToQuerySelector(start.path!!.steps),
                endContainerElementCssSelector = stepsToQuerySelector(end.path!!.steps),
                endContainerChildTextNodeIndex = end.path?.terminal?.textNodeIndex!!,
                endOffset = end.path?.terminal?.offset!!,
                startContainerChildTextNodeIndex = start.path?.terminal?.textNodeIndex!!,
                startOffset = start.path?.terminal?.offset!!
            )
        }

    }
}
