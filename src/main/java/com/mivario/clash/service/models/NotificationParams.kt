/*
 * Parcelable carrier of the notification title passed across the binder to RemoteService.
 */
package com.mivario.clash.service.models

import android.os.Parcel
import android.os.Parcelable

data class NotificationParams(val title: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NotificationParams> {
            override fun createFromParcel(parcel: Parcel) =
                NotificationParams(parcel.readString() ?: "")
            override fun newArray(size: Int) = arrayOfNulls<NotificationParams>(size)
        }
    }
}
