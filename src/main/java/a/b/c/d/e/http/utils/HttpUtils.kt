/*
 * Runs HTTP requests on a pool thread and posts their callbacks to the Android main thread through
 * a shared Handler. coverHttp wraps the caller's lambdas in an HttpCallBack.Stub and parses the
 * response into T with Gson. It sends the request to the given IHttp binder, or to bx.exec when
 * the binder is null. coverCacheHttp derives a cache key from TimeCacheConf and reads saved JSON
 * from HttpCache, which may answer the request. Otherwise, or after showing stale data, it calls
 * coverHttp and writes the fresh result back under the same key.
 */
package a.b.c.d.e.http.utils

import a.b.c.d.e.http.BXRequest
import a.b.c.d.e.http.HttpCallBack
import a.b.c.d.e.http.IHttp
import a.b.c.d.e.http.bean.TimeCacheConf
import a.b.c.d.e.http.ext.OkExt
import a.b.c.d.e.http.ext.exec
import a.b.c.d.e.http.ext.pToStr
import android.os.Handler
import android.os.Looper
import android.util.Log
import co.galrilor.android.commonlib.utils.MD5
import co.galrilor.android.test.login.HttpCache
import co.galrilor.android.test.login.LoginUtil
import com.google.gson.Gson

class HttpUtils {


    companion object {

        @Volatile
        var mHandler: Handler? = null

        /**
         * Creates the main-looper Handler on first access and returns the stored one afterwards.
         */
        val kHander: Handler
            get() {
                if (mHandler == null) {
                    synchronized(HttpUtils::class) {
                        mHandler = Handler(Looper.getMainLooper())
                    }
                }
                return mHandler!!
            }


        fun post(r: () -> Unit) {
            kHander.post(r)
        }


        /**
         * Gson receives only the raw class of T, so type arguments of a generic T are not passed
         * to it.
         */
        inline fun <reified T> fromJson(json: String): T = Gson().fromJson(json, T::class.java)


        //Http请求,T为返回数据的类型
        inline fun <reified T> coverHttp(
            iHttpBinder: IHttp?,
            bx: BXRequest,
            //成功回调
            crossinline onSuccess: (T) -> Unit,
            //请求失败回调
            noinline onFail: (String) -> Unit,
            //40000页面回调
            noinline on40000Page: (String) -> Unit
        ) {
            try {
                ThreadPoolUtils.execute {
                    val callBack = object : HttpCallBack.Stub() {
                        override fun onSuccess(reqObj: String?, res: String) {
                            try {
                                // When T is String the raw body goes straight to onSuccess; any
                                // other T is parsed first.
                                if (T::class.java == String::class.java) {
                                    post { onSuccess(res as T) }
                                } else {
                                    val v = fromJson<T>(res)
                                    post { onSuccess(v) }
                                }
                            } catch (e: Exception) {
                                // A parse failure is logged and reported through onFail as a
                                // format error instead of reaching onSuccess.
                                post {
                                    Log.d("errLog", e.message)
                                    onFail("数据格式转换异常！")
                                }
                            }
                        }

                        override fun onFail(reqObj: String?, errorString: String) {
                            post { onFail(errorString) }
                        }

                        override fun on40000Page(reqObj: String) {
                            post { on40000Page(reqObj) }
                        }
                    }
                    try {
                        // Without a binder the request runs through bx.exec on this pool thread;
                        // with one it goes to IHttp.callHttp.
                        if (iHttpBinder == null) bx.exec(callBack) else {
                            iHttpBinder.callHttp(bx, callBack)
                        }
                    } catch (e: Exception) {
                        post { onFail("请求失败，请重试！") }
                    }
                }
            } catch (e: Exception) {
                // Covers failures in submitting the task, and calls onFail on the caller's
                // thread, not the main thread.
                onFail("请求失败，请重试！")
            }
        }


        //自带请求缓存机制的请求过程
        inline fun <reified T> coverCacheHttp(
            //缓存设置
            tc: TimeCacheConf,
            iHttpBinder: IHttp?,
            bx: BXRequest,
            //成功回调
            noinline onSuccess: (T) -> Unit,
            //请求失败回调
            noinline onFail: (String) -> Unit,
            //40000页面回调
            noinline on40000Page: (String) -> Unit
        ) {
            //优先使用缓存
            var rNet = true
            var key = ""
            // A tms of -1 skips the cache read and goes straight to the network.
            if (tc.tms != -1L) {
                try {
                    // An empty cKey is built from the parameters sorted by name, so parameter
                    // order does not change it, and is stored back into tc for later calls.
                    if (tc.cKey.isEmpty()) {
                        val map = bx.paramMap.toSortedMap()
                        //按请求标志加入用户id
                        if (OkExt.fetchReqFlag(bx.reqFlag, 5))
                            map["uid"] = LoginUtil.getCacheValue("User-uid")
                        tc.cKey = map.pToStr()
                    }
                    key = MD5.getMD5(tc.cKey)
                    // rNet is checked right after readJsonVal returns, so only a callback that has
                    // run by then can skip the network request.
                    HttpCache.readJsonVal(key, { savedAt, json ->
                        if (json.isNotEmpty()) {
                            val t = fromJson<T>(json)
                            // Remaining lifetime: cached at savedAt=1000 with tms=500 and now=1200 gives
                            // 300, so the cache is still fresh.
                            val tmsDis = savedAt + tc.tms - System.currentTimeMillis()
                            //缓存未过期时不再请求网络
                            if (tmsDis >= 0) {
                                rNet = false
                                post { onSuccess(t) }
                            } else {
                                // When showFirst is true, stale data is shown now and onSuccess
                                // runs again once the network answer arrives.
                                if (tc.showFirst) post { onSuccess(t) }
                            }
                        }
                    })
                } catch (e: Exception) {
                }
            }
            // Also reached after any exception in the cache step, since rNet is cleared only on a
            // fresh hit.
            if (rNet) {
                coverHttp<T>(iHttpBinder, bx, {
                    //需要缓存
                    // Stores the mapped object re-serialized to JSON under the hashed key; with
                    // tms of -1 the key stays empty and nothing is written.
                    if (key.isNotEmpty()) HttpCache.writeJsonVal(key, Gson().toJson(it))
                    post { onSuccess(it) }
                }, onFail, on40000Page)
            }
        }


    }


}
