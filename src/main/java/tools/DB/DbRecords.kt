/*
 * Loads single rows from database tables (product, sku, person, service, invoice_cost, in_out,
 * buy_sell, pay_recive, deposit, withdrawal, cost, cheque, fund_acc) into mutable record classes
 * nested in DbRecords. Each loader in the Queries companion builds a record with its defaults,
 * runs one SELECT * for the id, copies columns through the CursorHelper functions brought into
 * scope with with(), closes the cursor and returns the record. Some column names come from the
 * table objects (infoColumn, removeColumn, updateTimeColumn, dateTimeColumn, sendToServerColumn,
 * insertByUserColumn), so the loaders follow those objects. A second set of companion functions
 * forwards to the loaders under other names, and BuySell.load re-runs its loader to refresh a
 * record in place. Nothing is cached: every call queries again and builds a new object.
 */
package tools.DB

import fundacc.FundAccTable
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cheque.Cheque as ChequeTable
import ir.zallemex.supermarket.cost.CostTable
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository as BuySellTable
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostDb
import ir.zallemex.supermarket.product.product.service.ServiceTable
import ir.zallemex.supermarket.product.product.sku.SkuManager
import tools.CursorHelper as CursorJsonExtensions
import tools.UserSession

/**
 * DbRecords holds no state of its own and serves as a namespace for the Queries companion and the
 * record types. Because the companion is named, callers can reach a loader as DbRecords.loadX,
 * DbRecords.Queries.loadX or DbRecords.instance.loadX, and all three resolve to the same function.
 * The loaders take only an id, and every one of them returns a record object, never null.
 */
class DbRecords {
    // Each loader reads the row with the given id into a record; missing rows leave the defaults.
    companion object Queries {
        /**
         * Reads the product row whose product_id matches id. The while loop copies every matching
         * row in turn, so if more than one matched, the last row's values would be the ones
         * returned. id is assigned only inside the loop, so an unknown id returns a record with id
         * 0. skuIds and variableIds are not read here and stay as the empty lists the constructor
         * gives.
         */
        fun loadProduct(id: Long): Product2 {
            val database = G.instance.database
            val record = Product2()
            val cursor = database.rawQuery("SELECT * FROM product " +
                    "where product_id = $id", null)
            while (cursor.moveToNext()) {
                record.id = id
                with(CursorJsonExtensions) {
                    record.name = getString(cursor, "name")
                    record.productCode = getString(cursor, "product_code")
                    // Only a stored value of exactly 1 counts as advanced: 1 gives true, while 0,
                    // 2 or a missing value give false.
                    record.advanced = getIntOrZero(cursor,"is_advanced_product") == 1
                    record.mainGroupId = getLongOrZero(cursor, "main_group")
                    record.subGroupId = getLongOrZero(cursor, "sub_group")
                    record.unit = getString(cursor, "unit")
                    record.unitSub = getString(cursor, "unit_sub")
                    record.buyPrice = getDouble(cursor,"buy_price")
                    record.sellPrice = getDouble(cursor,"sell_price")
                    record.sellPrice2 = getDouble(cursor,"sell_price2")
                    record.buyPriceSub = getDouble(cursor,"buy_price_sub")
                    record.sellPriceSub = getDouble(cursor,"sell_price_sub")
                    record.sellPriceSub2 = getDouble(cursor,"sell_price_sub2")
                    record.tax = getDouble(cursor,"tax")
                    record.zarib = getDouble(cursor,"zarib")
                    // info, removed and updateTime use column names held by Product.instance
                    // instead of literals, so renaming a column there changes what this loader
                    // reads.
                    record.info = getString(cursor, Product.instance.infoColumn)
                    record.barCode = getString(cursor, "bar_code")
                    record.invoiceInfo = getString(cursor, "invoice_info")
                    record.minExpire = getIntOrZero(cursor, "min_expire")
                    record.minInventory = getDouble(cursor,"min_inventory")
                    record.removed = getIntOrZero(cursor, Product.instance.removeColumn)
                    record.updateTime = getLongOrZero(cursor, Product.instance.updateTimeColumn)
                }
            }
            cursor.close()
            return record
        }

        /**
         * Reads the sku row whose sku_id matches id. productId does not come from a sku column: it
         * is asked of SkuManager.instance for the same id. productName is then looked up through
         * Product. So each matching row costs two lookups besides this query. An unknown id leaves
         * id, productId and productName at their defaults.
         */
        fun loadSku(id: Long): Sku {
            val database = G.instance.database
            val record = Sku()
            val cursor = database.rawQuery("SELECT * FROM sku " +
                    "where sku_id = $id", null)
            while (cursor.moveToNext()) {
                record.id = id
                record.productId = SkuManager.instance.getProductId(id)
                with(CursorJsonExtensions) {
                    record.name = getString(cursor, "name")
                    record.skuCode = getString(cursor, "sku_code")
                    record.buyPrice = getDouble(cursor,"buy_price")
                    record.sellPrice = getDouble(cursor,"sell_price")
                    record.attributes = getString(cursor, "attributes")
                    record.barCode = getString(cursor, "bar_code")
                    record.info = getString(cursor, SkuManager.instance.infoColumn)
                    record.invoiceInfo = getString(cursor, "invoice_info")
                    record.minInventory = getDouble(cursor,"min_inventory")
                    record.minExpire = getIntOrZero(cursor,"min_expire")
                    // This must run after productId is set above, because getDisplayName is called
                    // with record.productId. Moving it earlier would look up product 0.
                    record.productName = Product.instance.getDisplayName(record.productId)
                    record.removed = getIntOrZero(cursor,SkuManager.instance.removeColumn)
                    record.updateTime = getLongOrZero(cursor, SkuManager.instance.updateTimeColumn)
                }
            }
            cursor.close()
            return record
        }

        /**
         * Unlike the other loaders, this one uses LIMIT 1 with moveToFirst, so at most one row is
         * ever read. A missing person leaves id at 0 and every total at 0.0. economicCode and
         * nationalCode are read from the code_eghtesadi and code_shenase_meli columns.
         */
        fun loadPerson(id: Long): Person2 {
            val database = G.instance.database
            val record = Person2()
            val cursor = database.rawQuery("SELECT * FROM person " +
                    "where person_id = $id " +
                    "LIMIT 1", null)
            if (cursor.moveToFirst()){
                record.id = id
                with(CursorJsonExtensions) {
                    record.name = getString(cursor, "name")
                    record.address = getString(cursor, "address")
                    record.phone = getString(cursor, "phone")
                    record.info = getString(cursor, Person.instance.infoColumn)
                    record.location = getString(cursor, "location")
                    record.birthday = getString(cursor, "birthday")
                    record.economicCode = getString(cursor, "code_eghtesadi")
                    record.postalCode = getString(cursor, "postal_code")
                    record.nationalCode = getString(cursor, "code_shenase_meli")
                    // The six totals (buy, pay, sell, receive, back_from_sell, back_from_buy) are
                    // copied as stored. Nothing here combines them into a balance; that is left to
                    // callers.
                    record.buy = getDouble(cursor,"buy")
                    record.pay = getDouble(cursor,"pay")
                    record.sell = getDouble(cursor,"sell")
                    record.receive = getDouble(cursor,"receive")
                    record.backFromSell = getDouble(cursor,"back_from_sell")
                    record.backFromBuy = getDouble(cursor,"back_from_buy")
                    record.removed = getIntOrZero(cursor, Person.instance.removeColumn)
                    // The update-time column name is taken from Product.instance, as it is in
                    // several other loaders. Changing that name on Product therefore changes this
                    // read too.
                    record.updateTime = getLongOrZero(cursor, Product.instance.updateTimeColumn)
                }
            }
            cursor.close()
            return record
        }

        /**
         * Reads one service row. price and fix_price are separate columns, both copied as stored
         * without being combined. An unknown id returns id 0 with empty texts and zero prices.
         */
        fun loadService(id: Long): Service2 {
            val database = G.instance.database
            val record = Service2()
            val cursor = database.rawQuery("SELECT * FROM service " +
                    "where service_id = $id", null)
            while (cursor.moveToNext()) {
                record.id = id
                with(CursorJsonExtensions) {
                    record.name = getString(cursor, "name")
                    record.unit = getString(cursor, "unit")
                    record.price = getDouble(cursor,"price")
                    record.fixPrice = getDouble(cursor,"fix_price")
                    record.info = getString(cursor, ServiceTable.instance.infoColumn)
                    record.invoiceInfo = getString(cursor, "invoice_info")
                    record.updateTime = getLongOrZero(cursor, Product.instance.updateTimeColumn)
                }
            }
            cursor.close()
            return record
        }
        /**
         * Follows the same steps as loadService but has no fixed price. The info column name comes
         * from InvoiceCostDb.instance and the update-time name from Product.instance.
         */
        fun loadInvoiceCost(id: Long): InvoiceCost {
            val database = G.instance.database
            val record = InvoiceCost()
            val cursor = database.rawQuery("SELECT * FROM invoice_cost " +
                    "where invoice_cost_id = $id", null)
            while (cursor.moveToNext()) {
                record.id = id
                with(CursorJsonExtensions) {
                    record.name = getString(cursor, "name")
                    record.unit = getString(cursor, "unit")
                    record.price = getDouble(cursor,"price")
                    record.info = getString(cursor, InvoiceCostDb.instance.infoColumn)
                    record.invoiceInfo = getString(cursor, "invoice_info")
                    record.updateTime = getLongOrZero(cursor, Product.instance.updateTimeColumn)
                }
            }
            cursor.close()
            return record
        }
        /**
         * Unlike most loaders, id here is read from the in_out_id column rather than copied from
         * the argument. The link ids (product, sku, store, buy_sell, person, back_buy_sell,
         * back_attach, service, invoice_cost) are copied as stored, so a zero means the row holds
         * none or the row was not found.
         */
        fun loadInOut(id: Long): InOut {
            val database = G.instance.database
            val record = InOut()
            val cursor = database.rawQuery("SELECT * FROM in_out where in_out_id = $id",null)
            while(cursor.moveToNext()){
                with(CursorJsonExtensions){
                    record.id = getLongOrZero(cursor, "in_out_id")
                    record.productId = getLongOrZero(cursor,"product_id")
                    record.skuId = getLongOrZero(cursor,"sku_id")
                    record.storeId = getLongOrZero(cursor,"store_id")
                    record.buySellId = getLongOrZero(cursor,"buy_sell_id")
                    record.personId = getLongOrZero(cursor,"person_id")
                    record.backBuySellId = getLongOrZero(cursor,"back_buy_sell_id")
                    record.backAttachId = getLongOrZero(cursor,"back_attach_id")
                    record.name = getString(cursor, "name")
                    // invoiceRowId, type, isSub, isFinish and expiryDateType are kept as plain
                    // ints. No check is made here on what range of values they may hold.
                    record.invoiceRowId = getIntOrZero(cursor, "invoice_row_id")
                    record.type = getIntOrZero(cursor, "type")
                    record.input = getDouble(cursor,"input")
                    record.output = getDouble(cursor,"output")
                    record.fee = getDouble(cursor,"fee")
                    record.price = getDouble(cursor,"price")
                    record.off = getDouble(cursor,"off")
                    record.offPercent = getDouble(cursor,"off_percent")
                    record.tax = getDouble(cursor,"tax")
                    record.unit = getString(cursor, "unit")
                    record.isSub = getIntOrZero(cursor, "is_sub")
                    record.isFinish = getIntOrZero(cursor, "is_finish")
                    record.invoiceInfo = getString(cursor,"invoice_info")
                    record.info = getString(cursor, InOutTable.instance.infoColumn)
                    // dateTime and expiryDate stay as the stored text and are not parsed. The
                    // dateTime column name comes from InOutTable.instance.
                    record.dateTime = getString(cursor, InOutTable.instance.dateTimeColumn)
                    record.expiryDate = getString(cursor, "expiry_date")
                    record.expiryDateType = getIntOrZero(cursor, "expiry_date_type")
                    record.serviceId = getLongOrZero(cursor, "service_id")
                    record.invoiceInfo = getString(cursor, "invoice_info")
                    record.serviceFixPrice = getDouble(cursor,"service_fix_price")
                    record.invoiceCostId = getLongOrZero(cursor, "invoice_cost_id")
                    record.updateTime = getLongOrZero(cursor, InOutTable.instance.updateTimeColumn)
                    // insertByUser is read from the column that InOutTable names, kept as text.
                    record.insertByUser = getString(cursor, InOutTable.instance.insertByUserColumn)
                }
            }
            cursor.close()
            return record
        }

        /**
         * Reads one buy_sell row with its buyer and seller ids, amount, pay, off and invoice
         * number, all as stored. BuySell.load calls this to refresh a record in place. When the
         * row is missing, every field except the id argument's copy stays at its default.
         */
        fun loadBuySell(id: Long): BuySell {
            val record = BuySell()
            val database = G.instance.database
            val cursor = database.rawQuery("SELECT * FROM buy_sell " +
                    "where buy_sell_id = $id", null)
            while (cursor.moveToNext()){
                record.id = id
                with(CursorJsonExtensions){
                    record.buyerId = getLongOrZero(cursor, "buyer_id")
                    record.sellerId = getLongOrZero(cursor, "seller_id")
                    record.amount = getDouble(cursor,"amount")
                    record.pay = getDouble(cursor,"pay")
                    record.off = getDouble(cursor,"off")
                    record.invoiceNumber = getLongOrZero(cursor, "invoice_number")
                    record.info = getString(cursor, BuySellTable.instance.infoColumn)
                    record.dateTime = getString(cursor,BuySellTable.instance.dateTimeColumn)
                    record.sendStatus = getIntOrZero(cursor, "send_status")
                    record.updateTime = getLongOrZero(cursor, Product.instance.updateTimeColumn)
                }
            }
            cursor.close()
            return record
        }

        /**
         * id is read from the pay_recive_id column, so a missing row gives 0. method stays as text
         * and isMarketer is kept as an int flag. dateTime and info column names come from
         * PayReciveTable.instance.
         */
        fun loadPayRecive(id: Long): PayRecive {
            val record = PayRecive()
            val database = G.instance.database
            val cursor = database.rawQuery("SELECT * FROM pay_recive " +
                    "where pay_recive_id = $id", null)
            while (cursor.moveToNext()){
                with(CursorJsonExtensions){
                    record.id = getLongOrZero(cursor, "pay_recive_id")
                    record.buySellId = getLongOrZero(cursor, "buy_sell_id")
                    record.fundAccId = getLongOrZero(cursor, "fund_acc_id")
                    record.payerId = getLongOrZero(cursor, "payer_id")
                    record.receiverId = getLongOrZero(cursor, "receiver_id")
                    record.amount = getDouble(cursor,"amount")
                    record.off = getDouble(cursor,"off")
                    record.method = getString(cursor, "method")
                    record.info = getString(cursor, PayReciveTable.instance.infoColumn)
                    record.dateTime = getString(cursor,PayReciveTable.instance.dateTimeColumn)
                    record.isMarketer = getIntOrZero(cursor,"is_marketer")
                    record.updateTime = getLongOrZero(cursor, Product.instance.updateTimeColumn)
                }
            }
            cursor.close()
            return record
        }

        /**
         * Reads one deposit row and its links to a fund account, person, pay_recive row and
         * cheque. The info, dateTime, sendToServer and updateTime column names all come from
         * DepositTable.instance.
         */
        fun loadDeposit(id: Long): Deposit {
            val record = Deposit()
            val database = G.instance.database
            val cursor = database.rawQuery("SELECT * FROM deposit WHERE deposit_id = $id", null)
            while (cursor.moveToNext()) {
                record.id = id
                with(CursorJsonExtensions) {
                    record.fundAccId = getLongOrZero(cursor, "fund_acc_id")
                    record.price = getDouble(cursor, "price")
                    record.personId = getLongOrZero(cursor, "person_id")
                    record.payReciveId = getLongOrZero(cursor, "pay_recive_id")
                    record.chequeId = getLongOrZero(cursor, "cheque_id")
                    record.info = getString(cursor, DepositTable.instance.infoColumn)
                    record.dateTime = getString(cursor, DepositTable.instance.dateTimeColumn)
                    record.sendToServer = getIntOrZero(cursor, DepositTable.instance.sendToServerColumn)
                    record.updateTime = getLongOrZero(cursor, DepositTable.instance.updateTimeColumn)
                }
            }
            cursor.close()
            return record
        }

        /**
         * Has the same shape as loadDeposit, but takes its column names from
         * WithdrawalTable.instance. It is also reached through getWithdrawal, withdrawal and
         * findById.
         */
        fun loadWithdrawal(id: Long): Withdrawal {
            val record = Withdrawal()
            val database = G.instance.database
            val cursor = database.rawQuery("SELECT * FROM withdrawal WHERE withdrawal_id = $id", null)
            while (cursor.moveToNext()) {
                record.id = id
                with(CursorJsonExtensions) {
                    record.fundAccId = getLongOrZero(cursor, "fund_acc_id")
                    record.price = getDouble(cursor, "price")
                    record.personId = getLongOrZero(cursor, "person_id")
                    record.payReciveId = getLongOrZero(cursor, "pay_recive_id")
                    record.chequeId = getLongOrZero(cursor, "cheque_id")
                    record.info = getString(cursor, WithdrawalTable.instance.infoColumn)
                    record.dateTime = getString(cursor, WithdrawalTable.instance.dateTimeColumn)
                    record.sendToServer = getIntOrZero(cursor, WithdrawalTable.instance.sendToServerColumn)
                    record.updateTime = getLongOrZero(cursor, WithdrawalTable.instance.updateTimeColumn)
                }
            }
            cursor.close()
            return record
        }

        /**
         * Reads one cost row. fromDate and toDate stay as stored text, and payFromId comes from
         * the pay_from_id column. The sendToServer column name comes from CostTable.instance.
         */
        fun loadCost(id: Long): Cost {
            val record = Cost()
            val database = G.instance.database
            val cursor = database.rawQuery("SELECT * FROM cost WHERE cost_id = $id", null)
            while (cursor.moveToNext()) {
                record.id = id
                with(CursorJsonExtensions) {
                    record.costGroupId = getLongOrZero(cursor, "cost_group_id")
                    record.name = getString(cursor, "name")
                    record.price = getDouble(cursor, "price")
                    record.fromDate = getString(cursor, "from_date")
                    record.toDate = getString(cursor, "to_date")
                    record.payFromId = getLongOrZero(cursor, "pay_from_id")
                    record.info = getString(cursor, CostTable.instance.infoColumn)
                    record.dateTime = getString(cursor, CostTable.instance.dateTimeColumn)
                    record.sendToServer = getIntOrZero(cursor, CostTable.instance.sendToServerColumn)
                    record.updateTime = getLongOrZero(cursor, Product.instance.updateTimeColumn)
                }
            }
            cursor.close()
            return record
        }

        /**
         * id is read from the cheque_id column rather than the argument. Dates
         * (transfer_date_time, due_date and the dateTime column) stay as text, and isPassed is
         * kept as an int.
         */
        fun loadCheque(id: Long): Cheque {
            val record = Cheque()
            val database = G.instance.database
            val cursor = database.rawQuery("SELECT * FROM cheque where cheque_id = $id", null)
            while (cursor.moveToNext()) {
                with(CursorJsonExtensions) {
                    record.id = getLongOrZero(cursor, "cheque_id")
                    record.fundAccId = getLongOrZero(cursor, "fund_acc_id")
                    record.buySellId = getLongOrZero(cursor, "buy_sell_id")
                    record.chequeNumber = getString(cursor, "cheque_number")
                    record.name = getString(cursor, "name")
                    record.bankName = getString(cursor, "bank_name")
                    record.payerId = getLongOrZero(cursor, "payer_id")
                    record.receiverId = getLongOrZero(cursor, "receiver_id")
                    record.transferToId = getLongOrZero(cursor, "transfer_to_id")
                    record.payFor = getString(cursor, "pay_for")
                    record.amount = getDouble(cursor, "amount")
                    record.transferDateTime = getString(cursor, "transfer_date_time")
                    record.dueDate = getString(cursor, "due_date")
                    record.isPassed = getIntOrZero(cursor, "is_passed")
                    record.info = getString(cursor, ChequeTable.instance.infoColumn)
                    record.dateTime = getString(cursor, ChequeTable.instance.dateTimeColumn)
                    record.updateTime = getLongOrZero(cursor, Product.instance.updateTimeColumn)
                }
            }
            cursor.close()
            return record
        }

        /**
         * Reads one fund_acc row. deposit and withdrawal are copied as stored, and balance is then
         * derived from those two fields.
         */
        fun loadFundAcc(id: Long): FundAccount {
            val record = FundAccount()
            val database = G.instance.database
            val cursor = database.rawQuery("SELECT * FROM fund_acc WHERE fund_acc_id = $id", null)
            while (cursor.moveToNext()) {
                record.id = id
                with(CursorJsonExtensions) {
                    record.type = getIntOrZero(cursor, "type")
                    record.bankId = getLongOrZero(cursor, "bank_id")
                    record.name = getString(cursor, "name")
                    record.ownerName = getString(cursor, "owner_name")
                    record.accountNumber = getString(cursor, "account_number")
                    record.cardNumber = getString(cursor, "card_number")
                    record.shabaNumber = getString(cursor, "shaba_number")
                    record.bankBranch = getString(cursor, "bank_branch")
                    record.deposit = getDouble(cursor, "deposit")
                    record.withdrawal = getDouble(cursor, "withdrawal")
                    // For example, a deposit of 1500.0 and a withdrawal of 400.0 give a balance of
                    // 1100.0. The balance is computed once here and does not follow later changes
                    // to deposit or withdrawal on the record.
                    record.balance = record.deposit - record.withdrawal
                    record.info = getString(cursor, FundAccTable.instance.infoColumn)
                    record.sendToServer = getIntOrZero(cursor, FundAccTable.instance.sendToServerColumn)
                    record.updateTime = getLongOrZero(cursor, FundAccTable.instance.updateTimeColumn)
                }
            }
            cursor.close()
            return record
        }


        // The other names callers use for the loaders above.
        val instance get() = this
        /**
         * Each alias is an expression body that calls a loader directly. So every call runs a new
         * query and returns a fresh record, and the aliases share no cache.
         */
        fun getProduct(id: Long) = loadProduct(id)
        fun product2(id: Long) = loadProduct(id)
        fun findPerson(id: Long) = loadPerson(id)
        fun findPerson2(id: Long) = loadPerson(id)
        fun getService(id: Long) = loadService(id)
        fun getInOut(id: Long) = loadInOut(id)
        fun getBuySell(id: Long) = loadBuySell(id)
        fun getInvoiceCost(id: Long) = loadInvoiceCost(id)
        fun buySell(id: Long) = loadBuySell(id)
        fun payRecive(id: Long) = loadPayRecive(id)
        fun findPayRecive(id: Long) = loadPayRecive(id)
        fun findPayReciveById(id: Long) = loadPayRecive(id)
        fun getDeposit(id: Long) = loadDeposit(id)
        fun deposit(id: Long) = loadDeposit(id)
        fun getWithdrawal(id: Long) = loadWithdrawal(id)
        fun withdrawal(id: Long) = loadWithdrawal(id)
        /**
         * Despite the general name, findById loads from the withdrawal table, exactly like
         * getWithdrawal.
         */
        fun findById(id: Long) = loadWithdrawal(id)
        fun cost(id: Long) = loadCost(id)
        fun cheque(id: Long) = loadCheque(id)
        fun fundAccount(id: Long) = loadFundAcc(id)
    }
    /**
     * Holds one product row. As a data class, its equals, hashCode and copy cover every
     * constructor property, including both ArrayLists. A default ArrayList() is created anew for
     * each construction, so two records never share a list, but copy() passes the same list
     * objects to the copy.
     */
    data class Product2(
        var id: Long = 0,
        var productCode: String = "",
        var name: String = "",
        var advanced: Boolean = false,
        var mainGroupId: Long = 0,
        var subGroupId: Long = 0,
        var skuIds: ArrayList<Long> = ArrayList(),
        var unit: String = "",
        var unitSub: String = "",
        var info: String = "",
        var invoiceInfo: String = "",
        var barCode: String = "",
        var buyPrice: Double = 0.0,
        var zarib: Double = 0.0,
        var tax: Double = 0.0,
        var sellPrice: Double = 0.0,
        var sellPrice2: Double = 0.0,
        var buyPriceSub: Double = 0.0,
        var sellPriceSub: Double = 0.0,
        var sellPriceSub2: Double = 0.0,
        var minInventory: Double = 0.0,
        var minExpire: Int = 0,
        var removed: Int = 0,
        var updateTime: Long = 0,
        var variableIds: ArrayList<Long> = ArrayList()
    )
    /**
     * Holds one sku row plus the productName looked up from Product. Because that name is part of
     * the constructor, two skus with equal columns but differently named products compare unequal.
     */
    data class Sku(
        var id: Long = 0,
        var productId: Long = 0,
        var name: String = "",
        var skuCode: String = "",
        var productName: String = "",
        var attributes: String = "",
        var buyPrice: Double = 0.0,
        var sellPrice: Double = 0.0,
        var info: String = "",
        var invoiceInfo: String = "",
        var barCode: String = "",
        var minInventory: Double = 0.0,
        var minExpire: Int = 0,
        var removed: Int = 0,
        var updateTime: Long = 0
    )
    /**
     * Holds one person row with its six stored totals and text details.
     */
    data class Person2(
        var id: Long = 0,
        var name: String = "",
        var sell: Double = 0.0,
        var buy: Double = 0.0,
        var pay: Double = 0.0,
        var receive: Double = 0.0,
        var backFromBuy: Double = 0.0,
        var backFromSell: Double = 0.0,
        var phone: String = "",
        var address: String = "",
        var postalCode: String = "",
        var info: String = "",
        var birthday: String = "",
        var nationalCode: String = "",
        var economicCode: String = "",
        var location: String = "",
        var removed: Int = 0,
        var updateTime: Long = 0
    )
    /**
     * Holds one service row.
     */
    data class Service2(
        var id: Long = 0,
        var name: String = "",
        var unit: String = "",
        var fixPrice: Double = 0.0,
        var price: Double = 0.0,
        var info: String = "",
        var invoiceInfo: String = "",
        var updateTime: Long = 0
    )
    /**
     * Holds one invoice_cost row, with the same fields as Service2 except the fixed price.
     */
    data class InvoiceCost(
        var id: Long = 0,
        var name: String = "",
        var unit: String = "",
        var price: Double = 0.0,
        var info: String = "",
        var invoiceInfo: String = "",
        var updateTime: Long = 0
    )
    /**
     * Holds one in_out row. All its fields are constructor properties, so they all take part in
     * equality and copy.
     */
    data class InOut(
        var id: Long = 0,
        var productId: Long = 0,
        var skuId: Long = 0,
        var storeId: Long = 0,
        var buySellId: Long = 0,
        var personId: Long = 0,
        var backBuySellId: Long = 0,
        var backAttachId: Long = 0,
        var serviceId: Long = 0,
        var invoiceCostId: Long = 0,
        var updateTime: Long = 0,
        var serviceFixPrice: Double = 0.0,
        var input: Double = 0.0,
        var output: Double = 0.0,
        var fee: Double = 0.0,
        var price: Double = 0.0,
        var off: Double = 0.0,
        var offPercent: Double = 0.0,
        var tax: Double = 0.0,
        var invoiceRowId: Int = 0,
        var type: Int = 0,
        var isSub: Int = 0,
        var isFinish: Int = 0,
        var expiryDateType: Int = 0,
        var name: String = "",
        var unit: String = "",
        var invoiceInfo: String = "",
        var info: String = "",
        var dateTime: String = "",
        var expiryDate: String = "",
        var insertByUser: String = ""
    )
    /**
     * Holds one buy_sell row. time is declared in the body, so the generated equals, hashCode,
     * copy and toString ignore it; a copy() starts with time 0.
     */
    data class BuySell(
        var id: Long = 0,
        var buyerId: Long = 0,
        var sellerId: Long = 0,
        var amount: Double = 0.0,
        var pay: Double = 0.0,
        var off: Double = 0.0,
        var invoiceNumber: Long = 0,
        var info: String = "",
        var dateTime: String = "",
        var sendStatus: Int = 0,
        var updateTime: Long = 0
    ) {
        // The other names callers use: the amount paid so far, and the date text.
        val debtAmount get() = pay
        /** Reads the record again from the database. */
        fun load() {
            // load fetches a fresh record for the current id and copies every field back except id
            // and time. If the row no longer exists, all those fields are reset to their defaults
            // while id keeps its value.
            val r = Queries.loadBuySell(id)
            buyerId = r.buyerId; sellerId = r.sellerId; amount = r.amount; pay = r.pay; off = r.off
            invoiceNumber = r.invoiceNumber; info = r.info; dateTime = r.dateTime
            sendStatus = r.sendStatus; updateTime = r.updateTime
        }
        // refresh does exactly what load does.
        fun refresh() = load()
        // imageTime returns updateTime, so it changes whenever load or refresh updates updateTime.
        val imageTime get() = updateTime
        fun getDateTimeText() = dateTime
        /** The date as a sortable number, set by the lists that order records by it. */
        var time: Long = 0
    }
    /**
     * Holds one pay_recive row. time lives in the body, so it is outside equals, hashCode and
     * copy.
     */
    data class PayRecive(
        var id: Long = 0,
        var buySellId: Long = 0,
        var fundAccId: Long = 0,
        var payerId: Long = 0,
        var receiverId: Long = 0,
        var amount: Double = 0.0,
        var off: Double = 0.0,
        var method: String = "",
        var info: String = "",
        var dateTime: String = "",
        var isMarketer: Int = 0,
        var updateTime: Long = 0
    ) {
        // The payer or receiver id, compared with UserSession.flagOn (the shop itself).
        val payerFlag get() = payerId
        val receiverFlag get() = receiverId
        /**
         * The type is TYPE_PAY only when payerId equals UserSession.flagOn and is 0 otherwise. For
         * example, with flagOn 1, payerId 1 gives TYPE_PAY, while payerId 7 gives 0 even if
         * receiverId is 1.
         */
        val type get() = if (payerId == UserSession.flagOn) UserSession.TYPE_PAY else 0
        fun getDateText() = dateTime
        /** The date as a sortable number, set by the lists that order records by it. */
        var time: Long = 0
    }
    /**
     * Holds one cheque row, with its payer, receiver and transfer-to ids and its dates kept as
     * text.
     */
    data class Cheque(
        var id: Long = 0,
        var fundAccId: Long = 0,
        var buySellId: Long = 0,
        var chequeNumber: String = "",
        var name: String = "",
        var bankName: String = "",
        var payerId: Long = 0,
        var receiverId: Long = 0,
        var transferToId: Long = 0,
        var payFor: String = "",
        var amount: Double = 0.0,
        var transferDateTime: String = "",
        var dueDate: String = "",
        var isPassed: Int = 0,
        var info: String = "",
        var dateTime: String = "",
        var updateTime: Long = 0
    )
    /**
     * Holds one cost row. payFromId is the last constructor property, so positional construction
     * must list it after updateTime.
     */
    data class Cost(
        var id: Long = 0,
        var costGroupId: Long = 0,
        var name: String = "",
        var price: Double = 0.0,
        var fromDate: String = "",
        var toDate: String = "",
        var info: String = "",
        var dateTime: String = "",
        var sendToServer: Int = 0,
        var updateTime: Long = 0,
        var payFromId: Long = 0
    )
    /**
     * A generic record of name, label, value and description. The setters below store marketer
     * data in these same fields.
     */
    data class Setting(
        var id: Long = 0,
        var name: String = "",
        var label: String = "",
        var valueText: String = "",
        var description: String = "",
    ) {
        // The names the marketer loader fills it with.
        fun setMarketerId(value: Long) { id = value }
        /**
         * The setters map marketer data onto the generic fields: the username goes to label, the
         * phone to valueText, the info to description, the name to name and the id to id. Reading
         * them back means using those field names.
         */
        fun setMarketerUsername(value: String) { label = value }
        fun setMarketerName(value: String) { name = value }
        fun setMarketerPhone(value: String) { valueText = value }
        fun setInfo(value: String) { description = value }
    }
    /**
     * FundAccount is not a data class, so == compares references and there is no copy or generated
     * toString. Two loads of the same account are therefore never equal.
     */
    class FundAccount(
        var id: Long = 0,
        var type: Int = 0,
        var bankId: Long = 0,
        var name: String = "",
        var ownerName: String = "",
        var accountNumber: String = "",
        var cardNumber: String = "",
        var shabaNumber: String = "",
        var bankBranch: String = "",
        var deposit: Double = 0.0,
        var withdrawal: Double = 0.0,
        var balance: Double = 0.0,
        var info: String = "",
        var sendToServer: Int = 0,
        var updateTime: Long = 0,
    )
    /**
     * Holds one deposit row.
     */
    data class Deposit(
        var id: Long = 0,
        var fundAccId: Long = 0,
        var price: Double = 0.0,
        var personId: Long = 0,
        var payReciveId: Long = 0,
        var chequeId: Long = 0,
        var info: String = "",
        var dateTime: String = "",
        var sendToServer: Int = 0,
        var updateTime: Long = 0,
    )
    /**
     * Holds one withdrawal row, with the same fields as Deposit.
     */
    data class Withdrawal(
        var id: Long = 0,
        var fundAccId: Long = 0,
        var price: Double = 0.0,
        var personId: Long = 0,
        var payReciveId: Long = 0,
        var chequeId: Long = 0,
        var info: String = "",
        var dateTime: String = "",
        var sendToServer: Int = 0,
        var updateTime: Long = 0,
    )

    /**
     * A general-purpose total record. Its constructor properties take part in equality, while the
     * stock fields declared in the body do not.
     */
    data class Summary(
        var id: Long = 0,
        var code: Long = 0,
        var amount: Double = 0.0,
        var value: Double = 0.0,
        var price: Double = 0.0,
        var total: Double = 0.0,
        var balance: Double = 0.0,
        var inventory: Double = 0.0,
    ) {
        // The stock of one product (in one store) that InventoryRepository sums from in_out.
        var productId: Long = 0
        // Stores the store's id; 0 when the stock is not split by store.
        var storeId: Long = 0
        var input: Double = 0.0
        var output: Double = 0.0
        // The sub-unit input and output are kept apart from the main-unit input and output, each
        // summed on its own.
        var subInput: Double = 0.0
        var subOutput: Double = 0.0
        var subTotal: Double = 0.0
        /** A stock split into whole main units and the sub units left over. */
        var count: Double get() = balance; set(value) { balance = value }
        // count and remainder have no storage of their own: count reads and writes balance, and
        // remainder reads and writes price. So setting count = 3.0 makes balance 3.0, and a
        // Summary cannot hold a count and a balance that differ.
        var remainder: Double get() = price; set(value) { price = value }
    }

}
