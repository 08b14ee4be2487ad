// Stand-in for androidx lifecycle's Observer and LiveData, served only as AARs.
package androidx.lifecycle

interface Observer

open class LiveData {
    val observers: MutableSet<Observer> = LinkedHashSet()

    fun removeObserver(observer: Observer?) {
        // Skips the main-thread check and the observer detaching that LiveData's own
        // removeObserver does.
        observers.remove(observer)
    }
}
