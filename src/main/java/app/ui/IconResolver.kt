package app.ui

/**
 * Icon choice for deck buttons. DeckPageAdapter tests a label against labelRegex for the keyword
 * entries that carry no text: a blank label matches, so a button without a label and without an
 * icon asset shows an empty face instead of a guessed glyph.
 */
object IconResolver {
    @JvmField
    val labelRegex = Regex("^\\s*$")
}
