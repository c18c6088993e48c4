/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.streamer.Streamer, which no
 * registry serves: it opens an EPUB file into a Publication and hands it to the content
 * protections, with the fork's Adobe hooks (sender, drm, adeptEncryption).
 */
package org.readium.r2.streamer

import android.content.Context
import java.io.ByteArrayInputStream
import java.net.URI
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.drm.DRM
import org.readium.r2.shared.fetcher.Resource
import org.readium.r2.shared.publication.ContentProtection
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.asset.PublicationAsset
import org.readium.r2.shared.publication.encryption.Encryption
import org.readium.r2.shared.publication.epub.EpubLayout
import org.readium.r2.shared.util.Try
import org.w3c.dom.Element

class Streamer(val context: Context, val contentProtections: List<ContentProtection> = emptyList()) {

    /**
     * A file that is not a readable EPUB gives a failure.
     */
    suspend fun open(
        asset: PublicationAsset,
        allowUserInteraction: Boolean,
        sender: Any? = null,
        drm: DRM? = null,
        adeptEncryption: String? = null
    ): Try<Publication, Exception> = withContext(Dispatchers.IO) {
        try {
            var publication = parse(asset)
            for (protection in contentProtections) {
                // Each protection gets the publication in turn, building on the previous one's
                // result, and allowUserInteraction and sender go unused; the Readium toolkit's
                // Streamer instead asks its content protections in order, lets the first that
                // accepts the asset open it, and passes those arguments on.
                publication = protection.open(asset, publication, drm, adeptEncryption)
            }
            Try.success(publication)
        } catch (e: Exception) {
            Try.failure(e)
        }
    }

    /**
     * Only EPUB is read here, and any file without META-INF/container.xml fails, whereas the
     * Readium toolkit's Streamer also opens other formats such as PDF and audiobooks.
     */
    private fun parse(asset: PublicationAsset): Publication {
        val zip = ZipFile(asset.file)
        fun read(path: String): ByteArray? =
            zip.getEntry(path.removePrefix("/"))?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } }
        fun xml(path: String): Element? = read(path)?.let {
            DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().parse(ByteArrayInputStream(it)).documentElement
        }

        val container = xml("META-INF/container.xml") ?: throw Exception("Not an EPUB: no META-INF/container.xml")
        val opfPath = "/" + container.all("rootfile").first().getAttribute("full-path")
        val opf = xml(opfPath) ?: throw Exception("No package document at $opfPath")
        val encryptions = xml("META-INF/encryption.xml")?.all("EncryptedData")?.associate { data ->
            val uri = data.all("CipherReference").first().getAttribute("URI")
            val compression = data.all("Compression").firstOrNull()
            val keyInfo = data.all("KeyInfo").firstOrNull()?.let { info -> info.all("*").firstOrNull() }
            resolve("/", uri) to Encryption(
                algorithm = data.all("EncryptionMethod").first().getAttribute("Algorithm"),
                scheme = keyInfo?.namespaceURI,
                originalLength = compression?.getAttribute("OriginalLength")?.toLongOrNull(),
                compression = if (compression?.getAttribute("Method") == "8") "deflate" else null
            )
        } ?: emptyMap()

        val items = opf.all("item").associate { item ->
            val href = resolve(opfPath, item.getAttribute("href"))
            item.getAttribute("id") to Link(
                href,
                item.getAttribute("media-type"),
                properties = listOfNotNull(
                    "properties" to item.getAttribute("properties"),
                    encryptions[href]?.let { "encrypted" to it }
                ).toMap()
            )
        }
        val readingOrder = opf.all("itemref").mapNotNull { items[it.getAttribute("idref")] }

        val navLink = items.values.firstOrNull { (it.properties["properties"] as String).split(" ").contains("nav") }
        val ncxLink = items[opf.all("spine").first().getAttribute("toc")]
        val tableOfContents = navLink?.let { nav ->
            xml(nav.href)?.all("nav")?.firstOrNull { it.getAttributeNS(EPUB_NS, "type") == "toc" }
                ?.let { navList(it.children("ol").firstOrNull(), nav.href) }
        } ?: ncxLink?.let { ncx ->
            xml(ncx.href)?.all("navMap")?.firstOrNull()?.let { ncxPoints(it, ncx.href) }
        } ?: emptyList()

        val metadata = opf.all("metadata").first()
        val uniqueId = opf.getAttribute("unique-identifier")
        val identifiers = metadata.all("identifier")
        val layout = metadata.all("meta").firstOrNull { it.getAttribute("property") == "rendition:layout" }
        return Publication(
            Publication.Metadata(
                (identifiers.firstOrNull { it.getAttribute("id") == uniqueId } ?: identifiers.firstOrNull())?.textContent?.trim(),
                metadata.all("title").firstOrNull()?.textContent?.trim() ?: "",
                if (layout?.textContent?.trim() == "pre-paginated") EpubLayout.FIXED else EpubLayout.REFLOWABLE
            ),
            readingOrder,
            tableOfContents,
            items.values.filter { it !in readingOrder }
        ) { link -> ZipResource(link) { read(link.href) } }
    }

    private fun navList(ol: Element?, base: String): List<Link> =
        ol?.children("li")?.mapNotNull { li ->
            val label = li.children("a").firstOrNull() ?: li.children("span").firstOrNull() ?: return@mapNotNull null
            Link(
                resolve(base, label.getAttribute("href")),
                title = label.textContent.trim(),
                children = navList(li.children("ol").firstOrNull(), base)
            )
        } ?: emptyList()

    private fun ncxPoints(parent: Element, base: String): List<Link> =
        parent.children("navPoint").map { point ->
            Link(
                resolve(base, point.children("content").first().getAttribute("src")),
                title = point.all("text").firstOrNull()?.textContent?.trim(),
                children = ncxPoints(point, base)
            )
        }

    private class ZipResource(val link: Link, val bytes: () -> ByteArray?) : Resource {
        override suspend fun link(): Link = link

        override suspend fun read(): Try<ByteArray, Resource.Exception> =
            bytes()?.let { Try.success(it) } ?: Try.failure(Resource.Exception(Exception("No entry for ${link.href}")))
    }

    private companion object {
        const val EPUB_NS = "http://www.idpf.org/2007/ops"

        fun resolve(base: String, href: String) = URI(base).resolve(href).toString()

        fun Element.all(name: String): List<Element> = getElementsByTagNameNS("*", name).let { nodes ->
            (0 until nodes.length).map { nodes.item(it) as Element }
        }

        fun Element.children(name: String): List<Element> = (0 until childNodes.length)
            .map { childNodes.item(it) }
            .filterIsInstance<Element>()
            .filter { it.localName == name }
    }
}
