package flipboard.app

import flipboard.service.AppPreferences
import flipboard.service.FlapClient
import stubserver.ContentServer

/** Starts the stub content server on an ephemeral loopback port and points the app's server setting at it. */
object TestServer {
    fun start(): ContentServer {
        val server = ContentServer(0).start()
        AppPreferences.getSharedPreferences().edit().putString(FlapClient.KEY_SERVER_URL, server.baseUrl).commit()
        return server
    }
}
