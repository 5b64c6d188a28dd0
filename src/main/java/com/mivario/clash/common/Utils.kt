package com.mivario.clash.common

fun List<ByteArray>.mergeToString(): String =
    fold(byteArrayOf()) { merged, chunk -> merged + chunk }.toString(Charsets.UTF_8)
