// Stand-in for androidx lifecycle's observer (H_2) and the observable that holds it (lifecycle-livedata is an AAR).
package androidx.lifecycle

interface H_2

open class LiveData {
    val observers: MutableSet<H_2> = LinkedHashSet()

    fun removeObserver(observer: H_2?) {
        observers.remove(observer)
    }
}
