package tools

/** The shop's own person id under the name the buy / sell view uses (see UserSession). */
object CONST {
    const val NO_ID = UserSession.SELF_PERSON_ID
}
