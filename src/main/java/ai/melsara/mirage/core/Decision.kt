/*
 * Result of classifying one call; number is null only for hidden callers.
 */
package ai.melsara.mirage.core

data class Decision(val category: Category, val action: Action, val number: PhoneNumber?)
