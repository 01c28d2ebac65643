/*
 * Room queries over listAmiData and listGames; all are blocking calls, and getDB does not allow
 * main-thread queries.
 */
package com.android.amiloop.db

import androidx.room.Dao
import androidx.room.Query

@Dao
interface AmiloopDao {

    @Query("SELECT * FROM listAmiData where gameSeries = :gameId order by amiiboSeries")
    fun getAmiDataByGameId(gameId: Int): List<Amiloop>


    @Query("SELECT * FROM listAmiData where id = :amiDataId")
    fun getAmiById(amiDataId: String): List<Amiloop>

    @Query("SELECT * FROM listAmiData")
    fun getAmiAll(): List<Amiloop>

    /**
     * Stores data and image for one id and sets scaned; returns the count of rows changed, 0 when
     * the id is absent.
     */
    @Query("update listAmiData set data = :data ,image = :image,scaned = 1 where id = :amiDataId")
    fun updateData(amiDataId: String, data: ByteArray,image:String): Int


    /**
     * Only games with at least one listInfoGame row, higher top first, ties by id.
     */
    @Query("SELECT * FROM listGames where id in (SELECT distinct gameId FROM listInfoGame) order by top desc,id")
    fun getHasDataGames(): List<Game>

}
