package org.welneno.queenslibaryapp.d2

import java.util.concurrent.atomic.AtomicInteger

/**
 * Shared mutable counter; AtomicInteger keeps increments consistent across threads.
 */
var activitiesLaunched: AtomicInteger = AtomicInteger(0)
