/*
 * Holds the permission names and access levels for marketer logins, and answers whether a given
 * action on a given record is restricted. Levels are ints kept in the preferences from
 * PremiumManager.getPrefs(), one key per permission name. loadPermissions first zeroes every key
 * through resetPermissions and then writes the values from a JSON object, and getAccessLevel reads
 * them back. isAccessRestricted combines the login type, the admin flag, the stored level and, for
 * row-scoped names, the marketer column of the record. The long list of getters and aliases only
 * returns the constants or delegates to these methods.
 */
package ir.zallemex.supermarket.marketer

import ir.zallemex.supermarket.person.person.Person
import org.json.JSONObject
import tools.CursorHelper as CursorJsonExtensions
import tools.DB.BaseTable
import tools.activity.buy.PremiumManager
import tools.activity.login.Login

object Permissions {
    /**
     * Key of the admin flag. A stored 1 makes isAdmin true for a marketer login, which in turn
     * makes getAccessLevel return noAccessLevel for every name.
     */
    const val admin = "admin"

    /**
     * Each name serves as both the JSON key read by loadPermissions and the preference key written
     * by savePermission, so changing a value here changes which stored setting it reads. A new
     * name has to be added to both loadPermissions and resetPermissions; a row-scoped one also
     * needs a table in the chain in isAccessRestricted.
     */
    const val addPerson = "add_person";
    const val addSell = "add_sell"
    const val addBuy = "add_buy"
    const val addReceive = "add_recive"
    const val addPay = "add_pay"
    const val addCheque = "add_cheque"

    const val addProduct = "add_product"
    const val addInput = "add_input"
    const val addOutput = "add_output"
    const val addStore = "add_store"

    const val addService = "add_service"

    const val addFund = "add_fund"
    const val addAccount = "add_acc"
    const val addDeposit = "add_deposit"
    const val addWithdrawal = "add_withdrawal"
    const val addCost = "add_cost"
    const val addBackSell = "add_back_sell"
    const val addBackBuy = "add_back_buy"


    /**
     * Every view name except viewReportPart is mapped in isAccessRestricted to the table whose
     * marketer column decides access when the stored level is neither 0 nor 2.
     */
    const val viewPerson = "view_person";
    const val viewSell = "view_sell"
    const val viewBuy = "view_buy"
    const val viewReceive = "view_recive"
    const val viewPay = "view_pay"
    const val viewCheque = "view_cheque"

    const val viewProduct = "view_product"
    /**
     * viewBuyPrice and viewInventory are checked against the product table, like viewProduct.
     */
    const val viewBuyPrice = "view_buy_price"
    const val viewInventory = "view_inventory"
    const val viewInput = "view_input"
    const val viewOutput = "view_output"
    const val viewStore = "view_store"

    const val viewService = "view_service"

    const val viewFund = "view_fund"
    const val viewAccount = "view_acc"
    const val viewDeposit = "view_deposit"
    const val viewWithdrawal = "view_withdrawal"
    const val viewCost = "view_cost"
    const val viewReportPart = "view_report_part"
    const val viewBackSell = "view_back_sell"
    const val viewBackBuy = "view_back_buy"

    /**
     * Edit names map to the same tables as the matching view names; there is no edit counterpart
     * for buy price, inventory or the report part.
     */
    const val editPerson = "edit_person";
    const val editSell = "edit_sell"
    const val editBuy = "edit_buy"
    const val editReceive = "edit_recive"
    const val editPay = "edit_pay"
    const val editCheque = "edit_cheque"

    const val editProduct = "edit_product"
    const val editInput = "edit_input"
    const val editOutput = "edit_output"
    const val editStore = "edit_store"
    const val editService = "edit_service"

    const val editFund = "edit_fund"
    const val editAccount = "edit_acc"
    const val editDeposit = "edit_deposit"
    const val editWithdrawal = "edit_withdrawal"
    const val editCost = "edit_cost"

    const val editBackSell = "edit_back_sell"
    const val editBackBuy = "edit_back_buy"


    /**
     * Stored levels as isAccessRestricted reads them: 0 blocks and 2 allows everything. Any other
     * value, such as 1, allows the add names and viewReportPart, and limits the view and edit
     * names to rows whose marketer column equals the login user name.
     */
    const val allowedLevel = 1
    /**
     * All three defaults are 0, so resetPermissions leaves a marketer blocked from every add, view
     * and edit action.
     */
    const val addAccessLevel = 0
    const val viewAccessLevel = 0

    /**
     * Same value as noAccessLevel.
     */
    const val restrictedAccessLevel = 2

    const val editAccessLevel = 0
    private val defaultLevel = 1
    /**
     * A level of 2 makes isAccessRestricted return false; getAccessLevel also returns it for
     * admins and non-marketer logins.
     */
    const val noAccessLevel = 2
    const val fullAccessLevel = 1

    val instance get() = this

    // The names callers use for the levels and permission names above.
    fun getAddAccount() = addAccount
    fun getAddBackBuy() = addBackBuy
    fun getAddBackSell() = addBackSell
    fun getAddBuy() = addBuy
    fun getAddCheque() = addCheque
    fun getAddCost() = addCost
    fun getAddDeposit() = addDeposit
    fun getAddFund() = addFund
    fun getAddInput() = addInput
    fun getAddOutput() = addOutput
    fun getAddPay() = addPay
    fun getAddPerson() = addPerson
    fun getAddProduct() = addProduct
    fun getAddReceive() = addReceive
    fun getAddSell() = addSell
    fun getAddService() = addService
    fun getAddStore() = addStore
    fun getAddWithdrawal() = addWithdrawal
    fun getAdmin() = admin
    fun getAllowedLevel() = allowedLevel
    fun getEditAccount() = editAccount
    fun getEditBackBuy() = editBackBuy
    fun getEditBackSell() = editBackSell
    fun getEditBuy() = editBuy
    fun getEditCheque() = editCheque
    fun getEditCost() = editCost
    fun getEditDeposit() = editDeposit
    fun getEditFund() = editFund
    fun getEditInput() = editInput
    fun getEditOutput() = editOutput
    fun getEditPay() = editPay
    fun getEditPerson() = editPerson
    fun getEditProduct() = editProduct
    fun getEditReceive() = editReceive
    fun getEditSell() = editSell
    fun getEditService() = editService
    fun getEditStore() = editStore
    fun getEditWithdrawal() = editWithdrawal
    fun getViewAccessLevel() = viewAccessLevel
    fun getViewAccount() = viewAccount
    fun getViewBackBuy() = viewBackBuy
    fun getViewBackSell() = viewBackSell
    fun getViewBuy() = viewBuy
    fun getViewBuyPrice() = viewBuyPrice
    fun getViewCheque() = viewCheque
    fun getViewCost() = viewCost
    fun getViewDeposit() = viewDeposit
    fun getViewFund() = viewFund
    fun getViewInput() = viewInput
    fun getViewInventory() = viewInventory
    fun getViewOutput() = viewOutput
    fun getViewPay() = viewPay
    fun getViewPerson() = viewPerson
    fun getViewProduct() = viewProduct
    fun getViewReceive() = viewReceive
    fun getViewReportPart() = viewReportPart
    fun getViewSell() = viewSell
    fun getViewService() = viewService
    fun getViewStore() = viewStore
    fun getViewWithdrawal() = viewWithdrawal
    /**
     * Level 1, the own-rows-only level.
     */
    fun ownOnlyLevel() = allowedLevel
    // In the selection lists "no access" means the blocked level (0), not the unrestricted
    // value held by the property noAccessLevel.
    fun noAccessLevel() = viewAccessLevel
    fun hiddenLevel() = viewAccessLevel
    /**
     * noAccess is 0, like noAccessLevel() and hiddenLevel(), and 0 blocks in isAccessRestricted.
     */
    const val noAccess = viewAccessLevel
    /**
     * These constants are aliases of existing names, so they read and write the same preference
     * keys; for example, deleteProduct is the edit_product key.
     */
    const val editRecive = editReceive
    const val productsSection = viewProduct
    const val deleteProduct = editProduct
    const val viewStatistic = viewReportPart
    /**
     * Each of these section and permission getters returns a view name, so a check made through
     * them uses the view level of that area; for example, buyerBuySellPermission is view_sell.
     */
    fun getServiceSection() = viewService
    fun inventoryPermission() = viewInventory
    fun storePermission() = viewStore
    fun personPermission() = viewPerson
    fun skuPermission() = viewProduct
    fun servicePermission() = viewService
    fun buyerBuySellPermission() = viewSell
    fun sellerBuySellPermission() = viewBuy
    fun accountPermission() = viewAccount
    fun fundPermission() = viewFund
    // the permission name of the report screens
    fun getAccessLevel(): String = viewReportPart
    /**
     * This is the int lookup, whereas the no-argument getAccessLevel above returns a name, not a
     * level.
     */
    fun accessLevel(name: String?) = getAccessLevel(name)
    /**
     * True unless the level read for the report key is 0. Admins and non-marketer logins get 2, so
     * it is true for them, and a marketer with any stored non-zero value also gets true.
     */
    fun isStatisticsEnabled() = getAccessLevel(viewReportPart) != viewAccessLevel
    /**
     * isRestricted and NoAccess are the same check under two names; value is the row id that
     * isAccessRestricted passes to buildTableQuery.
     */
    fun isRestricted(name: String, value: Long) = isAccessRestricted(name, value)
    fun NoAccess(name: String, value: Long) = isAccessRestricted(name, value)
    fun hasFullAccess() = isAdmin()
    /**
     * The JvmName keeps this property's getter from clashing on the JVM with the function
     * isAdmin(), which would otherwise have the same name; the getter simply calls that function.
     */
    @get:JvmName("isAdminValue")
    val isAdmin get() = isAdmin()

    /**
     * Passes the table, Person's marketer column name and the row id to BaseTable.readString.
     * isAccessRestricted compares the result with Login.getUserName(), and a null result never
     * compares equal.
     */
    fun buildTableQuery(table: String, rowId: Long): String? {
        return BaseTable().readString(
            table, Person.getMarketerColumn(),
            rowId
        )
    }


    /**
     * Returns 2 for any non-marketer login and for a marketer with the admin flag; otherwise it
     * returns the stored int, with 0 as the getInt default. For example, a marketer without the
     * flag and with view_sell stored as 1 gets 1.
     */
    fun getAccessLevel(name: String?): Int {
        if (!Login.isLogAsMarketer()) {
            return noAccessLevel
        }
        if (isAdmin()) {
            return noAccessLevel
        }
        return PremiumManager.getPrefs().getInt(name, 0)
    }

    /**
     * A non-marketer login counts as admin. For a marketer, the stored admin value must be exactly
     * 1; any other value, including 2, is not admin.
     */
    fun isAdmin(): Boolean {
        return !Login.isLogAsMarketer() || PremiumManager.getPrefs()
            .getInt(admin, 0) == 1
    }

    /**
     * Returns true when the action is blocked. value is used only for the view and edit names, as
     * the id of the row whose marketer column is checked.
     */
    fun isAccessRestricted(name: String, value: Long): Boolean {
        if (!Login.isLogAsMarketer()) {
            return false
        }
        if (getAccessLevel(admin) == fullAccessLevel) {
            return false
        }
        // For a marketer with the admin flag this is 2, so the next check returns false; otherwise
        // it is the marketer's stored value.
        val level = getAccessLevel(name)
        if (level == noAccessLevel) {
            return false
        }
        // A stored 0, the value resetPermissions writes, blocks the action outright without
        // reading any row.
        if (level == 0) {
            return true
        }

        // Levels other than 0 and 2 reach here. The add names and viewReportPart have no row to
        // check, so they are allowed at this point.
        if (name == addPerson ||
            name == addSell ||
            name == addBuy ||
            name == addReceive ||
            name == viewReportPart ||
            name == addPay ||
            name == addCheque ||
            name == addProduct ||
            name == addInput ||
            name == addOutput ||
            name == addStore ||
            name == addService ||
            name == addFund ||
            name == addAccount ||
            name == addDeposit ||
            name == addWithdrawal ||
            name == addCost ||
            name == addBackBuy ||
            name == addBackSell ||
            name == addCost ||
            name == viewReportPart
        ) {
            return false;
        }


        // Each view or edit name reads the marketer column from the table that holds that kind of
        // record. Names that share a table, such as viewSell and viewBuy on buy_sell, check the
        // same column.
        var marketer: String? = "";
        if (name == viewPerson) {
            marketer = buildTableQuery("person", value)
        } else if (name == viewSell) {
            marketer = buildTableQuery("buy_sell", value)
        } else if (name == viewBuy) {
            marketer = buildTableQuery("buy_sell", value)
        } else if (name == viewReceive) {
            marketer = buildTableQuery("pay_recive", value)
        } else if (name == viewPay) {
            marketer = buildTableQuery("pay_recive", value)
        } else if (name == viewCheque) {
            marketer = buildTableQuery("cheque", value)
        } else if (name == viewProduct) {
            marketer = buildTableQuery("product", value)
        } else if (name == viewBuyPrice) {
            marketer = buildTableQuery("product", value)
        } else if (name == viewInventory) {
            marketer = buildTableQuery("product", value)
        } else if (name == viewInput) {
            marketer = buildTableQuery("in_out", value)
        } else if (name == viewOutput) {
            marketer = buildTableQuery("in_out", value)
        } else if (name == viewStore) {
            marketer = buildTableQuery("store", value)
        } else if (name == viewService) {
            marketer = buildTableQuery("service", value)
        } else if (name == viewFund) {
            marketer = buildTableQuery("fund_acc", value)
        } else if (name == viewAccount) {
            marketer = buildTableQuery("fund_acc", value)
        } else if (name == viewDeposit) {
            marketer = buildTableQuery("deposit", value)
        } else if (name == viewWithdrawal) {
            marketer = buildTableQuery("withdrawal", value)
        } else if (name == viewCost) {
            marketer = buildTableQuery("cost", value)
        } else if (name == viewBackBuy) {
            marketer = buildTableQuery("back_buy_sell", value)
        } else if (name == viewBackSell) {
            marketer = buildTableQuery("back_buy_sell", value)
        } else if (name == editPerson) {
            marketer = buildTableQuery("person", value)
        } else if (name == editSell) {
            marketer = buildTableQuery("buy_sell", value)
        } else if (name == editBuy) {
            marketer = buildTableQuery("buy_sell", value)
        } else if (name == editReceive) {
            marketer = buildTableQuery("pay_recive", value)
        } else if (name == editPay) {
            marketer = buildTableQuery("pay_recive", value)
        } else if (name == editCheque) {
            marketer = buildTableQuery("cheque", value)
        } else if (name == editProduct) {
            marketer = buildTableQuery("product", value)
        } else if (name == editInput) {
            marketer = buildTableQuery("in_out", value)
        } else if (name == editOutput) {
            marketer = buildTableQuery("in_out", value)
        } else if (name == editStore) {
            marketer = buildTableQuery("store", value)
        } else if (name == editService) {
            marketer = buildTableQuery("service", value)
        } else if (name == editFund) {
            marketer = buildTableQuery("fund_acc", value)
        } else if (name == editAccount) {
            marketer = buildTableQuery("fund_acc", value)
        } else if (name == editDeposit) {
            marketer = buildTableQuery("deposit", value)
        } else if (name == editWithdrawal) {
            marketer = buildTableQuery("withdrawal", value)
        } else if (name == editCost) {
            marketer = buildTableQuery("cost", value)
        } else if (name == editBackBuy) {
            marketer = buildTableQuery("back_buy_sell", value)
        } else if (name == editBackSell) {
            marketer = buildTableQuery("back_buy_sell", value)
        }


        // Worked case: with editSell stored as 1 and value 42, the method reads the marketer
        // column of buy_sell row 42. It returns false if that equals the login user name and true
        // otherwise, including when readString gives null.
        return !Login.getUserName().equals(marketer)
    }

    /**
     * Resets first, then writes each key again from the JSON through ca.getJsonInt, the same keys
     * resetPermissions covers. Each savePermission call applies its own edit, one key at a time.
     */
    fun loadPermissions(permitions: JSONObject) {
        resetPermissions()
        val ca = CursorJsonExtensions
        // The admin key is written first; isAdmin later reads it back as an int, where only 1
        // counts.
        savePermission(admin, ca.getJsonInt(permitions, admin))
        savePermission(addPerson, ca.getJsonInt(permitions, addPerson))
        savePermission(addSell, ca.getJsonInt(permitions, addSell))
        savePermission(addBuy, ca.getJsonInt(permitions, addBuy))
        savePermission(addReceive, ca.getJsonInt(permitions, addReceive))
        savePermission(addPay, ca.getJsonInt(permitions, addPay))
        savePermission(addCheque, ca.getJsonInt(permitions, addCheque))
        savePermission(addProduct, ca.getJsonInt(permitions, addProduct))
        savePermission(addInput, ca.getJsonInt(permitions, addInput))
        savePermission(addOutput, ca.getJsonInt(permitions, addOutput))
        savePermission(addStore, ca.getJsonInt(permitions, addStore))
        savePermission(addService, ca.getJsonInt(permitions, addService))
        savePermission(addFund, ca.getJsonInt(permitions, addFund))
        savePermission(addAccount, ca.getJsonInt(permitions, addAccount))
        savePermission(addDeposit, ca.getJsonInt(permitions, addDeposit))
        savePermission(addWithdrawal, ca.getJsonInt(permitions, addWithdrawal))
        savePermission(addCost, ca.getJsonInt(permitions, addCost))
        savePermission(addBackBuy, ca.getJsonInt(permitions, addBackBuy))
        savePermission(addBackSell, ca.getJsonInt(permitions, addBackSell))
        savePermission(viewPerson, ca.getJsonInt(permitions, viewPerson))
        savePermission(viewSell, ca.getJsonInt(permitions, viewSell))
        savePermission(viewBuy, ca.getJsonInt(permitions, viewBuy))
        savePermission(viewReceive, ca.getJsonInt(permitions, viewReceive))
        savePermission(viewPay, ca.getJsonInt(permitions, viewPay))
        savePermission(viewCheque, ca.getJsonInt(permitions, viewCheque))
        savePermission(viewProduct, ca.getJsonInt(permitions, viewProduct))
        savePermission(viewBuyPrice, ca.getJsonInt(permitions, viewBuyPrice))
        savePermission(viewInventory, ca.getJsonInt(permitions, viewInventory))
        savePermission(viewInput, ca.getJsonInt(permitions, viewInput))
        savePermission(viewOutput, ca.getJsonInt(permitions, viewOutput))
        savePermission(viewStore, ca.getJsonInt(permitions, viewStore))
        savePermission(viewService, ca.getJsonInt(permitions, viewService))
        savePermission(viewFund, ca.getJsonInt(permitions, viewFund))
        savePermission(viewAccount, ca.getJsonInt(permitions, viewAccount))
        savePermission(viewDeposit, ca.getJsonInt(permitions, viewDeposit))
        savePermission(viewWithdrawal, ca.getJsonInt(permitions, viewWithdrawal))
        savePermission(viewCost, ca.getJsonInt(permitions, viewCost))
        savePermission(viewBackBuy, ca.getJsonInt(permitions, viewBackBuy))
        savePermission(viewBackSell, ca.getJsonInt(permitions, viewBackSell))
        savePermission(viewReportPart, ca.getJsonInt(permitions, viewReportPart))
        savePermission(editPerson, ca.getJsonInt(permitions, editPerson))
        savePermission(editSell, ca.getJsonInt(permitions, editSell))
        savePermission(editBuy, ca.getJsonInt(permitions, editBuy))
        savePermission(editReceive, ca.getJsonInt(permitions, editReceive))
        savePermission(editPay, ca.getJsonInt(permitions, editPay))
        savePermission(editCheque, ca.getJsonInt(permitions, editCheque))
        savePermission(editProduct, ca.getJsonInt(permitions, editProduct))
        savePermission(editInput, ca.getJsonInt(permitions, editInput))
        savePermission(editOutput, ca.getJsonInt(permitions, editOutput))
        savePermission(editStore, ca.getJsonInt(permitions, editStore))
        savePermission(editService, ca.getJsonInt(permitions, editService))
        savePermission(editFund, ca.getJsonInt(permitions, editFund))
        savePermission(editAccount, ca.getJsonInt(permitions, editAccount))
        savePermission(editDeposit, ca.getJsonInt(permitions, editDeposit))
        savePermission(editWithdrawal, ca.getJsonInt(permitions, editWithdrawal))
        savePermission(editCost, ca.getJsonInt(permitions, editCost))
        savePermission(editBackBuy, ca.getJsonInt(permitions, editBackBuy))
        savePermission(editBackSell, ca.getJsonInt(permitions, editBackSell))

    }

    /**
     * Writes 0 to the admin key and to every add, view and edit key. Since addAccessLevel,
     * viewAccessLevel and editAccessLevel are all 0, a marketer login stays blocked from each
     * action until other values are saved.
     */
    fun resetPermissions() {
        savePermission(admin, 0)
        savePermission(addPerson, Permissions.addAccessLevel)
        savePermission(addSell, Permissions.addAccessLevel)
        savePermission(addBuy, Permissions.addAccessLevel)
        savePermission(addReceive, Permissions.addAccessLevel)
        savePermission(addPay, Permissions.addAccessLevel)
        savePermission(addCheque, Permissions.addAccessLevel)
        savePermission(addProduct, Permissions.addAccessLevel)
        savePermission(addInput, Permissions.addAccessLevel)
        savePermission(addOutput, Permissions.addAccessLevel)
        savePermission(addStore, Permissions.addAccessLevel)
        savePermission(addService, Permissions.addAccessLevel)
        savePermission(addFund, Permissions.addAccessLevel)
        savePermission(addAccount, Permissions.addAccessLevel)
        savePermission(addDeposit, Permissions.addAccessLevel)
        savePermission(addWithdrawal, Permissions.addAccessLevel)
        savePermission(addCost, Permissions.addAccessLevel)
        savePermission(addBackSell, Permissions.addAccessLevel)
        savePermission(addBackBuy, Permissions.addAccessLevel)

        savePermission(viewPerson, Permissions.viewAccessLevel)
        savePermission(viewSell, Permissions.viewAccessLevel)
        savePermission(viewBuy, Permissions.viewAccessLevel)
        savePermission(viewReceive, Permissions.viewAccessLevel)
        savePermission(viewPay, Permissions.viewAccessLevel)
        savePermission(viewCheque, Permissions.viewAccessLevel)
        savePermission(viewProduct, Permissions.viewAccessLevel)
        savePermission(viewBuyPrice, Permissions.viewAccessLevel)
        savePermission(viewInventory, Permissions.viewAccessLevel)
        savePermission(viewInput, Permissions.viewAccessLevel)
        savePermission(viewOutput, Permissions.viewAccessLevel)
        savePermission(viewStore, Permissions.viewAccessLevel)
        savePermission(viewService, Permissions.viewAccessLevel)
        savePermission(viewFund, Permissions.viewAccessLevel)
        savePermission(viewAccount, Permissions.viewAccessLevel)
        savePermission(viewDeposit, Permissions.viewAccessLevel)
        savePermission(viewWithdrawal, Permissions.viewAccessLevel)
        savePermission(viewCost, Permissions.viewAccessLevel)
        savePermission(viewReportPart, Permissions.viewAccessLevel)
        savePermission(viewBackSell, Permissions.viewAccessLevel)
        savePermission(viewBackBuy, Permissions.viewAccessLevel)

        savePermission(editPerson, Permissions.editAccessLevel)
        savePermission(editSell, Permissions.editAccessLevel)
        savePermission(editBuy, Permissions.editAccessLevel)
        savePermission(editReceive, Permissions.editAccessLevel)
        savePermission(editPay, Permissions.editAccessLevel)
        savePermission(editCheque, Permissions.editAccessLevel)
        savePermission(editProduct, Permissions.editAccessLevel)
        savePermission(editInput, Permissions.editAccessLevel)
        savePermission(editOutput, Permissions.editAccessLevel)
        savePermission(editStore, Permissions.editAccessLevel)
        savePermission(editService, Permissions.editAccessLevel)
        savePermission(editFund, Permissions.editAccessLevel)
        savePermission(editAccount, Permissions.editAccessLevel)
        savePermission(editDeposit, Permissions.editAccessLevel)
        savePermission(editWithdrawal, Permissions.editAccessLevel)
        savePermission(editCost, Permissions.editAccessLevel)
        savePermission(editBackBuy, Permissions.editAccessLevel)
        savePermission(editBackSell, Permissions.editAccessLevel)


    }

    /**
     * Each call opens its own editor and applies one key; name is used unchanged as the preference
     * key.
     */
    fun savePermission(name: String?, access: Int) {
        PremiumManager.getPrefs()
            .edit().putInt(name, access).apply()
    }
}
