// Stand-in for androidx lifecycle's observer (H_2) and LiveData, served only as AARs.
package androidx.lifecycle

interface H_2

open class LiveData {
    val observers: MutableSet<H_2> = LinkedHashSet()

    fun removeObserver(observer: H_2?) {
        observers.remove(observer)
    }
}
