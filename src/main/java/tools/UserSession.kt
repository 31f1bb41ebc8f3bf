package tools

import android.text.InputType

/**
 * The shop's own person: buys, sells, pays and cheques name it as buyer, seller, payer or receiver
 * with the id -1 (a sell is a buy_sell row whose seller_id is -1). Each name below is one the
 * callers use for that id. A row still being edited (a draft attached to an unsaved invoice) keeps
 * the same id as text in its info column.
 */
object UserSession {
    const val SELF_PERSON_ID = -1L
    const val personId = SELF_PERSON_ID
    const val userId = SELF_PERSON_ID
    const val currentUserId = SELF_PERSON_ID
    const val STORE_PERSON_ID = SELF_PERSON_ID
    const val userPersonId = SELF_PERSON_ID
    const val OWNER_ID = SELF_PERSON_ID
    const val defaultId = SELF_PERSON_ID
    const val myPersonId = SELF_PERSON_ID
    const val ownPersonId = SELF_PERSON_ID
    const val storePersonId = SELF_PERSON_ID
    const val selfId = SELF_PERSON_ID
    const val payerId = SELF_PERSON_ID
    const val deviceId = SELF_PERSON_ID
    /** A pay_recive payer or receiver that is the shop itself. */
    const val flagOn = SELF_PERSON_ID
    const val draft = "" + SELF_PERSON_ID
    /** A pay_recive row in which the shop pays. */
    const val TYPE_PAY = 1
    const val generalInputType = InputType.TYPE_CLASS_TEXT
    const val phoneInputType = InputType.TYPE_CLASS_PHONE
}
