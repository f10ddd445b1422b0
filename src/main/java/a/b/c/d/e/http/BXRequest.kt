/*
 * Carries one HTTP request (URL, form parameters and an int of flag bits) and writes it to and
 * reads it from a Parcel so it can cross a Binder.
 */
package a.b.c.d.e.http

import android.os.Parcel
import android.os.Parcelable

/**
 * HTTP请求: 地址、参数和请求标志, 可经Binder传递
 */
class BXRequest(
    var url: String = "",
    var paramMap: MutableMap<String, String> = mutableMapOf(),
    var reqFlag: Int = 0
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeMap(paramMap)
        dest.writeInt(reqFlag)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BXRequest> {
            // Reads the fields in the order writeToParcel wrote them (url, map, flag); a null url
            // string makes the !! throw.
            override fun createFromParcel(p: Parcel) =
                BXRequest(p.readString()!!, mutableMapOf<String, String>().also { p.readMap(it, null) }, p.readInt())

            override fun newArray(size: Int) = arrayOfNulls<BXRequest>(size)
        }
    }
}
