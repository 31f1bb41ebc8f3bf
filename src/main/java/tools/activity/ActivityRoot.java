package tools.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;

import app.adin.supermarket.R;
import com.yalantis.ucrop.UCrop;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import tools.RequestCodes;
import tools.activity.buy.PremiumManager;
import tools.custom_views.BottomView;
import tools.custom_views.InputView;

/**
 * Base of every screen. Keeps the screen on top in {@link #currentActivity}, finds the shared
 * title, pull-to-refresh and bottom bar views of the screen's layout by id, and holds the state
 * the add/edit screens share: edit mode ({@link #isBusy()}), the form fields bound to their table
 * columns ({@link #getColumnEntries()}) and the picked image.
 */
public class ActivityRoot extends AppCompatActivity {

    /** The screen created or resumed last. */
    public static ActivityRoot currentActivity;
    public static ActivityRoot activity;
    public static Context context;
    public static Context appContext;

    public static ActivityRoot getCurrentActivity() {
        return currentActivity;
    }

    public static ActivityRoot currentActivity() {
        return currentActivity;
    }

    public static ActivityRoot getActivity() {
        return currentActivity;
    }

    public static ActivityRoot getInstance() {
        return currentActivity;
    }

    public static Context getContext() {
        return currentActivity;
    }

    /** A form field and the table column its text is saved to. */
    public static class ColumnEntry {
        private final InputView editor;
        private final String columnName;

        public ColumnEntry(InputView editor, String columnName) {
            this.editor = editor;
            this.columnName = columnName;
        }

        public InputView getEditor() {
            return editor;
        }

        public String getColumnName() {
            return columnName;
        }
    }

    private ActivityRoot mActivityRef;
    private SwipeRefreshLayout mSwipeLayout;
    private BottomView mBottomView;
    private TextView mTxtTitle;
    private String mTitleText = "";
    private int mFabTextRes;
    private boolean mBusy;
    private boolean mLoading;
    private boolean mBindEnabled = true;
    private final ArrayList<ColumnEntry> mColumnEntries = new ArrayList<>();
    private final ArrayList<View> mRegisteredViews = new ArrayList<>();
    private Dialog mWaitDialog;
    private ImageView mImg;
    private ImageView mImg2;
    private ImageView mImgAttach;
    private ImageView mImageView;
    /** The image picked on this screen, saved with the record; null when none was picked. */
    public Bitmap bitmap;
    /** True once the user picked a new photo on this screen. */
    public boolean photoSelected;
    /** Run again once the permission asked for it is granted. */
    private Function0<Unit> mPendingWork;
    /** Run when the screen pauses (e.g. stops a camera popup). */
    private Function0<Unit> mPauseWork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityRef = this;
        setCurrent(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCurrent(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPauseWork != null) mPauseWork.invoke();
    }

    private static void setCurrent(ActivityRoot a) {
        currentActivity = a;
        activity = a;
        context = a;
        appContext = a.getApplicationContext();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) granted = false;
        if (granted && mPendingWork != null) {
            Function0<Unit> work = mPendingWork;
            mPendingWork = null;
            work.invoke();
        }
    }

    /**
     * The image import popup (PopUps.showImportImagePopup) hands its camera or gallery image to the
     * crop screen; the cropped image becomes this screen's picked image, shown in its image view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        Uri cropped = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
        if (requestCode == RequestCodes.CAMERA_IMPORT) {
            UCrop.of(Uri.fromFile(new File(getCacheDir(), "CAMERA_IMAGE.jpg")), cropped).withAspectRatio(1, 1).start(this);
        } else if (requestCode == RequestCodes.GALLERY_IMPORT && data != null && data.getData() != null) {
            UCrop.of(data.getData(), cropped).withAspectRatio(1, 1).start(this);
        } else if (requestCode == UCrop.REQUEST_CROP && data != null) {
            bitmap = BitmapFactory.decodeFile(UCrop.getOutput(data).getPath());
            photoSelected = true;
            ImageView view = mImg != null ? mImg : mImg2;
            if (view != null) view.setImageBitmap(bitmap);
        }
    }

    public ActivityRoot getActivityRef() {
        return mActivityRef != null ? mActivityRef : this;
    }

    // ---- shared views -------------------------------------------------------------------------

    public SwipeRefreshLayout getSwipeLayout() {
        if (mSwipeLayout == null) mSwipeLayout = findViewById(R.id.swipe);
        return mSwipeLayout;
    }

    public SwipeRefreshLayout getSwipeRefresh() {
        return getSwipeLayout();
    }

    /** Turns pull-to-refresh off for screens with nothing to reload. */
    public void disableSwipe() {
        if (getSwipeLayout() != null) mSwipeLayout.setEnabled(false);
    }

    public BottomView getBottomView() {
        if (mBottomView == null) mBottomView = findViewById(R.id.bottomView);
        return mBottomView;
    }

    /** The bottom bar, under the name the product screen uses. */
    public BottomView getHeader() {
        return getBottomView();
    }

    public void hideBottomView() {
        if (getBottomView() != null) mBottomView.hide();
    }

    private TextView getTxtTitle() {
        if (mTxtTitle == null) mTxtTitle = findViewById(R.id.txtTitle);
        return mTxtTitle;
    }

    public String getTitleText() {
        return mTitleText;
    }

    public void setTitleText(String title) {
        mTitleText = title;
        if (getTxtTitle() != null) mTxtTitle.setText(title);
    }

    public void setPageTitle(String title) {
        setTitleText(title);
    }

    public void setToolbarTitle(String title) {
        setTitleText(title);
    }

    public void setHeaderTitle(String title) {
        setTitleText(title);
    }

    /** Sets the title from any thread. */
    public void setTitleLater(final String title) {
        runOnUiThread(() -> setTitleText(title));
    }

    public void setTitleAndShow(String title) {
        setTitleText(title);
        if (getTxtTitle() != null) mTxtTitle.setVisibility(View.VISIBLE);
    }

    /** Puts an icon-font glyph beside the title. */
    public void setTitleIcon(@StringRes int icon) {
        TextView txtIcon = findViewById(R.id.txtIcon);
        if (txtIcon != null) txtIcon.setText(icon);
    }

    /** Icon-font glyph shown on the bottom bar's centre button. */
    public int getFabTextRes() {
        return mFabTextRes;
    }

    public void setFabTextRes(@StringRes int res) {
        mFabTextRes = res;
        if (getBottomView() != null) mBottomView.txtCenter.setText(res);
    }

    public int getFabImage() {
        return getFabTextRes();
    }

    public void setFabImage(@StringRes int res) {
        setFabTextRes(res);
    }

    public void fab(@StringRes int res) {
        setFabTextRes(res);
    }

    public void setHeaderIcon(@StringRes int res) {
        setFabTextRes(res);
    }

    public void hideHeaderButton() {
        if (getBottomView() != null) mBottomView.cardView.setVisibility(View.GONE);
    }

    public int getColor3(@ColorRes int res) {
        return ContextCompat.getColor(this, res);
    }

    public int getColorById(@ColorRes int res) {
        return getColor3(res);
    }

    // ---- state ----------------------------------------------------------------------------------

    /** True while editing an existing record, false while adding a new one. */
    public boolean isBusy() {
        return mBusy;
    }

    public boolean getBusy() {
        return mBusy;
    }

    public void setBusy(boolean busy) {
        mBusy = busy;
    }

    /** True while a list page is being loaded. */
    public boolean isLoading() {
        return mLoading;
    }

    public boolean getLoading() {
        return mLoading;
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    public boolean getBindEnabled() {
        return mBindEnabled;
    }

    public void setBindEnabled(boolean bindEnabled) {
        mBindEnabled = bindEnabled;
    }

    public ArrayList<ColumnEntry> getColumnEntries() {
        return mColumnEntries;
    }

    /** Binds a form field to the column its text is saved to. */
    public void addColumn(InputView editor, String columnName) {
        mColumnEntries.add(new ColumnEntry(editor, columnName));
    }

    public ArrayList<View> getRegisteredViews() {
        return mRegisteredViews;
    }

    public void setPendingWork(Function0<Unit> work) {
        mPendingWork = work;
    }

    public Function0<Unit> getPauseWork() {
        return mPauseWork;
    }

    public void setPauseWork(Function0<Unit> work) {
        mPauseWork = work;
    }

    // ---- picked image ---------------------------------------------------------------------------

    public ImageView getImg() {
        return mImg;
    }

    public void setImg(ImageView img) {
        mImg = img;
    }

    public ImageView getImgHeader() {
        return mImg;
    }

    public void setImgHeader(ImageView img) {
        mImg = img;
    }

    public ImageView getImgView2() {
        return mImg;
    }

    public ImageView getImg2() {
        return mImg;
    }

    public void setImg2(ImageView img2) {
        mImg = img2;
    }

    public ImageView getImgAttach() {
        return mImgAttach;
    }

    public void setImgAttach(ImageView imgAttach) {
        mImgAttach = imgAttach;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setImageView(ImageView imageView) {
        mImageView = imageView;
    }

    /** Marks whether a new photo was picked (a setter, despite its name). */
    public void isPhotoSelected(boolean selected) {
        photoSelected = selected;
    }

    public void clearPhotoSelection() {
        photoSelected = false;
        bitmap = null;
    }

    // ---- waits and notices ----------------------------------------------------------------------

    public void showWaitAnimated() {
        runOnUiThread(() -> {
            if (isFinishing() || (mWaitDialog != null && mWaitDialog.isShowing())) return;
            mWaitDialog = new Dialog(this);
            mWaitDialog.setContentView(R.layout.wait);
            mWaitDialog.setCancelable(false);
            if (mWaitDialog.getWindow() != null)
                mWaitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mWaitDialog.show();
        });
    }

    public void hideWaitAnimated() {
        runOnUiThread(() -> {
            if (mWaitDialog != null && mWaitDialog.isShowing() && !isFinishing()) mWaitDialog.dismiss();
            mWaitDialog = null;
        });
    }

    public boolean isWaitShowing() {
        return mWaitDialog != null && mWaitDialog.isShowing();
    }

    public void showWait() {
        showWaitAnimated();
    }

    public void hideWait() {
        hideWaitAnimated();
    }

    public void showLoading() {
        showWaitAnimated();
    }

    public void hideLoading() {
        hideWaitAnimated();
    }

    /** Tells the user this account may not open the screen, then closes it. */
    public void denyPermission() {
        Toast.makeText(this, R.string.no_permission, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Asks for the 4-digit app password (pref "loginpass" of PremiumManager's prefs) and runs onOk
     * when the typed text matches it.
     */
    public void verifyPassword(final Function0<Unit> onOk) {
        final String pass = PremiumManager.INSTANCE.getPrefs().getString("loginpass", "");
        // Without a stored password there is nothing to ask.
        if (pass == null || pass.isEmpty()) {
            onOk.invoke();
            return;
        }
        final EditText edt = new EditText(this);
        edt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        edt.setHint(R.string.password);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.password)
                .setView(edt)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (edt.getText().toString().equals(pass)) {
                dialog.dismiss();
                onOk.invoke();
            } else {
                edt.setError(getString(R.string.previos_password_incorrect));
            }
        }));
        if (!isFinishing()) dialog.show();
    }

    /** Opens a saved PDF file in the viewer app. */
    public void openPdf(String path) {
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_activity_found, Toast.LENGTH_SHORT).show();
        }
    }

    /** Hook for the screen's save action; screens override it and wire it to their save button. */
    public void onBeforeExit() {
    }
}
