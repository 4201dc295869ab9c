/*
 * A named page of buttons whose column count defaults to four.
 */
package com.ralvovan.controlpad.model

data class DeckPage(
    val id: String,
    val name: String,
    val columns: Int = 4,
    val buttons: List<DeckButton> = emptyList(),
)
