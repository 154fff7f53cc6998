package ai.melsara.mirage

import android.net.Uri
import android.telecom.Call
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

/** Test helpers: a call's details as telecom hands them in, and views found by their text. */
fun details(number: String?, direction: Int = Call.Details.DIRECTION_INCOMING): Call.Details {
    // Call.Details has no public constructor, so it is built reflectively and its private fields
    // are set afterwards.
    val d = hidden<Call.Details>()
    // A null number leaves the handle null, as for a hidden caller.
    field(d, "mHandle", number?.let { Uri.fromParts("tel", it, null) })
    field(d, "mCallDirection", direction)
    return d
}

/**
 * Only these primitives get a value; any other parameter type gets null, so a constructor taking
 * another primitive would make newInstance throw.
 */
val ZERO = mapOf<Class<*>?, Any>(Int::class.javaPrimitiveType to 0, Long::class.javaPrimitiveType to 0L, Boolean::class.javaPrimitiveType to false)

/** A platform object made through its widest hidden constructor, every argument zero or null. */
inline fun <reified T> hidden(): T {
    val k = T::class.java.declaredConstructors.maxBy { it.parameterCount }
    k.isAccessible = true
    return k.newInstance(*k.parameterTypes.map { ZERO[it] }.toTypedArray()) as T
}

/**
 * getDeclaredField looks only in o's own class, not its superclasses, and throws if the name is
 * absent.
 */
fun field(o: Any, name: String, v: Any?) = o.javaClass.getDeclaredField(name).run { isAccessible = true; set(o, v) }

/**
 * The list is depth-first, with each parent before its children.
 */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** The first view of type [T] showing [text] (whole text, else a part of it). */
inline fun <reified T : TextView> View.find(text: String): T =
    all().filterIsInstance<T>().let { v -> v.firstOrNull { it.text.toString() == text } ?: v.first { it.text.contains(text) } }

/**
 * Texts are joined by newlines, so a check matches inside one view unless the expected text itself
 * holds a newline.
 */
fun View.texts(): String = all().filterIsInstance<TextView>().joinToString("\n") { it.text }

/**
 * The hint must match exactly; if none does, this throws NoSuchElementException.
 */
fun View.field(hint: String): EditText = all().filterIsInstance<EditText>().first { it.hint == hint }
