/*
 * Room entity for table listAmiData, one row per string id, holding two names, series, type, an
 * image path and raw byte data. showName picks cname when isZh() holds and name otherwise; the
 * member getImageUrl prefixes image with AMIIBO_RAW.
 */
package com.android.amiloop.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.android.amiloop.isZh

@Entity(tableName = "listAmiData")
data class Amiloop(
    @PrimaryKey
    val id: String,
    val name: String?,
    val cname: String?,
    val amiiboSeries: String?,
    val gameSeries: String?,
    val type: String?,
    val image: String?,
    val data: ByteArray?,
    val notes: String?,
    val scaned: Boolean?
) {
    fun getImageUrl(): String {
        return AMIIBO_RAW + image
    }

    val showName: String?
        get() = if (isZh()) cname else name

    companion object {
        const val HEAD_BITSHIFT = 32
        const val HEAD_MASK = -0x100000000L
        const val TAIL_BITSHIFT = 0
        const val TAIL_MASK = 0xFFFFFFFFL

        private const val RENDER_IMAGE =
            "https://cdn.tagimages.example/images/icon/icon_%08x-%08x.png"

        private const val AMIIBO_IMAGE = "/icon_%08x-%08x.png"
        const val RENDER_RAW = "https://cdn.tagimages.example/images/icon"
        const val AMIIBO_RAW = "https://cdn.tagimages.example/images/icon"
        /**
         * Splits id into its high and low 32-bit words, each printed as 8 hex digits:
         * 0x0000000100000002 gives /icon_00000001-00000002.png.
         */
        fun getImageUrl(id: Long): String {
            val head = ((id and HEAD_MASK) shr HEAD_BITSHIFT).toInt()
            val tail = ((id and TAIL_MASK) shr TAIL_BITSHIFT).toInt()
            return String.format(AMIIBO_IMAGE, head, tail)
        }
    }
}
