/*
 * Declares the Room database over three entities at version 4 and builds it from a bundled asset
 * file. On first creation Room copies amiloop.db from assets; when an older file is found, the
 * three migrations run in version order. Each migration gets SQL statements from readFromAssets,
 * which splits a script asset at semicolons, and runs them one at a time, logging each and
 * printing any failure instead of stopping, so later statements still run.
 */
package com.android.amiloop.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.android.amiloop.Logger
import com.android.amiloop.MyApplication
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * After migrating, Room checks the tables against these entities at this version.
 */
@Database(
    entities = [Amiloop::class, Game::class, DataGame::class],
    version = 4,
    autoMigrations = [],
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): AmiloopDao

    companion object {

        /**
         * Each call builds a separate RoomDatabase object over amiloop.db.
         */
        fun getDB(context: Context): AppDatabase {
            return Room.databaseBuilder(context, AppDatabase::class.java, "amiloop.db")
                .createFromAsset("amiloop.db")
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .build()
        }

        /**
         * Runs the script migration/1_2 when the stored database is version 1.
         */
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                readFromAssets("migration/1_2").forEach {
                    try {
                        Logger.i("execSQL:$it")
                        database.execSQL(it)
                    } catch (e: Exception) {
                        // A failed statement is only printed; if the schema then differs from the
                        // entities, Room's check fails when opening.
                        e.printStackTrace()
                    }
                }
            }

        }
        /**
         * Same pattern as the 1 to 2 step, using migration/2_3.
         */
        private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                readFromAssets("migration/2_3").forEach {
                    try {
                        Logger.i("execSQL:$it")
                        database.execSQL(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

        }
        /**
         * Last step, using migration/3_4, ending at the declared version 4.
         */
        private val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                readFromAssets("migration/3_4").forEach {
                    try {
                        Logger.i("execSQL:$it")
                        database.execSQL(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

        }

        /**
         * Cuts a statement each time the buffer ends with ';', trimmed with the semicolon kept:
         * "A; B;" gives "A;" and "B;".
         */
        fun readFromAssets(filename: String): List<String> {
            val result = ArrayList<String>()
            try {
                // A missing asset or read error is printed and returns the statements read so far,
                // possibly none, so the migration runs nothing more.
                MyApplication.instance.assets.open(filename).use { inputStream ->
                    BufferedReader(InputStreamReader(inputStream)).use { reader ->
                        val builder = StringBuilder()
                        var c: Int
                        // also assigns c before the -1 check, since Kotlin assignments are not
                        // expressions.
                        while (reader.read().also { c = it } != -1) {
                            builder.append(c.toChar())
                            if (builder.endsWith(";")) {
                                val sql = builder.toString().trim()
                                if (sql.isNotEmpty()) {
                                    result.add(sql)
                                }
                                // Starts the next statement empty; text that is only whitespace
                                // between semicolons trims to empty and is dropped.
                                builder.clear()
                            }
                        }
                        // 处理可能的末尾没有分号的情况
                        if (builder.isNotEmpty()) {
                            val sql = builder.toString().trim()
                            if (sql.isNotEmpty()) {
                                result.add(sql)
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return result
        }
    }
}
