/*
 * Concatenates chunks in order, then decodes once, so characters split between chunks survive.
 */
package com.mivario.clash.common

import java.io.ByteArrayOutputStream

fun List<ByteArray>.mergeToString(): String {
    val merged = ByteArrayOutputStream()
    forEach(merged::write)
    return merged.toString("UTF-8")
}
