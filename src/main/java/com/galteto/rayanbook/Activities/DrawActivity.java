/*
 * Hosts a page-annotation screen: the user draws with pen, marker or shape tools over an image of
 * one book page, then saves the strokes as a PNG or discards them. onCreate reads the book id and
 * page number, builds the two file paths under the session storage folder, shows the saved drawing
 * or else the original page as the canvas background, and wires the buttons, seek bar, shape panel
 * and tab bar to the shared DrawView. The fields drawColorHex, the seek bar's progress and
 * hasChanges are the shared state that every tool and exit path reads. saveDrawing captures the
 * canvas to a bitmap for the Done button and the back-press dialog, and each return to
 * CurlRtlActivity passes the extras back under the names it expects.
 */
package com.galteto.rayanbook.Activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.byox.drawview.enums.DrawingCapture;
import com.byox.drawview.enums.DrawingMode;
import com.byox.drawview.enums.DrawingTool;
import com.byox.drawview.views.DrawView;
import com.jrummyapps.android.colorpicker.ColorPickerDialog;
import com.jrummyapps.android.colorpicker.ColorPickerDialogListener;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.mLocale;

import devlight.io.library.ntb.NavigationTabBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Lets the user draw over one book page and returns to CurlRtlActivity with the same book id, page
 * number and "simple" flag on every exit path. Strokes are saved to "<page>.png", and
 * "<page>original.png" is deleted on every exit path except a failed save.
 */
public class DrawActivity extends AppCompatActivity implements ColorPickerDialogListener {

    DrawView drawView;
    NavigationTabBar tabBar;
    SessionManager sessionManager;
    RelativeLayout touchConsumerLayout;
    File originalFile;
    File drawingFile;
    int pageNumber;
    String bookId;
    private CardView shapeCard;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    /**
     * Current stroke color as a "#..." string; the marker tab compares it to this default to
     * decide whether the user has picked a color yet.
     */
    private String drawColorHex = "#000000";
    private ImageView lineButton, circleButton, rectangleButton, undoButton, redoButton, doneButton;
    private SeekBar strokeSeekBar;
    private boolean isSimple;
    /**
     * Set by the start of any stroke and by the eraser tab; onBackPressed only asks about saving
     * when it is true.
     */
    private boolean hasChanges;

    @Override
    public void onBackPressed() {
        // With no changes the else branch leaves at once; otherwise the dialog lets the user
        // discard or save.
        if (hasChanges) {

            new MaterialDialog.Builder(DrawActivity.this)
                    .content(R.string.save_changes_q)
                    .contentGravity(GravityEnum.CENTER)
                    .negativeText("خیر")
                    .positiveText("بله")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Discard path: the original page image is removed and nothing is
                            // written, so an existing "<page>.png" from an earlier save is left as
                            // it was.
                            if (originalFile.exists()) {
                                originalFile.delete();
                            }
                            startActivity(new Intent(DrawActivity.this, CurlRtlActivity.class)
                                    .putExtra("digitalBookid", bookId)
                                    .putExtra("pageNumber", pageNumber)
                                    .putExtra("simple", isSimple)
                            );
                            finish();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // On a failed save only a toast is shown and the user stays on this
                            // screen, unlike the Done button, which finishes either way.
                            if (saveDrawing()) {
                                startActivity(new Intent(DrawActivity.this, CurlRtlActivity.class)
                                        .putExtra("digitalBookid", bookId)
                                        .putExtra("pageNumber", pageNumber)
                                        .putExtra("simple", isSimple)
                                );
                                finish();

                            } else {
                                Toast.makeText(getApplicationContext(), R.string.problem_saving_changes, Toast.LENGTH_SHORT).show();

                            }
                        }
                    })
                    .positiveColor(ContextCompat.getColor(DrawActivity.this, R.color.colorPrimaryDark))
                    .widgetColor(ContextCompat.getColor(DrawActivity.this, R.color.colorPrimaryDark))
                    .theme(Theme.LIGHT)
                    .show();

        } else {
            if (originalFile.exists()) {
                originalFile.delete();
            }
            startActivity(new Intent(DrawActivity.this, CurlRtlActivity.class)
                    .putExtra("digitalBookid", bookId)
                    .putExtra("pageNumber", pageNumber)
                    .putExtra("simple", isSimple)
            );
            finish();

        }

    }

    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        // The id 0 matches the setDialogId(0) used when the color tab opens the picker, so results
        // from any other dialog are ignored.
        if (dialogId == 0) {
            // Integer.toHexString on the ARGB int keeps the alpha byte, e.g. opaque red 0xFFFF0000
            // becomes "#ffff0000", which parseColor reads as #AARRGGBB.
            drawColorHex = "#" + Integer.toHexString(color);
            drawView.setDrawColor(Color.parseColor(drawColorHex));
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before the layout is inflated.
        new mLocale().setLocale(getBaseContext());
        setContentView(R.layout.activity_draw);
        sessionManager = new SessionManager(new WeakReference<>(DrawActivity.this));
        drawView = findViewById(R.id.draw_view);
        touchConsumerLayout = findViewById(R.id.touchConsumerLayout);
        // Tapping the touch-consumer layer slides the shape panel out; the listener on
        // slideOutAnimation then hides both views.
        touchConsumerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shapeCard.startAnimation(slideOutAnimation);
            }
        });
        // The page number arrives under the "fileName" extra but is sent back as "pageNumber"; 0
        // is used when the extra is absent.
        pageNumber = getIntent().getIntExtra("fileName", 0);
        bookId = getIntent().getStringExtra("digitalBookid");
        // Both files live in the book's folder under the session storage path, e.g. page 5 gives
        // "5.png" for strokes and "5original.png" for the page image.
        drawingFile = new File(sessionManager.getStoragePath() + "/" + bookId, pageNumber + ".png");
        originalFile = new File(sessionManager.getStoragePath() + "/" + bookId, pageNumber + "original.png");
        shapeCard = findViewById(R.id.shapeCard);
        isSimple = getIntent().getBooleanExtra("simple", false);
        drawView.setOnDrawViewListener(new DrawView.OnDrawViewListener() {

            @Override
            public void onStartDrawing() {
                // Any stroke, even one later undone, marks the page as changed.
                hasChanges = true;

            }

            @Override
            public void onEndDrawing() {

            }

            @Override
            public void onClearDrawing() {

            }

            @Override
            public void onRequestText() {

            }
        });
        // A previously saved drawing takes priority over the original page; if neither file
        // exists, no background is set.
        if (drawingFile.exists()) {
            drawView.setBackground(Drawable.createFromPath(drawingFile.getPath()));

        } else if (originalFile.exists()) {
            drawView.setBackground(Drawable.createFromPath(originalFile.getPath()));

        }
        lineButton = findViewById(R.id.line);
        rectangleButton = findViewById(R.id.rectangle);
        circleButton = findViewById(R.id.circle);
        undoButton = findViewById(R.id.undo);
        redoButton = findViewById(R.id.redo);
        doneButton = findViewById(R.id.done);
        strokeSeekBar = findViewById(R.id.strokeSeek);

        slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_setting);
        slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_setting);
        // Shared by the tap-outside layer, the shape buttons and the shape tab, so hiding the
        // panel always finishes in onAnimationEnd.
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shapeCard.setVisibility(View.GONE);
                touchConsumerLayout.setVisibility(View.GONE);
                // tabBar is assigned later in onCreate, which is early enough because this
                // animation only runs after user input.
                tabBar.deselect();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Range is 0 to 80; the starting value 30 is set before the listener exists, so it reaches
        // the DrawView only when a tool reads getProgress.
        strokeSeekBar.setMax(80);
        strokeSeekBar.setProgress(30);
        strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                drawView.setDrawWidth(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        lineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each shape button applies the same full-opacity setup with its own tool, then
                // slides the panel away.
                drawView.setDrawingTool(DrawingTool.LINE);
                drawView.setDrawingMode(DrawingMode.DRAW);
                drawView.setDrawAlpha(255);
                drawView.setDrawColor(Color.parseColor(drawColorHex));
                drawView.setDrawWidth(strokeSeekBar.getProgress());
                shapeCard.startAnimation(slideOutAnimation);
            }

        });
        rectangleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawView.setDrawingTool(DrawingTool.RECTANGLE);
                drawView.setDrawingMode(DrawingMode.DRAW);
                drawView.setDrawAlpha(255);
                drawView.setDrawColor(Color.parseColor(drawColorHex));
                drawView.setDrawWidth(strokeSeekBar.getProgress());
                shapeCard.startAnimation(slideOutAnimation);
            }

        });
        circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawView.setDrawingTool(DrawingTool.CIRCLE);
                drawView.setDrawingMode(DrawingMode.DRAW);
                drawView.setDrawAlpha(255);
                drawView.setDrawColor(Color.parseColor(drawColorHex));
                drawView.setDrawWidth(strokeSeekBar.getProgress());
                shapeCard.startAnimation(slideOutAnimation);
            }

        });
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The canRedo and canUndo checks skip the call when the history has nothing to
                // step to.
                if (drawView.canRedo()) {
                    drawView.redo();
                }
            }
        });
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawView.canUndo()) {
                    drawView.undo();
                }
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On failure the activity still finishes after the toast, without starting
                // CurlRtlActivity.
                if (saveDrawing()) {
                    startActivity(new Intent(DrawActivity.this, CurlRtlActivity.class)
                            .putExtra("digitalBookid", bookId)
                            .putExtra("pageNumber", pageNumber)
                            .putExtra("simple", isSimple)
                    );
                    finish();

                } else {
                    Toast.makeText(getApplicationContext(), R.string.problem_saving_changes, Toast.LENGTH_SHORT).show();
                    finish();

                }
            }
        });
        tabBar = findViewById(R.id.ntb_horizontal_draw);
        // Tab order fixes the indexes handled in onEndTabSelected: 0 pen, 1 eraser, 2 marker, 3
        // color, 4 shape.
        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        models.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_gesture_black_24px, null),
                        0
                ).build()
        );
        models.add(new NavigationTabBar.Model.Builder(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_eraser, null),
                0
        ).build());
        models.add(new NavigationTabBar.Model.Builder(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_marker, null),
                0
        ).build());
        models.add(new NavigationTabBar.Model.Builder(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_color_lens_black_24px, null),
                0
        ).build());
        models.add(new NavigationTabBar.Model.Builder(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_shape_plus, null),
                0
        ).build());

        tabBar.setModels(models);
        tabBar.setOnTabBarSelectedIndexListener(new NavigationTabBar.OnTabBarSelectedIndexListener() {
            @Override
            public void onStartTabSelected(NavigationTabBar.Model model, int index) {

            }

            @Override
            public void onEndTabSelected(NavigationTabBar.Model model, int index) {
                switch (index) {

                    // Pen uses full opacity with the current color and seek bar width.
                    case 0://pencil

                        drawView.setDrawingTool(DrawingTool.PEN);
                        drawView.setDrawingMode(DrawingMode.DRAW);
                        drawView.setDrawAlpha(255);
                        drawView.setDrawColor(Color.parseColor(drawColorHex));
                        drawView.setDrawWidth(strokeSeekBar.getProgress());

                        break;

                    // Erases everything: the canvas background goes back to the original page
                    // image and all strokes are cleared, which also drops any previously saved
                    // drawing from view. createFromPath yields no drawable if that file is
                    // missing.
                    case 1://eraser
                        drawView.setBackground(Drawable.createFromPath(originalFile.getPath()));

                        drawView.restartDrawing();
                        // The tab is deselected since the eraser acts once rather than staying as
                        // the active tool.
                        tabBar.deselect();
                        hasChanges = true;

                        break;
                    case 2://marker

                        drawView.setDrawingTool(DrawingTool.PEN);
                        drawView.setDrawingMode(DrawingMode.DRAW);
                        // With the color still at the black default, the marker switches to a
                        // fixed preset color instead; a chosen color is kept.
                        if (!drawColorHex.equals("#000000")) {
                            drawView.setDrawColor(Color.parseColor(drawColorHex));

                        } else {
                            drawView.setDrawColor(Color.parseColor("#80F4FE00"));

                        }
                        // Alpha 60 of 255 makes marker strokes translucent over the page.
                        drawView.setDrawAlpha(60);
                        // Either branch sets the width to the seek bar's current value, e.g. 30
                        // when the user has not moved it.
                        if (strokeSeekBar.getProgress() != 30) {
                            drawView.setDrawWidth(strokeSeekBar.getProgress());

                        } else {
                            drawView.setDrawWidth(30);

                        }
                        break;
                    case 3://color
                        // The picker always opens on black rather than the current color; its
                        // result arrives in onColorSelected with dialog id 0.
                        ColorPickerDialog.newBuilder()
                                .setDialogType(1)
                                .setAllowPresets(false)
                                .setDialogId(0)
                                .setColor(Color.BLACK)
                                .setShowAlphaSlider(false)
                                .show(DrawActivity.this);
                        break;
                    case 4://shape
                        // The shape tab toggles the panel: if it is showing it slides out,
                        // otherwise it is made visible and slides in.
                        if (shapeCard.getVisibility() == View.VISIBLE) {
                            shapeCard.startAnimation(slideOutAnimation);

                        } else {
                            shapeCard.startAnimation(slideInAnimation);
                            shapeCard.setVisibility(View.VISIBLE);

                        }
                        break;
                }
            }
        });
        // Selecting index 2 after the listener is attached lets the marker setup above run, so the
        // screen starts with the marker tool.
        tabBar.setModelIndex(2, true);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean saveDrawing() {
        FileOutputStream outputStream = null;
        // The DrawView capture in BITMAP mode is cast to Bitmap, so it holds the canvas as
        // rendered.
        Bitmap finalBitmap = (Bitmap) drawView.createCapture(DrawingCapture.BITMAP);
        try {
            outputStream = new FileOutputStream(drawingFile);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            // The original page is deleted once the capture is written, so a failed save keeps it.
            if (originalFile.exists()) {
                originalFile.delete();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, so it runs even after the early return of true; a
            // close failure is only printed and does not change the result.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;

    }
}
