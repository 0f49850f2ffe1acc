package flipboard.service

/** A section with this remote id was created or changed on the server for the user. */
class SectionRemoteEvent(val user: User, val remoteId: String) : ServiceEvent()
