// Stand-in for androidx datastore-rxjava3 (not served): RxJava 3 face of a DataStore from the served datastore-core.
package androidx.datastore.rxjava3

import androidx.datastore.core.DataStore
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class RxDataStore<T : Any> internal constructor(private val delegate: DataStore<T>) {
    fun data(): Flowable<T> = Flowable.fromCallable { runBlocking { delegate.data.first() } }

    fun updateDataAsync(transform: Function<T, Single<T>>): Single<T> {
        val update = Single.fromCallable {
            runBlocking { delegate.updateData { current -> transform.apply(current).blockingGet() } }
        }.subscribeOn(Schedulers.io()).cache()
        update.subscribe({}, {})
        return update
    }
}
