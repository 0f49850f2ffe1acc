package flipboard.service

import flipboard.app.R
import flipboard.model.BoardsResponse
import flipboard.model.SectionSearchResponse
import flipboard.model.UserState
import io.reactivex.rxjava3.core.Observable
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The content server client. The server address comes from the setting [KEY_SERVER_URL] in the
 * app's prefs (default: string default_server_base_url); a changed setting takes effect on the next
 * request. Every "{uid}" path segment is filled with the current user's id.
 */
class FlapClient(private val manager: FlipboardManager) {
    val okHttp: OkHttpClient by lazy { OkHttpClient.Builder().addInterceptor(UidInterceptor()).build() }
    private var api: FlapNetwork? = null
    private var apiUrl: String? = null

    val baseUrl: String
        get() = (manager.sharedPrefs.getString(KEY_SERVER_URL, null)
            ?: manager.appContext.getString(R.string.default_server_base_url)).let { if (it.endsWith("/")) it else "$it/" }

    val network: FlapNetwork
        @Synchronized get() {
            val url = baseUrl
            if (api == null || url != apiUrl) {
                api = Retrofit.Builder().baseUrl(url).client(okHttp)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .build().create(FlapNetwork::class.java)
                apiUrl = url
            }
            return api!!
        }

    /** The board behind a topical board section. */
    fun fetchBoard(section: Section): Observable<BoardsResponse> = network.getBoardInfo(section.tocSection.boardId)

    fun fetchBoards(): Observable<BoardsResponse> = network.getAllBoards()

    /** Section search keeping only results of one feed type ("topic", "profile", ...). */
    fun searchSections(query: String, feedType: String): Observable<SectionSearchResponse> =
        network.sectionSearch(query).map { stream ->
            SectionSearchResponse().apply {
                searchResultItems = stream.searchResultItems.orEmpty().filter { it.feedType == null || it.feedType == feedType }
            }
        }

    /** Reloads the user's synced state from the server into the user. */
    fun refreshUserState(): Observable<UserState> {
        val user = manager.user
        return network.getUserState(user.stateCopy.revision).doOnNext { user.setState(it) }
    }

    private inner class UidInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val segments = request.url.encodedPathSegments
            val index = segments.indexOfFirst { it == "{uid}" || it.equals("%7Buid%7D", ignoreCase = true) }
            if (index < 0) return chain.proceed(request)
            val url = request.url.newBuilder().setPathSegment(index, manager.user.uid).build()
            return chain.proceed(request.newBuilder().url(url).build())
        }
    }

    companion object {
        /** Settings key (app prefs) of the content server's base URL. */
        const val KEY_SERVER_URL = "server_base_url"
    }
}
