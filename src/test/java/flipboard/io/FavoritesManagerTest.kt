/*
 * Checks that FavoritesManager's add, move and remove calls leave the stub server's list in the
 * same order as its own. It also checks that a stale version makes an add fail and take over the
 * server's list, and that the favorites limit stops further adds. Each test signs in as a user id
 * known to the stub server and loads that user's favorites and version. It then compares the
 * remote ids on the server with those FavoritesManager returns.
 */
package flipboard.io

import flipboard.app.TestServer
import flipboard.service.FavoritesLimitException
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The carousel favorites kept in step with the stub server. */
@RunWith(RobolectricTestRunner::class)
class FavoritesManagerTest {
    private val server = TestServer.start()
    /**
     * A getter, so each read goes through the manager's current flapClient.
     */
    private val network get() = FlipboardManager.instance.flapClient.network

    @After
    fun stop() = server.stop()

    /**
     * The fetch right after sign-in loads the favorites and the version that later adds send with
     * them.
     */
    private fun signIn(uid: String) = FlipboardManager.instance.setLoggedInUser(User(uid)).also { FavoritesManager.fetchFavorites().blockingFirst() }

    /**
     * Builds a topic Section whose remote id is topic/<id>, the form the assertions compare.
     */
    private fun topic(id: String) = Section("topic/$id", "topic", id, "flipboard", null, false)

    /**
     * Asks the server directly, bypassing FavoritesManager's local copy.
     */
    private fun onServer() = network.getFavorites(0, 0).blockingFirst().results.map { it.remoteid }

    private fun ids(result: FavoritesAndOptOuts) = result.favorites.map { it.remoteId }

    @Test
    fun addMoveAndRemoveFollowTheServer() {
        signIn("1002")
        FavoritesManager.addFavorites(listOf(topic("space"), topic("food")), "test").blockingFirst()
        assertEquals(listOf("topic/space", "topic/food"), onServer())

        // Moving index 1 to 0 turns [space, food] into [food, space], both in the returned list
        // and on the server.
        assertEquals(listOf("topic/food", "topic/space"), ids(FavoritesManager.moveFavorite(1, 0).blockingFirst()))
        assertEquals(listOf("topic/food", "topic/space"), onServer())

        FavoritesManager.removeFavorite(topic("food"), "test").blockingFirst()
        assertEquals(listOf("topic/space"), onServer())
        assertEquals(listOf("topic/space"), ids(FavoritesManager.fetchFavorites().blockingFirst()))
    }

    @Test
    fun aStaleVersionCatchesUpAndTheLimitStopsAdds() {
        signIn("1001")
        // Another device adds a favorite, so the version held here is stale.
        network.addFavorites(FavoritesManager.version, listOf("topic/food")).blockingFirst()
        // The add still sends the old version, so the server rejects it and the stream ends in
        // IllegalStateException.
        FavoritesManager.addFavorite(topic("space"), "test").test().await().assertError(IllegalStateException::class.java)
        // The failed answer carried the server's favorites and version: they are taken over, and a retry works.
        assertEquals(listOf("topic/technology", "topic/science", "topic/travel", "topic/food"), ids(FavoritesManager.fetchFavorites().blockingFirst()))
        FavoritesManager.addFavorite(topic("space"), "test").blockingFirst()

        // The stub server allows 12 favorites.
        (1..7).forEach { FavoritesManager.addFavorite(topic("extra$it"), "test").blockingFirst() }
        assertEquals(12, onServer().size)
        FavoritesManager.addFavorite(topic("extra8"), "test").test().await().assertError(FavoritesLimitException::class.java)
        assertEquals(12, onServer().size)
    }

    @Test
    fun aDynamicFeedIsNotCountedTowardsTheLimit() {
        // The editor's home holds feed/deals and takes 12 favorites beside it.
        signIn("1005")
        (onServer().size..12).forEach { FavoritesManager.addFavorite(topic("more$it"), "test").blockingFirst() }
        assertEquals(13, onServer().size)
        FavoritesManager.addFavorite(topic("more13"), "test").test().await().assertError(FavoritesLimitException::class.java)
    }
}
