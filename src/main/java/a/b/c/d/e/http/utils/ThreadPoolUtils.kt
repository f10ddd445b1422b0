/*
 * Shared cached pool: execute runs each Runnable on a reused or new thread.
 */
package a.b.c.d.e.http.utils

import java.util.concurrent.Executors

/**
 * 请求共用的线程池
 */
object ThreadPoolUtils {

    private val pool = Executors.newCachedThreadPool()

    fun execute(r: Runnable) = pool.execute(r)
}
