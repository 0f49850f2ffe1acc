package flipboard.service

import io.reactivex.rxjava3.disposables.Disposable

/** Reloads what the app takes from the server at start: today the app config. */
class AppManager private constructor() {
    private var loading: Disposable? = null

    fun reset() {
        loading?.dispose()
        AccountService.reset()
    }

    fun refresh() {
        loading?.dispose()
        loading = AccountService.load().onErrorComplete().subscribe()
    }

    companion object {
        private val shared = AppManager()
        fun getInstance() = shared
    }
}
