/*
 * Runs a BXRequest as a blocking form POST on one shared OkHttpClient and hands the outcome to an
 * HttpCallBack. A non-2xx status goes to onFail, a JSON code of 40000 goes to on40000Page, and
 * anything else goes to onSuccess with the raw body. Any thrown exception also goes to onFail.
 * Every callback receives the request serialized as JSON.
 */
package a.b.c.d.e.http.ext

import a.b.c.d.e.http.BXRequest
import a.b.c.d.e.http.HttpCallBack
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

object OkExt {

    val client = OkHttpClient()

    //请求标志flag的第n位是否置位
    fun fetchReqFlag(flag: Int, n: Int) = (flag shr n) and 1 == 1
}

//参数拼成 k=v&k=v
fun Map<String, String>.pToStr() = entries.joinToString("&") { "${it.key}=${it.value}" }

//在当前线程以表单POST请求, 结果交给cb
fun BXRequest.exec(cb: HttpCallBack) {
    val reqObj = Gson().toJson(this)
    try {
        val form = FormBody.Builder().apply { paramMap.forEach { (k, v) -> add(k, v) } }.build()
        OkExt.client.newCall(Request.Builder().url(url).post(form).build()).execute().use {
            val body = it.body!!.string()
            // A body that isn't a JSON object with an int code gives null here, so it reaches
            // onSuccess rather than onFail.
            val code = runCatching { JsonParser.parseString(body).asJsonObject["code"].asInt }.getOrNull()
            when {
                !it.isSuccessful -> cb.onFail(reqObj, "请求失败，请重试！")
                code == 40000 -> cb.on40000Page(reqObj)
                else -> cb.onSuccess(reqObj, body)
            }
        }
    } catch (e: Exception) {
        cb.onFail(reqObj, "请求失败，请重试！")
    }
}
