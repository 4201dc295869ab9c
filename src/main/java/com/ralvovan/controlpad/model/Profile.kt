/*
 * A named profile that groups pages, with activePageId marking the active one.
 */
package com.ralvovan.controlpad.model

data class Profile(
    val id: String,
    val name: String,
    val activePageId: String,
    val pages: List<DeckPage>
)
