/*
 * Opens a PDF handed over by an intent of type application/pdf and shows it either as a page-curl
 * book or as a scrolling PDFView, chosen by the stored boolean "curlEnabled" (default true).
 * setupReader turns the intent URI into a File and then branches into setupCurlView or
 * setupPdfViewer. To switch modes, the code writes the preference and calls recreate(), so
 * onCreate runs again and takes the other branch. In curl mode a Pdfium document feeds page
 * bitmaps to CurlView through PageBitmapProvider. onPause closes that document and onResume
 * reopens it. A tab bar offers page jumping, a zoom overlay, sound toggling and the switch to
 * scroll mode.
 */
package com.galteto.rayanbook.Activities;

import android.Manifest;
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

import curl.CurlView;

import devlight.io.library.ntb.NavigationTabBar;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.angrybyte.numberpicker.listener.OnValueChangeListener;
import me.angrybyte.numberpicker.view.ActualNumberPicker;

/**
 * Implements OnValueChangeListener so the page number picker reports its value straight to
 * onValueChanged.
 */
public class ENPdfReaderActivity extends AppCompatActivity implements OnValueChangeListener {

    /**
     * For content URIs this is whatever FileUtil.from returns, and for other schemes a File built
     * from the URI path. It stays null if FileUtil.from throws.
     */
    public File pdfFile;
    /**
     * Holds the previous positionOffset from the scroll listener, so each new offset can be
     * compared with it to tell the scroll direction.
     */
    public float lastScrollOffset;
    //CurlViews
    public CurlView curlView;
    public TextView pageNumberText;
    public PDFView pdfView;

    public PdfiumCore pdfiumCore;
    public SecurePreferences securePreferences;
    public SessionManager sessionManager;
    /**
     * Set whenever the Pdfium document is opened. It is used as the picker maximum, the curl
     * bitmap count and the last-page test in toggleZoom, and it stays 0 if opening fails.
     */
    public int pageCount;
    public PdfDocument pdfDocument;
    public NavigationTabBar navigationTabBar;
    /**
     * A 1-based page number from the picker. It is only applied when the "go to page" text is
     * tapped.
     */
    public int selectedPage;
    public ActualNumberPicker pageNumberPicker;
    public boolean curlEnabled;
    /**
     * Captured once in setupReader and not refreshed afterwards. toggleZoom relies on it to choose
     * one page or two.
     */
    public int screenOrientation;

    /**
     * Equal height and width count as portrait, so only a strictly wider display, such as
     * 1920x1080, reports landscape.
     */
    public int getScreenOrientation() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels < dm.widthPixels
                ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new mLocale().setLocale(getBaseContext());

        // The locale is set before setupReader inflates the layout.
        setupReader(savedInstanceState);
    }

    /**
     * Also called with null from onRequestPermissionsResult. A null bundle is replaced by an empty
     * one, so setupCurlView always finds a bundle and getInt("currentIndex") falls back to 0, the
     * first page.
     */
    public final void setupReader(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        setContentView(R.layout.activity_en_pdf_reader);

        Intent intent = getIntent();
        // Only the exact type "application/pdf" continues. A null or different type finishes the
        // activity without a toast.
        String type = intent.getType();


        screenOrientation = getScreenOrientation();

        securePreferences = SecurePreferences.getInstance(this,"RayanBook");
        // Defaults to curl mode when the key has never been written.
        curlEnabled = securePreferences.getBoolean("curlEnabled", true);

        pdfView = findViewById(R.id.pdfView);

        sessionManager = new SessionManager(new WeakReference<>(this));
        if ("application/pdf".equals(type)) {
            Uri data = intent.getData();
            if (data != null) {
                Log.e("PDFData", "URI = " + data);
                String scheme = data.getScheme();
                // A failure inside FileUtil.from is only printed. pdfFile then stays null, and the
                // existence check below shows the error toast and finishes.
                if ("content".equals(scheme)) {
                    try {
                        pdfFile = FileUtil.from(this, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    pdfFile = new File(data.getPath());
                }

                // Both branches need an existing file, because each opens it by path.
                if (pdfFile != null && pdfFile.exists()) {

                    if (curlEnabled) {
                        setupCurlView(savedInstanceState);
                    } else {
                        setupPdfViewer();
                    }
                } else {
                    Toast.makeText(this, R.string.error_in_reading_file, Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                Toast.makeText(this, R.string.error_in_reading_file, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Scroll mode. The floating button shown here is the only way back to curl mode.
     */
    public final void setupPdfViewer() {
        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);

        pdfView.setVisibility(View.VISIBLE);
        pdfView.setBackgroundColor(Color.LTGRAY);
        pdfView.fromFile(pdfFile)
                .scrollHandle(new MyScrollHandle(this))
                .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                .enableSwipe(true)
                .enableDoubletap(true)
                .spacing(10)
                .onPageScroll(new OnPageScrollListener() {
                    @Override
                    public void onPageScrolled(int scrolledPage, float positionOffset) {
                        // A growing offset means forward scrolling and hides the button, while a
                        // shrinking one shows it. An unchanged offset leaves the button as it is.
                        if (positionOffset > lastScrollOffset)
                            fab.hide();
                        else if (positionOffset < lastScrollOffset)
                            fab.show();

                        lastScrollOffset = positionOffset;
                    }
                })
                .load();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is committed before recreate(), so the rebuilt activity reads true and
                // enters curl mode.
                securePreferences.putBoolean("curlEnabled", true);
                securePreferences.commit();
                recreate();
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        // A trim level while the UI is shown rebuilds the activity and drops the rendered pages.
        // The curl page survives because recreate() goes through onSaveInstanceState.
        if (level < TRIM_MEMORY_UI_HIDDEN)
            recreate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only curl mode saves a position. In scroll mode nothing is stored, so a recreate into
        // curl mode starts at index 0.
        if (curlView != null)
            outState.putInt("currentIndex", curlView.getCurrentIndex());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (curlView != null)
            curlView.onPause();
        if (pdfiumCore != null)
            if (pdfDocument != null) {
                pdfiumCore.closeDocument(pdfDocument);
                pdfiumCore = null;
                pdfDocument = null;
            }
    }

    /**
     * Builds a new PdfiumCore each time and reopens the document only when it is null. After a
     * pause the document is reopened, and pageCount is refreshed with it.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            pdfiumCore = new PdfiumCore(this);
            // If the file has disappeared, recreating runs setupReader again, and that is where
            // the missing file is handled.
            if (!pdfFile.exists())
                recreate();
            ParcelFileDescriptor fileDescriptor;
            // The document opened by setupCurlView is still open on the first resume.
            if (pdfDocument == null) {
                try {
                    fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    pdfDocument = pdfiumCore.newDocument(fileDescriptor);
                    pageCount = pdfiumCore.getPageCount(pdfDocument);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (curlView != null)
                curlView.onResume();
            new mLocale().setLocale(getBaseContext());

            // setNavigationBarColor exists only from API 21.
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setNavigationBarColor(Color.WHITE);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A two-finger touch that reaches the activity while the curl view is showing, with no
        // curl in progress and no zoom overlay, marks the curl view as zooming and selects the
        // zoom tab (index 1).
        if (event.getPointerCount() == 2 && !curlView.isCurling && pdfView.getVisibility() == View.GONE) {
            curlView.isZooming = true;
            navigationTabBar.setModelIndex(1, true);
            navigationTabBar.show();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches requestWritePermission. A grant rebuilds the reader from scratch.
        // A denial shows a dialog whose button asks again, so the cycle repeats until the user
        // grants or dismisses it.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupReader(null);
                } else {
                    new MaterialDialog.Builder(this)
                            .content(R.string.permission_needed)
                            .positiveColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                            .positiveText(R.string.try_again)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    requestWritePermission();
                                }
                            })
                            .contentGravity(GravityEnum.CENTER)
                            .theme(Theme.LIGHT)
                            .show();
                }
                return;
            }
        }
    }

    public final void requestWritePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Asks the runtime for a collection when the activity comes back from being stopped.
        System.gc();
    }

    @Override
    public void onValueChanged(int oldValue, int newValue) {
        if (curlEnabled) {
            if (pageNumberText.getVisibility() == View.GONE)
                pageNumberText.setVisibility(View.VISIBLE);
            pageNumberText.setText(getString(R.string.got_to_page) + " " + func.FarsiNum("" + newValue));
            selectedPage = newValue;
        }
    }

    /**
     * Lets CurlView report its new size. A square size (w == h) falls to the single-page branch.
     */
    public class SizeObserver implements CurlView.SizeChangedObserver {

        @Override
        public void onSizeChanged(int w, int h) {
            // landscape shows two pages side by side, portrait one page
            if (w > h) {
                curlView.setViewMode(2);
                curlView.setMargins(.01f, .01f, .01f, .01f);
            } else {
                curlView.setViewMode(1);
                curlView.setMargins(0, 0, 0, 0);
            }

        }
    }

    /**
     * Renders one page at its PDF point size multiplied by the session render quality. For
     * example, a 595x842-point page at quality 2 gives a 1190x1684 ARGB_8888 bitmap of about 8 MB.
     * In this file it is only invoked by calling doInBackground directly, so it runs on the
     * caller's thread.
     */
    public class PageRenderTask extends AsyncTask<Integer, Integer, Drawable> {

        @Override
        public Drawable doInBackground(Integer... pageNumber) {
            // The page is opened before its size is queried or rendered.
            pdfiumCore.openPage(pdfDocument, pageNumber[0]);
            int width = pdfiumCore.getPageWidthPoint(pdfDocument, pageNumber[0]) * sessionManager.getRenderQuality();
            int height = pdfiumCore.getPageHeightPoint(pdfDocument, pageNumber[0]) * sessionManager.getRenderQuality();
            // ARGB_8888 - best quality, high memory usage, higher possibility of OutOfMemoryError
            // RGB_565 - little worse quality, twice less memory usage
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageNumber[0], 0, 0,
                    width, height);
            return new BitmapDrawable(getResources(), bitmap);
        }
    }

    /**
     * Hides the picker and prompt, recycles the overlay PDFView and removes its zoom listener. The
     * next zoom session therefore starts with no listener until its delayed one is attached.
     * deselectTab is false when the overlay is about to be reopened.
     */
    public final void hideReaderViews(boolean deselectTab) {
        pageNumberPicker.setVisibility(View.GONE);
        pageNumberText.setVisibility(View.GONE);
        if (deselectTab) {
            navigationTabBar.deselect();
        }
        pdfView.setVisibility(View.GONE);
        pdfView.recycle();
        pdfView.setOnPdfZoomChangeListener(null);
    }

    /**
     * Toggles the zoom overlay. A visible overlay is closed and an absent (GONE) one is opened. An
     * INVISIBLE overlay only clears the tab selection.
     */
    public final void toggleZoom() {
        if (pdfView.getVisibility() == View.VISIBLE) {
            hideReaderViews(true);
            curlView.isZooming = false;
        } else if (pdfView.getVisibility() == View.GONE) {
            hideReaderViews(false);
            curlView.isZooming = true;

            pdfView.setBackgroundColor(Color.WHITE);
            int[] pages = new int[2];
            // Landscape shows the current index and the one before it. For example, index 4 with
            // 10 pages gives {4, 3}, while index 10 (equal to pageCount) gives {9, -1}. Portrait
            // shows only the current index.
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (curlView.getCurrentIndex() == pageCount) {
                    pages[0] = curlView.getCurrentIndex() - 1;
                    pages[1] = -1;
                } else {
                    pages[0] = curlView.getCurrentIndex();
                    pages[1] = curlView.getCurrentIndex() - 1;
                }
            } else {
                pages = new int[]{curlView.getCurrentIndex()};
            }
            if (pdfFile.exists()) {
                pdfView.fromFile(pdfFile)
                        .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                        .enableSwipe(true)
                        .swipeHorizontal(true)
                        .enableDoubletap(true)
                        .spacing(0)
                        .pages(pages)
                        .load();
                pdfView.setVisibility(View.VISIBLE);
                // Posting delays the zoom until after layout, so getWidth() and getHeight() give a
                // real centre for the 2x animated zoom.
                pdfView.post(new Runnable() {
                    @Override
                    public void run() {
                        pdfView.zoomWithAnimation(pdfView.getWidth() / 2, pdfView.getHeight() / 2, 2);
                    }
                });

                // The zoom listener is attached only after 400 ms, so changes reported while the
                // opening zoom starts are not seen. After that, returning to a zoom of exactly 1
                // closes the overlay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pdfView.setOnPdfZoomChangeListener(new OnPdfZoomChangeListener() {
                            @Override
                            public void onZoomChanged(float currentZoom) {
                                if (currentZoom == 1) {
                                    hideReaderViews(true);
                                    curlView.isZooming = false;
                                }
                            }
                        });
                    }
                }, 400);
            }
        } else {

            navigationTabBar.deselect();
        }
    }

    /**
     * Opens the Pdfium document first because the picker maximum and the bitmap count both read
     * pageCount. If opening fails, pageCount stays 0 and the book has no pages.
     */
    public final void setupCurlView(Bundle savedInstanceState) {
        pdfiumCore = new PdfiumCore(this);
        ParcelFileDescriptor fileDescriptor;
        try {
            fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfDocument = pdfiumCore.newDocument(fileDescriptor);
            pageCount = pdfiumCore.getPageCount(pdfDocument);
        } catch (IOException e) {
            e.printStackTrace();
        }
        pageNumberText = (TextView) findViewById(R.id.navigationNumberText);
        pageNumberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts the 1-based picker value to CurlView's 0-based index, then hides the
                // jump controls.
                curlView.setCurrentIndex(selectedPage - 1);
                pageNumberPicker.setVisibility(View.GONE);
                pageNumberText.setVisibility(View.GONE);
            }
        });
        pageNumberPicker = (ActualNumberPicker) findViewById(R.id.actual_picker);
        pageNumberPicker.setListener(this);
        pageNumberPicker.setMaxValue(pageCount);
        curlView = (CurlView) findViewById(R.id.curl);
        curlView.setVisibility(View.VISIBLE);
        curlView.setBitmapProvider(new PageBitmapProvider());
        curlView.setSizeChangedObserver(new SizeObserver());
        curlView.set2PagesLandscape(true);
        curlView.setEnableSoundEffect(true);
        // Always true when reached through setupReader. A missing key restores index 0.
        if (savedInstanceState != null) {
            int currentIndex = savedInstanceState.getInt("currentIndex");
            curlView.setCurrentIndex(currentIndex);
        }
        navigationTabBar = findViewById(R.id.ntb_horizontal);
        navigationTabBar.setVisibility(View.VISIBLE);

        // Both model lists hold the same four tabs in the same order: page jump, zoom, sound and
        // switch to scroll mode. The only difference is the volume icon, and tab 2 swaps between
        // the lists to show the sound state.
        final ArrayList<NavigationTabBar.Model> soundOnModels = new ArrayList<>();
        soundOnModels.add(new NavigationTabBar.Model.Builder(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_code_tags, null),
                0
        ).build());
        soundOnModels.add(new NavigationTabBar.Model.Builder(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_plus_circle_outline, null),
                0
        ).selectedIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_minus_circle_outline, null)).build()
        );
        soundOnModels.add(new NavigationTabBar.Model.Builder(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_volume_up_black_24px, null),
                0
        ).build());
        soundOnModels.add(new NavigationTabBar.Model.Builder(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_chrome_reader_mode_black_24dp, null),
                0
        ).build());

        final ArrayList<NavigationTabBar.Model> soundOffModels = new ArrayList<>();
        soundOffModels.add(new NavigationTabBar.Model.Builder(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_code_tags, null),
                0
        ).build());
        soundOffModels.add(new NavigationTabBar.Model.Builder(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_plus_circle_outline, null),
                0
        ).selectedIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_minus_circle_outline, null)).build()
        );
        soundOffModels.add(new NavigationTabBar.Model.Builder(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_volume_off_black_24dp, null),
                0
        ).build());
        soundOffModels.add(new NavigationTabBar.Model.Builder(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_chrome_reader_mode_black_24dp, null),
                0
        ).build());
        // Starts with the sound-on set, which matches setEnableSoundEffect(true) above.
        navigationTabBar.setModels(soundOnModels);
        navigationTabBar.setOnTabBarSelectedIndexListener(new NavigationTabBar.OnTabBarSelectedIndexListener() {
            @Override
            public void onStartTabSelected(NavigationTabBar.Model model, int index) {

            }

            @Override
            public void onEndTabSelected(NavigationTabBar.Model model, int index) {
                switch (index) {
                    case 0:
                        // Deselecting right away lets the page-jump tab be pressed again later.
                        navigationTabBar.deselect();
                        pageNumberPicker.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        toggleZoom();
                        break;
                    case 2:
                        if (curlEnabled) {
                            if (curlView.isSoundEffectEnabled()) {
                                curlView.setEnableSoundEffect(false);
                                navigationTabBar.setModels(soundOffModels);
                            } else {
                                curlView.setEnableSoundEffect(true);
                                navigationTabBar.setModels(soundOnModels);
                            }
                            navigationTabBar.deselect();
                        }
                        break;
                    case 3:
                        // The flag is committed before recreate(), so the rebuilt activity opens
                        // in scroll mode.
                        securePreferences.putBoolean("curlEnabled", false);
                        securePreferences.commit();
                        navigationTabBar.deselect();
                        recreate();
                        break;
                }

            }
        });
    }

    /**
     * Supplies CurlView with one bitmap per page. Each page is drawn centred with its aspect ratio
     * kept, inside a 7 px margin and framed by a 3 px grey border, on a white background.
     */
    public class PageBitmapProvider implements CurlView.BitmapProvider {

        @Override
        public Bitmap getBitmap(int width, int height, int index) {

            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.eraseColor(0xFFFFFFFF);
            Canvas c = new Canvas(b);
            Drawable d;
            // Rendering happens synchronously here, so the drawable's intrinsic size is the
            // rendered page size.
            d = new PageRenderTask().doInBackground(index);
            int margin = 7;
            int border = 3;
            Rect r = new Rect(margin, margin, width - margin, height - margin);

            // The width is fitted first, and if the height then overflows, the height is fitted
            // instead. For example, a 600x800 target with a 1190x1684 page gives a 586x786 box; a
            // width of 580 would need a height of 819, which exceeds 780, so the result is
            // 551x780.
            int imageWidth = r.width() - (border * 2);
            int imageHeight = imageWidth * d.getIntrinsicHeight()
                    / d.getIntrinsicWidth();
            if (imageHeight > r.height() - (border * 2)) {
                imageHeight = r.height() - (border * 2);
                imageWidth = imageHeight * d.getIntrinsicWidth()
                        / d.getIntrinsicHeight();
            }

            // Centres the framed image in the margin box using integer division. With the numbers
            // above this gives left 21, right 578, top 7 and bottom 793.
            r.left += ((r.width() - imageWidth) / 2) - border;
            r.right = r.left + imageWidth + border + border;
            r.top += ((r.height() - imageHeight) / 2) - border;
            r.bottom = r.top + imageHeight + border + border;

            Paint p = new Paint();
            p.setColor(0xFFC0C0C0);
            c.drawRect(r, p);
            // Shrinks the rectangle by the border, so the page covers the grey fill except for a 3
            // px frame.
            r.left += border;
            r.right -= border;
            r.top += border;
            r.bottom -= border;

            d.setBounds(r);
            d.draw(c);


            return b;
        }

        @Override
        public int getBitmapCount() {
            return pageCount;
        }
    }


}
