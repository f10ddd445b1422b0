/*
 * Robolectric tests drive HttpUtils against a MockWebServer and record every callback value in
 * got. They cover main-looper posting, typed and raw answers, error routing, Binder calls and the
 * timed and per-user cache. Callbacks are delivered through the main looper, so each call is
 * followed by waitFor.
 */
package a.b.c.d.e.http

import a.b.c.d.e.http.bean.TimeCacheConf
import a.b.c.d.e.http.ext.exec
import a.b.c.d.e.http.utils.HttpUtils
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.RemoteException
import co.galrilor.android.test.login.LoginUtil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

data class Res(val code: Int, val msg: String)

@RunWith(RobolectricTestRunner::class)
class HttpUtilsTest {

    private val server = MockWebServer()
    private val got = mutableListOf<Any>()
    /**
     * A single recorder, passed into every callback slot the test doesn't need to tell apart.
     */
    private val add: (Any) -> Unit = { got += it }

    @After
    fun stop() = server.shutdown()

    /**
     * MockWebServer serves these bodies in order, one per incoming request.
     */
    private fun answer(vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setBody(it)) }

    private fun req(p: String, flag: Int = 0) = BXRequest(server.url("/").toString(), mutableMapOf("p" to p, "a" to "1"), flag)

    /**
     * Polls for up to 5 s, idling the main looper each pass so posted callbacks run; it also fails
     * if more than n values arrived.
     */
    private fun waitFor(n: Int) {
        val end = System.currentTimeMillis() + 5000
        while (got.size < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(n, got.size)
    }

    private fun cached(tms: Long, bx: BXRequest, n: Int) {
        // The success callback records only msg, while the fail and 40000 slots record their raw
        // argument.
        HttpUtils.coverCacheHttp<Res>(TimeCacheConf { this.tms = tms }, null, bx, { got += it.msg }, add, add)
        waitFor(n)
    }

    @Test
    fun postRunsOnMainLooper() {
        // The thread is joined, so the post is already queued before waitFor idles the looper.
        Thread { HttpUtils.post { got += Thread.currentThread() } }.apply { start(); join() }
        waitFor(1)
        assertSame(Looper.getMainLooper().thread, got[0])
    }

    @Test
    fun inProcessRequestGivesTypedOrRawAnswer() {
        answer("""{"code":0,"msg":"ok"}""", "plain")
        // A Res type parses the JSON, while a String type receives the body unchanged ("plain").
        HttpUtils.coverHttp<Res>(null, req("typed"), add, add, add)
        waitFor(1)
        HttpUtils.coverHttp<String>(null, req("raw"), add, add, add)
        waitFor(2)
        assertEquals(listOf(Res(0, "ok"), "plain"), got)
    }

    @Test
    fun errorsReachTheirCallbacks() {
        // Three answers in turn: code 40000 goes to the 40000 slot, HTTP 500 gives the
        // request-failed message, and a non-JSON 200 gives the format-conversion message.
        answer("""{"code":40000}""")
        server.enqueue(MockResponse().setResponseCode(500))
        answer("not json")
        for (n in 1..3) {
            HttpUtils.coverHttp<Res>(null, req("err"), add, { got += "fail $it" }, { got += "40000" })
            waitFor(n)
        }
        assertEquals(listOf("40000", "fail 请求失败，请重试！", "fail 数据格式转换异常！"), got)
    }

    @Test
    fun requestCrossesBinder() {
        answer("""{"code":0,"msg":"remote"}""")
        val stub = object : IHttp.Stub() {
            override fun callHttp(bx: BXRequest, cb: HttpCallBack) = bx.exec(cb)
        }
        // Because queryLocalInterface returns null, asInterface builds a proxy, so the request and
        // callback really pass through Parcel marshalling.
        val remote = object : IBinder by stub {
            override fun queryLocalInterface(descriptor: String): IInterface? = null
        }
        HttpUtils.coverHttp<Res>(IHttp.Stub.asInterface(remote), req("binder"), add, add, add)
        waitFor(1)
        assertEquals(Res(0, "remote"), got[0])
        // Confirms the parameters survived parceling and were sent form-encoded in insertion
        // order.
        assertEquals("p=binder&a=1", server.takeRequest().body.readUtf8())
        val dead = object : IHttp.Stub() {
            override fun callHttp(bx: BXRequest, cb: HttpCallBack) = throw RemoteException()
        }
        // A RemoteException from callHttp is expected to reach the fail callback as the
        // request-failed message.
        HttpUtils.coverHttp<Res>(dead, req("dead"), add, add, add)
        waitFor(2)
        assertEquals("请求失败，请重试！", got[1])
    }

    @Test
    fun cacheAnswersFreshSkipsNetworkAndShowsStaleFirst() {
        answer("""{"code":0,"msg":"n0"}""", """{"code":0,"msg":"n1"}""")
        val bx = req("cache")
        cached(60000, bx, 1)
        cached(60000, bx, 2)
        assertEquals(1, server.requestCount)
        // The sleep makes the cached entry older than the 1 ms lifetime used next, so that call
        // returns stale n0 and then fetches n1.
        Thread.sleep(5)
        cached(1, bx, 4)
        assertEquals(listOf("n0", "n0", "n0", "n1"), got)
    }

    @Test
    fun noCacheAndEachUserKeyRequestAgain() {
        answer(*Array(4) { """{"code":0,"msg":"n$it"}""" })
        // Flag bit 5 (value 32) is set. Here tms -1 fetches every time. With a 60 s lifetime, u1
        // and u2 each fetch, and u1 again gets n2 back from the cache.
        val bx = req("user", 1 shl 5)
        cached(-1, bx, 1)
        cached(-1, bx, 2)
        for ((n, uid) in listOf("u1", "u2", "u1").withIndex()) {
            LoginUtil.cacheValues["User-uid"] = uid
            cached(60000, bx, n + 3)
        }
        assertEquals(listOf("n0", "n1", "n2", "n3", "n2"), got)
        assertEquals(4, server.requestCount)
    }
}
