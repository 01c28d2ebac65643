/*
 * Byte and hex helpers for framing data: conversion in both directions, bounded slicing,
 * concatenation and big-endian length bytes.
 */
package com.android.amiloop

import java.util.Locale

/**
 * Masking with 0xFF avoids sign extension, so -1 prints as FF. With hasSpace, a space also follows
 * the last byte.
 */
fun ByteArray.toHexString(hasSpace : Boolean = false): String {
    return this.joinToString("") {
        it.toInt().and(0xFF).toString(16).padStart(2, '0').uppercase() + (if(hasSpace) " " else "")
    }
}

/**
 * Spaces are stripped first. An odd trailing digit is dropped, and non-hex text throws
 * NumberFormatException. For example, "0A 1b" gives 0x0A, 0x1B.
 */
fun String.hex2ByteArray() : ByteArray {
        val string = this.replace(" ","")
        val result = ByteArray(string.length / 2)
        for (i in 0 until string.length / 2) {
            val halfByteStr = string.substring(i * 2, i * 2 + 2)
            result[i] = halfByteStr.toInt(16).toByte()
        }
        return result
    }


/**
 * The end is clamped to the array size, so size 4, offset 2 and length 5 return bytes 2 and 3. An
 * offset past the last index throws.
 */
fun ByteArray.readByteArrayBE(offset: Int, byteLength: Int): ByteArray {
    throwOffsetError(this, offset)
    return this.copyOfRange(
        offset,
        if (byteLength + offset> this.size) this.size else byteLength + offset)
}

fun ByteArray.readByteArrayLE(offset: Int, byteLength: Int): ByteArray {
    throwOffsetError(this, offset)
         // Same clamped slice with the byte order reversed.
         return this.readByteArrayBE(offset, byteLength).reversedArray()
 }

private fun throwOffsetError(byteArray: ByteArray, offset: Int, length: Int = 1, byteLength: Int = 0) {
    if(offset > byteArray.size -length -byteLength){
        throw IllegalArgumentException("The value of \"offset\" is out of range. It must be >= 0 and <= ${(byteArray.size - length -byteLength)}. Received ${offset}")
    }
}


fun insertAtBothEnds(sourceArray: ByteArray, insertAtStart : ByteArray, insertAtEnd : ByteArray): ByteArray {
    val finalArray = ByteArray(insertAtStart.size+ sourceArray.size + insertAtEnd.size)

    System.arraycopy(insertAtStart, 0, finalArray, 0,insertAtStart.size)
    System.arraycopy(sourceArray, 0, finalArray, insertAtStart.size,sourceArray.size)
    System.arraycopy(insertAtEnd, 0, finalArray, insertAtStart.size+sourceArray.size,insertAtEnd.size)
    return finalArray
}

// 将 Int 类型的值转换为两个字节的数组
fun intToTwoBytes(value: Int): ByteArray {
    val byteArray = ByteArray(2)
    byteArray[1] = (value and 0xFF).toByte() // 获取低字节

    byteArray[0] = ((value shr 8) and 0xFF).toByte() // 获取高字节

    // A high byte of 0x80 or more is negative as a Byte, so a zero byte is prepended. 0x8001 gives
    // 00 80 01, while 0x0102 stays 01 02, and bits above 16 are dropped.
    return if(byteArray[0]<0) {
        val insertArray = ByteArray(1) { 0 }
        insertArray + byteArray
    }else{
        byteArray
    }
}

// 将 Long 类型的值转换为两个字节的数组
fun intToTwoBytes(value: Long): ByteArray {
    // Long overload with the same result and the same three-byte case.
    val byteArray = ByteArray(2)
    byteArray[1] = (value and 0xFF).toByte() // 获取低字节
    byteArray[0] = ((value shr 8) and 0xFF).toByte() // 获取高字节
    return if(byteArray[0]<0) {
        val insertArray = ByteArray(1) { 0 }
        insertArray + byteArray
    }else{
        byteArray
    }
}

/**
 * Reads the device locale, not Const.languageCode.
 */
fun isZh(): Boolean {
   return Locale.getDefault().language== Locale.CHINESE.language
}
