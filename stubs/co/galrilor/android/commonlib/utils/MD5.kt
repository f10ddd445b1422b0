// Stand-in for the maker's commonlib MD5 helper, which can't be had here.
package co.galrilor.android.commonlib.utils

import java.security.MessageDigest

object MD5 {

    //32位小写十六进制MD5
    fun getMD5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
