// Stand-in for the Cloud Firestore SDK and its server: an in-memory store of documents, by path,
// with the members the app calls; field values are applied when written.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import java.util.Collections
import java.util.Date
import java.util.UUID

class FirebaseFirestore private constructor() {
    val documents: MutableMap<String, MutableMap<String, Any?>> = Collections.synchronizedMap(LinkedHashMap())

    fun collection(path: String) = CollectionReference(this, path)

    companion object {
        private val instance = FirebaseFirestore()

        fun getInstance() = instance
    }
}

class CollectionReference(val firestore: FirebaseFirestore, val path: String) {
    fun document(id: String) = DocumentReference(firestore, "$path/$id")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val document = document(UUID.randomUUID().toString())
        firestore.documents[document.path] = data.mapValues { (_, value) -> FieldValue.written(value, null) }.toMutableMap()
        return Task.forResult(document)
    }
}

class DocumentReference(val firestore: FirebaseFirestore, val path: String) {
    fun collection(id: String) = CollectionReference(firestore, "$path/$id")

    fun get() = Task.forResult(DocumentSnapshot(firestore.documents[path]?.toMap()))

    fun update(field: String, value: Any?): Task<Void?> {
        val fields = firestore.documents[path] ?: return Task.forException(FirebaseFirestoreException("No document to update: $path"))
        // Dots stay part of one flat key, while Firestore's update reads a dotted name as a nested
        // field path.
        fields[field] = FieldValue.written(value, fields[field])
        return Task.forResult(null)
    }
}

class DocumentSnapshot(private val fields: Map<String, Any?>?) {
    fun get(field: String) = fields?.get(field)
}

class FieldValue private constructor(private val applyTo: (Any?) -> Any?) {
    companion object {
        /**
         * Uses the device clock as a Date, while Firestore sets the server's time and reads it
         * back as a Timestamp.
         */
        fun serverTimestamp() = FieldValue { Date() }

        fun arrayUnion(vararg elements: Any?) =
            FieldValue { old -> (old as? List<*>).orEmpty().let { list -> list + elements.filter { it !in list } } }

        fun arrayRemove(vararg elements: Any?) = FieldValue { old -> (old as? List<*>).orEmpty().filter { it !in elements } }

        // What a field holds once the value is written over the old one
        fun written(value: Any?, old: Any?) = if (value is FieldValue) value.applyTo(old) else value
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

class LoadBundleTask
