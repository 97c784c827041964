// Stand-in for androidx datastore-preferences-rxjava3 (not served): builds a preferences DataStore in files/datastore/<name>.preferences_pb.
package androidx.datastore.preferences.rxjava3

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.rxjava3.RxDataStore
import java.io.File

class RxPreferenceDataStoreBuilder(private val context: Context, private val name: String) {
    fun build(): RxDataStore<Preferences> = RxDataStore(
        PreferenceDataStoreFactory.create { File(context.applicationContext.filesDir, "datastore/$name.preferences_pb") }
    )
}
