package ai.melsara.mirage.core

/**
 * Whether [word] occurs in this text. A word that begins with a Latin letter counts only where it
 * begins a word, i.e. no Latin letter stands just before it; other words (Chinese) match anywhere.
 * With [whole], a Latin word must end a word as well, save for a plural "s", so a name or code
 * such as "pin" or "payme" doesn't hit in "pink" or "payment".
 */
fun String.hasKeyword(word: String, whole: Boolean = false): Boolean {
    // An empty word always matches, because contains("") is true. A word starting with a non-Latin
    // character is a plain substring test.
    if (word.isEmpty() || !word[0].isLatin()) return contains(word)
    var i = indexOf(word)
    while (i >= 0) {
        // With whole, "pin" matches in "pins" (suffix "s") but not in "pink" (suffix "k"). Without
        // whole, it still fails in "spin" because "s" stands before it.
        if ((i == 0 || !this[i - 1].isLatin()) &&
            (!whole || drop(i + word.length).takeWhile { it.isLatin() }.let { it == "" || it == "s" })) return true
        // Searching from i + 1 also checks overlapping later occurrences.
        i = indexOf(word, i + 1)
    }
    return false
}

/**
 * Digits and punctuation are not letters, so "1pin" still starts a word. Accented Latin letters
 * count as Latin.
 */
private fun Char.isLatin() = isLetter() && Character.UnicodeScript.of(code) == Character.UnicodeScript.LATIN
