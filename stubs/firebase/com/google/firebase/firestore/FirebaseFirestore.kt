/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served to this
 * build): a small working replacement for the database server, in memory, one per FirebaseApp.
 * Documents live under their paths ("users/uid", "users/uid/usage/2026-12"); set replaces or,
 * with SetOptions.merge(), merges maps field by field; FieldValue.serverTimestamp() becomes the
 * write's time. The server's plans come from plans.json beside this file.
 * Only the members the app calls.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class FirebaseFirestore private constructor() {

    internal val documents = ConcurrentHashMap<String, Map<String, Any?>>()

    init {
        val json = FirebaseFirestore::class.java.getResourceAsStream("plans.json")!!
            .use { String(it.readBytes(), Charsets.UTF_8) }
        val plans = JSONObject(json)
        for (id in plans.keys()) {
            documents["plans/$id"] = fromJson(plans.getJSONObject(id)) as Map<String, Any?>
        }
    }

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    companion object {
        private var app: FirebaseApp? = null
        private var instance: FirebaseFirestore? = null

        /** One per FirebaseApp instance (FirebaseApp.equals compares only names). */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseFirestore {
            val current = FirebaseApp.getInstance()
            if (app !== current) {
                app = current
                instance = FirebaseFirestore()
            }
            return instance!!
        }

        private fun fromJson(value: Any?): Any? = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            else -> value
        }
    }
}

class CollectionReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String,
) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String,
) {
    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(firestore.documents[path]))

    fun set(data: Any): Task<Void> = set(data, SetOptions.OVERWRITE)

    fun set(data: Any, options: SetOptions): Task<Void> {
        val written = resolve(data as Map<*, *>, Timestamp(Date()))
        synchronized(firestore) {
            val old = firestore.documents[path]
            firestore.documents[path] = if (options.merge && old != null) merge(old, written) else written
        }
        return Tasks.forResult(null)
    }

    private fun resolve(data: Map<*, *>, now: Timestamp): Map<String, Any?> =
        data.entries.associate { (k, v) ->
            k.toString() to when (v) {
                is FieldValue -> now
                is Map<*, *> -> resolve(v, now)
                else -> v
            }
        }

    private fun merge(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> {
        val out = LinkedHashMap(old)
        for ((k, v) in new) {
            val previous = out[k]
            @Suppress("UNCHECKED_CAST")
            out[k] = if (v is Map<*, *> && previous is Map<*, *>) {
                merge(previous as Map<String, Any?>, v as Map<String, Any?>)
            } else {
                v
            }
        }
        return out
    }
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    fun getString(field: String): String? = typed(field)

    fun getTimestamp(field: String): Timestamp? = typed(field)

    /** As Firestore does, a field of another type is an error, not a null. */
    private inline fun <reified T> typed(field: String): T? = data?.get(field)?.let {
        it as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        internal val OVERWRITE = SetOptions(false)
        private val MERGE = SetOptions(true)

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}
