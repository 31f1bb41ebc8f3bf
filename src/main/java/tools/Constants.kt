package tools

/** Other names callers use for the shop's own person id and the draft marker (see UserSession). */
object Constants {
    const val ownerId = UserSession.SELF_PERSON_ID
    const val myselfId = UserSession.SELF_PERSON_ID
    const val NO_ID = UserSession.SELF_PERSON_ID
    const val draft = UserSession.draft
    const val VALUE_NONE = UserSession.draft
}
