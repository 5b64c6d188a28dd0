/*
 * Parcelable carrier of the port handed to Core.start; writeToParcel and createFromParcel share a
 * single-Int layout.
 */
package com.mivario.clash.service.models

import android.os.Parcel
import android.os.Parcelable

data class VpnOptions(val port: Int) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(port)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VpnOptions> {
            override fun createFromParcel(parcel: Parcel) = VpnOptions(parcel.readInt())
            override fun newArray(size: Int) = arrayOfNulls<VpnOptions>(size)
        }
    }
}
