/*
 * Imports a product list from the first sheet of an .xls workbook, shows each row as a card, and
 * writes the rows into the local database as products with opening stock. The bottom card button
 * drives the flow: with an empty list it opens a file picker, onActivityResult passes the chosen
 * Uri to loadExcelFile, and readExcelFile and the two cell readers fill productList. With a filled
 * list the same button leads to confirmSaveProducts, which runs saveProducts and then clears the
 * list. The fixed column-index fields decide which cell feeds which item field, and
 * expireDateType, chosen in a popup shown after each load, is stored on every opening-stock row.
 */
package tools.excel

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adin.supermarket.R
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.card.MaterialCardView
import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.store.StoreTable
import inventory.InventoryRepository
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.Row
import tools.AppUtils
import tools.DB.BaseTable
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.FileResolver
import tools.MyAsynTaskNew
import tools.MoneyFormat
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.login.Login
import tools.custom_views.MyDateView
import tools.custom_views.MyRecyclerView
import tools.custom_views.MySpinner
import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal

//##############################################
class ActivityImportProductsFromExel : ActivityRoot()
{
    //##############################################
    lateinit var productList: ArrayList<ExcelProductItem>
    lateinit var recyclerView: MyRecyclerView
    /**
     * Reads productList directly, so every change to the list must be followed by a notify call on
     * this adapter.
     */
    private lateinit var adapter: ProductAdapter
    // column indexes of the excel sheet
    private var nameCol: Int = 0
    /**
     * Placed between a bold label and its value on each card line and in the count text of the
     * bottom bar.
     */
    private var separator = " : "
    /**
     * With nameCol these fix a twenty-column layout, indexes 0 to 19: name in the first column,
     * code in the second, and so on up to the expiry-warning value in the twentieth.
     */
    private var codeCol: Int = 1
    private var barcodeCol: Int = 2
    private var unitCol: Int = 3
    private var unitSubCol: Int = 4
    private var taxCol: Int = 5
    private var buyPriceCol: Int = 6
    private var buyPriceSubCol: Int = 7
    private var sellPriceCol: Int = 8
    private var sellPrice2Col: Int = 9
    private var sellPriceSubCol: Int = 10
    private var sellPriceSub2Col: Int = 11
    private var inventoryCol: Int = 12
    private var subInventoryCol: Int = 13
    private var expireDateCol: Int = 14
    private var invoiceInfoCol: Int = 15
    private var zaribCol: Int = 16
    private var minExpireCol: Int = 17
    private var minInventoryCol: Int = 18
    private var expireWarningCol: Int = 19
    private lateinit var progressDialog: Dialog
    /**
     * Set while saveProducts runs, so further taps on the button start no second save; the
     * completion step clears it.
     */
    private var isSaving: Boolean = false
    /**
     * The first save tap only shows a warning popup and sets this flag; the save itself starts on
     * a later tap.
     */
    private var isAlertShown: Boolean = false
    /**
     * Stored as expiry_date_type on each opening-stock row; it starts as the solar type and only
     * the spinner in showExpireDateTypePopup changes it.
     */
    private var expireDateType: Int = MyDateView.getSolarDateType()



    //##############################################
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view2)

        // Checks the add-product permission before the rest of the screen is set up.
        if (Permissions.isAccessRestricted(Permissions.getAddProduct(), 0 ))
            denyPermission()

        disableSwipe()

        setTitleText(getString(R.string.enter_product_list))
        recyclerView = findViewById(R.id.recycler_view) as MyRecyclerView
        productList = ArrayList()


        // The same button opens the picker or saves, depending on whether productList is empty;
        // see onImportButtonClick.
        bottomView.cardView.setOnClickListener { v -> onImportButtonClick(v) }

        // Icon glyph shown while the list is empty; after a read, loadExcelFile switches it to the
        // save glyph.
        bottomView .txtCenter.setText( R.string.ic_lin_list )

        // Opens the bottom sheet that offers the date-type choice and the sample-file download.
        bottomView.txtRight.setOnClickListener {v -> onAddButtonClick(v) }


        recyclerView .setHasFixedSize(true)
        recyclerView .setLayoutManager( LinearLayoutManager(this))
        adapter= ProductAdapter()
        recyclerView .setAdapter( adapter)

    }// OnCreate [end]


    //##############################################
    private  fun onImportButtonClick(v: View)
    {
        // An empty list means nothing has been read yet, or the last batch was saved, because
        // saveProducts clears it, so the tap starts a file pick; otherwise it moves toward saving.
        if (productList.size == 0)
            openFilePicker()
        else
            confirmSaveProducts()
    }// onImportButtonClick [end]




    //##############################################
    private  fun onAddButtonClick(v: View)
    {
        showAddBottomSheet()
    }// onAddButtonClick [end]
    //##############################################





    inner class ProductAdapter : RecyclerView.Adapter<ProductAdapter.ProductViewHolder>()
    {


        //_________________________________________
        inner class ProductViewHolder(view:View) : RecyclerView.ViewHolder(view)
        {
            val cardView : MaterialCardView
            val textView: TextView
            val removeLayout: LinearLayout

            init
            {
                cardView = view.findViewById<MaterialCardView>(R.id.lytRoot)
                AppUtils.applyViewStyle(cardView)
                removeLayout = view.findViewById<LinearLayout>(R.id.lyt_remove)
                textView=view.findViewById<TextView>(R.id.txt)
            }
        }//ProductViewHolder [end]
        //_________________________________________
        override fun onCreateViewHolder( viewGroup: ViewGroup, i: Int): ProductViewHolder
        {
            val v= layoutInflater.inflate(R.layout.import_excel_single, viewGroup, false)
            return ProductViewHolder(v)
        }// onCreateViewHolder [end]




        //_________________________________________
        override fun onBindViewHolder(productViewHolder: ProductViewHolder, i: Int)
        {
            // Each card is built as HTML: a bold label, the separator and the value, with <br>
            // between lines and a bar between paired prices; numeric fields go through
            // MoneyFormat.format2 and text fields are shown as read.
            val item= productList[i]

            val txtMain =
                    AppUtils.wrapBold(getString(R.string.product_name))+separator+item.name+
                    "<br>"+AppUtils.wrapBold(getString(R.string.product_code))+separator+item.code+
                    "<br>"+AppUtils.wrapBold(getString(R.string.product_barcode))+separator+item.barcode+
                    "<br>"+AppUtils.wrapBold(getString(R.string.buy_price))+separator+ MoneyFormat .format2(item.buyPrice)+
                    "   |   "+AppUtils.wrapBold(getString(R.string.buy_price_sub))+separator+ MoneyFormat .format2(item.buyPriceSub)+
                    "<br>"+AppUtils.wrapBold(getString(R.string.sell_price))+separator+ MoneyFormat .format2(item.sellPrice)+
                    "   |   "+AppUtils.wrapBold(getString(R.string.sell_price_2))+separator+ MoneyFormat .format2(item.sellPrice2)+
                    "<br>"+AppUtils.wrapBold(getString(R.string.sell_price_sub))+separator+ MoneyFormat .format2(item.sellPriceSub)+
                    "   |   "+AppUtils.wrapBold(getString(R.string.sell_price_sub2))+separator+ MoneyFormat .format2(item.sellPriceSub2)+
                    "<br>"+AppUtils.wrapBold(getString(R.string.inventory))+separator+ MoneyFormat .format2(item.inventory)+
                    "<br>"+AppUtils.wrapBold(getString(R.string.sub_inventory))+separator+ MoneyFormat .format2(item.subInventory)+
                    "<br>"+AppUtils.wrapBold(getString(R.string.count_unit))+separator+item.unit+
                    "   |   "+AppUtils.wrapBold(getString(R.string.count_unit_sub))+separator+item.unitSub+
                    "<br>"+AppUtils.wrapBold(getString(R.string.expire_date))+separator+item.expireDate+
                    "<br>"+AppUtils.wrapBold(getString(R.string.more_info))+separator+item.invoiceInfo+
                    "<br>"+AppUtils.wrapBold(getString(R.string.invoice_info))+separator+item.zarib+
                    "<br>"+AppUtils.wrapBold(getString(R.string.tax))+separator+item.minExpire+
                    "<br>"+AppUtils.wrapBold(getString(R.string.min_expire))+separator+item.expireWarning+
                    "<br>"+AppUtils.wrapBold(getString(R.string.min_inventory))+separator+item.minInventory+
                    "<br>"


            productViewHolder.textView.setText( Html .fromHtml( txtMain))


            // The listener captures the item, not the position, so removal finds the right row
            // through indexOf even after earlier rows were removed.
            productViewHolder.removeLayout .setOnClickListener { v->onRemoveItemClick(item,v) }
        }

        //_________________________________________
        private fun onRemoveItemClick(item: ExcelProductItem, v: View)
        {
            // The index is taken before removal; once the item is removed, indexOf would no longer
            // find it.
            adapter.notifyItemRemoved( productList.indexOf(item))
            productList.remove(item)

            // After 460 ms the whole list is rebound, so the remaining rows, whose positions
            // shifted, get fresh bindings after the removal has been shown.
            Handler().postDelayed(
                    { refreshList() },
                    460
            )

            // Updates the count in the bottom bar; for example, removing one of 12 rows shows the
            // numbers label, the separator, 11 and the unit label.
            bottomView .txtTitleBottom.setText( getString(R.string.numbers)+ separator + productList.size.toString()+ " " + getString(R.string.unit))

        }//onRemoveItemClick [end]

       //_________________________________________
        private fun refreshList()
        {
                adapter .notifyDataSetChanged()
        }




        //_________________________________________
        override fun getItemCount(): Int
        {
            return productList.size
        }

    }  //class ProductAdapter end



    //##############################################
    class ExcelProductItem
    {
        // Every field defaults to an empty string or 0.0, which is what a row gets for missing or
        // unreadable cells, so no field is ever null.
        var name: String=""
        var code: String=""
        var barcode: String=""
        var unit: String=""
        var unitSub: String=""
        var invoiceInfo: String=""
        var expireDate: String=""
        var zarib: String=""
        var minExpire: String=""

        // Numeric fields are filled by readNumericCell; string fields come from readStringCell,
        // which turns a numeric cell into whole-number text.
        var tax: Double = 0.0
        var buyPrice: Double = 0.0
        var buyPriceSub: Double = 0.0
        var sellPrice: Double = 0.0
        var sellPrice2: Double = 0.0
        var sellPriceSub: Double = 0.0
        var sellPriceSub2: Double = 0.0
        var inventory: Double = 0.0
        var subInventory: Double = 0.0
        var minInventory: Double = 0.0
        var expireWarning: Double = 0.0

    }// class ExcelProductItem [end]
    //##############################################




    //##############################################
    fun readExcelFile(file: File, fileExt: String)
    {
        try
        {
            val fsStream = FileInputStream(file)
            val workbook: HSSFWorkbook


            // Only the binary .xls format is parsed; for an xlsx extension a message is shown and
            // the stream is closed before any sheet is read.
            if (fileExt == "xlsx")
            {
                AppUtils.showMessage("فایل xlsx فعلا پشتیبانی نمیشود")
                fsStream.close()
                return
            }
            else
            {
                // use closes the stream once HSSFWorkbook has loaded the workbook into memory.
                workbook = fsStream.use { HSSFWorkbook(it) }
            }


            // Only the first sheet is read, and every row it iterates becomes one item, in sheet
            // order.
            val sheet = workbook.getSheetAt(0)
            val rows = ArrayList<ExcelProductItem>()
            for (row in sheet)
            {
                val productItem = ExcelProductItem()
                productItem.name=readStringCell(row, nameCol)
                productItem.code=readStringCell(row, codeCol)
                productItem.barcode=readStringCell(row, barcodeCol)
                productItem.buyPrice=(readNumericCell(row, buyPriceCol))
                productItem.buyPriceSub=(readNumericCell(row, buyPriceSubCol))
                productItem.sellPrice=(readNumericCell(row, sellPriceCol))
                productItem.sellPrice2=(readNumericCell(row, sellPrice2Col))
                productItem.sellPriceSub=(readNumericCell(row, sellPriceSubCol))
                productItem.sellPriceSub2=(readNumericCell(row, sellPriceSub2Col))
                productItem.inventory=(readNumericCell(row, inventoryCol))
                productItem.subInventory=(readNumericCell(row, subInventoryCol))
                productItem.tax=(readNumericCell(row, taxCol))
                productItem.unit=readStringCell(row, unitCol)
                productItem.unitSub=readStringCell(row, unitSubCol)
                productItem.expireDate=readStringCell(row, expireDateCol)
                productItem.invoiceInfo=readStringCell(row, invoiceInfoCol)
                productItem.zarib=readStringCell(row, zaribCol)
                productItem.minExpire=readStringCell(row, minExpireCol)
                productItem.minInventory=(readNumericCell(row, minInventoryCol))
                productItem.expireWarning=(readNumericCell(row, expireWarningCol))
                productItem.expireDate=readStringCell(row, expireDateCol)

                // A date whose text starts with a dash has every dash turned into a slash, so
                // "-05-10" becomes "/05/10"; other dates are kept as they are.
                if (productItem.expireDate.isNotEmpty() && productItem.expireDate .startsWith("-"))
                {
                    productItem.expireDate = productItem.expireDate .replace("-", "/")
                }

                productItem.invoiceInfo=readStringCell(row, invoiceInfoCol)

                // Rows are collected first and handed to the list on the main thread. If any step
                // throws, reading stops and no rows are added.
                rows.add(productItem)
            }

            // productList and the adapter are changed on the UI thread, and the whole batch is
            // appended at once before the list rebinds.
            runOnUiThread {
                productList.addAll(rows)
                adapter .notifyDataSetChanged()
            }

            fsStream.close()
        }
        catch (exception: java.lang.Exception)
        {
            // Any exception while opening or parsing, such as a file that is not a valid workbook,
            // ends in a toast and leaves productList as it was before the read.
            runOnUiThread { AppUtils.showStringResToast(R.string.error_import_file) }
        }
    }//readExcelFile [end]
    //##############################################
    fun readNumericCell(row: Row, columnIndex: Int): Double
    {
        // Returns the value of a numeric cell, or the text of a string cell parsed by
        // AppUtils.parseDouble. A missing cell throws inside the try, and any exception from
        // either branch gives 0.0. Cells of any other type, such as blank, boolean or formula
        // cells, also fall through to 0.0.
        try
        {
            val cell = row.getCell(columnIndex)
            if (cell.cellType == Cell.CELL_TYPE_NUMERIC)
            {
                return cell.numericCellValue
            }
            else if (cell.cellType == Cell.CELL_TYPE_STRING)
            {
                return AppUtils.parseDouble(cell.stringCellValue)
            }
        }
        catch (exception: Exception)
        {
        }

        return 0.0
    }//readNumericCell [end]
    //##############################################
    fun readStringCell(row: Row, columnIndex: Int): String
    {
        // A numeric cell becomes whole-number text through BigDecimal, so a barcode stored as the
        // number 6260000000017 gives "6260000000017" instead of exponent notation, while 12.7
        // gives "12" because the fraction is dropped. String cells are returned as they are, and
        // every other case, including a missing cell, gives "".
        try
        {
            val cell = row.getCell(columnIndex)
            if (cell.cellType == Cell.CELL_TYPE_NUMERIC)
            {
                return "" + BigDecimal(cell.getNumericCellValue()).toBigInteger().toString()
            }
            else if (cell.cellType == Cell.CELL_TYPE_STRING)
            {
                return cell.stringCellValue
            }
        }
        catch (exception: java.lang.Exception)
        {
        }

        return ""
    }//readStringCell [end]
    //##############################################






    //##############################################
    fun loadExcelFile(file:File, uri: Uri)
    {
        // file comes from Uri.path, which for a content Uri usually names no real file;
        // FileResolver.from is then tried with the Uri, and any failure is ignored so that the
        // existence check below decides.
        var file=file

        if (!file.exists() )
        {
            try{
                file =FileResolver.from(this,uri)!!
            }
            catch(e: Exception)
            {}
        }

        if (file.exists() == false)
        {
            AppUtils.showStringResToast(R.string.file_not_found)
            return
        }

        val url= Uri.fromFile(file).toString()
        val fileExt= MimeTypeMap.getFileExtensionFromUrl(url)


        //————————————-
        if (fileExt != "xls" && fileExt != "xlsx" )
        {
              AppUtils.showStringResToast(R.string.extention_not_match)
              return
        }
        //———————————— [end]

        progressDialog= AppUtils.createLoadingDialog(this)
        // The earlier rows are cleared before the read, so a new file replaces the list instead of
        // adding to it.
        productList.clear()
        adapter .notifyDataSetChanged()

        // file is a var, so the lambda captures this val copy.
        val file2=file
        MyAsynTaskNew({
            // readExcelFile hands the rows to productList on the UI thread and refreshes the adapter.
            readExcelFile(file2 ,fileExt)},{

            // Completion step: rebinds the list, switches the button glyph to save, closes the
            // loading dialog, asks for the expiry date type and shows the count of rows read.
            adapter .notifyDataSetChanged()
            bottomView .txtCenter.setText( R.string.ic_lin_save)

            AppUtils.dismissSafely(progressDialog)
            showExpireDateTypePopup()

            bottomView .txtTitleBottom.setText( getString(R.string.numbers)+ separator + productList.size.toString()+ " " + getString(R.string.product))
        })

    }// loadExcelFile [end]


    //##############################################
    fun openFilePicker()
    {
            // The picker opens only when AppUtils.checkStoragePermission returns true.
            if (AppUtils.checkStoragePermission(activityRef) == false)
                return

            // The generic content picker accepts any MIME type; the extension check in
            // loadExcelFile filters the choice afterwards.
            val getFileIntent = Intent(Intent.ACTION_GET_CONTENT)

            getFileIntent.addCategory(Intent.CATEGORY_OPENABLE)
            getFileIntent.setType("*/*")

            // start new activity to select file and send the result on it
            val myfilesIntent = Intent("com.sec.android.app.myfiles.PICK_DATA")
            myfilesIntent.addCategory(Intent.CATEGORY_DEFAULT)

            val packageManager = packageManager
            val title = getString(R.string.select_data_file)


            // When the vendor file-manager pick action resolves, the chooser leads with it and
            // offers the generic picker as an extra initial intent; otherwise only the generic
            // picker is offered.
            val finalIntent: Intent


            //—————————————————————————————————
            if (packageManager.resolveActivity(myfilesIntent, 0) != null)
            {
                finalIntent = Intent.createChooser(myfilesIntent, title)
                finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Intent>(getFileIntent))

            }
            else
            {
                finalIntent = Intent.createChooser(getFileIntent, title)
            }
            //__________________________________________


            try
            {
                // The result comes back through onActivityResult with this request code; if no app
                // can handle the chooser, a toast is shown instead.
                startActivityForResult(finalIntent, ActivitySetting.getSelectFileRequestCode())
            }
            catch (e: ActivityNotFoundException)
            {
                AppUtils.showStringResToast(R.string.no_application_found_to_select_file)
            }

     }// end openFilePicker





    /**
     * Asks the server for the sample workbook link. On success the response string is opened in a
     * browser, and on failure the error is reported; both paths close the loading dialog.
     */
    fun downloadSampleFile()
    {
        val progressDialog: Dialog = AppUtils.createLoadingDialog(this)

        val listener = Response.Listener<String> { response ->
            openLinkInBrowser(progressDialog, response)
        }

        val errorListener = Response.ErrorListener { error ->
            showVolleyError(progressDialog, error)
        }

        val request=ExcelSampleRequest("https://www.store-app.example/app/supermarket/actions.php", "productExcelFileNew", listener, errorListener)
        // 15-second timeout with one retry; with a backoff multiplier of 1.0 the retry's timeout
        // grows to 30 seconds.
        request .retryPolicy= DefaultRetryPolicy(15000, 1, 1.0f)
        G.getInstance().addToQueue(request , "")
    }


    //##############################################
    private fun openLinkInBrowser(progressDialog: Dialog, link: String?)
    {
        // The loading dialog is closed before the link is checked, so it is gone on every path out
        // of this method.
        AppUtils.dismissSafely(progressDialog)

        try
        {
            val uri = Uri.parse(link)
            // Only http and https links are opened; a response with no scheme or any other scheme
            // ends in an error toast, and a null link makes Uri.parse throw into the catch below.
            val scheme = uri.scheme?.lowercase()
            if (scheme != "http" && scheme != "https")
            {
                AppUtils.showStringResToast(R.string.error)
                return
            }
            val i = Intent(Intent.ACTION_VIEW)
            // The BROWSABLE category limits the targets to apps that accept links opened from a
            // browser.
            i.addCategory(Intent.CATEGORY_BROWSABLE)
            i.data = uri
            startActivity(i)
        }
        catch (e: java.lang.Exception)
        {
            AppUtils.dismissSafely(progressDialog)
            AppUtils.showStringResToast(R.string.error)
        }
    } // end openLinkInBrowser



    //##############################################
    private fun showVolleyError(progressDialog: Dialog, error: VolleyError)
    {
        // AppUtils.handleRequestError reports the failure, then the loading dialog closes.
        AppUtils.handleRequestError(error)
        AppUtils.dismissSafely(progressDialog)
    } // end showVolleyError




    //##############################################
    fun saveProducts()
    {
        // The user name, one date-time string and the default store are read once and shared by
        // every product and stock row of this batch.
        val userName= Login .userName
        val dateTime: String = AppUtils.getDateTimeString()
        val defaultStoreId: Long = StoreTable .instance.getDefaultStoreId()

        // For each item: one product row, up to two opening-stock rows in in_out, then a refresh
        // of that product's stock.
        for (item: ExcelProductItem in productList)
        {

            // The product row's insert and update times both hold this millisecond value, taken
            // once per item.
            val currentTimeInMillis = System.currentTimeMillis()


            val productTable = Product .instance

            // cell values are bound as arguments so quotes in the sheet cannot break the statement
            val sqlQuery: String = "INSERT INTO product " +
                    "(product_id" +
                    " , name" +
                    " , product_code" +
                    " , bar_code" +
                    " , buy_price" +
                    " , buy_price_sub" +
                    " , sell_price" +
                    " , sell_price2" +
                    " , sell_price_sub" +
                    " , sell_price_sub2" +
                    " , unit" +
                    " , unit_sub" +
                    " , "+productTable .infoColumn +
                    " ,invoice_info" +
                    " ,zarib" +
                    " ,tax" +
                    " ,min_inventory" +
                    " ,min_expire" +
                    " ,"+productTable .sendToServerColumn +
                    " ,"+productTable .insertTimeColumn +
                    " ,"+productTable .updateTimeColumn +
                    " ,"+productTable .insertByUserColumn +
                    " ,"+productTable .updateByUserColumn +


                    ") VALUES (" +

                   DB .generateId("product")+
                    ",?,?,?,?,?,?,?,?,?,?" +
                    ",?,?,?,?,?,?,?,?,?,?" +
                    ",?,?" +

                    ")"

            // The product id comes from DB.generateId inside the SQL text. The 22 placeholders are
            // bound in order to the 22 entries here, numbers passed as their string form, the
            // send-to-server flag as "0" and both user columns as the same user name.
            val sqlArgs = arrayOf<Any>(
                    item.name,
                    item.code,
                    item.barcode,
                    item.buyPrice.toString(),
                    item.buyPriceSub.toString(),
                    item.sellPrice.toString(),
                    item.sellPrice2.toString(),
                    item.sellPriceSub.toString(),
                    item.sellPriceSub2.toString(),
                    item.unit,
                    item.unitSub,
                    item.invoiceInfo,
                    item.zarib,
                    item.tax.toString(),
                    item.minExpire,
                    item.minInventory.toString(),
                    item.expireWarning.toString(),
                    "0",
                    currentTimeInMillis.toString(),
                    currentTimeInMillis.toString(),
                    userName.toString(),
                    userName.toString()
            )



            G.getDatabase().execSQL(sqlQuery, sqlArgs)
            // The id used for the stock rows is read back from Product.getNextProductId after the
            // insert.
            val product_id: Long = productTable .getNextProductId()

             // Main-unit opening stock is written only for a positive inventory, priced at the
             // main buy price and carrying the expiry date and the selected expireDateType; 0 or a
             // negative value writes no row.
             if (item.inventory > 0)
             {
                val map = ArrayList<KeyValuePair>()
                map.add(KeyValuePair("product_id",product_id.toString() + ""))
                map.add(KeyValuePair("store_id",defaultStoreId.toString() + ""))
                map.add(KeyValuePair("input",item.inventory.toString() + ""))
                map.add(KeyValuePair("price",item.buyPrice.toString() + ""))
                map.add(KeyValuePair("expiry_date", item.expireDate+ ""))
                map.add(KeyValuePair("expiry_date_type", expireDateType.toString() + ""))
                val inOutTable: BaseTable = InOutTable .instance
                map.add(KeyValuePair(inOutTable .dateTimeColumn, dateTime + ""))
                map.add(KeyValuePair(inOutTable .sendToServerColumn, "0"))
                map.add(KeyValuePair(inOutTable .infoColumn, getString(R.string.first_inventory)))

                DB .insert( "in_out", map,true)
            }// if (item.inventory > 0)

            // Sub-unit stock follows the same rule, priced at the sub buy price and marked with
            // is_sub = 1; for example, inventory 10 with subInventory 0 gives one in_out row, and
            // both positive give two.
            if (item.subInventory > 0)
            {
                val map = ArrayList<KeyValuePair>()
                map.add(KeyValuePair("product_id",product_id.toString() + ""))
                map.add(KeyValuePair("store_id",defaultStoreId.toString() + ""))
                map.add(KeyValuePair("input",item.subInventory.toString() + ""))
                map.add(KeyValuePair("price",item.buyPriceSub.toString() + ""))
                map.add(KeyValuePair("expiry_date", item.expireDate+ ""))
                map.add(KeyValuePair("expiry_date_type", expireDateType.toString() + ""))
                val inOutTable: BaseTable = InOutTable .instance
                map.add(KeyValuePair(inOutTable .dateTimeColumn, dateTime + ""))
                map.add(KeyValuePair(inOutTable .sendToServerColumn, "0"))
                map.add(KeyValuePair(inOutTable .infoColumn, getString(R.string.first_inventory)))
                map.add(KeyValuePair("is_sub","1"))

                DB .insert( "in_out", map,true)
            } // if (item.subInventory > 0)

            // Refreshes the stock data of the new product after its in_out rows are written.
            InventoryRepository.refreshSimpleProduct(product_id);

        }//for (ExcelProductItem item : productList)


        // Clearing the list returns the button to file-pick mode; the adapter is notified in the
        // completion step of confirmSaveProducts.
        productList.clear()

    }// saveProducts [end]

    //##############################################





    //##############################################
    fun confirmSaveProducts()
    {
        //——————————————————————————————
        if (!isAlertShown)
        {
            // First tap: only the warning popup appears, and this flag lets the next tap go on to
            // the save.
            isAlertShown = true
            PopUps.showPopUpWithDefaults(
                activityRef,
                getString(R.string.attention),
                getString(R.string.import_product_alert)
            )
            return
        }
        //__________________
        if (isSaving)
            // A tap while a save is running is ignored.
            return

        // Set before the loading dialog and the background work start. The completion step closes
        // the dialog, resets the import glyph, rebinds the now empty list, shows the success popup
        // and the count, and then releases this flag.
        isSaving = true
        progressDialog= AppUtils.createLoadingDialogWithText(this, false ,getString(R.string.please_wait))


        //——————————————————————————————
        MyAsynTaskNew({saveProducts()
          }, {
                AppUtils.dismissSafely(progressDialog)
                val importImage = findViewById<TextView>(R.id.txtFab)
                importImage .setText(R.string.ic_import)
                adapter .notifyDataSetChanged()
                PopUps.showPopUpWithDefaults(
                    activityRef,
                    getString(R.string.prosess_succsess),
                    getString(R.string.import_product_end)
                )

                bottomView .txtTitleBottom .setText(getString(R.string.numbers)+" : "+productList.size+" "+getString(R.string.unit))
                isSaving = false
            })
        //————————————————
    }// confirmSaveProducts [end]






    /**
     * Builds a bottom sheet with two actions: choosing the expiry date type and downloading the
     * sample workbook.
     */
    fun showAddBottomSheet()
    {
        val dialog= com.rey.material.app.BottomSheetDialog(this)
        val viewRoot  = layoutInflater.inflate(R.layout.empty_bottom_sheet, null)


        val btnSubmit = viewRoot.findViewById<TextView>(R.id.txtFab)
        btnSubmit .setText( getText(R.string.ic_lin_add_product))


        val lytAll =viewRoot.findViewById<LinearLayout>( R.id.lytAll)
        AppUtils.addBottomSheetItem(activityRef, lytAll ,getString(R.string.expire_date_type),
            getString(R.string.ic_expire_date))
            { showExpireDateTypePopup() }

        AppUtils.addBottomSheetItem(activityRef, lytAll ,getString(R.string.download_sample_file),
            getString(R.string.ic_lin_download))
            { downloadSampleFile() }



        AppUtils.showBottomSheet(activityRef,dialog ,viewRoot)

   }// showAddBottomSheet [end]



    /**
     * Acts only on the file-pick request with RESULT_OK, so a cancelled pick does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == ActivitySetting.getSelectFileRequestCode() && resultCode == RESULT_OK)
        {
            //——————————-
            if(data==null)
            {
                AppUtils. showStringResToast(R.string.error)
                return
            }

            //____________

            val uri = data!!.data

            if(uri!=null)
            {
                // File(uri.path) is only a first guess; loadExcelFile resolves the Uri itself when
                // this path names no existing file.
                val file= File(uri.path)
                loadExcelFile(file , uri)
            }
            else
            {
                AppUtils. showStringResToast(R.string.error_import_file)
            }
            //___________
        }
    }



    /**
     * Shows a popup whose spinner holds two items, solar and AD. The Yes button only closes the
     * popup, because the spinner callback has already stored the choice in expireDateType. It is
     * shown after each load and from the bottom sheet.
     */
    fun showExpireDateTypePopup()
    {
        val infView: View = layoutInflater.inflate(R.layout.popup, null)
        val pop: Dialog = PopUps.createDialog(this, infView)
        // A dialog cannot be shown for an activity that is finishing, so the show is skipped then;
        // the views below are still set up.
        if (!isFinishing) pop.show()

        val lytAll = infView.findViewById<LinearLayout>(R.id.lytAll)
        // The spinner takes its colour from lytAll, which shows the popup's dark body.
        lytAll.setBackgroundResource(R.color.bgDark)

        // Position 1 sets the solar date type and position 2 the AD type; any other value keeps
        // the current type.
        val expireSpinner= MySpinner(this,lytAll) { a: Int ->
               if (a == 1) expireDateType = MyDateView.getSolarDateType()
               else if (a == 2) expireDateType = MyDateView.getAdDateType()  }
        expireSpinner .addItemAtEnd(getString(R.string.solar))
        expireSpinner .addItemAtEnd(getString(R.string.ad_date))
        expireSpinner .setHintAndDescText(getString(R.string.expire_date_type))
        expireSpinner .setPopupTitle(getString(R.string.expire_date_type))
        expireSpinner .isSelected=true
        expireSpinner .setItemToShow(expireDateType+1)



        val TxtTitle = infView.findViewById<TextView>(R.id.txtTitle)
        val TxtDesc = infView.findViewById<TextView>(R.id.txtDesc)
        val btnRef = infView.findViewById<TextView>(R.id.txtYes)

        TxtTitle .setText(R.string.date_type)
        TxtDesc .setText(R.string.if_set_expire_date_select_type)

        btnRef.setOnClickListener { v -> this.dismissDialog(pop, v) }
        val noLayout = infView.findViewById<View>(R.id.cardNo)
        // The No card is hidden, so the popup has a single close button.
        noLayout.visibility= View.GONE


        AppUtils.applyViewStyle(infView as ViewGroup)
    }



    /**
     * Closes the date-type popup.
     */
    private fun dismissDialog(pop: Dialog, v: View)
    {
        pop.dismiss()

    }



}// class ActivityImportProductsFromExel [end]
