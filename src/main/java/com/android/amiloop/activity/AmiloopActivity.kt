/*
 * Shows the tags of one game, chosen by the intent's gameId extra, and sends their stored data to
 * the device through writeData from BaseBleActivity. The list is loaded once in onCreate, and the
 * button reads whatever the adapter holds at the moment of the click.
 */
package com.android.amiloop.activity

import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import com.android.amiloop.BleHelper
import com.android.amiloop.PackData
import com.android.amiloop.R
import com.android.amiloop.adapter.AmiloopAdapter
import com.android.amiloop.databinding.ActivityAmiloopBinding
import com.android.amiloop.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A game's tags; the button writes the data of every listed tag that has some to the device.
 */
class AmiloopActivity : BaseBleActivity() {
    lateinit var mBinding: ActivityAmiloopBinding
    val mAdapter by lazy { AmiloopAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_amiloop)
        supportActionBar?.title = intent.getStringExtra("title")
        mBinding.recyclerView.adapter = mAdapter
        mBinding.btnWrite.setOnClickListener {
            // The dumps go one after another, in list order, split into frames.
            val data = mAdapter.items.mapNotNull { it.data }.fold(byteArrayOf()) { all, dump -> all + dump }
            // If no listed tag has data, the fold yields an empty array, and that empty payload is
            // still passed to writeData.
            writeData(PackData(BleHelper.WRITE_ALL_FLAG, data, isSplit = true))
        }
        // The query runs on the IO dispatcher, and the result is handed to the adapter back on
        // Main, where views may be touched; lifecycleScope cancels the work if the activity is
        // destroyed first.
        lifecycleScope.launch(Dispatchers.IO) {
            val list = AppDatabase.getDB(this@AmiloopActivity).dao()
                .getAmiDataByGameId(intent.getIntExtra("gameId", 0))
            withContext(Dispatchers.Main) {
                mAdapter.submitList(list)
            }
        }
    }
}
