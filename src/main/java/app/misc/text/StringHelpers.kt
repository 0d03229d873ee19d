package app.misc.text

import android.graphics.Canvas
import android.util.Log

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList
import java.util.LinkedHashMap

/** invokeOnChar: `input`, `index`, `lambda` — invokes a lambda with the character at the index. */
fun invokeOnChar(
    input: CharSequence,
    index: Int,
    lambda: (Char) -> Any?
) = lambda(input[index])

/** appendExceptionLabel: `recycler`, `builder` — appends the recycler's exception label and returns the text. */
fun appendExceptionLabel(
    recycler: RecyclerView,
    builder: StringBuilder
) = builder.append(recycler.exceptionLabel()).toString()

/** concatInt: `a`, `b` — concatenates a string and an integer. */
fun concatInt(
    a: String,
    b: Int
) = a + b

/** concatLong: `a`, `b` — concatenates a string and a long. */
fun concatLong(
    a: String,
    b: Long
) = a + b

/** concatThree: `a`, `b`, `c` — concatenates the strings. */
fun concatThree(
    a: String,
    b: String,
    c: String
) = a + b + c

/** appendTwo: `a`, `b`, `c` — appends two strings and returns the text. */
fun appendTwo(
    a: StringBuilder,
    b: String,
    c: String
) = a.append(b).append(c).toString()

/** startBuilder: `base` — Starts building a String with a string. */
fun startBuilder(
    base: String
) = StringBuilder().append(base)

/** buildWithInt: `base`, `content`, `end` — Appends an integer to a String.*/
fun buildWithInt(
    base: String,
    content: Int,
    end: String
) = StringBuilder().append(base).append(content).append(end)

/** buildPair: `a`, `b` — Starts building a String with a pair of things. */
fun buildPair(
    a: String,
    b: String
) = StringBuilder().append(a).append(b)

/** putNewListLinked: `map`, `key` — Puts a new linked array list in the map. */
fun putNewListLinked(
    map: LinkedHashMap<Any?, Any>,
    key: Any?
) = ArrayList<Any?>().also { map[key] = it }

/** putNewList: `map`, `key` — Puts a new array list in the map. */
fun putNewList(
    map: MutableMap<in Any?, Any>,
    key: Any?
) = ArrayList<Any?>().also { map[key] = it }

/** restoreCanvas: `point`, `canvas`, `state` — Restores the canvas to the level. */
fun restoreCanvas(
    point: Int,
    canvas: Canvas,
    state: Int,
    other: Int
) {
    // Only state is used; point and other are ignored. Restoring pops every save above that count,
    // so state must come from an earlier save() on this same canvas or the call throws.
    canvas.restoreToCount(state)
}

/** logFragment: `msg`, `fragment`, `tag` — logs a message with a fragment. */
fun logFragment(
    msg: String,
    fragment: Fragment,
    tag: String
) {
    // Logs at verbose level; the fragment is appended through its toString(), with no separator
    // after msg.
    Log.v(tag, msg + fragment)
}

/** concatIntSuffix: `a`, `b`, `c` — concatenates a string, an integer and a string. */
fun concatIntSuffix(
    a: String,
    b: Int,
    c: String
) = a + b + c

/** concatFragment: `a`, `b`, `c` — concatenates a string, a fragment and a string. */
fun concatFragment(
    a: String,
    b: Fragment,
    c: String
) = a + b + c

/** concatPair: `a`, `b` — concatenates two strings. */
fun concatPair(
    a: String,
    b: String
) = a + b

/** exceptionLabel: the recycler's description for error messages (RecyclerView keeps its own package-private). */
internal fun RecyclerView.exceptionLabel() =
    " " + this + ", adapter:" + adapter + ", layout:" + layoutManager + ", context:" + context
