package flipboard.service

/** The user followed or unfollowed the section. */
class FollowingChanged(val section: Section) : ServiceEvent()
