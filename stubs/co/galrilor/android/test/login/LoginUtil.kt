// Stand-in for the maker's login module, which can't be had here; the login code that fills cacheValues is not here.
package co.galrilor.android.test.login

object LoginUtil {

    //登录时保存的值
    val cacheValues = mutableMapOf<String, String>()

    fun getCacheValue(key: String) = cacheValues[key] ?: ""
}
