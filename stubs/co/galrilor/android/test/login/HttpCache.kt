// Stand-in for the maker's HTTP cache of its login module, which can't be had here: entries stay in memory.
package co.galrilor.android.test.login

import java.util.concurrent.ConcurrentHashMap

object HttpCache {

    private val store = ConcurrentHashMap<String, Pair<Long, String>>()

    //立即回调(写入时间毫秒, json), 无缓存时为(0, "")
    fun readJsonVal(key: String, cb: (Long, String) -> Unit) {
        val (savedAt, json) = store[key] ?: (0L to "")
        cb(savedAt, json)
    }

    fun writeJsonVal(key: String, json: String) {
        store[key] = System.currentTimeMillis() to json
    }
}
