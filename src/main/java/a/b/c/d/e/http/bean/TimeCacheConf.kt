/*
 * Holds one request's cache lifetime, whether stale data is shown first, and its cache key.
 */
package a.b.c.d.e.http.bean

/**
 * HTTP请求缓存设置
 */
open class TimeCacheConf(
    var tms: Long = -1,         //缓存时间(毫秒),默认-1不使用缓存.
    var showFirst: Boolean = true,  //缓存过期时是否先显示缓存内容,默认先显示.
    var cKey: String = ""       //缓存key
) {
    constructor(init: TimeCacheConf.() -> Unit) : this() {
        this.init()
    }
}
