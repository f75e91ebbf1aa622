// Stand-in for Firebase Realtime Database, which is not served here: a working replacement that
// keeps one tree in memory for as long as the process. Values are strings or maps of children;
// writing null deletes, an emptied node disappears, and value listeners are called on the main
// thread, once, or again after each change under or above their place. Only the members the app
// calls exist.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.util.TreeMap

class FirebaseDatabase private constructor() {

    private val root = TreeMap<String, Any>()
    private val lasting = arrayListOf<Pair<List<String>, ValueEventListener>>()

    val reference: DatabaseReference
        get() = DatabaseReference(this, listOf())

    fun getReference(path: String): DatabaseReference = reference.child(path)

    internal fun write(changes: Map<List<String>, Any?>) {
        for ((path, value) in changes) {
            var node: MutableMap<String, Any> = root
            for (key in path.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                node = node[key] as? MutableMap<String, Any> ?: TreeMap<String, Any>().also { node[key] = it }
            }
            val copy = copyOf(value)
            @Suppress("UNCHECKED_CAST")
            when {
                path.isEmpty() -> root.apply { clear() }.putAll(copy as? Map<String, Any> ?: mapOf())
                copy == null -> node.remove(path.last())
                else -> node[path.last()] = copy
            }
        }
        prune(root)
        for ((place, listener) in lasting.toList()) {
            if (changes.keys.any { related(it, place) }) deliver(place, listener)
        }
    }

    internal fun listen(path: List<String>, listener: ValueEventListener, once: Boolean) {
        if (!once) lasting.add(path to listener)
        deliver(path, listener)
    }

    // the listener gets a copy of the place as it is now, once the running code is done
    private fun deliver(path: List<String>, listener: ValueEventListener) {
        val snapshot = DataSnapshot(path.lastOrNull(), copyOf(read(path)))
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }

    private fun read(path: List<String>): Any? =
        path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    private fun related(a: List<String>, b: List<String>): Boolean {
        val n = minOf(a.size, b.size)
        return a.take(n) == b.take(n)
    }

    private fun prune(node: MutableMap<String, Any>) {
        @Suppress("UNCHECKED_CAST")
        node.values.forEach { (it as? MutableMap<String, Any>)?.let(::prune) }
        node.values.removeIf { it is Map<*, *> && it.isEmpty() }
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        // a deep copy of maps (keys in order, no empty maps); other values as they are
        private fun copyOf(value: Any?): Any? {
            if (value !is Map<*, *>) return value
            val map = TreeMap<String, Any>()
            for ((key, child) in value) copyOf(child)?.let { map[key.toString()] = it }
            return map.takeIf { it.isNotEmpty() }
        }
    }
}
