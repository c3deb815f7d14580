/*
 * Shows a PDF either as page-curl pages rendered through Pdfium or as a scrolling PDFView, chosen
 * by the stored "curlEnabled" preference; the "reader mode" tab and the floating button flip that
 * preference and recreate the activity. onCreate, or the storage permission result, calls
 * loadDocument, which turns the intent URI into a File and then sets up one of the two views.
 * pdfiumCore and pdfDocument are closed and cleared in onPause and reopened in onResume, and the
 * curl view's PageBitmapProvider reads them each time it renders a page. The zoom tab overlays a
 * zoomed PDFView on the curl view, and a zoom back to 1 hides it again.
 */
package com.galteto.rayanbook.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.listener.OnPdfZoomChangeListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.helper.MyScrollHandle;
import com.galteto.rayanbook.helper.SecurePreferences;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.mLocale;
import com.galteto.rayanbook.utils.FileUtil;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import curl.CurlViewRtl;

import devlight.io.library.ntb.NavigationTabBar;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.angrybyte.numberpicker.listener.OnValueChangeListener;
import me.angrybyte.numberpicker.view.ActualNumberPicker;

public class PdfReaderActivity extends AppCompatActivity implements OnValueChangeListener {

    public CurlViewRtl curlView;
    public PDFView pdfView;
    public NavigationTabBar tabBar;
    public ActualNumberPicker pagePicker;
    /**
     * Number of pages reported by Pdfium; it stays 0 when the document cannot be opened, and
     * setupCurlView then finishes the activity.
     */
    public int pageCount;
    public SessionManager session;
    public PdfiumCore pdfiumCore;
    public PdfDocument pdfDocument;
    /**
     * Taken once in loadDocument from the screen size, so toggleZoom uses the orientation the
     * reader was set up in.
     */
    public int orientation;
    public boolean isCurlEnabled;
    /**
     * Page number last chosen in the picker, counted from 1; the page text's click handler turns
     * it into a curl index by subtracting 1.
     */
    public int currentPage;
    public TextView pageNumberText;
    public SecurePreferences preferences;
    /**
     * Last scroll offset seen in setupPdfView; comparing each new offset with it tells whether the
     * user scrolls forward or back.
     */
    public float previousScrollOffset;

    public File pdfFile;

    public int getScreenOrientation()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Equal width and height count as portrait, because only a strictly wider screen is
        // landscape.
        return dm.heightPixels < dm.widthPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new mLocale().setLocale(getBaseContext());
        session = new SessionManager(new WeakReference<Context>(this));
        // API 21 itself takes the else branch and loads without a permission check; above it, a
        // URI whose string contains the fixed marker loads at once, and any other URI needs the
        // write-storage permission first.
        if (Build.VERSION.SDK_INT > 21) {
            if (getIntent().getData() != null && getIntent().getData().toString().contains("com.example.reader")) {
                loadDocument(savedInstanceState);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                loadDocument(savedInstanceState);
            } else {
                requestStoragePermission();
            }
        } else {
            loadDocument(savedInstanceState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (curlView != null)
            curlView.onPause();
        // Closing here pairs with the reopen in onResume; while both fields are null the page
        // renderer has no document to read.
        if (pdfiumCore != null && pdfDocument != null) {
            pdfiumCore.closeDocument(pdfDocument);
            pdfiumCore = null;
            pdfDocument = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in requestStoragePermission.
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A null bundle means loadDocument starts from an empty one, so the curl view
                    // opens at its default page.
                    loadDocument(null);
                } else {
                    // On refusal the dialog's button asks again, so the reader keeps prompting
                    // until the permission is granted or the user leaves.
                    new MaterialDialog.Builder(this)
                            .content(R.string.permission_needed)
                            .positiveColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                            .positiveText(R.string.try_again)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    requestStoragePermission();
                                }
                            }).contentGravity(GravityEnum.CENTER).theme(Theme.LIGHT).show();
                }
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A new PdfiumCore is made on every resume, even when setupCurlView has just made one
            // and left its document open.
            pdfiumCore = new PdfiumCore(this);
            if (!pdfFile.exists()) {
                // Recreating runs onCreate again, and loadDocument then finds the missing file,
                // shows the error toast and finishes.
                this.recreate();
            }
            // The document opened by setupCurlView is still open on the first resume.
            if (pdfDocument == null) {
                try {
                    ParcelFileDescriptor parcelFileDescriptor =
                            ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    pdfDocument = pdfiumCore.newDocument(parcelFileDescriptor);
                    pageCount = pdfiumCore.getPageCount(pdfDocument);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != curlView) {
                curlView.onResume();
            }
            new mLocale().setLocale(getBaseContext());
            if (Build.VERSION.SDK_INT >= 21)
                getWindow().setNavigationBarColor(Color.WHITE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (null != curlView) {
            int index = curlView.getCurrentIndex();
            // setupCurlView reads this key from the restored bundle to reopen the curl view on the
            // same page.
            outState.putInt("currentIndex", index);
        }
        super.onSaveInstanceState(outState);
    }


    /**
     * Closes the zoom overlay: it hides the page picker and page text too, frees the PDFView's
     * rendered pages and removes the zoom listener, so an old listener cannot fire on the next
     * load; tab is true when the zoom tab should also lose its selection.
     */
    public final void hideReader(boolean tab) {
        pagePicker.setVisibility(View.GONE);
        pageNumberText.setVisibility(View.GONE);
        if (tab)
            tabBar.deselect();
        pdfView.setVisibility(View.GONE);
        pdfView.recycle();
        pdfView.setOnPdfZoomChangeListener(null);
    }

    /**
     * Acts as a toggle on the zoom tab: a visible PDFView is closed, a gone one is opened zoomed
     * over the curl view, and any other visibility only clears the tab.
     */
    public final void toggleZoom() {
        if (pdfView.getVisibility() == View.VISIBLE) {
            hideReader(true);
            curlView.isZooming = false;
        } else if (pdfView.getVisibility() == View.GONE) {
            // Run first to clear the picker, the page text and any listener left from an earlier
            // zoom before the new load.
            hideReader(false);
            curlView.isZooming = true;
            pdfView.setBackgroundColor(Color.WHITE);
            int[] startPages = new int[2];
            // In landscape the overlay loads the shown spread as two pages, current index then the
            // one before. With pageCount 10 and index 4 that gives {4, 3}; at index 10, one past
            // the last page, it gives {9, -1}.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (curlView.getCurrentIndex() == pageCount) {
                    startPages[0] = curlView.getCurrentIndex() - 1;
                    startPages[1] = -1;
                } else {
                    startPages[0] = curlView.getCurrentIndex();
                    startPages[1] = curlView.getCurrentIndex() - 1;
                }
            } else {
                // Portrait shows one page, so only the current index is loaded.
                startPages = new int[]{curlView.getCurrentIndex()};
            }
            if (pdfFile.exists()) {
                pdfView.fromFile(pdfFile).enableAntialiasing(true).enableSwipe(true).swipeHorizontal(true).enableDoubletap(true)
                        .spacing(0).pages(startPages).load();
                pdfView.setVisibility(View.VISIBLE);
                // Posted so the zoom runs after the view has been laid out, when getWidth and
                // getHeight are known; it zooms to 2x around the centre.
                pdfView.post(new Runnable() {
                    @Override
                    public void run() {
                        pdfView.zoomWithAnimation(pdfView.getWidth() / 2, pdfView.getHeight() / 2, 2);
                    }
                });
                // The listener is attached only after 400 ms, so zoom callbacks fired before then,
                // including any at zoom 1 while the load and animation start, do not close the
                // overlay straight away.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pdfView.setOnPdfZoomChangeListener(new OnPdfZoomChangeListener() {
                                                               @Override
                                                               public void onZoomChanged(float zoom) {
                                                                   // Pinching back to the unzoomed scale of 1 closes
                                                                   // the overlay and returns control to the curl view.
                                                                   if (zoom == 1) {
                                                                       hideReader(true);
                                                                       curlView.isZooming = false;
                                                                   }
                                                               }
                                                           }
                        );
                    }
                }, 400);
            }
        } else {
            tabBar.deselect();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A two-finger touch that reaches the activity while no page is curling and no overlay is
        // open marks the curl view as zooming and selects the zoom tab at index 1.
        if (event.getPointerCount() == 2 && !curlView.isCurling && pdfView.getVisibility() == View.GONE) {
            curlView.isZooming = true;
            tabBar.setModelIndex(1, true);
            tabBar.show();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onTrimMemory(int level) {
        // A trim level while the UI is shown rebuilds the activity, releasing the rendered bitmaps
        // and the open document.
        if (level < TRIM_MEMORY_UI_HIDDEN)
            this.recreate();
    }

    @Override
    public void onValueChanged(int oldValue, int newValue) {
        // The picker is only set up by setupCurlView, so in scroll mode the value is ignored.
        if (isCurlEnabled) {
            if (pageNumberText.getVisibility() == View.GONE) {
                pageNumberText.setVisibility(View.VISIBLE);
            }
            // Shows the chosen page in Farsi digits; tapping this text makes the jump, so turning
            // the picker alone does not change the page.
            pageNumberText.setText(getString(R.string.got_to_page) + " " + func.FarsiNum("" + newValue));
            currentPage = newValue;
        }

    }

    public final void loadDocument(Bundle savedInstanceState) {
        // An empty bundle stands in for a missing one, so setupCurlView always gets a bundle and
        // getInt falls back to index 0.
        Bundle curlStateBundle = (savedInstanceState == null) ? new Bundle() : savedInstanceState;
        // The layout is set on every call, including the one made after the permission is granted.
        setContentView(R.layout.activity_pdf_reader);
        Intent intent = getIntent();
        String type = intent.getType();
        orientation = getScreenOrientation();
        preferences = SecurePreferences.getInstance(this,"RayanBook");
        isCurlEnabled = preferences.getBoolean("curlEnabled", true);

        pdfView = findViewById(R.id.pdfView);
        // Intents with any other MIME type close the activity with no message.
        if ("application/pdf".equals(type)) {
            Uri data = intent.getData();
            if (data != null) {
                Log.e("PDFData", "URI = " + data);
                if ("content".equals(data.getScheme())) {
                    try {
                        // Content URIs give no file path, so FileUtil.from makes a File from the
                        // content; if it throws, pdfFile stays null and the check below reports
                        // the error.
                        pdfFile = FileUtil.from(this, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Other schemes, such as file URIs, are read straight from the URI path.
                    pdfFile = new File(data.getPath());
                }
                if (pdfFile == null || !pdfFile.exists()) {
                    Toast.makeText(this, R.string.error_in_reading_file, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // Curl mode is the default when the preference has never been stored.
                    if (isCurlEnabled) {
                        setupCurlView(curlStateBundle);
                    } else {
                        setupPdfView();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_in_reading_file, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            finish();
        }
    }

    public final void setupPdfView() {
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        pdfView.setVisibility(View.VISIBLE);
        pdfView.setBackgroundColor(Color.LTGRAY);
        pdfView.fromFile(pdfFile)
                .scrollHandle(new MyScrollHandle(PdfReaderActivity.this))
                .enableAntialiasing(true)
                .enableSwipe(true)
                .enableDoubletap(true)
                .spacing(10)
                .onPageScroll(new OnPageScrollListener() {
                    @Override
                    public void onPageScrolled(int page, float positionOffset) {
                        // A growing offset means scrolling forward, which hides the button; a
                        // shrinking one shows it again, and an equal offset leaves it as it is.
                        if (positionOffset > previousScrollOffset) {
                            fab.hide();
                        } else if (positionOffset < previousScrollOffset) {
                            fab.show();
                        }
                        previousScrollOffset = positionOffset;
                    }
                })
                .load();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores curl mode and recreates, so loadDocument runs again and picks
                // setupCurlView.
                preferences.putBoolean("curlEnabled",true);
                preferences.commit();
                PdfReaderActivity.this.recreate();
            }
        });
    }


    public final void setupCurlView(final Bundle savedInstanceState) {
        // The document opened here stays open through the first onResume and is closed in the next
        // onPause.
        pdfiumCore = new PdfiumCore(this);
        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfDocument = pdfiumCore.newDocument(parcelFileDescriptor);
            pageCount = pdfiumCore.getPageCount(pdfDocument);

        } catch (IOException e) {
            e.printStackTrace();
        }

        pageNumberText = findViewById(R.id.navigationNumberText);
        pageNumberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker counts from 1 and the curl view from 0, so picking page 5 moves to
                // index 4.
                curlView.setCurrentIndex(currentPage - 1);
                pagePicker.setVisibility(View.GONE);
                pageNumberText.setVisibility(View.GONE);
            }
        });
        pagePicker = findViewById(R.id.actual_picker);
        pagePicker.setListener(this);
        // A page count of 0, from an empty document or a failed open, finishes the activity; the
        // rest of this method still runs before the activity closes.
        if (pageCount > 0) {
            pagePicker.setMaxValue(pageCount);
        } else {
            try {
                this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        curlView = (CurlViewRtl) findViewById(R.id.curl);
        curlView.setVisibility(View.VISIBLE);
        // The provider draws each page on demand from pdfDocument, and its bitmap count is
        // pageCount.
        curlView.setBitmapProvider(new PageBitmapProvider());
        curlView.setSizeChangedObserver(new CurlSizeObserver());
        // Allows two pages side by side in landscape; CurlSizeObserver sets the view mode whenever
        // the size changes.
        curlView.set2PagesLandscape(true);
        curlView.setEnableSoundEffect(true);


        if (null != savedInstanceState) {
            // Restores the index saved in onSaveInstanceState; an empty bundle gives 0.
            int index = savedInstanceState.getInt("currentIndex");
            curlView.setCurrentIndex(index);
        }

        tabBar = findViewById(R.id.ntb_horizontal);
        tabBar.setVisibility(View.VISIBLE);

        //SoundOnModels
        final ArrayList<NavigationTabBar.Model> soundOnModels = new ArrayList<>();
        soundOnModels.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_code_tags, null),
                        0
                ).build()
        );
        soundOnModels.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_plus_circle_outline, null),
                        0
                ).selectedIcon(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_minus_circle_outline, null)
                ).build()
        );
        soundOnModels.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_volume_up_black_24px, null),
                        0
                ).build()
        );
        soundOnModels.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_chrome_reader_mode_black_24dp, null),
                        0
                ).build()
        );


        //SoundOffModels
        final ArrayList<NavigationTabBar.Model> soundOffModels = new ArrayList<>();
        soundOffModels.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_code_tags, null),
                        0
                ).build()
        );
        soundOffModels.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_plus_circle_outline, null),
                        0
                ).selectedIcon(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_minus_circle_outline, null)
                ).build()
        );
        soundOffModels.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_volume_off_black_24dp, null),
                        0
                ).build()
        );
        soundOffModels.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_chrome_reader_mode_black_24dp, null),
                        0
                ).build()
        );


        tabBar.setModels(soundOnModels);
        tabBar.setOnTabBarSelectedIndexListener(new NavigationTabBar.OnTabBarSelectedIndexListener() {
            @Override
            public void onStartTabSelected(NavigationTabBar.Model model, int index) {

            }

            @Override
            public void onEndTabSelected(NavigationTabBar.Model model, int index) {
                switch (index) {
                    case 0:
                        // The picker tab works as a button: its selection is cleared at once and
                        // the picker is shown.
                        tabBar.deselect();
                        pagePicker.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        toggleZoom();
                        break;
                    case 2:
                        // Flips the page-turn sound and swaps in the list whose icon matches the
                        // new state.
                        if (isCurlEnabled) {
                            if (curlView.isSoundEffectEnabled()) {
                                curlView.setEnableSoundEffect(false);
                                tabBar.setModels(soundOffModels);
                            } else {
                                curlView.setEnableSoundEffect(true);
                                tabBar.setModels(soundOnModels);
                            }
                            tabBar.deselect();
                        }
                        break;
                    case 3:
                        // Stores scroll mode and recreates, so loadDocument picks setupPdfView
                        // next time.
                        preferences.putBoolean("curlEnabled",false);
                        preferences.commit();
                        tabBar.deselect();
                        PdfReaderActivity.this.recreate();
                        break;
                }
            }
        });
    }


    public final void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }


    public class CurlSizeObserver implements CurlViewRtl.SizeChangedObserver {

        @Override
        public void onSizeChanged(int width, int height) {
            // view mode 2 shows two pages side by side, 1 shows a single page
            if (width > height) {
                curlView.setViewMode(2);
                // A small margin on each side in the two-page layout; the single-page layout fills
                // the view.
                curlView.setMargins(0.01f, 0.01f, 0.01f, 0.01f);
            } else {
                curlView.setViewMode(1);
                curlView.setMargins(0, 0, 0, 0);
            }

        }
    }


    /**
     * Renders each page at its own size and fits it onto a white bitmap of the size the curl view
     * asks for, with a gray frame around it.
     */
    public class PageBitmapProvider implements CurlViewRtl.BitmapProvider {
        @Override
        public Bitmap getBitmap(int width, int height, int index) {
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.eraseColor(0xFFFFFFFF);
            Canvas c = new Canvas(b);

            // doInBackground is called directly instead of execute, so the page is rendered on the
            // calling thread and its drawable is ready to measure below.
            Drawable d = new PdfRenderTask()
                    .doInBackground(index);
            int margin = 7;
            Rect r = new Rect(margin, margin, width - margin, height - margin);

            // fit the page inside the margins keeping its aspect ratio, leaving room for a 3px border
            int imageWidth = r.width() - (2 * 3);
            int imageHeight = imageWidth * d.getIntrinsicHeight()
                    / d.getIntrinsicWidth();
            if (imageHeight > r.height() - (2 * 3)) {
                imageHeight = r.height() - (2 * 3);
                // Limited by height, the width is scaled from the height by the page's ratio
                // instead, so the page never runs past the margins.
                imageWidth = imageHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight();
            }
            // Centres the framed page in r; in the 400x600 example left moves by (386-380)/2-3 = 0
            // and top by (586-506)/2-3 = 37, so the frame is (7,44,393,556).
            r.left += ((r.width() - imageWidth) / 2) - 3;
            r.top += ((r.height() - imageHeight) / 2) - 3;
            r.right = r.left + imageWidth + 3 + 3;
            r.bottom = r.top + imageHeight + 3 + 3;

            Paint paint = new Paint();
            paint.setColor(Color.rgb(192, 192, 192));
            // The gray rectangle fills the whole frame; the page drawn over it leaves only a 3px
            // band showing.
            c.drawRect(r, paint);

            // Insetting by 3 on each side gives the page bounds, (10,47,390,553) in the example.
            r.left += 3;
            r.right -= 3;
            r.top += 3;
            r.bottom -= 3;

            d.setBounds(r);
            d.draw(c);
            return b;
        }

        @Override
        public int getBitmapCount() {
            // The curl view asks for this many pages, indexes 0 to pageCount-1.
            return pageCount;
        }
    }


    public class PdfRenderTask extends AsyncTask<Integer, Integer, Drawable> {

        @Override
        public Drawable doInBackground(Integer... params) {
            // Needs pdfDocument to be open; it is cleared in onPause and only reopened in
            // onResume.
            pdfiumCore.openPage(pdfDocument, params[0]);
            // Page size in points times the session's render quality; a 612x792 point page at
            // quality 2 gives a 1224x1584 bitmap.
            int width = pdfiumCore.getPageWidthPoint(pdfDocument, params[0]) * session.getRenderQuality();
            int height = pdfiumCore.getPageHeightPoint(pdfDocument, params[0]) * session.getRenderQuality();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pdfiumCore.renderPageBitmap(pdfDocument, bitmap, params[0], 0, 0,
                    width, height);
            // The drawable's intrinsic size comes from this bitmap and the display density, and
            // getBitmap uses it for the page's aspect ratio.
            return new BitmapDrawable(PdfReaderActivity.this.getResources(), bitmap);
        }
    }
}
