package flipboard.io

import com.google.gson.reflect.TypeToken
import common.toolkit.rx.EventBus
import common.toolkit.rx.Holder
import core.util.rx.ObserverAdapter
import core.util.subscribeIo
import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FavoritesLimitException
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.TimeUtil
import io.reactivex.rxjava3.core.Observable
import java.lang.reflect.Type
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * Manages Favorites. Caches them on the device together with their version.
 */
object FavoritesManager {
    /**
     * Loaded is the only state.
     */
    sealed class FavoritesState {
        class Loaded(val favoritesAndOptOuts: FavoritesAndOptOuts) : FavoritesState()
    }

    @JvmField
    val favoritesState = EventBus<FavoritesState>()
    private var sections: Set<Section> = emptySet()

    init {
        // Refresh the user state once loaded favorites contain topics that have no root topic yet.
        favoritesState
            .events()
            .filter { state ->
                state is FavoritesState.Loaded && state.favoritesAndOptOuts
                    .favorites
                    .any {
                        it.isTopic && it.meta.rootTopic == null
                    }
            }
            .throttleFirst(3, TimeUnit.SECONDS)
            .doOnNext {
                FlipboardManager.instance.flapClient.refreshUserState()
                    .subscribeIo()
                    .subscribe(ObserverAdapter())
            }
            .subscribe()
    }

    private fun toSection(sectionInfo: FeedSection): Section {
        // An empty todayFeed counts as absent, so remoteid is used.
        val fid = if (sectionInfo.todayFeed?.isNotEmpty() == true) {
            sectionInfo.todayFeed!!
        } else {
            sectionInfo.remoteid
        }

        // Looks first in the user's sections, then in the sections already built here, and only
        // then builds a new one. An existing Section instance is reused and changed below.
        val section = FlipboardManager.instance.user.findSectionById(fid) ?: sections.firstOrNull { it.remoteId == fid }
        ?: Section(TocSection(fid, sectionInfo.feedType).apply {
            set_private(sectionInfo._private)
            setService(sectionInfo.service)
            setTitle(sectionInfo.title)
            setDescription(sectionInfo.description)
            setImage(sectionInfo.image)
            boardId = sectionInfo.boardId
            // A null list from the server becomes an empty list.
            subsections = sectionInfo.subsections ?: emptyList()
            // Uses the same non-empty test as the fid choice above.
            setTodayFeed(!sectionInfo.todayFeed.isNullOrEmpty())
        })

        // Always the remote id, even when fid came from todayFeed. For example, todayFeed "t1" and
        // remoteid "r1" give a section found by "t1" with favorite remote id "r1".
        section.setFavoriteRemoteId(sectionInfo.remoteid)
        // These meta fields are overwritten on every fetch, reused sections included.
        section.meta.apply {
            mastheadLogoLight = sectionInfo.mastheadLogoLight
            mastheadLogoDark = sectionInfo.mastheadLogoDark
            setDynamicFeed(sectionInfo.dynamicFeed)
            mastHeadAvatarLight = sectionInfo.mastheadAvatarImageLight
        }
        // A Set, so adding an instance that is already present does not duplicate it. The set is
        // replaced, not mutated, and only clear and removeFavorites shrink it.
        sections = sections + section
        return section
    }

    /**
     * Adds a section to favorites.
     * After adding, the favorites are loaded and stored.
     * @param sectionToAdd the section to add
     * @param from where the action was started
     * @return return with results
     */
    @JvmStatic
    fun addFavorite(
        sectionToAdd: Section,
        from: String
    ): Observable<FavoritesAndOptOuts> {
        // Logged before the request, so it is logged even if the add fails.
        logUsage(sectionToAdd, UsageEvent.EventAction.favorite, from)
        val addFavoritesResponseObservable = FlipboardManager.instance
            .flapClient.network
            .addFavorite(
                version,
                sectionToAdd.remoteId,
                sectionToAdd.title,
                sectionToAdd.image
            )

        return refreshAfterChange(addFavoritesResponseObservable)
    }

    /**
     * Adds sections to favorites.
     * After adding, the favorites are loaded and stored.
     * @param sectionsToAdd the sections to add
     * @param from where the action was started
     * @return return with results
     */
    @JvmStatic
    fun addFavorites(
        sectionsToAdd: List<Section>,
        from: String
    ): Observable<FavoritesAndOptOuts> {
        // One usage event per section, sent before the request.
        sectionsToAdd.forEach { logUsage(it, UsageEvent.EventAction.favorite, from) }

        val addFavoritesResponseObservable = FlipboardManager.instance
            .flapClient.network
            .addFavorites(
                version,
                sectionsToAdd.map { it.remoteId }
            )

        return refreshAfterChange(addFavoritesResponseObservable)
    }

    @JvmStatic
    val cache: Map<String, Any?>
        get() = favoritesStore.getAll()

    @JvmStatic
    fun clear() {
        favoritesStore.clear()
        // Resets both the store and the in-memory sections.
        sections = emptySet()
    }

    @JvmStatic
    fun fetchFavorites(): Observable<FavoritesAndOptOuts> {
        // Set only on the network path. An error handled by onErrorReturn skips it, so cached or
        // fallback results are never posted as Loaded.
        var fetchedFromNetwork = false
        return if (FlipboardManager.instance.user.isLoggedIn()) { // User is logged in
            Observable.fromCallable(Callable<Holder<FavoritesWithVersion?>> {
                val collectionType: Type = object : TypeToken<FavoritesWithVersion?>() {}.getType()
                try {
                    // A read or cast failure is caught below and treated as no cache.
                    val favoritesWithVersion = favoritesStore.getByType("favorites", collectionType) as FavoritesWithVersion?
                    // Make sure every cached entry was read back as a feed section.
                    favoritesWithVersion?.value?.forEach { it as FeedSection }
                    Holder(favoritesWithVersion)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Holder<FavoritesWithVersion?>(null)
                }
            })
                .subscribeIo()
                // Use the cached favorites when they are at least as new as the stored version.
                .flatMap { holder ->
                    val cachedFavorites = holder.value
                    // The cache is used only when it holds a list and its version is not behind
                    // the stored one. A stored version 5 with cached version 4 fetches again.
                    if (cachedFavorites?.value != null && cachedFavorites.version >= version) {
                        Observable.just(cachedFavorites)
                    } else {
                        FlipboardManager.instance
                            .flapClient.network
                            .getFavorites(version, TimeUtil.getLocalTimeInSeconds())
                            .map { response ->
                                FavoritesWithVersion(
                                    response.results,
                                    response.optOut?.feedSections,
                                    response.version
                                )
                            }
                            .doOnNext { favoritesWithVersion: FavoritesWithVersion ->
                                if (favoritesWithVersion.value != null) {
                                    favoritesStore.put(
                                        "favorites",
                                        favoritesWithVersion
                                    )
                                    // Store and version change only when the response has results.
                                    // The flag is still set, so the result is posted.
                                    version = favoritesWithVersion.version
                                }
                                fetchedFromNetwork = true
                            }
                            // Fall back to the cached favorites on error.
                            .onErrorReturn {
                                // With no cached entry, an error yields empty lists at the current
                                // version.
                                cachedFavorites ?: FavoritesWithVersion(emptyList(), emptyList(), version)
                            }
                    }
                }
                .map { favoritesWithVersion ->
                    val favorites = favoritesWithVersion?.value?.map { sectionInfo ->
                        toSection(sectionInfo)
                    } ?: emptyList()

                    // Opt-outs also pass through toSection, so they join sections too. They count
                    // in findSection, containsSection, getSectionsByService and countDynamicFeeds.
                    val optOuts = favoritesWithVersion?.optOut?.map { sectionInfo ->
                        toSection(sectionInfo)
                    } ?: emptyList()

                    // Every section returned as a favorite is marked as favorited.
                    favorites.forEach { sectionToAdd: Section ->
                        sectionToAdd.setFavorited(true)
                    }

                    FavoritesAndOptOuts(favorites, optOuts)
                }
                .doOnNext { favoritesAndOptOuts ->
                    if (fetchedFromNetwork) {
                        favoritesState.post(FavoritesState.Loaded(favoritesAndOptOuts))
                    }
                }
        } else {
            // Logged out: the store and sections are not touched.
            Observable.just(FavoritesAndOptOuts(emptyList(), emptyList()))
        }
    }


    /**
     * On failure, any favorites in the response are stored before the error is thrown. The error
     * ends the stream, so the refresh below is skipped.
     */
    private fun refreshAfterChange(addFavoritesResponseObservable: Observable<AddFavoritesResponse>): Observable<FavoritesAndOptOuts> =
        addFavoritesResponseObservable
            .subscribeIo()
            .doOnNext { addFavoritesResponse: AddFavoritesResponse? ->
                if (!addFavoritesResponse!!.success) {
                    // In case we have newer data, save it.
                    addFavoritesResponse.favorites?.let { favoritesWithVersion ->
                        favoritesStore.put(
                            "favorites",
                            FavoritesWithVersion(
                                favoritesWithVersion.results,
                                favoritesWithVersion.optOut?.feedSections,
                                favoritesWithVersion.version
                            )
                        )
                        version = favoritesWithVersion.version
                    }
                    // maxReached turns into FavoritesLimitException so callers can tell the limit
                    // apart from other failures.
                    if (addFavoritesResponse.maxReached) {
                        throw FavoritesLimitException("Add favorites failed. Home Carousel limit reached!")
                    } else {
                        throw IllegalStateException("Add favorites failed.")
                    }
                }
            }
            .flatMap {
                refreshFavorites()
            }

    /**
     * Drops the cached favorites and fetches them again.
     * @return return with results
     */
    private fun refreshFavorites(): Observable<FavoritesAndOptOuts> {
        // Without the cached entry the cache read yields null, so fetchFavorites always goes to
        // the network and posts Loaded.
        favoritesStore.remove("favorites")
        return fetchFavorites()
    }

    /**
     * Retrieves the known sections of a service.
     * @param service service name
     * @return section list
     */
    @JvmStatic
    fun getSectionsByService(service: String) = sections.filterTo(mutableListOf()) {
        it.service == service
    }

    /**
     * Removes a favourite section.
     * After removal, the favorites are loaded and stored.
     * @param sectionToRemove section to be removed
     * @param navFrom where the action was started
     * @return return with results
     */
    fun removeFavorite(
        sectionToRemove: Section,
        navFrom: String
    ): Observable<FavoritesAndOptOuts> = removeFavorites(listOf(sectionToRemove), navFrom)

    /**
     * Removes favourite sections.
     * After removal, the favorites are loaded and stored.
     * @param sectionsToRemove sections to be removed
     * @param navFrom where the action was started
     * @return return with results
     */
    fun removeFavorites(
        sectionsToRemove: List<Section>,
        navFrom: String
    ): Observable<FavoritesAndOptOuts> {
        // One usage event per section, sent before the request even if removal fails.
        sectionsToRemove.forEach { logUsage(it, UsageEvent.EventAction.unfavorite, navFrom) }
        return FlipboardManager.instance
            .flapClient.network
            .removeFavorites(
                version,
                sectionsToRemove.map { it.favoriteKey }
            )
            .subscribeIo()
            .doOnNext { results ->
                if (results.success) {
                    // Local sections are dropped only when the server reports success.
                    sections = sections - sectionsToRemove
                }
            }
            .flatMap {
                refreshFavorites()
            }
    }

    /**
     * Counts the favorites whose meta has no dynamic feed.
     *
     * @return Number of favorites that have dynamicFeed not set
     */
    fun countDynamicFeeds() = sections.count { !it.meta.dynamicFeed }

    /**
     * Retrieves a section by Id.
     * @param sectionId id of the section
     * @return section
     */
    @JvmStatic
    fun findSection(sectionId: String): Section? {
        return sections.find { it.hasId(sectionId) }
    }

    /**
     * Checks if the favorites contain a certain section.
     * @param section section to be searched for
     * @return true if this favorite is stored or false otherwise
     */
    fun containsSection(section: Section): Boolean {
        return sections.any { it.isSameSection(section) }
    }

    /**
     * Opts out a section from the carousel.
     * The returned favorites are stored and loaded again.
     * @param section section to be opted out
     * @return return with results
     */
    fun optOutCarousel(section: Section): Observable<FavoritesResponse> {
        return FlipboardManager.instance
            .flapClient.network
            .optOutCarouselFavorite(listOf(section.favoriteKey))
            .subscribeIo()
            .storeFavorites()
    }

    /**
     * Opts in a section into the carousel.
     * The returned favorites are stored and loaded again.
     * @param section section to be opted in
     * @return return with results
     */
    fun removeOptOutCarousel(section: Section): Observable<FavoritesResponse> {
        return FlipboardManager.instance
            .flapClient.network
            .removeOptOutCarouselFavorite(listOf(section.favoriteKey))
            .subscribeIo()
            .storeFavorites()
    }

    /**
     * Stores the favorites.
     * @return the observable that stores each response
     */
    private fun Observable<FavoritesResponse>.storeFavorites(): Observable<FavoritesResponse> {
        // Only a response with non-null results is stored. The favorites are saved before the
        // version, so the cache is never older than the stored version.
        return doOnNext { favoritesResponse: FavoritesResponse? ->
            if (favoritesResponse!!.results != null) {
                favoritesStore.put(
                    "favorites",
                    FavoritesWithVersion(
                        favoritesResponse.results,
                        favoritesResponse.optOut?.feedSections,
                        favoritesResponse.version
                    )
                )
                version = favoritesResponse.version
                // The cache was just written with this same version, so the fetch reads it back
                // instead of going to the network. Because cached reads never post, Loaded is
                // posted here instead.
                fetchFavorites().doOnNext { favoritesAndOptOut: FavoritesAndOptOuts ->
                    favoritesState.post(FavoritesState.Loaded(favoritesAndOptOut))
                }.subscribe(ObserverAdapter())
            }
        }
    }

    /**
     * Moves a favourite section from one index to another.
     * @param fromIndex origin index
     * @param toIndex   destination index
     * @return return with results
     */
    @JvmStatic
    fun moveFavorite(
        fromIndex: Int,
        toIndex: Int
    ): Observable<FavoritesAndOptOuts> {
        val flapResultsObservable = FlipboardManager.instance
            .flapClient.network
            .moveFavorite(
                version,
                fromIndex,
                toIndex
            )

        // The move response is not read. The favorites are always fetched again.
        return flapResultsObservable.subscribeIo()
            .flatMap { movedFavoritesResponse: FlapObjectResult<Any?>? ->
                refreshFavorites()
            }
    }

    /**
     * Retrieves stored version.
     * @return stored version
     */
    @JvmStatic
    var version: Int
        get() {
            // 0 when no version has been stored yet.
            val savedVersion = favoritesStore.get("version", Int::class.javaPrimitiveType)
            return savedVersion ?: 0
        }
        set(newVersion) {
            favoritesStore.put("version", newVersion)
        }

    /**
     * Fetches the favorites from the server and stores them when the user is logged in.
     */
    fun refresh() {
        // Logged out: no request and no stored change.
        if (!FlipboardManager.instance.user.isLoggedIn()) {
            return
        }
        FlipboardManager.instance
            .flapClient.network
            .getFavorites(
                version,
                TimeUtil.getLocalTimeInSeconds()
            )
            .subscribeIo()
            .storeFavorites()
            .subscribe(ObserverAdapter())
    }

    /**
     * Always a fresh network fetch, never the cache.
     */
    fun loadFavorites() {
        refreshFavorites().subscribe(ObserverAdapter())
    }

    private fun logUsage(section: Section, eventAction: UsageEvent.EventAction, navFrom: String) {
        val event = UsageEvent.create(eventAction, UsageEvent.EventCategory.section)
        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.type, section.feedType)
        val adId = section.adId
        // ad_id is sent only when positive. ad_type and referring_section_id are always sent.
        if (adId > 0) {
            event.set(UsageEvent.CommonEventData.ad_id, adId)
        }
        event.set(UsageEvent.CommonEventData.ad_type, section.adType)
        event.set(UsageEvent.CommonEventData.referring_section_id, section.referringSectionId)
        event.submit()
    }
}
