/*
 * Room entity for listInfoGame, linking a string id to a gameId.
 */
package com.android.amiloop.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "listInfoGame")
class DataGame(
    @PrimaryKey val id: String,
    val gameId: Int,
    val note: String?
)
