/*
 * Shows one book's detail screen and runs its purchase, download, reading, rating, commenting and
 * cart actions. onResume reads the Book row for the bookId argument. If the row exists it is bound
 * at once; if not, getBook fetches it, upserts it and then binds it. bindBookDetails works out
 * bookState from the digital id and stock count, sets prices and labels from the MyBooks and
 * DownloadTable rows, and wires the click handlers. Info HTML, comments and similar books load
 * side by side, and each sets a flag that checkAllLoaded reads. Download progress and new star
 * rates arrive as DownloadService broadcasts that downloadReceiver hands to
 * handleDownloadBroadcast.
 */
package com.galteto.rayanbook.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.balysv.materialripple.MaterialRippleLayout;
import com.coolerfall.download.DownloadCallback;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;
import com.coolerfall.download.Priority;
import com.dd.CircularProgressButton;
import com.galteto.rayanbook.Activities.CartActivity;
import com.galteto.rayanbook.Activities.CurlRtlActivity;
import com.galteto.rayanbook.Activities.ENPdfReaderActivity;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.Activities.PdfReaderActivity;
import com.galteto.rayanbook.Activities.ReadBookActivity;
import com.galteto.rayanbook.Async.AddOrRemoveBasketAsync;
import com.galteto.rayanbook.DBOs.Book;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.DBOs.CommentsTable;
import com.galteto.rayanbook.DBOs.DownloadTable;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.Interfaces.AddOrRemoveBasketDelegate;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.BookListItem;
import com.galteto.rayanbook.adapter.BooksRecyclerAdapter;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.BuyBookDialog;
import com.galteto.rayanbook.helper.DownloadService;
import com.galteto.rayanbook.helper.PicassoCircleTransformation;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.SyncService;
import com.galteto.rayanbook.helper.safeOpenUrl;
import com.galteto.rayanbook.helper.utils.ItemClickSupport;
import com.galteto.rayanbook.helper.utils.func;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitTextView;
import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailFragment extends BaseFragment {
    /**
     * Used as the tag of the root view inflated in onCreateView, so the view can be matched to
     * this fragment class.
     */
    public static String fragmentTag = BookDetailFragment.class.getSimpleName();

    // Availability of the digital and the printed edition
    private static final int DIGITAL_ONLY = 20;
    /**
     * bookState takes one of these four values. bindBookDetails and parseSimilarBooks derive it
     * the same way from digitalBookid, where "-" means there is no digital edition, and anbar, the
     * stock count, where 0 means no printed copy. For example, digitalBookid "-" with anbar 3
     * gives PHYSICAL_ONLY, and digitalBookid "77" with anbar 0 gives DIGITAL_ONLY.
     */
    private static final int PHYSICAL_ONLY = 21;
    private static final int BOTH_AVAILABLE = 22;
    private static final int REMOVED_BOOK = 23;

    /**
     * Set only by serviceConnection. It stays null until onServiceConnected runs some time after
     * the bind in onStart, and it is nulled again on disconnect. toggleDownload calls it directly,
     * so a download can only start once the binder has arrived.
     */
    public DownloadService downloadService;
    public boolean serviceBound;
    /**
     * bookId comes from the "Bookid" argument and is the key for every table query and server
     * request here. databasesPath is the app's databases directory with a trailing slash. openBook
     * appends digitalBookid to it to check for a per-book database file.
     */
    public String bookId, databasesPath;
    public Book book;
    /**
     * Created on the thread that builds the fragment and passed to registerReceiver, so
     * downloadReceiver's onReceive runs on that thread's looper.
     */
    public final Handler handler = new Handler();
    public SessionManager sessionManager;
    /**
     * Rebuilt on every bindBookDetails and null before the first bind, which is why each show and
     * dismiss is null-checked. buyBook, requestDownloadLink, submitStarRate and the cover-share
     * retry show it; their responses, toggleDownload and onPause dismiss it.
     */
    public MaterialDialog progressDialog;
    /**
     * Set in onAttach. All context access in this class goes through it, and casts of it to
     * MainActivity assume the host activity is a MainActivity.
     */
    public WeakReference<Context> contextRef;
    /**
     * Pairs the registerReceiver in onResume with the unregisterReceiver in onPause, so the
     * receiver is unregistered only once per registration.
     */
    public boolean mReceiversRegistered = false;
    public AutofitTextView titleText, authorText, digitalPriceText, digitalPrice0Text,
            physicalPriceText, physicalPrice0Text;
    public TextView physicalActionButton, digitalActionButton, demoButtonText, starRateText, cartCountText, rateCountText,
            viewAllCommentsText, giveCommentText;
    public boolean coverLoaded;
    /**
     * Stays 0, which matches none of the four constants, until bindBookDetails assigns it. It also
     * keeps its old value when anbar is negative, because no branch of the derivation matches that
     * case.
     */
    public int bookState;
    /**
     * Mirrors book.isFavorite: 1 means bookmarked, any other value means not. The bookmark handler
     * writes it and the Book row together.
     */
    public Integer favoriteState = 0;
    public ImageView coverImage, digitalUnavailableIcon, bookmarkIcon, physicalUnavailableIcon, digitalShadow;
    public RoundCornerProgressBar downloadProgressBar;
    public MaterialRatingBar ratingBar;
    public ProgressBar scrollProgress;
    public MaterialRippleLayout shareButton, bookmarkButton, deleteButton, addToBasketButton;
    public CircularProgressButton commentSubmitButton;
    public WebView infoWebView;
    public LinearLayout mainLayout, commentsLayout, infoLayout, commentsContainer;
    public RelativeLayout digitalContainer;
    public FrameLayout loadingLayout, cartLoadingLayout;
    public LinearLayout retryLayout;
    public List<BookListItem> similarBooks;
    public Dialog commentDialog;
    /**
     * should_buy_book comes from the arguments. isProcessing makes openBook refuse taps while a
     * purchase, link request or queued download is under way. hasBookButNotDownloaded means the
     * book is owned but its PDF is missing. bookExists means a Book row is loaded.
     * IsBookDownloaded means the PDF is on disk and the book is owned.
     */
    public boolean should_buy_book = false, isProcessing, hasDatabase, hasBookButNotDownloaded, bookExists = false, IsBookDownloaded;
    public BooksRecyclerAdapter similarAdapter;
    public User_Table user;
    /**
     * True between onResume and onPause. Many network and broadcast callbacks check it, so that
     * answers arriving after the screen paused do not touch views or show dialogs.
     */
    public boolean resumed;
    /**
     * Bound in onStart and unbound in onStop. The binder is assumed to be
     * DownloadService.LocalBinder, whose getServerInstance gives the running service.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            serviceBound = true;
            downloadService = ((DownloadService.LocalBinder) binder).getServerInstance();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            downloadService = null;
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Held weakly so that the fragment's callbacks do not keep the activity alive. get()
        // returns null once the context is collected, and none of the callers check for that.
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 17 the data directory comes from ApplicationInfo. Older versions build the same
        // /data/data/<package>/databases/ path by hand from the package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            databasesPath = contextRef.get().getApplicationInfo().dataDir + "/databases/";
        } else {
            databasesPath = "/data/data/" + contextRef.get().getPackageName() + "/databases/";
        }
        // SessionManager receives the weak reference itself and serves the flags read throughout:
        // login, ebook enabled, downloading, and the storage path.
        sessionManager = new SessionManager(contextRef);
        if (getArguments() != null) {
            // "Bookid" selects the book; "buybook" starts a purchase once the book is bound.
            bookId = getArguments().getString("Bookid", "");
            should_buy_book = getArguments().getBoolean("buybook", false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent i = new Intent(contextRef.get(), DownloadService.class);
        contextRef.get().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // The row is re-read on every resume, so changes saved since the last bind, such as a
        // purchase or a delete, are picked up before binding.
        book = new Select().from(Book.class).where("Bookid = ?", bookId).executeSingle();
        bookExists = book != null;
        // resumed was set true just above, so this test reduces to bookExists. With no stored row,
        // the loading overlay covers the screen until getBook answers or showRetry hides it.
        if (bookExists && resumed) {
            bindBookDetails();
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
            getBook();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.CUSTOM_INTENT);
        // Only CUSTOM_INTENT broadcasts reach the receiver, and they are delivered on handler's
        // thread. submitStarRate sends the same action, so its star update comes through this
        // registration too.
        contextRef.get().registerReceiver(downloadReceiver, filter, null, handler);
        mReceiversRegistered = true;
        // The cart badge is recounted from the CartTable rows on every resume, so rows added or
        // removed while this screen was away show up.
        updateCartCount();
    }


    @Override
    public void onPause() {
        super.onPause();
        // resumed is cleared first, so callbacks that arrive after this point skip their view work
        // and dialogs.
        resumed = false;
        // A progress dialog left showing is closed here. The request that opened it may still
        // answer later, but with resumed false its handler leaves the dialog alone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (mReceiversRegistered) {
            contextRef.get().unregisterReceiver(downloadReceiver);
            mReceiversRegistered = false;
        }
        // With the adapter dropped, a later showSimilarBooks call has nothing to notify while
        // similarLoaded stays true. The list is only rebuilt after onDestroyView resets that flag.
        similarAdapter = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbound here, as onStart binds. serviceBound becomes true only in onServiceConnected,
        // once the binder has arrived.
        if (serviceBound) {
            contextRef.get().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The similar-books section was added by code to the old view's mainLayout. Clearing the
        // flag lets showSimilarBooks build it again in the next view instead of skipping it.
        similarLoaded = false;
    }


    /**
     * Called on a resume with a stored row, after getBook, from the retry button and after a
     * delete. It assumes book and the views are set. Most of the work sits in one try, so an
     * exception part-way leaves the later views and handlers unset and is only printed. Title and
     * author are set after the try, so they show even when an earlier step fails.
     */
    public final void bindBookDetails() {
        try {
            // Each state is one combination of "has a digital id" and "has stock". For example,
            // "-" with anbar 0 is REMOVED_BOOK, and a real id with anbar 5 is BOTH_AVAILABLE.
            // Checking the digital id with equals means a null digitalBookid throws here and ends
            // the bind in the outer catch.
            if (book.digitalBookid.equals("-") && book.anbar == 0) {
                bookState = REMOVED_BOOK;
            } else if (!book.digitalBookid.equals("-") && book.anbar == 0) {
                bookState = DIGITAL_ONLY;
            } else if (book.digitalBookid.equals("-") && book.anbar > 0) {
                bookState = PHYSICAL_ONLY;
            } else if (!book.digitalBookid.equals("-") && book.anbar > 0) {
                bookState = BOTH_AVAILABLE;
            }
            // The user table is read as a single row; null means nobody is logged in. The comment,
            // star, digital and buy handlers test this field to decide between acting and pushing
            // LoginFragment.
            user = new Select().from(User_Table.class).executeSingle();
            // The digital column and its shadow only become visible when ebooks are enabled, and
            // the digital click listeners further down are attached under the same condition.
            if (sessionManager.getEbookEnabled()) {
                digitalContainer.setVisibility(View.VISIBLE);
                digitalShadow.setVisibility(View.VISIBLE);
            }
            physicalActionButton.setVisibility(View.VISIBLE);
            // book.rate holds "count-sum", where sum is the total of all star rates. A rate
            // containing "0-0" is shown as unrated, with an empty count label.
            if (book.rate.contains("0-0")) {
                ratingBar.setProgress(0);
                rateCountText.setText("");
            } else {
                String[] rateParts = book.rate.split("-");
                if (rateParts[0] != null && rateParts[1] != null && !rateParts[0].isEmpty() && !rateParts[1].isEmpty()) {
                    int rate_count = Integer.parseInt(rateParts[0]);
                    double rate = Double.parseDouble(rateParts[1]);
                    // Progress is twice the average. "4-14" gives 14/4 = 3.5 and progress 7;
                    // "3-10" gives 3.33, then 6.67, truncated by the cast to 6. The count is shown
                    // in Persian digits followed by the person label.
                    ratingBar.setProgress((int) (2 * (rate / rate_count)));
                    rateCountText.setText(func.FarsiNum(rate_count + "") + " " + getString(R.string.person));
                }
            }

            // The rating bar only displays the rate
            ratingBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch before the bar can change its value. New
                    // rates are entered through the dialog opened from starRateText.
                    return true;
                }
            });

            // Copied from the stored row so the bookmark handler can flip it without reading the
            // Book table again.
            favoriteState = book.isFavorite;
            if (favoriteState == 1) {
                bookmarkIcon.setImageResource(R.drawable.ic_bookmark_check);
                bookmarkIcon.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.grey_600));
            } else {
                bookmarkIcon.setImageResource(R.drawable.ic_bookmark_border_black_24px);
                bookmarkIcon.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.grey_500));
            }
            // After a delete the handler sets bookExists to false before rebinding. That rebind
            // therefore skips reloading the info page, comments and similar books, which stay as
            // they were.
            if (bookExists) {
                if (book.info != null) {
                    loadInfoHtml(book.info);
                }
                getComments();
                loadSimilarBooks();
            }

            // The basket button is hidden only for a removed book with ebooks enabled. With ebooks
            // disabled it stays visible even for a removed book, and its handler then does nothing
            // because only PHYSICAL_ONLY adds.
            if (bookState == REMOVED_BOOK && sessionManager.getEbookEnabled()) {
                addToBasketButton.setVisibility(View.GONE);
            } else {
                addToBasketButton.setVisibility(View.VISIBLE);
            }


            // A digital price of exactly "0" shows the free label. Other values are formatted by
            // func.formatPrice, turned into Persian digits and followed by the rials label.
            if (book.digitalprice.equals("0")) {
                digitalPriceText.setText(R.string.free);
            } else if (!book.digitalprice.isEmpty() || !book.digitalprice.equals("-")) {
                digitalPriceText.setText(func.FarsiNum(func.formatPrice(book.digitalprice)) + " " + getString(R.string.rials));
            }

            if (book.price.equals("0")) {
                physicalPriceText.setText(R.string.free);
            } else if (!book.price.isEmpty() || !book.price.equals("-")) {
                physicalPriceText.setText(func.FarsiNum(func.formatPrice(book.price)) + " " + getString(R.string.rials));
            }

            // The old price (digitalprice0 here, price0 below) appears with a strike-through only
            // when it holds a real non-zero amount. "-", an empty string and "0" all hide it.
            if (!book.digitalprice0.equals("-") && !book.digitalprice0.isEmpty() && !book.digitalprice0.equals("0")) {
                digitalPrice0Text.setVisibility(View.VISIBLE);
                digitalPrice0Text.setText(func.FarsiNum(func.formatPrice(book.digitalprice0)) + " " + getString(R.string.rials));
                digitalPrice0Text.setPaintFlags(digitalPrice0Text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                digitalPrice0Text.setVisibility(View.GONE);
            }

            if (!book.price0.equals("-") && !book.price0.isEmpty() && !book.price0.equals("0")) {
                physicalPrice0Text.setVisibility(View.VISIBLE);
                physicalPrice0Text.setText(func.FarsiNum(func.formatPrice(book.price0)) + " " + getString(R.string.rials));
                physicalPrice0Text.setPaintFlags(digitalPrice0Text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                physicalPrice0Text.setVisibility(View.GONE);
            }

            // d is the book's download record, which exists once a download was started or queued,
            // and p is its MyBooks row, which exists once the book was bought. Either may be null,
            // and the branch chain below reads both.
            DownloadTable d = new Select().from(DownloadTable.class).where("Bookid = ?", bookId).executeSingle();
            MyBooks p = new Select().from(MyBooks.class).where("Bookid = ?", bookId).executeSingle();

            String digitalid;
            // digitalid is "" when no Book row is bound, as after a delete. That makes the
            // downloaded branch impossible because its first test rejects "".
            if (bookExists) {
                digitalid = book.digitalBookid;
            } else {
                digitalid = "";
            }

            try {
                // The expected PDF path is <storage>/<digitalid>/<digitalid>.pdf; digitalid 77
                // gives <storage>/77/77.pdf. This is the folder the delete handler empties.
                File pdf = new File(sessionManager.getStoragePath() + "/" + digitalid + "/" + digitalid + ".pdf");
                // The chain is ordered and the first match wins. An owned book with its PDF on
                // disk takes this branch whatever its stock, so its digital button always reads
                // read_book.
                if (!digitalid.equals("") && !digitalid.equals("-") && pdf.exists() && p != null) {
                    //Book is downloaded
                    isProcessing = false;
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setVisibility(View.GONE);
                    }
                    IsBookDownloaded = true;
                    digitalActionButton.setText(R.string.read_book);
                    // For a downloaded book that is digital-only or removed, the printed side is
                    // replaced by the unavailable icon. Its price text becomes one of two fixed
                    // labels, chosen by whether the printed price is "0".
                    if (bookState == DIGITAL_ONLY || bookState == REMOVED_BOOK) {
                        physicalActionButton.setVisibility(View.GONE);
                        physicalUnavailableIcon.setVisibility(View.VISIBLE);
                        physicalPrice0Text.setVisibility(View.GONE);
                        if (book.price.equals("0")) {
                            physicalPriceText.setText("چاپ نشده است");
                        } else {
                            physicalPriceText.setText("در انبار موجود نیست");
                        }
                    }
                } else if (d != null && p != null && (bookState == DIGITAL_ONLY || bookState == BOTH_AVAILABLE)) {
                    //Bought and has a download record, but the file is not on disk
                    hasBookButNotDownloaded = true;
                    IsBookDownloaded = false;
                    if (bookState == DIGITAL_ONLY) {
                        physicalActionButton.setVisibility(View.GONE);
                        physicalUnavailableIcon.setVisibility(View.VISIBLE);
                        physicalPrice0Text.setVisibility(View.GONE);
                        if (book.price.equals("0")) {
                            physicalPriceText.setText("چاپ نشده است");
                        } else {
                            physicalPriceText.setText("در انبار موجود نیست");
                        }
                    }

                    // Pending shows the queue label and downloading the downloading label, and both
                    // keep the button busy. Any other status leaves it ready with get_book.
                    if (d.DownloadStatus != AppConfig.DOWNLOAD_STATUS_PAUSED && d.DownloadStatus != AppConfig.DOWNLOAD_STATUS_FAILED) {
                        // The test also needs the book to be DIGITAL_ONLY or BOTH_AVAILABLE. A
                        // removed book that is owned but not on disk therefore falls through to
                        // the REMOVED_BOOK branch further down.
                        if (d.DownloadStatus == AppConfig.DOWNLOAD_STATUS_PENDING) {
                            isProcessing = true;
                            digitalActionButton.setText(R.string.in_download_que);
                        } else if (d.DownloadStatus == AppConfig.DOWNLOAD_STATUS_ISDOWNLOADING) {
                            isProcessing = true;
                            digitalActionButton.setText(R.string.downloading);
                        } else {
                            digitalActionButton.setText(R.string.get_book);
                            isProcessing = false;
                            // Only this sub-branch hides the progress bar, for a record whose
                            // status is neither paused, failed, pending nor downloading, such as
                            // the not-downloaded status that the delete handler writes.
                            downloadProgressBar.setVisibility(View.GONE);
                        }
                    } else {
                        digitalActionButton.setText(R.string.get_book);
                        isProcessing = false;
                    }
                } else if (p != null && (bookState == DIGITAL_ONLY || bookState == BOTH_AVAILABLE)) {
                    // If the server's digital id for the book changed, the owned MyBooks row is
                    // updated to match. The PDF path and the download then use the same id that
                    // this screen checks.
                    if (bookExists) {
                        if (!p.digitalBookid.equals(book.digitalBookid)) {
                            p.digitalBookid = book.digitalBookid;
                            p.save();
                        }
                    }
                    // Owned, but never queued for download. The digital button offers get_book;
                    // openBook then sees hasBookButNotDownloaded and asks requestDownloadLink for
                    // a link.
                    hasBookButNotDownloaded = true;
                    IsBookDownloaded = false;
                    digitalActionButton.setText(R.string.get_book);
                    isProcessing = false;
                    if (bookState == DIGITAL_ONLY) {
                        physicalActionButton.setVisibility(View.GONE);
                        physicalUnavailableIcon.setVisibility(View.VISIBLE);
                        physicalPrice0Text.setVisibility(View.GONE);
                        if (book.price.equals("0")) {
                            physicalPriceText.setText("چاپ نشده است");
                        } else {
                            physicalPriceText.setText("در انبار موجود نیست");
                        }
                    }
                } else if (bookState == REMOVED_BOOK) {
                    // A removed book gets here unless it is both owned and on disk. Both editions
                    // are shown unavailable: the digital price shows a fixed label, and the
                    // printed price shows the label chosen by the "0" test.
                    digitalActionButton.setVisibility(View.GONE);
                    digitalUnavailableIcon.setVisibility(View.VISIBLE);
                    digitalPrice0Text.setVisibility(View.GONE);
                    digitalPriceText.setText("نا موجود");
                    physicalActionButton.setVisibility(View.GONE);
                    physicalUnavailableIcon.setVisibility(View.VISIBLE);
                    physicalPrice0Text.setVisibility(View.GONE);
                    if (book.price.equals("0")) {
                        physicalPriceText.setText("چاپ نشده است");
                    } else {
                        physicalPriceText.setText("در انبار موجود نیست");
                    }
                } else if (bookState == PHYSICAL_ONLY) {
                    // Reached only when the book is not owned, since the owned branches need a
                    // digital edition. The digital button is hidden and its price shows the fixed
                    // unavailable label.
                    digitalActionButton.setVisibility(View.GONE);
                    digitalUnavailableIcon.setVisibility(View.VISIBLE);
                    digitalPrice0Text.setVisibility(View.GONE);
                    digitalPriceText.setText("نا موجود");
                } else if (bookState == DIGITAL_ONLY) {
                    // A digital-only book that is not owned keeps the layout's text on its digital
                    // button. Only the printed side is marked unavailable.
                    physicalActionButton.setVisibility(View.GONE);
                    physicalUnavailableIcon.setVisibility(View.VISIBLE);
                    physicalPrice0Text.setVisibility(View.GONE);
                    if (book.price.equals("0")) {
                        physicalPriceText.setText("چاپ نشده است");
                    } else {
                        physicalPriceText.setText("در انبار موجود نیست");
                    }
                }
                // This runs after the chain, and only when neither a download record nor a MyBooks
                // row exists. It gives a free, untaken digital edition a fixed take-the-book label
                // instead of the layout's buy text.
                if (d == null && p == null) { // Free digital book that has not been taken yet
                    if ((bookState == DIGITAL_ONLY || bookState == BOTH_AVAILABLE) && book.digitalprice.equals("0")) {
                        digitalActionButton.setText("دریافت کتاب");
                    }
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            // Load Book Cover
            Picasso.get()
                    .load(book.coverUrl)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .placeholder(R.drawable.default_cover_new)
                    .into(coverImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            // coverLoaded is set by either the cache-only load or the network
                            // fallback below. It is true once a cover has been drawn.
                            coverLoaded = true;
                        }

                        @Override
                        public void onError(Exception e) {
                            // The first request reads only Picasso's caches because of
                            // NetworkPolicy.OFFLINE. On a miss this second request may use the
                            // network. Its own failure is ignored, so the placeholder stays.
                            Picasso.get()
                                    .load(book.coverUrl)
                                    .placeholder(R.drawable.default_cover_new)
                                    .into(coverImage, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            coverLoaded = true;
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                        }
                                    });
                        }
                    });
            // The digital button acts only for states that have a digital edition. It needs both
            // the session login flag and a user row; otherwise LoginFragment is pushed. The same
            // listener is put on the cover image.
            View.OnClickListener digitalBtnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bookState == BOTH_AVAILABLE || bookState == DIGITAL_ONLY) {
                        if (sessionManager.isLoggedIn() && user != null) {
                            openBook();
                        } else {
                            ((MainActivity) contextRef.get()).pushFragment(new LoginFragment());
                        }
                    }
                }
            };
            // Attached only when ebooks are enabled. The listener is re-created on each bind, so
            // it reads the current bookState and user through the fragment's fields.
            if (sessionManager.getEbookEnabled()) {
                digitalActionButton.setOnClickListener(digitalBtnClickListener);
                coverImage.setOnClickListener(digitalBtnClickListener);
            }
            physicalActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bookState == BOTH_AVAILABLE || bookState == PHYSICAL_ONLY) {
                        // The printed-edition button adds type 0, the printed copy, to the cart,
                        // and only for states that have stock.
                        addToCart(0);
                    }
                }
            });

            // A sample is offered only when samplepdf is neither "-" nor empty. Its URL has "|"
            // turned into "/" before download, as the server's other URLs do.
            if (!book.samplepdf.equals("-") && !book.samplepdf.isEmpty()) {
                demoButtonText.setVisibility(View.VISIBLE);
                demoButtonText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This path is the same destination that downloadSamplePdf writes. Once a
                        // sample has been fetched, later taps open the local file directly.
                        File pdf = new File(sessionManager.getStoragePath() +
                                "/Download/" + book.Bookid + ".pdf");
                        if (pdf.exists()) {
                            // English samples open in ENPdfReaderActivity and others in
                            // PdfReaderActivity, both by file URI. NO_HISTORY keeps the reader out of
                            // the back stack.
                            if (book.lang.equals("en")) {
                                startActivity(new Intent(contextRef.get(), ENPdfReaderActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                        .setDataAndType(Uri.fromFile(pdf), "application/pdf"));
                            } else {
                                startActivity(new Intent(contextRef.get(), PdfReaderActivity.class)
                                        .setDataAndType(Uri.fromFile(pdf), "application/pdf")
                                        .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                            }
                        } else {
                            downloadSamplePdf(book.samplepdf.replace("|", "/"));
                        }
                    }
                });
            } else {
                demoButtonText.setVisibility(View.INVISIBLE);
            }

            // The bind builds a new indeterminate "please wait" dialog each time and drops the
            // reference to the previous one.
            progressDialog = new MaterialDialog.Builder(this.contextRef.get())
                    .content("لطفا کمی صبر کنید")
                    .contentGravity(GravityEnum.CENTER)
                    .progress(true, 100)
                    .progressIndeterminateStyle(true)
                    .build();

            // The delete button is shown only while the PDF is on disk and owned, which is what
            // IsBookDownloaded records.
            if (IsBookDownloaded) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaterialDialog dialog = new MaterialDialog.Builder(contextRef.get())
                            .content(R.string.delete_book_q)
                            .contentGravity(GravityEnum.CENTER)
                            .negativeText(R.string.no)
                            .positiveText(R.string.yes)
                            .theme(Theme.LIGHT)
                            .positiveColor(ContextCompat.getColor(contextRef.get(), R.color.colorPrimaryDark))
                            .negativeColor(ContextCompat.getColor(contextRef.get(), R.color.black_85))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Files directly inside the book folder are deleted before the
                                    // folder itself, because File.delete removes only empty
                                    // directories.
                                    File fileToDelete = new File(sessionManager.getStoragePath() + "/" + book.digitalBookid);
                                    if (fileToDelete.isDirectory()) {
                                        for (String child : fileToDelete.list()) {
                                            new File(fileToDelete, child).delete();
                                        }
                                        fileToDelete.delete();
                                    }
                                    // The owned row's reading progress is reset to 0 so a later
                                    // download starts the book from the beginning.
                                    MyBooks mb = new Select().from(MyBooks.class).where("Bookid = ?", book.Bookid).executeSingle();
                                    mb.readingProgress = 0;
                                    mb.save();
                                    // toggleDownload starts again from the not-downloaded status.
                                    new Update(DownloadTable.class).set("DownloadStatus = ?", AppConfig.DOWNLOAD_STATUS_NOT_DOWNLOADED).where("Bookid = ?", bookId).execute();
                                    // This is the per-book database file named by digitalBookid.
                                    // openBook checks the same name under databasesPath to choose
                                    // between ReadBookActivity and CurlRtlActivity.
                                    File file = new File("/data/data/" + contextRef.get().getPackageName() + "/databases",
                                            book.digitalBookid);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    // With bookExists false, digitalid becomes "" and the
                                    // downloaded branch cannot match. For an owned digital book,
                                    // the row now marked not-downloaded leads to the second
                                    // branch, which shows get_book and hides the progress bar.
                                    bookExists = false;
                                    bindBookDetails();
                                }
                            }).positiveColor(ContextCompat.getColor(contextRef.get(), R.color.colorPrimaryDark))
                            .widgetColor(ContextCompat.getColor(contextRef.get(), R.color.colorPrimaryDark))
                            .build();
                    dialog.show();
                }
            });

            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips both the in-memory flag and the stored Book row, then saves
                    // the row at once, so the bookmark survives a rebind or a restart.
                    if (favoriteState == 1) {
                        favoriteState = 0;
                        book.isFavorite = 0;
                        book.save();
                        bookmarkIcon.setImageResource(R.drawable.ic_bookmark_border_black_24px);
                        bookmarkIcon.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.grey_500));
                    } else {
                        favoriteState = 1;
                        book.isFavorite = 1;
                        book.save();
                        bookmarkIcon.setImageResource(R.drawable.ic_bookmark_check);
                        bookmarkIcon.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.grey_600));

                    }


                }
            });
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sharing starts by loading the cover into coverTarget. Its callbacks share
                    // either the bitmap or, after a failure and the user's choice, no image.
                    Picasso.get().load(book.coverUrl).into(coverTarget);
                }
            });

            addToBasketButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With ebooks disabled only a physical-only book is added. With ebooks
                    // enabled, a book with both editions opens a chooser, the single-edition
                    // states add their own type, and a removed book does nothing.
                    if (!sessionManager.getEbookEnabled()) {
                        if(bookState == PHYSICAL_ONLY)
                            addToCart(0);
                    } else {
                        if(bookState == BOTH_AVAILABLE){
                            // The chooser's two custom-view rows each add one edition, 1 for
                            // digital and 0 for printed, and then close the dialog.
                            MaterialDialog ebookDialog = new MaterialDialog.Builder(contextRef.get())
                                    .title(R.string.choose_book_type)
                                    .titleGravity(GravityEnum.CENTER)
                                    .customView(R.layout.ebook_or_physical_dialog, false)
                                    .theme(Theme.LIGHT)
                                    .build();

                            ebookDialog.getCustomView().findViewById(R.id.ebook_layout_dialog).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    addToCart(1);
                                    if (ebookDialog != null) {
                                        ebookDialog.dismiss();
                                    }

                                }
                            });

                            ebookDialog.getCustomView().findViewById(R.id.physical_layout_dialog).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    addToCart(0);
                                    if (ebookDialog != null) {
                                        ebookDialog.dismiss();
                                    }

                                }
                            });
                            if (ebookDialog != null) {
                                ebookDialog.show();
                            }

                        }else if(bookState == PHYSICAL_ONLY)
                            addToCart(0);
                        else if(bookState == DIGITAL_ONLY)
                            addToCart(1);
                    }
                }
            });


            giveCommentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user != null) {
                        // Writing a comment needs a user row; otherwise LoginFragment is pushed.
                        // The dialog fills the window with a transparent background, and
                        // adjust-resize lets the keyboard shrink it instead of covering the text
                        // field.
                        commentDialog = new Dialog(contextRef.get(), R.style.FullHeightDialog);
                        commentDialog.setContentView(R.layout.new_comment_dialog);
                        WindowManager.LayoutParams lp = commentDialog.getWindow().getAttributes();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.gravity = Gravity.CENTER;
                        commentDialog.getWindow().setAttributes(lp);
                        commentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        commentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


                        final TextView commentName = commentDialog.findViewById(R.id.comment_name);
                        commentSubmitButton = commentDialog.findViewById(R.id.submit_comment);
                        ImageView commentAvatar = commentDialog.findViewById(R.id.comment_avatar);
                        final EditText commentText = commentDialog.findViewById(R.id.comment_text);
                        // In indeterminate mode, the value 1 that submitComment sets shows a
                        // spinning state. 100 and -1 then switch the button to its done and error
                        // states.
                        commentSubmitButton.setIndeterminateProgressMode(true);

                        if (user != null) {
                            commentName.setText(user.firstname + " " + user.lastname);
                            // The avatar is fetched from URL_AVATAR followed by the user's memId
                            // and cropped to a circle. The placeholder shows until it arrives.
                            Picasso.get()
                                    .load(AppConfig.URL_AVATAR + user.memId)
                                    .transform(new PicassoCircleTransformation())
                                    .placeholder(R.drawable.avatar_place_holder)
                                    .into(commentAvatar);
                        }

                        commentSubmitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (user != null) {
                                    submitComment(commentText.getText().toString());
                                }
                            }
                        });

                        commentDialog.show();
                    } else {
                        ((MainActivity) contextRef.get()).pushFragment(new LoginFragment());
                    }
                }
            });


            starRateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // autoDismiss(false) leaves closing the dialog to the positive handler.
                    // Without a user row, that handler pushes LoginFragment instead of sending the
                    // rate.
                    new MaterialDialog.Builder(contextRef.get())
                            .customView(R.layout.rating_dialog, false)
                            .title(R.string.your_rate)
                            .titleGravity(GravityEnum.CENTER)
                            .positiveText(R.string.submit)
                            .positiveColor(ContextCompat.getColor(contextRef.get(), R.color.colorPrimaryDarker))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    MaterialRatingBar ratingBar = (MaterialRatingBar) dialog.getCustomView().findViewById(R.id.rating_bar_dialog);
                                    if (user != null) {
                                        // The float read from the dialog's bar goes to
                                        // submitStarRate, which sends it as text and later
                                        // rebroadcasts it for the shown average.
                                        submitStarRate(ratingBar.getRating());
                                    } else {
                                        ((MainActivity) contextRef.get()).pushFragment(new LoginFragment());
                                    }

                                    // The dialog is closed 100 ms after the tap rather than at
                                    // once, through a new Handler on the current thread.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                        }
                                    }, 100);


                                }
                            })
                            .autoDismiss(false)
                            .theme(Theme.LIGHT)
                            .show();

                }
            });

            // The buybook argument is taken once the book is bound, as the purchase request reads
            // the book; only a digital edition not owned yet is bought.
            if (should_buy_book) {
                // The flag is cleared before acting, so a later bind on resume or retry does not
                // start the purchase a second time.
                should_buy_book = false;
                // A purchase starts only for a book with a digital edition that is neither on disk
                // nor owned. Otherwise the argument is consumed with no request.
                if (!IsBookDownloaded && !hasBookButNotDownloaded && (bookState == DIGITAL_ONLY || bookState == BOTH_AVAILABLE)) {
                    buyBook();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleText.setVisibility(View.VISIBLE);
        authorText.setVisibility(View.VISIBLE);
        titleText.setText(func.FarsiNum(book.title));
        authorText.setText(func.FarsiNum(book.author));
    }

    /**
     * Starts, queues or cancels this book's download, depending on whether another download is
     * running (getDownloading) and on the book's DownloadTable row. requestDownloadLink calls it
     * once a link is stored. Every acting branch sets isProcessing, which stays set until a
     * service broadcast clears it. A row that is pending while nothing downloads, or one that is
     * downloading while getDownloading is false, matches no branch; only the dialog is closed.
     */
    public final void toggleDownload() {
        try {

            DownloadTable d = new Select()
                    .from(DownloadTable.class)
                    .where("Bookid = ?", book.Bookid)
                    .executeSingle();

            // No download is running and no record exists: the service is told to start, and a new
            // row marked not-downloaded is saved. If another book is downloading, the next branch
            // instead saves a pending row.
            if (!sessionManager.getDownloading() && d == null) {
                isProcessing = true;
                downloadService.StartDownload(bookId);
                DownloadTable downloadTable = new DownloadTable();
                downloadTable.Bookid = book.Bookid;
                // A new row starts as not downloaded, the same status the delete handler writes, so
                // a later call lands in the start-or-queue branches below.
                downloadTable.DownloadStatus = AppConfig.DOWNLOAD_STATUS_NOT_DOWNLOADED;
                downloadTable.title = book.title;
                downloadTable.save();
                digitalActionButton.setText(R.string.downloading);
            } else if (sessionManager.getDownloading() && d == null) {
                isProcessing = true;
                DownloadTable downloadTable = new DownloadTable();
                downloadTable.Bookid = book.Bookid;
                // The pending status is the queued state; bindBookDetails shows it again as
                // in_download_que on the next bind.
                downloadTable.DownloadStatus = AppConfig.DOWNLOAD_STATUS_PENDING;
                downloadTable.title = book.title;
                downloadTable.save();
                digitalActionButton.setText(R.string.in_download_que);
            } else if (!sessionManager.getDownloading() && (d.DownloadStatus == AppConfig.DOWNLOAD_STATUS_FAILED || d.DownloadStatus == AppConfig.DOWNLOAD_STATUS_NOT_DOWNLOADED || d.DownloadStatus == AppConfig.DOWNLOAD_STATUS_PAUSED)) {
                // Nothing is running and the record is failed, never started or paused, so the
                // download starts again through the service without writing a new row.
                isProcessing = true;
                downloadService.StartDownload(bookId);
                digitalActionButton.setText(R.string.downloading);
            } else if (sessionManager.getDownloading() && (d.DownloadStatus == AppConfig.DOWNLOAD_STATUS_FAILED || d.DownloadStatus == AppConfig.DOWNLOAD_STATUS_NOT_DOWNLOADED || d.DownloadStatus == AppConfig.DOWNLOAD_STATUS_PAUSED)) {
                //Queue
                isProcessing = true;
                // Another download is running, so an existing failed, not-downloaded or paused row
                // is re-marked pending. bindBookDetails then shows the queue label on the next
                // bind.
                new Update(DownloadTable.class)
                        .set("DownloadStatus = ?", AppConfig.DOWNLOAD_STATUS_PENDING)
                        .where("Bookid = ?", book.Bookid)
                        .execute();
                digitalActionButton.setText(R.string.in_download_que);
            } else if (sessionManager.getDownloading() && d.DownloadStatus == AppConfig.DOWNLOAD_STATUS_ISDOWNLOADING) {
                //Cancel download
                isProcessing = true;
                // A second press while this book is downloading asks the service to cancel it. No
                // label is changed here.
                downloadService.cancelDownload(d.Bookid);
            }

            // This closes the dialog that requestDownloadLink showed before calling in.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Fetches the book with status getbooks and upserts it into the Book table. It binds only if
     * the screen is still resumed. Any failure falls back to an already stored row, or shows the
     * retry layout when there is none.
     */
    public final void getBook() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_API,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String fixed = func.fixEncoding(response);
                        Log.e("BookDetail", "getSingleBook Response: " + fixed);
                        try {
                            JSONObject json = new JSONObject(fixed);
                            // A "Result" of "-" means the server returned no book. A stored row is
                            // bound if one exists; otherwise the retry layout appears.
                            if (json.optString("Result").equals("-")) {
                                if (bookExists && resumed) {
                                    bindBookDetails();
                                } else {
                                    showRetry(true);
                                }
                            } else {
                                // The book sits under Result.books, keyed by the string "0". A
                                // missing level throws and is handled by the catch below.
                                JSONObject bookJson = json.getJSONObject("Result").getJSONObject("books").getJSONObject("0");
                                Book existing = new Select().from(Book.class)
                                        .where("Bookid = ?", bookJson.getString("bookid")).executeSingle();
                                if (existing != null) {
                                    existing.title = bookJson.optString("bookname");
                                    existing.price = bookJson.optString("price", "-");
                                    existing.digitalBookid = bookJson.optString("digitalbookid");
                                    // "|" in the server's URLs stands for "/". The cover URL also
                                    // gets the size query "&w=220&croph=309" appended before it is
                                    // stored.
                                    existing.coverUrl = bookJson.optString("cover").replace("|", "/") + "&w=220&croph=309";
                                    existing.author = bookJson.optString("author");
                                    existing.digitalprice = bookJson.optString("digitalprice", "-");
                                    existing.info = bookJson.optString("info").replace("|", "/");
                                    existing.anbar = bookJson.optInt("anbar");
                                    existing.samplepdf = bookJson.optString("pdfsample");
                                    existing.lastResfreshTime = 5;
                                    existing.rate = bookJson.optString("rate");
                                    existing.lang = bookJson.optString("lang");
                                    existing.price0 = bookJson.optString("price0", "-");
                                    existing.digitalprice0 = bookJson.optString("digitalprice0", "-");
                                    existing.save();
                                    // The row is read back after saving, so book holds exactly
                                    // what was stored. The same happens for a newly inserted row
                                    // below.
                                    book = new Select().from(Book.class)
                                            .where("Bookid = ?", bookJson.getString("bookid")).executeSingle();
                                } else {
                                    Book newBook = new Book();
                                    newBook.title = bookJson.optString("bookname", "");
                                    newBook.price = bookJson.optString("price", "-");
                                    newBook.Bookid = bookJson.optString("bookid", "");
                                    newBook.digitalBookid = bookJson.optString("digitalbookid", "");
                                    newBook.coverUrl = bookJson.optString("cover", "").replace("|", "/") + "&w=220&croph=309";
                                    newBook.author = bookJson.optString("author", "");
                                    newBook.digitalprice = bookJson.optString("digitalprice");
                                    newBook.info = bookJson.optString("info", "").replace("|", "/");
                                    newBook.anbar = bookJson.optInt("anbar", 0);
                                    newBook.isFavorite = 0;
                                    newBook.samplepdf = bookJson.optString("pdfsample", "");
                                    newBook.lastResfreshTime = 5;
                                    newBook.rate = bookJson.optString("rate", "");
                                    newBook.digitalprice0 = bookJson.optString("digitalprice0", "-");
                                    newBook.price0 = bookJson.optString("price0", "-");
                                    newBook.lang = bookJson.optString("lang", "");
                                    newBook.save();
                                    book = new Select().from(Book.class)
                                            .where("Bookid = ?", bookJson.optString("bookid", "")).executeSingle();
                                }
                                if (book != null) {
                                    bookExists = true;
                                }
                                // Only a resumed screen is bound. A response arriving after
                                // onPause still saves the row, and the next onResume binds it from
                                // the table.
                                if (resumed && bookExists) {
                                    bindBookDetails();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (bookExists && resumed) {
                                bindBookDetails();
                            } else {
                                showRetry(true);
                            }
                        }
                        // For a resumed screen, any answer removes the loading overlay. The retry
                        // layout may already be showing from the branches above.
                        if (resumed) {
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the stored row is used if there is one. Otherwise showRetry
                // hides the overlay and offers a retry.
                if (bookExists && resumed) {
                    loadingLayout.setVisibility(View.GONE);
                    bindBookDetails();
                } else {
                    showRetry(true);
                }
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("status", "getbooks");
                // The request body has the action name and the book id; no token is sent for this
                // call.
                params.put("bookid", bookId);
                return params;
            }
        };
        // The timeout is 15 seconds, and with a retry count below one Volley makes no retry after
        // a timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, -1, 0.0F));
        AppController.getInstance().addToRequestQueue(stringRequest, "req_getsinglebook");
    }

    /**
     * Shows the stored comments for this book at once, then fetches the current list with the
     * user's token and upserts it into CommentsTable. Without a user row, no request is made and a
     * log-in prompt is shown instead.
     */
    public void getComments() {
        if (user == null) {
            user = new Select().from(User_Table.class).executeSingle();
        }
        if (user == null) {
            showNoComments(true);
            return;
        }
        // The stored comments are drawn before the request goes out, so earlier comments appear
        // while the network call runs.
        if (resumed) {
            showComments();
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_API + "comment/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String fixed = func.fixEncoding(response);
                        Log.e("BookDetail", "get comments response : " + fixed);
                        try {
                            JSONObject result = new JSONObject(fixed).getJSONObject("result");
                            JSONObject report = result.getJSONObject("report");
                            String summary = report.optString("summary");
                            report.optString("userstarrate");
                            if (summary.equals("ok")) {
                                if (!result.optString("comments").equals("-")) {
                                    JSONObject comments = result.getJSONObject("comments");
                                    if (comments.length() > 0) {
                                        for (int i = 0; i < comments.length(); i++) {
                                            // Comments come as a JSON object keyed "0", "1" and so
                                            // on, up to length minus one. A missing key throws
                                            // JSONException, which shows the no-comments message.
                                            JSONObject commentJson = comments.getJSONObject("" + i);
                                            // Rows are matched by commentid, so a comment returned
                                            // again updates its votes, text and active flag
                                            // instead of being inserted twice.
                                            CommentsTable existing = new Select().from(CommentsTable.class)
                                                    .where("commentid = ?", commentJson.optString("commentid")).executeSingle();
                                            if (existing != null) {
                                                existing.totalupvote = commentJson.optInt("totalupvote");
                                                existing.totaldownvote = commentJson.optInt("totaldownvote");
                                                existing.userrate = commentJson.optInt("userrate");
                                                existing.active = commentJson.optInt("active");
                                                existing.adddate = commentJson.optString("adddate");
                                                existing.addtime = commentJson.optString("addtime");
                                                existing.memid = commentJson.optString("memid");
                                                existing.text = commentJson.optString("text");
                                                existing.fullname = commentJson.optString("fullname");
                                                existing.commentid = commentJson.optString("commentid");
                                                existing.bookid = bookId;
                                                existing.save();
                                            } else {
                                                CommentsTable comment = new CommentsTable();
                                                comment.totalupvote = commentJson.optInt("totalupvote");
                                                comment.totaldownvote = commentJson.optInt("totaldownvote");
                                                comment.userrate = commentJson.optInt("userrate");
                                                comment.active = commentJson.optInt("active");
                                                comment.adddate = commentJson.optString("adddate");
                                                comment.addtime = commentJson.optString("addtime");
                                                comment.memid = commentJson.optString("memid");
                                                comment.text = commentJson.optString("text");
                                                comment.fullname = commentJson.optString("fullname");
                                                comment.commentid = commentJson.optString("commentid");
                                                comment.bookid = bookId;
                                                comment.save();
                                            }
                                        }
                                        // After all rows are stored, the preview is redrawn from
                                        // the table, still limited to three rows.
                                        if (contextRef != null && resumed) {
                                            showComments();
                                        }
                                    } else {
                                        showNoComments(false);
                                    }
                                } else {
                                    showNoComments(false);
                                }
                            } else {
                                showNoComments(false);
                            }
                        } catch (JSONException e) {
                            showNoComments(false);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error shows the retry layout. Its handler calls getComments again
                // while commentsLoaded is false or the comments layout is hidden.
                showRetry(true);
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("status", "getcomments");
                if (user != null) {
                    params.put("token", user.token);
                }
                params.put("bookid", bookId);
                // A copy without the token is what gets logged; the request itself still carries
                // the token.
                Map<String, String> logged = new HashMap<>(params);
                logged.remove("token");
                Log.e("BookDetail", "get comments params : " + logged.toString());
                return params;
            }
        };
        // Caching is off, so every call asks the server instead of reusing an earlier answer.
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, -1, 0.0F));
        AppController.getInstance().addToRequestQueue(stringRequest, "req_get_comments");
    }

    // Shows up to three stored comments of this book
    public final void showComments() {
        // The query has no ordering, so which three rows appear is left to the database.
        List<CommentsTable> comments = new Select().from(CommentsTable.class).where("bookid = ?", bookId).limit(3).execute();
        Log.e("BookDetail", "comments count = " + comments.size());
        if (comments.size() > 0 && resumed) {
            // commentsLoaded is set only when there is something to show and the screen is
            // resumed; showNoComments sets it in the empty case.
            commentsLoaded = true;
            checkAllLoaded();
            commentsLayout.setVisibility(View.VISIBLE);
            viewAllCommentsText.setVisibility(View.VISIBLE);
            // The container is cleared before redrawing, so the draw from stored rows followed by
            // the draw after the refresh does not duplicate entries.
            commentsContainer.removeAllViews();
            for (CommentsTable comment : comments) {
                View view = LayoutInflater.from(contextRef.get()).inflate(R.layout.comment_preview_item, null);
                if (view != null) {
                    ((TextView) view.findViewById(R.id.comment_preview)).setText(comment.text);
                    ((AutofitTextView) view.findViewById(R.id.name_preview)).setText(comment.fullname);
                    // A comment whose active value is 0 shows the awaiting_confirmation label
                    // instead of its age.
                    if (comment.active == 0) {
                        ((TextView) view.findViewById(R.id.date_preview)).setText(R.string.awaiting_confirmation);
                    } else {
                        // adddate is month/day/year and addtime is hours:minutes:seconds, joined
                        // by a space. If parsing fails, the date view keeps its layout text and
                        // the error is only printed.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        try {
                            String dateDifference = func.getDateDifferenceForDisplay(
                                    simpleDateFormat.parse(comment.adddate + " " + comment.addtime));
                            ((TextView) view.findViewById(R.id.date_preview)).setText(func.FarsiNum(dateDifference));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // Each preview is preceded by a 1sdp grey divider, so the first entry also has
                    // a line above it.
                    ImageView divider = new ImageView(contextRef.get());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) getResources().getDimension(R.dimen._1sdp));
                    divider.setBackgroundColor(ContextCompat.getColor(contextRef.get(), R.color.grey_300));
                    divider.setLayoutParams(params);
                    commentsContainer.addView(divider);
                    commentsContainer.addView(view);
                }
            }
            // A tap on the previews or on the view-all link opens CommentsFragment with a
            // lowercase "bookid" argument.
            View.OnClickListener openCommentsListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("bookid", bookId);
                    Fragment fragment = new CommentsFragment();
                    fragment.setArguments(bundle);
                    ((MainActivity) contextRef.get()).pushFragment(fragment);
                }
            };
            commentsContainer.setOnClickListener(openCommentsListener);
            viewAllCommentsText.setOnClickListener(openCommentsListener);
        }
    }

    /**
     * Shows a single message in place of the comments and counts the comments part as loaded.
     * needLogin is true only from getComments when there is no user row; that message then opens
     * LoginFragment on tap.
     */
    public final void showNoComments(boolean needLogin) {
        if (resumed) {
            Log.e("BookDetail", "NO COMMENTS");
            commentsLayout.setVisibility(View.VISIBLE);
            commentsLoaded = true;
            checkAllLoaded();
            commentsContainer.removeAllViews();
            TextView messageText = new TextView(contextRef.get());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            messageText.setLayoutParams(params);
            messageText.setTextColor(ContextCompat.getColor(contextRef.get(), R.color.grey_500));
            if (needLogin) {
                messageText.setText("برای مشاهده نظرات وارد شوید");
                messageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) contextRef.get()).pushFragment(new LoginFragment());
                    }
                });
            } else {
                messageText.setText("هنوز نظری ثبت نشده است");
            }
            // Padding uses the _6sdp dimension, converted to whole pixels by the cast.
            int padding = (int) getResources().getDimension(R.dimen._6sdp);
            messageText.setPadding(padding, padding, padding, padding);
            messageText.setLayoutParams(params);
            commentsContainer.addView(messageText);
            // There is nothing more to open, so the view-all link is hidden until showComments.
            viewAllCommentsText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the book's info page in the WebView. A copy held in Volley's cache is shown first, and
     * then the page is fetched from infoUrl and shown again. Both paths enable JavaScript and
     * expose WebViewJavaScriptInterface as "app", so the page's script can open a publisher or a
     * search.
     */
    public final void loadInfoHtml(String infoUrl) {
        // The lookup uses the URL as the cache key. A hit with data is shown straight away, before
        // the network request below is made.
        Cache.Entry entry = AppController.getInstance().getRequestQueue().getCache().get(infoUrl);
        if (entry != null && entry.data != null) {
            // Cached bytes are turned into text with the platform's default charset and skip
            // func.fixEncoding; the network path applies it.
            final String cachedHtml = new String(entry.data);
            if (!cachedHtml.isEmpty() && resumed) {
                infoWebView.getSettings().setJavaScriptEnabled(true);
                infoWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                infoWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                infoWebView.getSettings().setBlockNetworkImage(true);
                infoWebView.getSettings().setLoadsImagesAutomatically(true);
                infoWebView.getSettings().setNeedInitialFocus(false);
                infoWebView.getSettings().setSaveFormData(false);
                infoWebView.addJavascriptInterface(new WebViewJavaScriptInterface(), "app");
                infoWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // In the stored HTML "|" stands for the double quote, so every "|" is
                        // turned back into '"' before loading. The base URL is empty.
                        infoWebView.loadDataWithBaseURL("", cachedHtml.replace('|', '"'), "text/html", "UTF-8", "");
                    }
                });
                infoLoaded = true;
                infoLayout.setVisibility(View.VISIBLE);
                checkAllLoaded();
            }
        }
        // The page is always requested again, even after a cache hit, so a newer copy replaces the
        // cached one when it arrives.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, infoUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                final String fixed = func.fixEncoding(response);
                if (resumed) {
                    infoWebView.getSettings().setJavaScriptEnabled(true);
                    infoWebView.addJavascriptInterface(new WebViewJavaScriptInterface(), "app");
                    infoWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            infoWebView.loadDataWithBaseURL("", fixed.replace('|', '"'), "text/html", "UTF-8", "");
                        }
                    });
                    infoLoaded = true;
                    infoLayout.setVisibility(View.VISIBLE);
                    checkAllLoaded();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any error shows the retry layout, even when the cached copy is already on
                // screen.
                showRetry(true);
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, -1, 0.0F));
        // The answer is kept in Volley's cache, and the lookup above finds it on a later call
        // under the same URL.
        stringRequest.setShouldCache(true);
        AppController.getInstance().addToRequestQueue(stringRequest, "loadInfoHtml");
    }

    /**
     * Requests books similar to this one and parses any cached answer first, then sends a POST to
     * the same URL. Only a resumed screen parses the fresh answer.
     */
    public final void loadSimilarBooks() {
        // The book id is URL-encoded into the query string, and the full URL also serves as the
        // cache lookup key.
        String url = AppConfig.URL_API + "?status=getsimilar&bookid=" + URLEncoder.encode(bookId);
        Cache.Entry entry = AppController.getInstance().getRequestQueue().getCache().get(url);
        if (entry != null && entry.data != null) {
            parseSimilarBooks(new String(entry.data));
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String fixed = func.fixEncoding(response);
                if (resumed) {
                    parseSimilarBooks(fixed);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure shows the retry layout only on a resumed screen. The retry handler
                // reloads this list while similarLoaded is false or the list is empty.
                if (resumed) {
                    showRetry(true);
                }
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, -1, 0.0F));
        AppController.getInstance().addToRequestQueue(stringRequest, "req_refresh_similar");
    }

    /**
     * Parses a getsimilar answer into similarBooks, upserts each entry into the Book table and
     * then shows the list. Any JSONException is only printed, which leaves similarLoaded as it
     * was.
     */
    public final void parseSimilarBooks(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // "-" marks an empty result at either level. An empty books object is also skipped,
            // and nothing is shown in those cases.
            if (!json.getString("Result").equals("-")) {
                JSONObject result = json.getJSONObject("Result");
                if (!result.getString("books").equals("-")) {
                    JSONObject books = result.getJSONObject("books");
                    if (books != null && books.length() > 0) {
                        similarBooks = new ArrayList<>();
                        similarBooks.clear();
                        for (int i = 0; i < books.length(); i++) {
                            JSONObject bookJson = books.getJSONObject("" + i);
                            // The state uses the same rules as bindBookDetails. For example,
                            // digitalbookid "-" with anbar 0 becomes REMOVED_BOOK.
                            Integer state = 0;
                            String digitalBookid = bookJson.getString("digitalbookid");
                            Integer anbar = bookJson.optInt("anbar", 0);
                            if (digitalBookid.equals("-") && anbar == 0) {
                                state = REMOVED_BOOK;
                            } else if (!digitalBookid.equals("-") && anbar == 0) {
                                state = DIGITAL_ONLY;
                            } else if (digitalBookid.equals("-") && anbar > 0) {
                                state = PHYSICAL_ONLY;
                            } else if (!digitalBookid.equals("-") && anbar > 0) {
                                state = BOTH_AVAILABLE;
                            }
                            // List items get the cover query "&w=220&croph=305", while the stored
                            // Book rows below get "&fillit=220x309".
                            similarBooks.add(new BookListItem(bookJson.optString("bookname"),
                                    bookJson.optString("cover").replace("|", "/") + "&w=220&croph=305",
                                    bookJson.optString("bookid"), bookJson.optString("author"),
                                    bookJson.optString("price"), digitalBookid, bookJson.optString("digitalprice"),
                                    bookJson.optString("info", "").replace("|", "/"), state,
                                    bookJson.optString("rate"), bookJson.optString("price0"),
                                    bookJson.optString("digitalprice0"), bookJson.optString("lang")));
                            // Each similar book is stored or updated in the Book table, so opening
                            // it finds a stored row in onResume and binds without waiting for
                            // getBook.
                            Book existing = new Select().from(Book.class)
                                    .where("Bookid = ?", bookJson.optString("bookid")).executeSingle();
                            if (existing == null) {
                                Book newBook = new Book();
                                newBook.Bookid = bookJson.optString("bookid");
                                newBook.digitalBookid = bookJson.optString("digitalbookid");
                                newBook.title = bookJson.optString("bookname");
                                newBook.author = bookJson.optString("author");
                                newBook.price = bookJson.optString("price");
                                newBook.digitalprice = bookJson.optString("digitalprice");
                                newBook.coverUrl = bookJson.optString("cover").replace("|", "/") + "&fillit=220x309";
                                newBook.info = bookJson.optString("info", "").replace("|", "/");
                                newBook.anbar = bookJson.optInt("anbar", 0);
                                newBook.samplepdf = bookJson.optString("pdfsample");
                                newBook.rate = bookJson.optString("rate");
                                newBook.price0 = bookJson.optString("price0");
                                newBook.digitalprice0 = bookJson.optString("digitalprice0");
                                newBook.isFavorite = 0;
                                newBook.lastResfreshTime = 5;
                                newBook.lang = bookJson.optString("lang");
                                newBook.save();
                            } else {
                                existing.Bookid = bookJson.optString("bookid");
                                existing.digitalBookid = bookJson.optString("digitalbookid");
                                existing.title = bookJson.optString("bookname");
                                existing.author = bookJson.optString("author");
                                existing.price = bookJson.optString("price");
                                existing.digitalprice = bookJson.optString("digitalprice");
                                existing.coverUrl = bookJson.optString("cover").replace("|", "/") + "&fillit=220x309";
                                existing.info = bookJson.optString("info", "").replace("|", "/");
                                existing.anbar = bookJson.optInt("anbar", 0);
                                existing.samplepdf = bookJson.optString("pdfsample");
                                existing.rate = bookJson.optString("rate");
                                existing.price0 = bookJson.optString("price0");
                                existing.digitalprice0 = bookJson.optString("digitalprice0");
                                existing.lastResfreshTime = 5;
                                existing.lang = bookJson.optString("lang");
                                existing.save();
                            }
                        }
                        showSimilarBooks();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Builds the similar books list once, afterwards only refreshes it
    public final void showSimilarBooks() {
        // The section is built only the first time; similarLoaded then blocks a second copy. A
        // later call goes to the else branch, which only re-checks the loaded flags and notifies
        // the adapter.
        if (similarBooks != null && similarBooks.size() > 0 && resumed && !similarLoaded) {
            similarLoaded = true;
            checkAllLoaded();
            // The list is created in code and appended to mainLayout, which is why onDestroyView
            // has to reset similarLoaded for the next view.
            RecyclerView similarRecyclerView = new RecyclerView(contextRef.get());
            similarRecyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayoutManager layoutManager = new LinearLayoutManager(contextRef.get(), LinearLayoutManager.HORIZONTAL, false);
            similarAdapter = new BooksRecyclerAdapter(new WeakReference<>(contextRef.get()), similarBooks);
            similarRecyclerView.setAdapter(similarAdapter);
            similarRecyclerView.setLayoutManager(layoutManager);
            similarRecyclerView.setNestedScrollingEnabled(false);
            similarRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            similarRecyclerView.setBackgroundColor(Color.WHITE);
            // Tapping an item pushes a new BookDetailFragment with the same "Bookid" argument key
            // that onCreate reads.
            ItemClickSupport.addTo(similarRecyclerView)
                    .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                        @Override
                        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                            Bundle bundle = new Bundle();
                            bundle.putString("Bookid", similarBooks.get(position).Bookid);
                            Fragment fragment = new BookDetailFragment();
                            fragment.setArguments(bundle);
                            ((MainActivity) contextRef.get()).pushFragment(fragment);
                        }
                    });
            // The shadow strip is _4sdp high. The same layout params also size the white top
            // spacer added after the header.
            int shadowHeight = getResources().getDimensionPixelSize(R.dimen._4sdp);
            LinearLayout.LayoutParams shadowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, shadowHeight);
            ImageView shadow = new ImageView(contextRef.get());
            shadow.setBackgroundResource(R.drawable.nav_shadow);
            shadow.setRotation(180.0F);
            shadow.setLayoutParams(shadowParams);
            int spaceHeight = getResources().getDimensionPixelSize(R.dimen._16sdp);
            LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, spaceHeight);
            ImageView bottomSpace = new ImageView(contextRef.get());
            bottomSpace.setLayoutParams(spaceParams);
            View header = LayoutInflater.from(contextRef.get()).inflate(R.layout.title_header, null);
            ((TextView) header.findViewById(R.id.title)).setText("کتاب های مشابه");
            header.findViewById(R.id.all_txt).setVisibility(View.GONE);
            header.findViewById(R.id.leftarrow).setVisibility(View.GONE);
            // The views are appended in this order: header, white spacer, list, upside-down
            // shadow, then a _16sdp bottom spacer.
            mainLayout.addView(header);
            ImageView topSpace = new ImageView(contextRef.get());
            topSpace.setLayoutParams(shadowParams);
            topSpace.setBackgroundColor(Color.WHITE);
            mainLayout.addView(topSpace);
            mainLayout.addView(similarRecyclerView);
            mainLayout.addView(shadow);
            mainLayout.addView(bottomSpace);
        } else {
            checkAllLoaded();
            if (similarAdapter != null) {
                similarAdapter.notifyDataSetChanged();
            }
        }
    }

    // Hides the bottom progress once info, comments and similar books are shown
    public final void checkAllLoaded() {
        // The spinner at the bottom of the scroll view is hidden only when info, comments and
        // similar books have all been marked loaded and the screen is resumed.
        if (infoLoaded && commentsLoaded && similarLoaded && resumed) {
            scrollProgress.setVisibility(View.GONE);
        }
    }

    /**
     * With show true the retry layout appears and the scroll spinner is hidden; with false the
     * retry layout is hidden. Both also hide the loading overlay, and nothing happens on a paused
     * screen.
     */
    public final void showRetry(boolean show) {
        if (resumed) {
            loadingLayout.setVisibility(View.GONE);
            if (show) {
                retryLayout.setVisibility(View.VISIBLE);
                scrollProgress.setVisibility(View.GONE);
            } else {
                retryLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counts all cart rows, printed and digital. A printed and a digital row for the same book
     * show as 2; no rows hides the badge.
     */
    public final void updateCartCount() {
        List<CartTable> cartItems = new Select().from(CartTable.class).execute();
        if (cartItems.size() == 0) {
            cartCountText.setVisibility(View.GONE);
        } else {
            cartCountText.setVisibility(View.VISIBLE);
            cartCountText.setText(func.FarsiNum("" + cartItems.size()));
        }
    }

    public final void showAddedToCartToast() {
        Toast.makeText(contextRef.get(), R.string.book_added_to_cart, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the user's star rate with status starrate and the token, showing the progress dialog
     * while it runs. Callers make sure a user row exists, because getParams reads user.token when
     * the body is built.
     */
    public final void submitStarRate(final float rating) {
        if (resumed) {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_API + "comment/",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String fixed = func.fixEncoding(response);
                        if (resumed) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                        try {
                            // Unlike the comments answer, the report object sits at the top level
                            // here. A missing report is not a JSONException, so the catch below
                            // does not handle it.
                            JSONObject report = new JSONObject(fixed).optJSONObject("report");
                            String summary = report.optString("summary");
                            String summaryInfo = report.optString("summaryinfo");
                            String message = report.optString("message");
                            report.optString("newstarrate");
                            if (summary.equals("ok")) {
                                Toast.makeText(contextRef.get(), message, Toast.LENGTH_LONG).show();
                                // A successful message containing a fixed word triggers a
                                // broadcast that this fragment's own receiver picks up. Its star
                                // branch then adds this rate to the shown average without a new
                                // request.
                                if (message.contains("ثبت") && resumed) {
                                    // Let the receiver update the shown rate
                                    Intent intent = new Intent();
                                    intent.setAction(DownloadService.CUSTOM_INTENT);
                                    intent.putExtra("star", true);
                                    intent.putExtra("Bookid", bookId);
                                    intent.putExtra("starrate", rating);
                                    contextRef.get().sendBroadcast(intent);
                                }
                            } else if (summaryInfo.equals("invalidtoken")) {
                                Toast.makeText(contextRef.get(), R.string.please_login, Toast.LENGTH_LONG).show();
                                sessionManager.setLogin(false);
                                if (user != null) {
                                    user.delete();
                                }
                                ((MainActivity) contextRef.get()).popOutAndLogin();
                            } else if (resumed) {
                                Toast.makeText(contextRef.get(), message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (resumed) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("status", "starrate");
                params.put("bookid", bookId);
                params.put("userrate", "" + rating);
                params.put("token", user.token);
                return params;
            }
        };
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, -1, 0.0F));
        AppController.getInstance().addToRequestQueue(stringRequest, "req_starrate");
    }

    /**
     * Posts a new comment with the user's token and the button as a progress indicator: 1 while
     * sending, 100 on success, -1 on error. commentSubmitButton and user must be set, which the
     * comment dialog's handler makes sure of before calling.
     */
    public final void submitComment(final String comment) {
        commentSubmitButton.setProgress(1);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_API + "comment/",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String fixed = func.fixEncoding(response);
                        if (resumed) {
                            try {
                                JSONObject report = new JSONObject(fixed).getJSONObject("report");
                                String summary = report.optString("summary");
                                String summaryInfo = report.optString("summaryinfo");
                                if (summary.equals("ok")) {
                                    // On success the comments are fetched again, so the new
                                    // comment shows up, possibly with the awaiting_confirmation
                                    // label.
                                    getComments();
                                    commentSubmitButton.setProgress(100);
                                    Toast.makeText(contextRef.get(), report.optString("message"), Toast.LENGTH_LONG).show();
                                    // The dialog closes one second after success, so the button's
                                    // done state can be seen first.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (commentDialog != null) {
                                                commentDialog.dismiss();
                                            }
                                        }
                                    }, 1000);
                                } else if (summaryInfo.equals("invalidtoken")) {
                                    if (commentDialog != null) {
                                        commentDialog.dismiss();
                                    }
                                    Toast.makeText(contextRef.get(), "لطفا مجددا وارد برنامه شوید", Toast.LENGTH_LONG).show();
                                    sessionManager.setLogin(false);
                                    user.delete();
                                    // On invalidtoken the dialog is closed first, then the session
                                    // is cleared and the user row deleted before returning to
                                    // login.
                                    commentSubmitButton.setProgress(-1);
                                    ((MainActivity) contextRef.get()).popOutAndLogin();
                                } else {
                                    commentSubmitButton.setProgress(-1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (resumed) {
                    commentSubmitButton.setProgress(-1);
                }
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("status", "addcomment");
                params.put("token", user.token);
                params.put("comment", comment);
                params.put("bookid", bookId);
                return params;
            }
        };
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, -1, 0.0F));
        AppController.getInstance().addToRequestQueue(stringRequest, "req_add_comment");
    }

    /**
     * Kept in a field because Picasso holds targets only weakly; a target made inline could be
     * collected before its callback runs.
     */
    public Target coverTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // A mutable bitmap is shared as it is. Otherwise a mutable ARGB_8888 copy is made, so
            // func.shareCover always receives a mutable bitmap.
            if (bitmap.isMutable()) {
                func.shareCover(contextRef.get(), bitmap, book.title, book.Bookid);
            } else {
                Bitmap copyBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                func.shareCover(contextRef.get(), copyBitmap, book.title, book.Bookid);
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // When the cover cannot be loaded, the user chooses between loading it again and
            // sharing without an image; the first item is preselected.
            String[] items = {"بارگذاری تصویر و ارسال", "ارسال بدون تصویر"};
            new MaterialDialog.Builder(contextRef.get())
                    .title("هنوز تصویر جلد کتاب بارگذاری نشده است")
                    .titleGravity(GravityEnum.CENTER)
                    .items(items)
                    .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            return true; // allow selection
                        }
                    })
                    .widgetColorRes(R.color.colorPrimary)
                    .positiveColorRes(R.color.colorPrimary)
                    .positiveText("تایید")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Choice 0 shows the progress dialog and loads into this same target
                            // again, so a second failure brings this dialog back. Choice 1 shares
                            // with a null bitmap.
                            switch (dialog.getSelectedIndex()) {
                                case 0: {
                                    if (progressDialog != null)
                                        progressDialog.show();
                                    Picasso.get()
                                            .load(book.coverUrl)
                                            .into(coverTarget);
                                    break;
                                }
                                case 1: {
                                    func.shareCover(contextRef.get(), null, book.title, book.Bookid);
                                    break;
                                }
                            }
                        }
                    })
                    .show();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * One flag per section: the info page, the comments and the similar books. checkAllLoaded
     * needs all three, and the retry handler reloads each section whose flag is false.
     */
    public boolean commentsLoaded = false, infoLoaded = false, similarLoaded = false;
    /**
     * Registered in onResume and unregistered in onPause. Both DownloadService's progress
     * broadcasts and submitStarRate's star broadcast arrive here.
     */
    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only broadcasts for this fragment's bookId count, and only while resumed. A
                // broadcast without a Bookid extra throws on equals, which the catch prints.
                if (intent.getAction() != null && intent.getAction().equals(DownloadService.CUSTOM_INTENT)
                        && intent.getStringExtra("Bookid").equals(bookId) && resumed) {
                    handleDownloadBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Checks the extras in a fixed order and acts on the first flag that is true: paused,
     * isDownloaded, failed, downloading, downloadStart, star. The download branches update the
     * button label, the progress bar, isProcessing and IsBookDownloaded. The star branch updates
     * the shown rating.
     */
    public final void handleDownloadBroadcast(Intent intent) {
        if (intent.getBooleanExtra("paused", false)) {
            isProcessing = false;
            if (downloadProgressBar != null) {
                downloadProgressBar.setVisibility(View.GONE);
            }
            if (digitalActionButton != null) {
                // After a pause the button offers to continue and isProcessing is cleared. The
                // next tap reaches toggleDownload through requestDownloadLink and restarts or
                // queues the download.
                digitalActionButton.setText(R.string.continuedl);
            }
            IsBookDownloaded = false;
        } else if (intent.getBooleanExtra("isDownloaded", false)) {
            isProcessing = false;
            if (downloadProgressBar != null) {
                downloadProgressBar.setVisibility(View.GONE);
            }
            if (digitalActionButton != null) {
                digitalActionButton.setText(R.string.read_book);
            }
            IsBookDownloaded = true;
        } else if (intent.getBooleanExtra("failed", false)) {
            isProcessing = false;
            if (downloadProgressBar != null) {
                downloadProgressBar.setVisibility(View.GONE);
            }
            if (digitalActionButton != null) {
                digitalActionButton.setText(R.string.try_again);
            }
            IsBookDownloaded = false;
        } else if (intent.getBooleanExtra("downloading", false)) {
            // The bar is made visible on the first progress report and then set to the progress
            // extra, defaulting to 0. isProcessing is cleared, so a tap during the download can
            // reach toggleDownload's cancel branch through requestDownloadLink.
            if (downloadProgressBar != null && downloadProgressBar.getVisibility() == View.GONE) {
                downloadProgressBar.setVisibility(View.VISIBLE);
            }
            if (downloadProgressBar != null) {
                downloadProgressBar.setProgress(intent.getIntExtra("progress", 0));
            }
            isProcessing = false;
        } else if (intent.getBooleanExtra("downloadStart", false)) {
            isProcessing = false;
            if (downloadProgressBar != null && downloadProgressBar.getVisibility() == View.GONE) {
                downloadProgressBar.setVisibility(View.VISIBLE);
            }
            if (digitalActionButton != null) {
                digitalActionButton.setText(R.string.downloading);
            }
        } else if (intent.getBooleanExtra("star", false)) {
            // Adds the user's new rate to the shown average
            try {
                float newRate = 0.0F;
                // For an unrated book the new rate is shown alone, with a count of 1; a 4.0 rate
                // gives progress 8. A rate of 0 changes nothing.
                if (book != null && book.rate.contains("0-0")) {
                    float starRate = intent.getFloatExtra("starrate", 0.0F);
                    if (starRate != 0.0F && ratingBar != null) {
                        ratingBar.setProgress((int) (starRate * 2.0F));
                        rateCountText.setText(func.FarsiNum("1") + " " + getString(R.string.person));
                    }
                    return;
                }
                if (book == null) {
                    return;
                }
                String[] rateParts = book.rate.split("-");
                if (rateParts[0] == null || rateParts[1] == null || rateParts[0].isEmpty() || rateParts[1].isEmpty() || ratingBar == null) {
                    return;
                }
                // The new rate is added as one more vote. For example, with "4-14" and a new 5,
                // the count becomes 5 and the sum 19, giving 3.8 and progress 7 after the cast.
                // Only the views change; book.rate is not updated.
                int rate_count = Integer.parseInt(rateParts[0]) + 1;
                if (intent.getFloatExtra("starrate", 0.0F) != 0.0F) {
                    newRate = intent.getFloatExtra("starrate", 0.0F);
                }
                double rateSum = Double.parseDouble(rateParts[1]) + newRate;
                ratingBar.setProgress((int) (rateSum / rate_count * 2.0));
                rateCountText.setText(func.FarsiNum("" + rate_count) + " " + getString(R.string.person));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the digital button's action in order: refuse while isProcessing, read if downloaded,
     * fetch a link if owned, take directly if the price is 0, otherwise show the buy dialog. A
     * digitalprice that is not a plain integer throws from parseInt, and nothing here catches it.
     */
    public final void openBook() {
        if (!isProcessing) {
            if (IsBookDownloaded) {
                // A per-book database file named by digitalBookid selects ReadBookActivity.
                // Without it, CurlRtlActivity gets the digital id, the book id and simple=true.
                hasDatabase = new File(databasesPath + book.digitalBookid).exists();
                if (hasDatabase) {
                    startActivity(new Intent(contextRef.get(), ReadBookActivity.class).putExtra("Bookid", bookId));
                } else {
                    startActivity(new Intent(contextRef.get(), CurlRtlActivity.class)
                            .putExtra("digitalBookid", book.digitalBookid)
                            .putExtra("Bookid", bookId)
                            .putExtra("simple", true));
                }
            } else if (hasBookButNotDownloaded) {
                requestDownloadLink();
            } else if (Integer.parseInt(book.digitalprice) == 0) {
                buyBook();
            } else {
                try {
                    if (resumed && user != null) {
                        // The buy dialog shows the user's credit and the book's digital price,
                        // both formatted by func.formatPrice, and fills the window with a
                        // transparent background.
                        final BuyBookDialog buyDialog = new BuyBookDialog(contextRef.get(), android.R.style.Theme_Holo_Dialog_NoActionBar);
                        buyDialog.setTitle("خرید نسخه دیجیتال کتاب " + book.title);
                        buyDialog.setCredit(func.formatPrice(user.credit));
                        buyDialog.setPrice(func.formatPrice(book.digitalprice));
                        WindowManager.LayoutParams lp = buyDialog.getWindow().getAttributes();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.gravity = Gravity.CENTER;
                        lp.verticalMargin = 0.0F;
                        lp.horizontalMargin = 0.0F;
                        buyDialog.setOnAcceptListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // currentItem picks the payment method: 1 pays from credit through
                                // buyBook, 2 opens a direct-payment page, 3 puts the digital
                                // edition in the cart. Other values leave the dialog open.
                                int currentItem = buyDialog.currentItem;
                                if (currentItem == 1) {
                                    // Pay from credit
                                    buyBook();
                                    buyDialog.dismiss();
                                } else if (currentItem == 2) {
                                    // Pay directly through the browser
                                    String url = AppConfig.URL_API + "?status=directpay&token=" + user.token
                                            + "&bookid=" + bookId;
                                    // The direct-payment URL carries status=directpay, the token
                                    // and the book id. After opening it, the dialog is closed,
                                    // this fragment popped and the activity finished.
                                    new safeOpenUrl(contextRef.get()).openUrl(url);
                                    buyDialog.dismiss();
                                    ((MainActivity) contextRef.get()).popFragment();
                                    ((MainActivity) contextRef.get()).finish();
                                } else if (currentItem == 3) {
                                    addToCart(1);
                                    buyDialog.dismiss();
                                }
                            }
                        });
                        buyDialog.getWindow().setAttributes(lp);
                        buyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        buyDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(contextRef.get(), R.string.please_wait, Toast.LENGTH_SHORT).show();
        }
    }

    public final void buyBook() {
        // The user row is reloaded when bindBookDetails has not set it yet. With no user row,
        // nothing is sent.
        if (user == null) {
            user = new Select().from(User_Table.class).executeSingle();
        }
        if (user == null) {
            return;
        }
        // progressDialog is built in bindBookDetails, so before a bind there is no dialog to show.
        if (resumed) {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
        // Set before the request so that further taps on the digital button only show the
        // please-wait toast. The response and error handlers clear it.
        isProcessing = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_API,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (resumed && progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            isProcessing = false;
                            String fixed = func.fixEncoding(response);
                            // BuyInfo must hold error, error_msg, newcreditbalance and
                            // creditpayed. If any is missing, the outer catch swallows the
                            // response with no message, and isProcessing has already been cleared.
                            JSONObject buyInfo = new JSONObject(fixed).getJSONObject("BuyInfo");
                            String error = buyInfo.getString("error");
                            String errorMsg = buyInfo.getString("error_msg");
                            Integer newCredit = buyInfo.getInt("newcreditbalance");
                            Integer creditPayed = buyInfo.getInt("creditpayed");
                            Log.e("BookDetail", "buybook response : " + fixed);
                            // "done" means a new purchase. A MyBooks row is created with empty
                            // download link, progress 0 and page count -1, and then the download
                            // link is requested.
                            if (error.equals("done")) {
                                MyBooks myBook = new MyBooks();
                                myBook.Bookid = book.Bookid;
                                myBook.author = book.author;
                                myBook.coverUrl = book.coverUrl;
                                myBook.digitalBookid = book.digitalBookid;
                                myBook.title = book.title;
                                myBook.downloadlink = "";
                                myBook.readingProgress = 0;
                                myBook.pageCount = -1;
                                myBook.lang = book.lang;
                                myBook.favoritePages = "";
                                myBook.save();
                                if (user != null) {
                                    // Only the in-memory user object gets the new balance; it is
                                    // not saved here.
                                    user.credit = "" + newCredit;
                                }
                                // The receipt dialog with the amount paid and the remaining credit
                                // is shown only for paid books, not for a free take.
                                if (!book.digitalprice.equals("0")) {
                                    Dialog successDialog = new Dialog(contextRef.get(), android.R.style.Theme_Holo_Dialog_NoActionBar);
                                    successDialog.setContentView(R.layout.payment_success_dialog);
                                    successDialog.setCancelable(true);
                                    successDialog.setCanceledOnTouchOutside(true);
                                    WindowManager.LayoutParams lp = successDialog.getWindow().getAttributes();
                                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                    lp.gravity = Gravity.CENTER;
                                    successDialog.getWindow().setAttributes(lp);
                                    successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    TextView priceText = (TextView) successDialog.findViewById(R.id.priceTxt);
                                    TextView balanceText = (TextView) successDialog.findViewById(R.id.balanceTxt);
                                    priceText.setText(func.FarsiNum("" + creditPayed) + " ریال");
                                    balanceText.setText("اعتبار باقی مانده: " + func.FarsiNum("" + newCredit) + " ریال");
                                    successDialog.show();
                                }
                                if (resumed) {
                                    digitalActionButton.setText(R.string.get_book);
                                }
                                hasBookButNotDownloaded = true;
                                // SyncService is started after the MyBooks row is saved, and then
                                // requestDownloadLink continues straight into the download.
                                contextRef.get().startService(new Intent(contextRef.get(), SyncService.class));
                                requestDownloadLink();
                            } else if (error.equals("payed")) {
                                // "payed" means the book was already bought. The MyBooks row is
                                // written the same way, and the message is shown, but no download
                                // link is requested; the button shows get_book for the next tap.
                                MyBooks myBook = new MyBooks();
                                myBook.Bookid = book.Bookid;
                                myBook.author = book.author;
                                myBook.coverUrl = book.coverUrl;
                                myBook.digitalBookid = book.digitalBookid;
                                myBook.title = book.title;
                                myBook.downloadlink = "";
                                myBook.readingProgress = 0;
                                myBook.pageCount = -1;
                                myBook.lang = book.lang;
                                myBook.favoritePages = "";
                                myBook.save();
                                if (resumed) {
                                    digitalActionButton.setText(R.string.get_book);
                                }
                                hasBookButNotDownloaded = true;
                                Toast.makeText(contextRef.get(), errorMsg, Toast.LENGTH_LONG).show();
                                contextRef.get().startService(new Intent(contextRef.get(), SyncService.class));
                            } else if (error.equals("invalidtoken") && resumed) {
                                // The invalidtoken and lowcredit answers are handled only on a
                                // resumed screen. On a paused screen both fall through to the
                                // final branch, which shows the server's message as a toast.
                                Toast.makeText(contextRef.get(), errorMsg, Toast.LENGTH_LONG).show();
                                sessionManager.setLogin(false);
                                if (user != null) {
                                    user.delete();
                                }
                                ((MainActivity) contextRef.get()).popOutAndLogin();
                            } else if (error.equals("lowcredit") && resumed) {
                                // A low-credit answer shows the server's message with a button
                                // that opens CreditFragment to add credit.
                                new MaterialDialog.Builder(contextRef.get())
                                        .content(errorMsg)
                                        .contentGravity(GravityEnum.CENTER)
                                        .negativeText("بیخیال!")
                                        .positiveText("افزایش اعتبار")
                                        .theme(Theme.LIGHT)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                ((MainActivity) contextRef.get()).pushFragment(new CreditFragment());
                                            }
                                        })
                                        .btnSelector(R.drawable.md_btn_selector_custom, DialogAction.POSITIVE)
                                        .negativeColor(ContextCompat.getColor(contextRef.get(), R.color.lightgray))
                                        .positiveColor(ContextCompat.getColor(contextRef.get(), R.color.white))
                                        .show();
                            } else {
                                Toast.makeText(contextRef.get(), errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // Malformed responses are ignored
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error only clears the busy flag and the dialog; no message is shown.
                isProcessing = false;
                if (resumed) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("status", "buyitem");
                // user and book must be set when Volley builds the body. buyBook returns early
                // without a user row, so the token is present.
                params.put("token", user.token);
                params.put("itemid", book.Bookid);
                Map<String, String> logged = new HashMap<>(params);
                logged.remove("token");
                Log.e("BookDetail", "buybook params : " + logged.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, -1, 0.0F));
        AppController.getInstance().addToRequestQueue(stringRequest, "req_buy");
    }

    // Asks the server for the download link of a bought book, then starts the download
    public final void requestDownloadLink() {
        // Shows the progress dialog and marks the fragment busy. toggleDownload closes the dialog
        // on success; the error branches here close it otherwise.
        if (resumed) {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
        isProcessing = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_API,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String fixed = func.fixEncoding(response);
                        Log.e("BookDetail", fixed);
                        try {
                            JSONObject downloadInfo = new JSONObject(fixed).getJSONObject("DownloadInfo");
                            String error = downloadInfo.getString("error");
                            String errorMsg = downloadInfo.getString("error_msg");
                            String downloadLink = downloadInfo.getString("downloadlink");
                            // An empty error string means success. The link has "|" turned into
                            // "/" and is stored on the MyBooks row before toggleDownload starts or
                            // queues the download.
                            if (error.equals("")) {
                                new Update(MyBooks.class).set("downloadlink = ?", downloadLink.replace("|", "/"))
                                        .where("Bookid = ?", bookId).execute();
                                // isProcessing stays true here, and toggleDownload keeps it set
                                // until a service broadcast clears it.
                                toggleDownload();
                            } else if (error.contains("invalidtoken")) {
                                Toast.makeText(contextRef.get(), errorMsg, Toast.LENGTH_LONG).show();
                                sessionManager.setLogin(false);
                                if (user != null) {
                                    user.delete();
                                }
                                ((MainActivity) contextRef.get()).popOutAndLogin();
                            } else {
                                if (resumed && progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(contextRef.get(), errorMsg, Toast.LENGTH_LONG).show();
                                isProcessing = false;
                            }
                        } catch (Exception e) {
                            if (resumed) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    Toast.makeText(contextRef.get(), R.string.error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isProcessing = false;
                if (resumed) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("status", "download");
                params.put("token", user.token);
                params.put("bookid", book.Bookid);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, -1, 0.0F));
        AppController.getInstance().addToRequestQueue(stringRequest, "req_download");
    }

    /**
     * Downloads a sample PDF to <storage>/Download/<Bookid>.pdf, showing a please-wait dialog. On
     * success it opens the file in the same reader the demo button uses.
     */
    public final void downloadSamplePdf(String url) {
        DownloadManager downloadManager = new DownloadManager.Builder().context(contextRef.get()).build();
        final MaterialDialog dialog = new MaterialDialog.Builder(contextRef.get())
                .content(R.string.please_wait)
                .progress(true, 100)
                .build();
        dialog.show();

        // One attempt only, with retryTime 0. The progress interval is one second, though the
        // progress callback does nothing.
        downloadManager.add(new DownloadRequest.Builder()
                .url(url)
                .retryTime(0)
                .progressInterval(1L, TimeUnit.SECONDS)
                .priority(Priority.NORMAL)
                .destinationFilePath(sessionManager.getStoragePath() + "/Download/" + book.Bookid + ".pdf")
                .downloadCallback(new DownloadCallback() {
                    @Override
                    public void onStart(int downloadId, long totalBytes) {

                    }

                    @Override
                    public void onRetry(int downloadId) {
                    }

                    @Override
                    public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
                    }

                    @Override
                    public void onSuccess(int downloadId, String filePath) {
                        // A download that finishes after the screen paused still saves the file,
                        // but does not open it. The next demo tap opens it from disk.
                        if (resumed) {
                            File pdf = new File(filePath);
                            if (pdf.exists()) {
                                if (book.lang.equals("en")) {
                                    startActivity(new Intent(contextRef.get(), ENPdfReaderActivity.class)
                                            .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                            .setDataAndType(Uri.fromFile(pdf), "application/pdf"));
                                } else {
                                    startActivity(new Intent(contextRef.get(), PdfReaderActivity.class)
                                            .setDataAndType(Uri.fromFile(pdf), "application/pdf")
                                            .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                                }
                            }
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int downloadId, int statusCode, String errMsg) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // The failure message from the download library is shown as it is.
                        Toast.makeText(contextRef.get(), errMsg, Toast.LENGTH_SHORT).show();
                    }
                })
                .build());
    }

    /**
     * Inflates the layout, finds the views that the other methods use, and wires the toolbar,
     * basket and retry controls. Book data is bound later, in onResume.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.book_detail_fragment, container, false);
        view.setTag(fragmentTag);

        cartLoadingLayout = (FrameLayout) view.findViewById(R.id.cart_loading_layout);
        digitalShadow = (ImageView) view.findViewById(R.id.digital_shadow);
        downloadProgressBar = (RoundCornerProgressBar) view.findViewById(R.id.progress);
        digitalUnavailableIcon = (ImageView) view.findViewById(R.id.digital_hashoor);
        physicalUnavailableIcon = (ImageView) view.findViewById(R.id.physical_hashoor);
        titleText = (AutofitTextView) view.findViewById(R.id.titleTextView);
        authorText = (AutofitTextView) view.findViewById(R.id.authorTextView);
        rateCountText = (TextView) view.findViewById(R.id.ratecounttxt);
        ratingBar = (MaterialRatingBar) view.findViewById(R.id.rating);
        physicalPriceText = (AutofitTextView) view.findViewById(R.id.physicalPriceTxt);
        physicalPrice0Text = (AutofitTextView) view.findViewById(R.id.physicalPrice0Txt);
        digitalPriceText = (AutofitTextView) view.findViewById(R.id.digitalPriceTxt);
        digitalPrice0Text = (AutofitTextView) view.findViewById(R.id.digitalPrice0Txt);
        coverImage = (ImageView) view.findViewById(R.id.detailbookCover);
        demoButtonText = (TextView) view.findViewById(R.id.demoBtnTxt);
        digitalActionButton = (TextView) view.findViewById(R.id.digital_action_btn);
        physicalActionButton = (TextView) view.findViewById(R.id.physical_action_btn);
        shareButton = (MaterialRippleLayout) view.findViewById(R.id.shareBtn);
        deleteButton = (MaterialRippleLayout) view.findViewById(R.id.deleteBtn);
        bookmarkButton = (MaterialRippleLayout) view.findViewById(R.id.bookmarkBtn);
        bookmarkIcon = (ImageView) view.findViewById(R.id.bookmark_icon);
        addToBasketButton = (MaterialRippleLayout) view.findViewById(R.id.AddToBasketBtn);
        infoWebView = (WebView) view.findViewById(R.id.infoWebView);
        commentsContainer = (LinearLayout) view.findViewById(R.id.comments_container);
        mainLayout = (LinearLayout) view.findViewById(R.id.main_layout);
        scrollProgress = (ProgressBar) view.findViewById(R.id.progress_in_scroll);
        commentsLayout = (LinearLayout) view.findViewById(R.id.comments_layout);
        infoLayout = (LinearLayout) view.findViewById(R.id.info_layout);
        viewAllCommentsText = (TextView) view.findViewById(R.id.view_all_comments_text);
        giveCommentText = (TextView) view.findViewById(R.id.give_comment_txt);
        starRateText = (TextView) view.findViewById(R.id.starrate_txt);
        digitalContainer = (RelativeLayout) view.findViewById(R.id.digital_container);
        loadingLayout = (FrameLayout) view.findViewById(R.id.loading_layout);
        cartCountText = (TextView) view.findViewById(R.id.cart_count);
        // Both the indeterminate and the determinate drawables of the scroll spinner are tinted
        // with the dark primary colour.
        scrollProgress.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
        scrollProgress.getProgressDrawable()
                .setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) contextRef.get()).onBackPressed();
            }
        });
        view.findViewById(R.id.basket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(contextRef.get(), CartActivity.class));
            }
        });
        retryLayout = (LinearLayout) view.findViewById(R.id.retryLayout);
        retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload only the parts that failed
                if (!similarLoaded || similarBooks.size() < 1) {
                    scrollProgress.setVisibility(View.VISIBLE);
                    loadSimilarBooks();
                }
                // The info page is reloaded only when book has an info URL and the page was not
                // shown or its layout is hidden.
                if (book != null && book.info != null && (!infoLoaded || infoLayout.getVisibility() == View.GONE)) {
                    scrollProgress.setVisibility(View.VISIBLE);
                    loadInfoHtml(book.info);
                }
                if (!commentsLoaded || commentsLayout.getVisibility() == View.GONE) {
                    scrollProgress.setVisibility(View.VISIBLE);
                    getComments();
                }
            }
        });
        // The retry button clears the retry layout, then rebinds a stored book or fetches it again
        // behind the loading overlay.
        view.findViewById(R.id.retryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRetry(false);
                if (bookExists && resumed) {
                    bindBookDetails();
                } else if (resumed) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    getBook();
                }
            }
        });
        return view;
    }

    /**
     * type 0 is the printed edition and type 1 the digital one. A logged-out user is sent to
     * login. The server is called through AddOrRemoveBasketAsync, and the local CartTable row is
     * saved only in its onSuccess.
     */
    public final void addToCart(int type) {
        if (!sessionManager.isLoggedIn()) {
            ((MainActivity) contextRef.get()).popOutAndLogin();
            return;
        }
        if (type == 0) {
            // If a printed row for this book already exists, nothing happens and no message is
            // shown.
            CartTable physicalItem = new Select().from(CartTable.class).where("Bookid = ?", bookId)
                    .where("type = ?", 0).executeSingle();
            if (physicalItem == null) {
                cartLoadingLayout.setVisibility(View.VISIBLE);
                new AddOrRemoveBasketAsync(sessionManager, new AddOrRemoveBasketDelegate() {
                    @Override
                    public void onConnectionError() {
                        cartLoadingLayout.setVisibility(View.GONE);
                        Toast.makeText(contextRef.get(), "خطا در برقراری ارتباط", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError() {
                        cartLoadingLayout.setVisibility(View.GONE);
                        Toast.makeText(contextRef.get(), "خطا در برقراری ارتباط", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess() {
                        cartLoadingLayout.setVisibility(View.GONE);
                        showAddedToCartToast();
                        CartTable cartItem = new CartTable();
                        cartItem.Bookid = book.Bookid;
                        cartItem.type = 0;
                        cartItem.Count = 1;
                        cartItem.coverUrl = book.coverUrl;
                        cartItem.digitalBookid = book.digitalBookid;
                        cartItem.price = book.price;
                        cartItem.title = book.title;
                        cartItem.digitalprice = book.digitalprice;
                        // Each local cart row gets a random Key from func.generateRandomNumber.
                        cartItem.Key = func.generateRandomNumber();
                        cartItem.save();
                        updateCartCount();
                    }
                }, 1, book.Bookid, 0, book.price).execute(new String[0]);
            }
        } else if (type == 1) {
            CartTable digitalItem = new Select().from(CartTable.class).where("Bookid = ?", bookId)
                    .where("type = ?", 1).executeSingle();
            MyBooks boughtBook = new Select().from(MyBooks.class).where("Bookid = ?", bookId).executeSingle();
            // Ownership is checked before the cart, so an owned book reports that it was already
            // bought even if a cart row also exists.
            if (boughtBook != null) {
                Toast.makeText(contextRef.get(), R.string.digital_bought_before, Toast.LENGTH_SHORT).show();
            } else if (digitalItem != null) {
                Toast.makeText(contextRef.get(), "این کتاب در سبد خرید موجود است", Toast.LENGTH_SHORT).show();
            } else {
                cartLoadingLayout.setVisibility(View.VISIBLE);
                new AddOrRemoveBasketAsync(sessionManager, new AddOrRemoveBasketDelegate() {
                    @Override
                    public void onConnectionError() {
                        cartLoadingLayout.setVisibility(View.GONE);
                        Toast.makeText(contextRef.get(), "خطا در برقراری ارتباط", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError() {
                        cartLoadingLayout.setVisibility(View.GONE);
                        Toast.makeText(contextRef.get(), "خطا در برقراری ارتباط", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess() {
                        cartLoadingLayout.setVisibility(View.GONE);
                        showAddedToCartToast();
                        CartTable cartItem = new CartTable();
                        cartItem.Bookid = book.Bookid;
                        // The chained assignment sets both type and Count to 1.
                        cartItem.Count = cartItem.type = 1;
                        cartItem.coverUrl = book.coverUrl;
                        cartItem.digitalBookid = book.digitalBookid;
                        cartItem.price = book.price;
                        cartItem.title = book.title;
                        cartItem.digitalprice = book.digitalprice;
                        cartItem.Key = func.generateRandomNumber();
                        cartItem.save();
                        updateCartCount();
                    }
                }, 1, book.Bookid, 1, book.digitalprice).execute(new String[0]);
            }
        }
    }

    // Called from the book info page
    public class WebViewJavaScriptInterface {
        @JavascriptInterface
        public void publisherinfo(final String publisherId) {
            new Handler(contextRef.get().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putString("publisherId", publisherId);
                    Fragment fragment = new PubInfoFragment();
                    fragment.setArguments(bundle);
                    ((MainActivity) contextRef.get()).pushFragment(fragment);
                }
            });
        }

        /**
         * The page's script passes a search term and the field to search in. Both go unchanged
         * into SearchFragment's arguments.
         */
        @JavascriptInterface
        public void searchfor(final String searchFor, final String searchIn) {
            new Handler(contextRef.get().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putString("searchFor", searchFor);
                    bundle.putString("searchIn", searchIn);
                    Fragment fragment = new SearchFragment();
                    fragment.setArguments(bundle);
                    ((MainActivity) contextRef.get()).pushFragment(fragment);
                }
            });
        }
    }
}
