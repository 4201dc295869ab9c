/*
 * One lyric line starting at startMs; endMs may be null.
 */
package com.ralvovan.controlpad.model

data class LyricLine(val startMs: Long, val endMs: Long?, val text: String)
