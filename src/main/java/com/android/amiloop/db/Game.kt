/*
 * Room entity for listGames; showName returns name when isZh() holds and ename otherwise, the
 * reverse field order from Amiloop's cname/name pair.
 */
package com.android.amiloop.db

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.android.amiloop.isZh

@Entity(tableName = "listGames")
data class Game @JvmOverloads constructor(
    @PrimaryKey(autoGenerate = true)
    val id: Int,
    val name: String?,
    val image: String?,
    val note: String?,
    val remark: String?,
    val ename: String?,
    val top:Int?,
    // Filled from the string desc_<id> for the list; no database column.
    @Ignore val desc: String? = null
) {
    fun getImagePath(): String {
       return  "file:///android_asset/icon/$id.png"
    }

    val showName: String?
        get() = if (isZh()) name else ename
}
