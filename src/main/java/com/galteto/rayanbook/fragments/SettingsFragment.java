/*
 * Builds the settings screen, which reads and writes reader preferences through SessionManager:
 * render quality from a section seek bar, a sound toggle, page-curl versus simple mode, and the
 * storage location. onAttach must run before onCreateView, because the SessionManager and every
 * listener get their context from the weak reference stored there. Storage choices come from the
 * app-specific external file directories. When two usable ones exist, tapping the unselected card
 * may copy content across, then records the new path and posts deletion of the old directory. Card
 * alpha doubles as selection state: 1 means selected, 0.4 means not.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.mLocale;
import com.suke.widget.SwitchButton;
import com.xw.repo.BubbleSeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import me.grantland.widget.AutofitTextView;

public class SettingsFragment extends BaseFragment {

    public static String TAG = SettingsFragment.class.getSimpleName();
    public RelativeLayout internalCard;
    public RelativeLayout externalCard;
    public RelativeLayout curlCard;
    public ImageView internalCheck;
    public ImageView externalCheck;
    public ImageView simpleCheck;
    public ImageView curlCheck;
    public RelativeLayout simpleCard;
    public AutofitTextView internalFreeSpaceText;
    public AutofitTextView externalFreeSpaceText;
    /**
     * Set in onAttach. Listeners call get() long after that and may receive null once the context
     * is collected; only the save and back handlers check for it.
     */
    public WeakReference<Context> contextRef;
    public SessionManager sessionManager;
    /**
     * Filled in onCreateView. Index 0 backs the internal card and index 1 the external card.
     * Entries may be null when a volume is unavailable.
     */
    public File[] storageDirs;
    public RoundCornerProgressBar internalProgress;
    public RoundCornerProgressBar externalProgress;

    /**
     * Copies a file or a directory tree depth-first. A directory gets its target made if absent,
     * then each child is copied under the same name. A plain file is streamed into a
     * FileOutputStream, which replaces any existing target file.
     */
    public static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation)
            throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            // Each child name is joined to both the source and the target, so the copy mirrors the
            // source layout.
            String[] children = sourceLocation.list();

            for (int i = 0; i < sourceLocation.listFiles().length; i++) {

                copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {

            InputStream in = new FileInputStream(sourceLocation);

            OutputStream out = new FileOutputStream(targetLocation);

            // Copy the bits from instream to outstream
            byte[] buf = new byte[1024];
            int len;
            // The finally closes both streams even when a read or write throws, and the
            // IOException still reaches the caller.
            try {
                // read returns -1 at end of stream, which ends the loop; each chunk writes only
                // the len bytes actually read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
        }
    }

    /**
     * Turns a byte count into text for the free-space labels. It divides down to kilobytes or
     * megabytes, then groups the digits with commas.
     */
    public static String formatSize(long size) {
        String suffix = null;

        // Integer division truncates at each step, so 1,536,000 bytes becomes 1500 KB, then 1 MB.
        // No unit above megabytes exists, so 2,147,483,648 bytes ends as 2048 with the megabyte
        // suffix.
        if (size >= 1024) {
            suffix = " کیلوبایت";
            size /= 1024;
            if (size >= 1024) {
                suffix = " مگابایت";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Commas go in every three digits from the right. For "2048" the first offset is 1, giving
        // "2,048", and the next offset of -2 ends the loop. A value under 1024 gets no suffix, so
        // 1023 bytes prints "1,023" with no unit.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A weak reference keeps the fragment from holding the context alive. It is the only
        // context source used by the rest of the class.
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (getActivity() != null) {
            // Called before inflate, so the layout is built after setLocale has run on the
            // activity's base context.
            new mLocale().setLocale(getActivity().getBaseContext());
        }
        View v = inflater.inflate(R.layout.settings_fragment, container, false);
        v.setTag(TAG);
        BubbleSeekBar qualitySeeker = (BubbleSeekBar) v.findViewById(R.id.qualitySeeker);
        internalCard = (RelativeLayout) v.findViewById(R.id.internalCard);
        externalCard = (RelativeLayout) v.findViewById(R.id.externalCard);
        curlCard = (RelativeLayout) v.findViewById(R.id.curlCard);
        simpleCard = (RelativeLayout) v.findViewById(R.id.simpleCard);
        internalCheck = (ImageView) v.findViewById(R.id.ic_check_internal);
        externalCheck = (ImageView) v.findViewById(R.id.ic_check_external);
        curlCheck = (ImageView) v.findViewById(R.id.ic_check_curl);
        simpleCheck = (ImageView) v.findViewById(R.id.ic_check_simple);
        internalFreeSpaceText = (AutofitTextView) v.findViewById(R.id.internalfreeSpaceTxt);
        externalFreeSpaceText = (AutofitTextView) v.findViewById(R.id.externalfreeSpaceTxt);
        internalProgress = (RoundCornerProgressBar) v.findViewById(R.id.internalProgress);
        externalProgress = (RoundCornerProgressBar) v.findViewById(R.id.externalProgress);
        // Depends on contextRef from onAttach. Every preference read and write below goes through
        // this instance.
        sessionManager = new SessionManager(contextRef);
        qualitySeeker.setCustomSectionTextArray(new BubbleSeekBar.CustomSectionTextArray() {
            @NonNull
            @Override
            public SparseArray<String> onCustomize(int sectionCount, @NonNull SparseArray<String> array) {
                // Clearing first drops the seek bar's default labels, leaving exactly three custom
                // labels at sections 0 to 2.
                array.clear();
                array.put(0, "معمولی");
                array.put(1, "خوب");
                array.put(2, "عالی");
                return array;
            }
        });
        qualitySeeker.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {

            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {

            }

            // Only the settled progress is persisted. The per-step and action-up callbacks are
            // left empty, so dragging does not write on every change.
            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                sessionManager.setRenderQuality(progress);
            }
        });
        // Starts the seek bar at the stored quality.
        qualitySeeker.setProgress(sessionManager.getRenderQuality());

        final SwitchButton swichButton = (SwitchButton) v.findViewById(R.id.curlVoiceSwith);

        // The checked state is restored before the listener is registered, so this initial
        // setChecked cannot call setSoundEnabled.
        swichButton.setChecked(sessionManager.getSoundEnabled());
        swichButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                sessionManager.setSoundEnabled(isChecked);
            }
        });

        // Initial curl/simple display: the selected option gets the zoombgcolor tint and alpha 1,
        // the other gets black_15 and alpha 0.4. The two card click handlers below apply the same
        // pairs.
        if (sessionManager.getCurlEnabled()) {
            curlCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.zoombgcolor));
            simpleCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.black_15));
            curlCard.setAlpha(1f);
            simpleCard.setAlpha(0.4f);
        } else {
            curlCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.black_15));
            simpleCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.zoombgcolor));
            curlCard.setAlpha(0.4f);
            simpleCard.setAlpha(1f);
        }

        curlCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves true on every tap, even when curl is already selected; there is no guard.
                sessionManager.setCurlEnabled(true);
                curlCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.zoombgcolor));
                simpleCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.black_15));
                curlCard.setAlpha(1f);
                simpleCard.setAlpha(0.4f);
            }
        });

        // Each setting is saved when it changes, so save only leaves the screen. The cast assumes
        // the host context is a MainActivity.
        v.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity activity = (MainActivity) contextRef.get();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });

        v.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity activity = (MainActivity) contextRef.get();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });

        simpleCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionManager.setCurlEnabled(false);
                curlCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.black_15));
                simpleCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.zoombgcolor));
                curlCard.setAlpha(0.4f);
                simpleCard.setAlpha(1f);
            }
        });

        // Returns one directory per mounted volume. Two entries means a second volume such as
        // removable storage is present.
        storageDirs = ContextCompat.getExternalFilesDirs(contextRef.get(), null);

        // Any exception during storage setup is only printed, and the view is still returned with
        // whatever was set so far.
        try {

            // Switching is offered only for exactly two non-null entries. With two entries where
            // one is null, or with three or more, neither branch runs: labels keep their layout
            // text and no card listeners are attached.
            if (storageDirs.length == 2) {
                if (storageDirs[0] != null && storageDirs[1] != null) {

                    internalFreeSpaceText.setText("فضای آزاد: " + func.FarsiNum(formatSize(storageDirs[0].getFreeSpace())));
                    externalFreeSpaceText.setText("فضای آزاد: " + func.FarsiNum(formatSize(storageDirs[1].getFreeSpace())));
                    internalProgress.setMax(storageDirs[0].getTotalSpace());
                    // The bar shows used space, which is total minus free.
                    internalProgress.setProgress(storageDirs[0].getTotalSpace() - storageDirs[0].getFreeSpace());
                    externalProgress.setMax(storageDirs[1].getTotalSpace());
                    externalProgress.setProgress(storageDirs[1].getTotalSpace() - storageDirs[1].getFreeSpace());

                    // Highlights the card whose path equals the stored one. If neither matches,
                    // both cards keep their layout alpha, and neither click handler will act,
                    // because each needs the other card at alpha 1.
                    if(sessionManager.getStoragePath().equals(storageDirs[0].getPath())) {
                        internalCard.setAlpha(1f);
                        internalCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.zoombgcolor));
                        externalCard.setAlpha(0.4f);
                        externalCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.black_15));
                    } else if(sessionManager.getStoragePath().equals(storageDirs[1].getPath())) {
                        internalCard.setAlpha(0.4f);
                        internalCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.black_15));
                        externalCard.setAlpha(1f);
                        externalCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.zoombgcolor));
                    }

                    internalCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (storageDirs.length == 2) {
                                // Acts only while external is the selected card. The exact float
                                // comparison holds because the code only ever sets 1f or 0.4f.
                                if(externalCard.getAlpha() == 1 && storageDirs[1] != null) {
                                    File currentStorageDir = new File(sessionManager.getStoragePath());

                                    if(!storageDirs[1].exists()) {
                                        currentStorageDir.mkdirs();
                                    }

                                    // Creating Download before counting entries means a successful
                                    // listing contains at least that folder. The > 1 test below
                                    // therefore means something besides Download exists and is
                                    // worth copying.
                                    File externalStorageDocsFile = new File(storageDirs[1].getPath() + "/Download");
                                    if (!externalStorageDocsFile.exists()) {
                                        externalStorageDocsFile.mkdirs();
                                    }

                                    if (storageDirs[1].listFiles().length > 1 && storageDirs[0] != null) {
                                        try {

                                            if (!storageDirs[0].isDirectory()) {
                                                storageDirs[0].mkdirs();
                                            }
                                            // Copies the external directory into the internal one.
                                            // Only when this returns without an IOException do the
                                            // cards and stored path switch to internal.
                                            func.copyDirectory(storageDirs[1],
                                                    storageDirs[0]);

                                            internalCard.setAlpha(1f);
                                            internalCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.zoombgcolor));
                                            externalCard.setAlpha(0.4f);
                                            externalCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.black_15));
                                            sessionManager.setStoragePath(storageDirs[0].getPath());

                                            // The Handler is created on the click's thread, so the
                                            // delete of the old external directory runs after this
                                            // handler returns. A failed delete is only printed.
                                            new Handler().post(new Runnable() {
                                                public void run() {
                                                    try {
                                                        func.deleteRecursive(storageDirs[1]);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            Toast.makeText(contextRef.get(), "خطا در انتقال اطلاعات", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Nothing beyond Download to move, so only the selection
                                        // and stored path switch to internal, with no copy or
                                        // delete.
                                        internalCard.setAlpha(1f);
                                        internalCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.zoombgcolor));
                                        externalCard.setAlpha(0.4f);
                                        externalCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.black_15));
                                        sessionManager.setStoragePath(storageDirs[0].getPath());
                                    }
                                }
                            }
                        }
                    });

                    externalCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (storageDirs.length == 2) {
                                // Mirror of the internal handler: it acts only while internal is
                                // selected, and it copies internal to external before deleting the
                                // internal directory.
                                if (internalCard.getAlpha() == 1 && storageDirs[0] != null
                                        && storageDirs[1] != null) {

                                    if (!storageDirs[0].exists()) {
                                        storageDirs[0].mkdirs();
                                    }

                                    File internalStorageDocsFile = new File(storageDirs[0].getPath() + "/Download");
                                    if (!internalStorageDocsFile.exists()) {
                                        internalStorageDocsFile.mkdirs();
                                    }
                                    // Same Download-first count as above: more than one entry
                                    // means there is content to copy.
                                    if (storageDirs[0].listFiles().length > 1) {
                                        try {

                                            if(!storageDirs[1].isDirectory()) {
                                                storageDirs[1].mkdirs();
                                            }

                                            func.copyDirectory(storageDirs[0],
                                                    storageDirs[1]);

                                            internalCard.setAlpha(0.4f);
                                            internalCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.black_15));
                                            externalCard.setAlpha(1f);
                                            externalCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.zoombgcolor));
                                            // The path is recorded before the deletion is posted,
                                            // so the stored path already names the copied
                                            // directory when the old one is removed.
                                            sessionManager.setStoragePath(storageDirs[1].getPath());
                                            new Handler().post(new Runnable() {
                                                public void run() {
                                                    try {
                                                        func.deleteRecursive(storageDirs[0]);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            // On a failed copy, internal stays selected and the
                                            // stored path is unchanged.
                                            Toast.makeText(contextRef.get(), "خطا در انتقال اطلاعات", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        internalCard.setAlpha(0.4f);
                                        internalCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.black_15));
                                        externalCard.setAlpha(1f);
                                        externalCheck.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.zoombgcolor));
                                        // With nothing to copy, only the display and the stored
                                        // path move to external.
                                        sessionManager.setStoragePath(storageDirs[1].getPath());
                                    }
                                }
                            }
                        }
                    });
                }
            } else if (storageDirs.length == 1 && storageDirs[0] != null) {

                // Single-volume case: only internal stats are shown and the external card is
                // hidden. No card listeners are attached, so the storage location cannot be
                // changed here.
                internalFreeSpaceText.setText("فضای آزاد" + func.FarsiNum(formatSize(storageDirs[0].getFreeSpace())));
                internalProgress.setMax(storageDirs[0].getTotalSpace());
                internalProgress.setProgress(storageDirs[0].getTotalSpace() - storageDirs[0].getFreeSpace());
                externalCard.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }


}
