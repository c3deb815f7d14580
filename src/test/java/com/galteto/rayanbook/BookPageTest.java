/*
 * Drives BookDetailFragment inside MainActivity against the test server. Each test opens a book
 * page by id, either as a guest or after logIn. It then checks prices, rating, comments, cart
 * rows, purchases, downloads and readers through views, toasts, dialogs, started activities and
 * ActiveAndroid tables. Helpers push the page, collect shown texts, find shown dialogs, drive the
 * rating and buy dialogs, and move the main looper's clock on for delayed work. Download progress
 * is followed through DownloadTable's status number, the files under the session's storage path
 * and the broadcast intents the app sent.
 */
package com.galteto.rayanbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galteto.rayanbook.Activities.CurlRtlActivity;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.Activities.PdfReaderActivity;
import com.galteto.rayanbook.Activities.ReadBookActivity;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.DBOs.DownloadTable;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.fragments.BookDetailFragment;
import com.galteto.rayanbook.fragments.CommentsFragment;
import com.galteto.rayanbook.fragments.CreditFragment;
import com.galteto.rayanbook.fragments.LoginFragment;
import com.galteto.rayanbook.fragments.PubInfoFragment;
import com.galteto.rayanbook.fragments.SearchFragment;
import com.galteto.rayanbook.helper.BuyBookDialog;
import com.galteto.rayanbook.helper.LoginDialog;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.MD5;

import org.apache.pdfbox.Loader;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The book page (BookDetailFragment) and its comments, cart, purchase and download jobs. */
public class BookPageTest extends ServerTest {

    @Test
    public void showsTheBookWithPricesRatingAndInfoLinks() {
        MainActivity main = logIn(USER, PASSWORD);
        // Book 2 has a digital and a printed edition, and its printed edition also has an older
        // price.
        BookDetailFragment page = open(main, "2");
        assertEquals("شازده کوچولو", text(page, R.id.titleTextView));
        assertEquals("آنتوان دو سنت اگزوپری", text(page, R.id.authorTextView));
        // Prices are shown in Persian digits with thousands separators, so a digital price of
        // 80000 is shown as ۸۰,۰۰۰ followed by the rials word.
        assertEquals("۸۰,۰۰۰ ریال", text(page, R.id.digitalPriceTxt));
        assertEquals("۱۵۰,۰۰۰ ریال", text(page, R.id.physicalPriceTxt));
        TextView oldPrice = page.getView().findViewById(R.id.physicalPrice0Txt);
        assertEquals("۱۸۰,۰۰۰ ریال", oldPrice.getText().toString());
        // The older printed price is shown struck through.
        assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(9, ((RatingBar) page.getView().findViewById(R.id.rating)).getProgress());
        assertEquals("۱ نفر", text(page, R.id.ratecounttxt));
        assertEquals("خرید کتاب الکترونیکی", text(page, R.id.digital_action_btn));
        // Cover and description loading finish only as fake time passes, so waitWithClock is used
        // here instead of waitFor.
        waitWithClock(() -> page.coverLoaded && page.infoLoaded);

        // The description names the publisher; its links call the page's "app" object.
        WebView info = page.getView().findViewById(R.id.infoWebView);
        waitFor(() -> shadowOf(info).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("ققنوس"));
        // The object registered under "app" is called directly, as a link in the description would
        // call it. publisherinfo pushes the publisher page, and searchfor pushes a search.
        BookDetailFragment.WebViewJavaScriptInterface app =
                (BookDetailFragment.WebViewJavaScriptInterface) shadowOf(info).getJavascriptInterface("app");
        app.publisherinfo("1");
        waitFor(() -> main.navController.getCurrentFrag() instanceof PubInfoFragment);
        app.searchfor("صادق هدایت", "author");
        waitFor(() -> main.navController.getCurrentFrag() instanceof SearchFragment);

        // A free e-book and a printed-only book.
        BookDetailFragment free = open(main, "1");
        // Book 1 is free: its price reads as free, and its action gets the book instead of buying
        // it.
        assertEquals("رایگان", text(free, R.id.digitalPriceTxt));
        assertEquals("دریافت کتاب", text(free, R.id.digital_action_btn));
        BookDetailFragment printed = open(main, "3");
        // Book 3 has no e-book: the digital price reads as unavailable but keeps its width, and
        // the digital action button is gone.
        assertEquals("نا موجود", text(printed, R.id.digitalPriceTxt));
        assertTrue(printed.getView().findViewById(R.id.digitalPriceTxt).getWidth() > 0);
        assertEquals(View.GONE, printed.getView().findViewById(R.id.digital_action_btn).getVisibility());
        // The printed price is still shown for a printed-only book.
        assertEquals("۲۵۰,۰۰۰ ریال", text(printed, R.id.physicalPriceTxt));
    }

    @Test
    public void similarBooksAreListedAndOpen() {
        MainActivity main = logIn(USER, PASSWORD);
        BookDetailFragment page = open(main, "2");
        // similarLoaded is waited on so the list's adapter already holds its rows when it is
        // searched for.
        waitFor(() -> page.similarLoaded);
        RecyclerView list = null;
        ViewGroup column = page.getView().findViewById(R.id.main_layout);
        // The similar-books list is found as a RecyclerView child of main_layout; if there were
        // several, the last would be kept.
        for (int i = 0; i < column.getChildCount(); i++) {
            if (column.getChildAt(i) instanceof RecyclerView) {
                list = (RecyclerView) column.getChildAt(i);
            }
        }
        // Book 2 lists two similar books. After the click the new page is told apart by its title,
        // because the old page is also a BookDetailFragment.
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        waitFor(() -> main.navController.getCurrentFrag() != page
                && main.navController.getCurrentFrag() instanceof BookDetailFragment
                && "بوف کور".equals(text((BookDetailFragment) main.navController.getCurrentFrag(), R.id.titleTextView)));
    }

    @Test
    public void ratesTheBookWhenLoggedInElseAsksForLogin() {
        // A guest who rates book 1 is sent to the login screen, and nothing is sent to the server.
        MainActivity guest = openMain(2);
        rate(open(guest, "1"), 3);
        waitFor(() -> guest.navController.getCurrentFrag() instanceof LoginFragment);

        MainActivity main = logIn(USER, PASSWORD);
        BookDetailFragment page = open(main, "1");
        // A logged-in rating of 2.5 is confirmed by toast. The bar and the rater count update, and
        // the server's getbooks reply then carries the new rate value.
        rate(page, 2.5f);
        waitFor(() -> "امتیاز شما ثبت شد".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, ((RatingBar) page.getView().findViewById(R.id.rating)).getProgress());
        assertEquals("۱ نفر", text(page, R.id.ratecounttxt));
        assertTrue(post("status", "getbooks", "bookid", "1").contains("\"rate\":\"1-2.5\""));
    }

    @Test
    public void commentsAreAddedPreviewedListedAndVoted() {
        MainActivity main = logIn(USER, PASSWORD);
        BookDetailFragment page = open(main, "1");
        View preview = page.getView().findViewById(R.id.comments_container);
        // Book 1 starts with no comments, and the preview shows a placeholder text instead.
        waitFor(() -> texts(preview).contains("هنوز نظری ثبت نشده است"));

        // The comment dialog is the latest dialog shown; its text is submitted with the dialog's
        // own button.
        page.getView().findViewById(R.id.give_comment_txt).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment_text)).setText("نثری تلخ و زیبا");
        dialog.findViewById(R.id.submit_comment).performClick();
        // The new comment appears in the preview at once, marked as awaiting approval.
        waitFor(() -> texts(preview).contains("نثری تلخ و زیبا"));
        assertTrue(texts(preview).contains("در انتظار تایید"));

        View viewAll = page.getView().findViewById(R.id.view_all_comments_text);
        // With a comment present, the view-all link becomes visible and opens CommentsFragment,
        // whose list holds just this comment.
        assertEquals(View.VISIBLE, viewAll.getVisibility());
        viewAll.performClick();
        waitFor(() -> main.navController.getCurrentFrag() instanceof CommentsFragment);
        CommentsFragment all = (CommentsFragment) main.navController.getCurrentFrag();
        waitFor(() -> all.comments.size() == 1 && all.comments.get(0).text.equals("نثری تلخ و زیبا"));
        RecyclerView list = all.getView().findViewById(R.id.commentsRecycler);
        // Up-voting the first row gives a toast, sets the comment's upvote to 1, and shows the
        // count as +۱.
        row(list, 0).findViewById(R.id.comment_upicon).performClick();
        waitFor(() -> "رای شما ثبت شد".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> all.comments.get(0).upvote == 1);
        assertEquals("+۱", ((TextView) row(list, 0).findViewById(R.id.comment_up)).getText().toString());

        // Logged out, a vote asks to log in instead.
        new SessionManager(new WeakReference<>(main)).setLogin(false);
        row(list, 0).findViewById(R.id.comment_downicon).performClick();
        // A vote while logged out shows a LoginDialog in place of a request.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }

    @Test
    public void commentsShowLoginStoredAndErrorStates() {
        // A guest opening book 2 is asked, inside the comments preview, to log in to see comments.
        BookDetailFragment guestPage = open(openMain(2), "2");
        waitFor(() -> guestPage.commentsLoaded);
        assertTrue(texts(guestPage.getView().findViewById(R.id.comments_container)).contains("برای مشاهده نظرات وارد شوید"));

        MainActivity main = logIn(USER, PASSWORD);
        BookDetailFragment page = open(main, "2");
        // Logged in, the same book's preview shows the comment the server already holds.
        waitFor(() -> texts(page.getView().findViewById(R.id.comments_container)).contains("کتابی زیبا برای همه سن ها."));

        // Offline, a stored book still shows, and what cannot load offers a retry.
        server.stop();
        // Book 1 is opened after the server has stopped, and the retry layout is waited for.
        BookDetailFragment offline = open(main, "1");
        waitFor(() -> offline.getView().findViewById(R.id.retryLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void addsBothEditionsToTheCartAndCountsThem() {
        MainActivity main = logIn(USER, PASSWORD);
        BookDetailFragment page = open(main, "2");
        // AddToBasketBtn is a ripple layout, so its child takes the click; the choice dialog then
        // offers the e-book edition.
        clickChild(page, R.id.AddToBasketBtn);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.ebook_layout_dialog).performClick();
        // The cart badge rises to ۱, then to ۲ once the printed edition is added through its own
        // button.
        waitFor(() -> "۱".equals(text(page, R.id.cart_count)));
        page.getView().findViewById(R.id.physical_action_btn).performClick();
        waitFor(() -> "۲".equals(text(page, R.id.cart_count)));
        // The type-1 row holds the e-book price of 80000, and book 2 has two cart rows, one for
        // each edition.
        CartTable ebook = new Select().from(CartTable.class).where("type = ?", 1).executeSingle();
        assertEquals("80000", ebook.digitalprice);
        assertEquals("2", ebook.Bookid);
        assertEquals(2, new Select().from(CartTable.class).where("Bookid = ?", "2").execute().size());
    }

    @Test
    public void addingToTheCartLoggedOutAsksForLogin() {
        MainActivity guest = openMain(2);
        BookDetailFragment page = open(guest, "2");
        // A guest adding the printed edition is sent to the login screen, and no cart row is
        // written.
        page.getView().findViewById(R.id.physical_action_btn).performClick();
        waitFor(() -> guest.navController.getCurrentFrag() instanceof LoginFragment);
        assertEquals(0, new Select().from(CartTable.class).execute().size());
    }

    @Test
    public void buysAnEbookWithCredit() {
        MainActivity main = logIn(USER, PASSWORD);
        // After buyPackage, the buy dialog reports a credit of 100,000 rials in Latin digits,
        // unlike the page's prices.
        buyPackage(main, 0);
        BookDetailFragment page = open(main, "2");
        BuyBookDialog buy = openBuyDialog(page);
        assertEquals("اعتبار فعلی: 100,000 ریال", ((TextView) buy.findViewById(R.id.currentCreditTxt)).getText().toString());
        buy.findViewById(R.id.creditLayout).performClick();
        // Paying from credit shows a receipt dialog, found by its balance view: 100000 − 80000
        // leaves 20000, and MyBooks records the digital id d102.
        buy.findViewById(R.id.okTXT).performClick();
        waitFor(() -> shown(R.id.balanceTxt) != null);
        Dialog receipt = shown(R.id.balanceTxt);
        assertEquals("۸۰۰۰۰ ریال", ((TextView) receipt.findViewById(R.id.priceTxt)).getText().toString());
        assertEquals("اعتبار باقی مانده: ۲۰۰۰۰ ریال", ((TextView) receipt.findViewById(R.id.balanceTxt)).getText().toString());
        assertEquals("d102", new Select().from(MyBooks.class).where("Bookid = ?", "2").<MyBooks>executeSingle().digitalBookid);

        // The sync started after the purchase takes the credit from the server.
        runSync();
        // The stored user credit only becomes 20000 through the sync, and after that the action
        // button offers reading.
        waitFor(() -> "20000".equals(new Select().from(User_Table.class).<User_Table>executeSingle().credit));
        waitFor(() -> "مطالعه کتاب".equals(text(page, R.id.digital_action_btn)));
    }

    @Test
    public void aBookPaidOnTheWebIsBoughtWhenTheAppReturnsToIt() {
        MainActivity main = logIn(USER, PASSWORD);
        BuyBookDialog buy = openBuyDialog(open(main, "2"));
        // Choosing web payment and confirming starts an intent whose link ends with the book-id
        // part for book 2.
        buy.findViewById(R.id.webLayout).performClick();
        server.payNextWebPayment();
        buy.findViewById(R.id.okTXT).performClick();
        String link = browse(shadowOf(main).getNextStartedActivity());
        assertTrue(link, link.endsWith("-bookid$2"));

        // Delivering that link to a MainActivity through onNewIntent stands in for the browser
        // returning to the app and completes the purchase.
        openMain(2).onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        waitFor(() -> shown(R.id.balanceTxt) != null);
        // The web receipt shows a remaining credit of zero, and MyBooks again records d102.
        assertEquals("اعتبار باقی مانده: ۰ ریال", ((TextView) shown(R.id.balanceTxt).findViewById(R.id.balanceTxt)).getText().toString());
        assertEquals("d102", new Select().from(MyBooks.class).where("Bookid = ?", "2").<MyBooks>executeSingle().digitalBookid);
    }

    @Test
    public void aNewUserWithNoCreditGetsFreeBooksButIsOfferedATopUpForPaidOnes() throws Exception {
        // signUp makes a new account with no credit, so buying book 4 from credit is refused in a
        // low-credit dialog.
        MainActivity main = logIn(signUp("09120000002", "111111"), "111111");
        BookDetailFragment page = open(main, "4");
        BuyBookDialog buy = openBuyDialog(page);
        assertEquals("اعتبار فعلی: 0 ریال", ((TextView) buy.findViewById(R.id.currentCreditTxt)).getText().toString());
        buy.findViewById(R.id.creditLayout).performClick();
        buy.findViewById(R.id.okTXT).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && "اعتبار شما برای خرید این کتاب کافی نیست"
                .equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
        MaterialDialog lowCredit = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's positive button opens CreditFragment, and no MyBooks row is written for
        // book 4.
        lowCredit.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> main.navController.getCurrentFrag() instanceof CreditFragment);
        assertNull(new Select().from(MyBooks.class).where("Bookid = ?", "4").executeSingle());

        BookDetailFragment free = open(main, "1");
        // The free book 1 is got with a single click and then offers reading, recorded with
        // digital id d101.
        free.getView().findViewById(R.id.digital_action_btn).performClick();
        waitFor(() -> "مطالعه کتاب".equals(text(free, R.id.digital_action_btn)));
        assertEquals("d101", new Select().from(MyBooks.class).where("Bookid = ?", "1").<MyBooks>executeSingle().digitalBookid);
    }

    @Test
    public void downloadsABoughtBookWithProgressAndUnpacksIt() throws Exception {
        MainActivity main = logIn(USER, PASSWORD);
        BookDetailFragment page = open(main, "1");
        page.getView().findViewById(R.id.digital_action_btn).performClick();
        waitFor(() -> "مطالعه کتاب".equals(text(page, R.id.digital_action_btn)));
        // Some broadcast must carry downloading=true with progress 99; the |= keeps the flag set
        // once any intent has matched.
        boolean progress = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            progress |= sent.getBooleanExtra("downloading", false) && sent.getIntExtra("progress", 0) == 99;
        }
        assertTrue(progress);
        // After the finished download the book's DownloadTable row holds status 2.
        assertEquals(2, (int) new Select().from(DownloadTable.class).where("Bookid = ?", "1").<DownloadTable>executeSingle().DownloadStatus);
        File pdf = new File(storage(main), "d101/d101.pdf");
        // The PDF is unpacked to d101/d101.pdf under the storage path. It opens in PDFBox with the
        // MD5 of the book id followed by the digital id ("1" + "d101") as its password, and it has
        // 8 pages.
        assertEquals(8, Loader.loadPDF(pdf, new MD5().md5("1" + "d101")).getNumberOfPages());
        // A database file named after the digital id is also created under databasesPath.
        assertTrue(new File(page.databasesPath + "d101").exists());
    }

    @Test
    public void aDownloadCanBeCancelledAndContinued() {
        MainActivity main = logIn(USER, PASSWORD);
        BookDetailFragment page = open(main, "1");
        server.holdDownloads();
        page.getView().findViewById(R.id.digital_action_btn).performClick();
        // With downloads held, the row reaches status 1 and processing ends; the button then reads
        // as downloading and the progress bar shows.
        waitFor(() -> status("1") == 1 && !page.isProcessing);
        assertEquals("در حال دانلود", text(page, R.id.digital_action_btn));
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.progress).getVisibility());
        // A second click during the download cancels it: the button offers to continue, and the
        // status becomes 6.
        page.getView().findViewById(R.id.digital_action_btn).performClick();
        waitFor(() -> "ادامه دانلود".equals(text(page, R.id.digital_action_btn)));
        assertEquals(6, status("1"));
        // The cancel ends its transfer, which removes its partial file.
        waitFor(() -> storage(main).list((dir, name) -> name.endsWith(".tmp")).length == 0);

        // Continued while the server still holds the cut transfer; then both are let go.
        page.getView().findViewById(R.id.digital_action_btn).performClick();
        // The continue click sets the status back to 1 while the cut transfer is still held.
        waitFor(() -> status("1") == 1);
        // Once released, the continued transfer finishes: the PDF exists, and a click on the
        // action opens ReadBookActivity.
        server.releaseDownloads();
        waitFor(() -> "مطالعه کتاب".equals(text(page, R.id.digital_action_btn)));
        assertTrue(new File(storage(main), "d101/d101.pdf").exists());
        page.getView().findViewById(R.id.digital_action_btn).performClick();
        assertEquals(ReadBookActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadLeavesTheBookNotDownloaded() {
        MainActivity main = logIn(USER, PASSWORD);
        BookDetailFragment page = open(main, "1");
        server.holdDownloads();
        page.getView().findViewById(R.id.digital_action_btn).performClick();
        waitFor(() -> status("1") == 1);
        // Stopping the server during a held download fails it: status 3, a retry label, no PDF,
        // and IsBookDownloaded stays false.
        server.stop();
        waitFor(() -> "تلاش مجدد".equals(text(page, R.id.digital_action_btn)));
        assertEquals(3, status("1"));
        assertFalse(new File(storage(main), "d101/d101.pdf").exists());
        assertFalse(page.IsBookDownloaded);
    }

    @Test
    public void opensABoughtBookInTheRightReader() {
        MainActivity main = logIn(USER, PASSWORD);
        BookDetailFragment page = open(main, "1");
        page.getView().findViewById(R.id.digital_action_btn).performClick();
        waitFor(() -> "مطالعه کتاب".equals(text(page, R.id.digital_action_btn)));
        // While the book's database file exists, reading opens ReadBookActivity with the Bookid
        // extra.
        page.getView().findViewById(R.id.digital_action_btn).performClick();
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadBookActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("1", read.getStringExtra("Bookid"));

        // Without the book's database the curl reader opens it.
        assertTrue(new File(page.databasesPath + "d101").delete());
        // The curl reader gets the digital id, the book id and simple=true.
        page.getView().findViewById(R.id.digital_action_btn).performClick();
        Intent curl = shadowOf(main).getNextStartedActivity();
        assertEquals(CurlRtlActivity.class.getName(), curl.getComponent().getClassName());
        assertEquals("d101", curl.getStringExtra("digitalBookid"));
        assertEquals("1", curl.getStringExtra("Bookid"));
        assertTrue(curl.getBooleanExtra("simple", false));
    }

    @Test
    public void downloadsTheFreeSampleAndOpensIt() throws Exception {
        MainActivity main = openMain(2);
        BookDetailFragment page = open(main, "2");
        // The sample needs no login. It is saved as Download/<bookid>.pdf under the storage path
        // and opened in PdfReaderActivity with the PDF MIME type.
        page.getView().findViewById(R.id.demoBtnTxt).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("application/pdf", reader.getType());
        File sample = new File(storage(main), "Download/2.pdf");
        assertEquals(sample.getPath(), reader.getData().getPath());
        // ISO-8859-1 turns each byte into one char, so the %PDF header check reads the raw bytes
        // of the file.
        assertTrue(new String(Files.readAllBytes(sample.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void sharesTheCover() {
        MainActivity main = openMain(2);
        BookDetailFragment page = open(main, "2");
        // The share button is also a ripple layout; waitWithClock is used because the cover comes
        // through delayed loading.
        clickChild(page, R.id.shareBtn);
        waitWithClock(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share intent is wrapped in a chooser, and the inner intent carries the title as text
        // and the cover as a JPEG stream.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("شازده کوچولو", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/jpeg", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    // ---------------------------------------------------------------------------------------------

    /** Pushes the book page. */
    static BookDetailFragment open(MainActivity main, String bookId) {
        // The id travels in the Bookid argument; pushFragment puts the page on the current tab,
        // and the helper returns once the title view is visible.
        BookDetailFragment page = new BookDetailFragment();
        Bundle args = new Bundle();
        args.putString("Bookid", bookId);
        page.setArguments(args);
        main.pushFragment(page);
        waitFor(() -> page.getView() != null && page.getView().findViewById(R.id.titleTextView).getVisibility() == View.VISIBLE);
        return page;
    }

    /** All texts shown inside a view. */
    static String texts(View view) {
        // A TextView gives its text plus a newline. A view group gives its children's texts in
        // order, and any other view gives an empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** A ripple layout hands its click listener to its one child. */
    static void clickChild(Fragment page, int id) {
        ((ViewGroup) page.getView().findViewById(id)).getChildAt(0).performClick();
    }

    /** Waits while time passes too, for what runs after a delay (Picasso's batches). */
    static void waitWithClock(BooleanSupplier condition) {
        // Each check first runs the main-looper work that falls due within the next 100 ms of fake
        // time, then evaluates the condition.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The shown dialog that holds the view, or null. */
    static Dialog shown(int id) {
        // Only a dialog still showing counts, so a dismissed dialog holding the same view id is
        // skipped; the first match wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    static void rate(BookDetailFragment page, float stars) {
        // starrate_txt opens the rating dialog; the rating is set on its bar and confirmed with
        // the positive button.
        page.getView().findViewById(R.id.starrate_txt).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.getCustomView().findViewById(R.id.rating_bar_dialog)).setRating(stars);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    static BuyBookDialog openBuyDialog(BookDetailFragment page) {
        // For an e-book not yet owned, the digital action opens BuyBookDialog, which is taken as
        // the latest dialog.
        page.getView().findViewById(R.id.digital_action_btn).performClick();
        return (BuyBookDialog) ShadowDialog.getLatestDialog();
    }

    static File storage(MainActivity main) {
        // Downloads and samples are written under the session's storage path.
        return new File(new SessionManager(new WeakReference<>(main)).getStoragePath());
    }

    /** Signs a new account up through the server's own actions, as the sign-up screens do. */
    String signUp(String mobile, String password) {
        // Sign-up and verification are posted straight to the server, using the code issued for
        // the mobile, so the account exists without the screens; the mobile is returned to serve
        // as the user name.
        post("status", "signup", "username", mobile, "password1", password, "password2", password);
        post("status", "verifyaccount", "mobile", mobile, "verifcode", smsCode(mobile));
        return mobile;
    }
}
