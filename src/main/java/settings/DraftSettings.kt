package settings

import tools.SettingTable

/**
 * The user's own texts for the messages sent to a person (ActivityMakeDraft edits them,
 * PopupDialogs builds the messages from them), kept in the setting table.
 * The extension text follows the person's name when "insert person name" is on.
 */
object DraftSettings {

    fun getExtensionText(): String = SettingTable.getStringOr("draft_extension", "")
    fun setExtensionText(text: String) = SettingTable.putString("draft_extension", text)
    fun getDebitText(): String = SettingTable.getStringOr("draft_debit", "")
    fun setDebitText(text: String) = SettingTable.putString("draft_debit", text)
    fun getBuyText(): String = SettingTable.getStringOr("draft_buy", "")
    fun setBuyText(text: String) = SettingTable.putString("draft_buy", text)
    fun getSellText(): String = SettingTable.getStringOr("draft_sell", "")
    fun setSellText(text: String) = SettingTable.putString("draft_sell", text)
    fun getPayText(): String = SettingTable.getStringOr("draft_pay", "")
    fun setPayText(text: String) = SettingTable.putString("draft_pay", text)
    fun getReceiveText(): String = SettingTable.getStringOr("draft_receive", "")
    fun setReceiveText(text: String) = SettingTable.putString("draft_receive", text)
    fun isAddExtension(): Boolean = SettingTable.getBooleanOr("draft_add_extension", false)
    fun setAddExtension(add: Boolean) = SettingTable.putBoolean("draft_add_extension", add)

    // the names PopupDialogs uses for the same texts
    fun isShowPersonName() = isAddExtension()
    fun getPersonSeparator() = getExtensionText()
    fun getDebtSuffix() = getDebitText()
    // checked: the default person is the buyer, i.e. our purchase
    fun getCheckedSuffix() = getBuyText()
    fun getUncheckedSuffix() = getSellText()
    fun getPaySuffix() = getPayText()
    fun getReceiveSuffix() = getReceiveText()
}
