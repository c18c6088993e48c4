/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.shared.fetcher, which no registry
 * serves: only the members that the project calls.
 */
package org.readium.r2.shared.fetcher

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.util.Try

/**
 * The content of one link of a publication.
 */
interface Resource {

    suspend fun link(): Link

    suspend fun read(): Try<ByteArray, Exception>

    suspend fun length(): Try<Long, Exception> {
        val data = read()
        return if (data.isSuccess) Try.success(data.getOrThrow().size.toLong()) else Try.failure(data.exceptionOrNull()!!)
    }

    open class Exception(cause: Throwable) : kotlin.Exception(cause) {
        companion object {
            fun wrap(e: Throwable): Exception = e as? Exception ?: Exception(e)
        }
    }
}

/**
 * A resource made by factory when it is first used.
 */
class LazyResource(private val factory: suspend () -> Resource) : Resource {

    private var resource: Resource? = null

    private suspend fun resource(): Resource = resource ?: factory().also { resource = it }

    override suspend fun link(): Link = resource().link()

    override suspend fun read(): Try<ByteArray, Resource.Exception> = resource().read()

    override suspend fun length(): Try<Long, Resource.Exception> = resource().length()
}

/**
 * A resource whose bytes are those of resource, passed through transform.
 */
abstract class TransformingResource(val resource: Resource) : Resource {

    abstract suspend fun transform(data: Try<ByteArray, Resource.Exception>): Try<ByteArray, Resource.Exception>

    override suspend fun link(): Link = resource.link()

    override suspend fun read(): Try<ByteArray, Resource.Exception> = transform(resource.read())
}
