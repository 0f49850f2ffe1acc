package flipboard.service

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R
import flipboard.model.ConfigContentGuide
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/** The content guide editions (one per language/region) and which one the user reads. */
object EditionService {
    private const val KEY = "content_guide_edition"
    private val updates = BehaviorSubject.create<ConfigContentGuide.Edition>().toSerialized()
    private var editions: List<ConfigContentGuide.Edition> = emptyList()

    /**
     * Emits once the editions are loaded from the server (so the stored edition is current), then
     * each newly chosen edition.
     */
    fun contentGuideUpdates(): Observable<Any> = FlipboardManager.instance.flapClient.network.fetchPremiumContentGuide()
        .map<Any> { guide -> guide.also { editions = it.editions.orEmpty() } }
        .onErrorResumeNext { Observable.empty<Any>() }
        .concatWith(updates)

    fun getCurrentEdition(): ConfigContentGuide.Edition? {
        val id = AppPreferences.getSharedPreferences().getString(KEY, null) ?: return null
        return editions.firstOrNull { it.id == id }
    }

    /** Loads the editions from the server, then lets the user pick one; onPicked runs after a pick. */
    fun showEditionPicker(context: Context?, onPicked: () -> Unit) {
        context ?: return
        FlipboardManager.instance.flapClient.network.fetchPremiumContentGuide()
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ guide ->
                editions = guide.editions.orEmpty()
                val names = editions.map { it.displayName ?: it.id }.toTypedArray()
                MaterialAlertDialogBuilder(context).setTitle(R.string.edition_picker_title)
                    .setSingleChoiceItems(names, editions.indexOf(getCurrentEdition())) { dialog, which ->
                        val edition = editions[which]
                        AppPreferences.getSharedPreferences().edit().putString(KEY, edition.id).apply()
                        updates.onNext(edition)
                        dialog.dismiss()
                        onPicked()
                    }.show()
            }, { android.util.Log.w("EditionService", "content guide not loaded", it) })
    }
}
