package ai.melsara.mirage

import android.net.Uri
import android.telecom.Call
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Test helpers: a call's details as telecom hands them in, and views found by their text. */
fun details(number: String?, direction: Int = Call.Details.DIRECTION_INCOMING): Call.Details {
    val k = Call.Details::class.java.declaredConstructors.maxBy { it.parameterCount }
    k.isAccessible = true
    val zero = mapOf<Class<*>?, Any>(Int::class.javaPrimitiveType to 0, Long::class.javaPrimitiveType to 0L, Boolean::class.javaPrimitiveType to false)
    val d = k.newInstance(*k.parameterTypes.map { zero[it] }.toTypedArray()) as Call.Details
    field(d, "mHandle", number?.let { Uri.fromParts("tel", it, null) })
    field(d, "mCallDirection", direction)
    return d
}

fun field(o: Any, name: String, v: Any?) = o.javaClass.getDeclaredField(name).run { isAccessible = true; set(o, v) }

fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** The first view of type [T] showing [text] (whole text, else a part of it). */
inline fun <reified T : TextView> View.find(text: String): T =
    all().filterIsInstance<T>().let { v -> v.firstOrNull { it.text.toString() == text } ?: v.first { it.text.contains(text) } }

fun View.texts(): String = all().filterIsInstance<TextView>().joinToString("\n") { it.text }
