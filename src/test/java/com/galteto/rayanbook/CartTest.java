/*
 * Robolectric tests that drive the cart, checkout, address, credit-package and transaction screens
 * through their views, using helpers inherited from ServerTest such as logIn, waitFor, runSync,
 * buyPackage and browse, plus the shared server field. Most tests log in, then seed the cart with
 * addToCart, which registers the book in the server's basket and then saves a matching CartTable
 * row. openCart waits until the activity has rebuilt those rows from the server, and verifyBasket
 * makes the first finalize tap, choosing the address and payment way. Results are checked in
 * on-screen text (Persian digits) and in the ActiveAndroid tables, often after runSync. The order
 * addToCart, openCart, verifyBasket and then a second finalize tap is what each checkout path
 * relies on.
 */
package com.galteto.rayanbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dd.CircularProgressButton;
import com.dd.processbutton.iml.ActionProcessButton;
import com.galteto.rayanbook.Activities.CartActivity;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.Activities.SimpleActivity;
import com.galteto.rayanbook.Async.AddOrRemoveBasketAsync;
import com.galteto.rayanbook.DBOs.AdressesTable;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.Interfaces.AddOrRemoveBasketDelegate;
import com.galteto.rayanbook.fragments.AdressesFragment;
import com.galteto.rayanbook.fragments.TransactionsFragment;
import com.galteto.rayanbook.helper.LoginDialog;
import com.galteto.rayanbook.helper.addressChooseDialog;
import com.galteto.rayanbook.helper.checkOutDialog;
import com.galteto.rayanbook.helper.paymentChooseDialog;
import com.galteto.rayanbook.helper.utils.func;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The cart, its checkout (credit and web payment), credit packages, addresses and transactions,
 * against the server stand-in. The catalogue's user starts with no credit.
 */
public class CartTest extends ServerTest {

    /**
     * A cart opened while logged out must show the LoginDialog and finish on "later". Once logged
     * in, stored rows show title and price, and the type 1 row hides its quantity picker. The
     * total follows the quantity, and minus removes a row both locally and from the server's
     * basket.
     */
    @Test
    public void cartShowsStoredItemsChangesQuantityAndRemovesThem() {
        CartActivity loggedOut = Robolectric.buildActivity(CartActivity.class).setup().get();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog && login.isShowing());
        login.findViewById(R.id.laterBtn).performClick();
        // Finishing happens after the click has been handled, so it is polled rather than asserted
        // at once.
        waitFor(loggedOut::isFinishing);

        logIn(USER, PASSWORD);
        addToCart("2", 0, "شازده کوچولو", "150000");
        addToCart("4", 1, "جزوه ریاضیات عمومی ۱", "50000");
        CartActivity cart = openCart();
        RecyclerView list = cart.findViewById(R.id.cartRecycler);
        assertEquals("شازده کوچولو", text(list.getChildAt(0), R.id.itemBookName));
        assertEquals("۱۵۰۰۰۰ ریال", text(list.getChildAt(0), R.id.itemPrice));
        assertEquals("۵۰۰۰۰ ریال", text(list.getChildAt(1), R.id.itemPrice));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.number_picker).getVisibility());
        // 150000 for the type 0 row plus 50000 for the type 1 row gives 200,000, grouped with a
        // separator and written in Persian digits.
        assertEquals("۲۰۰,۰۰۰ ريال", text(cart.getWindow().getDecorView(), R.id.totalTxt));
        ImageView cover = list.getChildAt(0).findViewById(R.id.itemCover);
        // Width 220 matches the fillit=220x309 size that openCart waits for in every cover URL, so
        // this proves the sized cover was loaded.
        waitFor(() -> {
            // Picasso hands its covers over in batches after a short delay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 220;
        });

        // Count goes from 1 to 2, so the total becomes 2 × 150000 + 50000 = 350,000, and the
        // stored row follows.
        list.getChildAt(0).findViewById(R.id.increment).performClick();
        assertEquals("۳۵۰,۰۰۰ ريال", text(cart.getWindow().getDecorView(), R.id.totalTxt));
        assertEquals(2, (int) new Select().from(CartTable.class).where("type = ?", 0).<CartTable>executeSingle().Count);

        // The removal completes asynchronously, so the row count is polled. The total is then 2 ×
        // 150000 = 300,000.
        list.getChildAt(1).findViewById(R.id.minus).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("۳۰۰,۰۰۰ ريال", text(cart.getWindow().getDecorView(), R.id.totalTxt));
        // minus removes the whole row even though its Count is 2; stepping the quantity down uses
        // the separate decrement control.
        list.getChildAt(0).findViewById(R.id.minus).performClick();
        waitFor(() -> cart.findViewById(R.id.emptyCartLayout).getVisibility() == View.VISIBLE);
        assertTrue(new Select().from(CartTable.class).execute().isEmpty());
        // the server's basket is empty too: a cart opened now stays empty
        assertEquals(View.VISIBLE, openCart().findViewById(R.id.emptyCartLayout).getVisibility());
    }

    @Test
    public void checkoutTakesANewAddressAndPaysFromCredit() {
        // Package 1 leaves 550,000 credit, the balance the confirm dialog later shows. The same
        // book is added as type 0 at 120000 and as type 1 at 0.
        buyPackage(logIn(USER, PASSWORD), 1);
        addToCart("1", 0, "بوف کور", "120000");
        addToCart("1", 1, "بوف کور", "0");
        CartActivity cart = openCart();
        View screen = cart.getWindow().getDecorView();

        // a printed book needs an address: none yet, one is added from the dialog
        cart.findViewById(R.id.finializeBtn).performClick();
        Dialog addresses = ShadowDialog.getLatestDialog();
        assertTrue(addresses instanceof addressChooseDialog);
        assertEquals(View.VISIBLE, addresses.findViewById(R.id.noAddressLayout).getVisibility());
        // The new-address link starts the form activity with wts 16. That activity is built from
        // the captured intent and submitted, and runSync stores the address before the dialog is
        // cancelled.
        addresses.findViewById(R.id.txt_address_jadid).performClick();
        Intent form = shadowOf(cart).getNextStartedActivity();
        assertEquals(16, form.getIntExtra("wts", 0));
        submitAddress(Robolectric.buildActivity(SimpleActivity.class, form).setup().get().getWindow().getDecorView(), "خیابان آزادی");
        runSync();
        addresses.findViewById(R.id.cancelTXT).performClick();

        // On the retried first tap, verifyBasket accepts the now-listed address and chooses
        // credit. Both rows get their check icon and the postage line appears.
        verifyBasket(cart, true);
        assertEquals("تهران, خیابان آزادی", text(screen, R.id.addressTXT));
        RecyclerView list = cart.findViewById(R.id.cartRecycler);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.checkIcon).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.checkIcon).getVisibility());
        assertEquals("هزینه ارسال: ۶۰,۰۰۰ ريال (۲۵۰ گرم)", text(screen, R.id.postTxt));
        // 120000 for the printed copy + 0 for the e-book + 60,000 postage = 180,000.
        assertEquals("مجموع: ۱۸۰,۰۰۰ ریال", text(screen, R.id.totalTxt));

        // The second tap on the finalize button, after verification, opens the checkOutDialog
        // instead of the choosers.
        cart.findViewById(R.id.finializeBtn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof checkOutDialog);
        assertEquals("۱۸۰,۰۰۰ ريال", text(confirm.getWindow().getDecorView(), R.id.priceTxt));
        assertEquals("۵۵۰,۰۰۰ ريال", text(confirm.getWindow().getDecorView(), R.id.balanceTxt));
        confirm.findViewById(R.id.check_out_btn).performClick();
        waitFor(() -> cart.findViewById(R.id.successFrame).getVisibility() == View.VISIBLE);
        assertTrue(text(screen, R.id.peigiriTxt).matches("کد پیگیری : \\d+"));
        // The new credit is 550,000 − 180,000 = 370,000, shown on screen and, after sync, stored
        // as "370000" on the user row.
        assertEquals("اعتبار شما : ۳۷۰۰۰۰ ريال", text(screen, R.id.newCreditTextDialog));
        assertTrue(new Select().from(CartTable.class).execute().isEmpty());
        runSync();
        assertEquals("بوف کور", new Select().from(MyBooks.class).<MyBooks>executeSingle().title);
        assertEquals("370000", user().credit);
        // This button starts an activity with the extra position set to 4.
        cart.findViewById(R.id.goToMyBooks).performClick();
        assertEquals(4, shadowOf(cart).getNextStartedActivity().getIntExtra("position", -1));
    }

    @Test
    public void webPaymentPaidReturnsToTheCartWhichCompletesTheInvoice() {
        MainActivity main = logIn(USER, PASSWORD);
        // Set before payOnTheWeb so that the next web payment comes back paid. The link then
        // starts with 0 and carries 50000 twice, followed by the invoice id after '$'.
        server.payNextWebPayment();
        String link = payOnTheWeb();
        assertTrue(link, link.matches("com\\.galteto\\.rayanbook://0-50000-50000-\\d+-invoiceid\\$\\d+"));

        // Handing the bank's link to MainActivity starts the cart with an invoiceid extra. This is
        // the id after '$', and it must match the tracking code the cart then shows.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Intent back = shadowOf(main).getNextStartedActivity();
        String invoice = link.substring(link.indexOf('$') + 1);
        assertEquals(invoice, back.getStringExtra("invoiceid"));
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, back).setup().get();
        waitFor(() -> cart.findViewById(R.id.successFrame).getVisibility() == View.VISIBLE);
        assertEquals("کد پیگیری : " + invoice, text(cart.getWindow().getDecorView(), R.id.peigiriTxt));
        // The e-book was paid on the web, so the user's credit stays at its starting 0.
        assertEquals("اعتبار شما : ۰ ريال", text(cart.getWindow().getDecorView(), R.id.newCreditTextDialog));
        runSync();
        assertEquals("4", new Select().from(MyBooks.class).<MyBooks>executeSingle().Bookid);
    }

    @Test
    public void webPaymentUnpaidIsShownCancelledAndChargesNothing() {
        // Without payNextWebPayment the link comes back starting with 17-. The app then shows the
        // cancel toast, starts nothing, and a sync leaves both the credit and MyBooks unchanged.
        MainActivity main = logIn(USER, PASSWORD);
        String link = payOnTheWeb();
        assertTrue(link, link.startsWith("com.galteto.rayanbook://17-"));

        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals("انصراف از خرید", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.sync).performClick();
        runSync();
        assertEquals("0", user().credit);
        assertTrue(new Select().from(MyBooks.class).execute().isEmpty());
    }

    /**
     * Three increments take Count from 1 to 4, which the server refuses. verifyBasket then leaves
     * the button at progress -1 and shows the server's reason under the row.
     */
    @Test
    public void itemTheServerRefusesShowsItsReasonUntilTheQuantityFits() {
        logIn(USER, PASSWORD);
        addAddress();
        addToCart("2", 0, "شازده کوچولو", "150000");
        CartActivity cart = openCart();
        View row = ((RecyclerView) cart.findViewById(R.id.cartRecycler)).getChildAt(0);
        for (int i = 0; i < 3; i++) {
            row.findViewById(R.id.increment).performClick();
        }

        verifyBasket(cart, true);
        CircularProgressButton button = cart.findViewById(R.id.finializeBtn);
        assertEquals(-1, button.getProgress());
        assertEquals("موجودی انبار کافی نیست", text(row, R.id.errorTxtView));
        assertEquals(View.VISIBLE, row.findViewById(R.id.errorTxtView).getVisibility());

        // Back to 3: 3 × 150000 = 450,000. A second verification, by web, now ends at 100 with the
        // check icon.
        row.findViewById(R.id.decrement).performClick();
        assertEquals("۴۵۰,۰۰۰ ريال", text(cart.getWindow().getDecorView(), R.id.totalTxt));
        verifyBasket(cart, false);
        assertEquals(100, button.getProgress());
        assertEquals(View.VISIBLE, row.findViewById(R.id.checkIcon).getVisibility());
    }

    @Test
    public void lowCreditOffersPackagesWhichOpenInTheirOwnScreen() {
        // Three e-books total 120000 + 80000 + 50000 = 250,000 against zero credit, so credit
        // verification opens the "credit not enough" MaterialDialog instead of succeeding.
        logIn(USER, PASSWORD);
        addToCart("5", 1, "مبانی برنامه نویسی", "120000");
        addToCart("2", 1, "شازده کوچولو", "80000");
        addToCart("4", 1, "جزوه ریاضیات عمومی ۱", "50000");
        CartActivity cart = openCart();

        verifyBasket(cart, true);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("اعتبار شما برای پرداخت این سفارش کافی نیست", dialog.getContentView().getText().toString());
        // The positive action starts SimpleActivity with wts 14, the package list. Tapping the
        // first package opens a buypackage URL and finishes that screen.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent credit = shadowOf(cart).getNextStartedActivity();
        assertEquals(14, credit.getIntExtra("wts", 0));

        SimpleActivity screen = Robolectric.buildActivity(SimpleActivity.class, credit).setup().get();
        tapPackage(screen, 0);
        assertTrue(shadowOf(screen).getNextStartedActivity().getData().toString().contains("status=buypackage"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void creditPackageFromTheProfileIsBoughtOnTheWeb() {
        MainActivity main = logIn(USER, PASSWORD);
        // buyPackage returns the bank's link for package 1: 500000 paid, 550000 new credit, and
        // '@' where a cart payment carries an invoice id.
        String link = buyPackage(main, 1);
        assertTrue(link, link.matches("com\\.galteto\\.rayanbook://0-500000-550000-\\d+-@"));
        assertNull(main.findViewById(R.id.mainLinearLayout));
        Dialog paid = ShadowDialog.getLatestDialog();
        assertEquals("۵۰۰۰۰۰ ریال", text(paid.getWindow().getDecorView(), R.id.priceTxt));
        assertTrue(text(paid.getWindow().getDecorView(), R.id.balanceTxt).startsWith("میزان اعتبار جدید : ۵۵۰۰۰۰"));
        assertEquals("550000", user().credit);
    }

    @Test
    public void addressesAreAddedListedAndRemovedFromTheProfile() {
        // The profile's address page starts empty, gains one address through its own form, and
        // loses it on long-click plus confirm. The second empty check after runSync shows that the
        // sync did not bring it back.
        MainActivity main = logIn(USER, PASSWORD);
        main.pushFragment(new AdressesFragment());
        View page = main.getWindow().getDecorView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_address_txt).getVisibility());

        page.findViewById(R.id.add_address_txt).performClick();
        idle();
        submitAddress(page, "خیابان انقلاب");
        runSync();
        // Advancing the main looper's clock by a second lets delayed UI work run before the list
        // is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = page.findViewById(R.id.favsRecycler);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("خیابان انقلاب", text(list.getChildAt(0), R.id.adress));
        assertEquals(View.GONE, page.findViewById(R.id.no_address_txt).getVisibility());

        list.getChildAt(0).performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 0);
        assertTrue(new Select().from(AdressesTable.class).execute().isEmpty());
        runSync();
        assertTrue(new Select().from(AdressesTable.class).execute().isEmpty());
    }

    @Test
    public void addressFormWithAnEmptyOrBlankFieldIsRefused() {
        // With no postal code the form is refused locally with the enter_correctly toast, before
        // anything is sent.
        logIn(USER, PASSWORD);
        View form = Robolectric.buildActivity(SimpleActivity.class, new Intent().putExtra("wts", 16)).setup().get()
                .getWindow().getDecorView();
        // The form is built from a bare intent with wts 16, the same screen the address dialog
        // opens.
        pickCity(form);
        ((EditText) form.findViewById(R.id.addressET)).setText("خیابان آزادی");
        ((EditText) form.findViewById(R.id.phoneET)).setText("02112345678");
        form.findViewById(R.id.submit_btn).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enter_correctly), ShadowToast.getTextOfLatestToast());
        // a postal code of spaces is sent, and the server's refusal shows on the button
        ((EditText) form.findViewById(R.id.poCodeET)).setText(" ");
        ActionProcessButton submit = form.findViewById(R.id.submit_btn);
        submit.performClick();
        waitFor(() -> submit.getProgress() == -1);
    }

    @Test
    public void tappingTheChosenAddressAgainUnchoosesIt() {
        // With a single address the dialog preselects it, which shows as a color filter on its
        // cityBack image. Tapping it again clears both the selection and the filter.
        logIn(USER, PASSWORD);
        addAddress();
        addToCart("2", 0, "شازده کوچولو", "150000");
        CartActivity cart = openCart();
        cart.findViewById(R.id.finializeBtn).performClick();
        addressChooseDialog dialog = (addressChooseDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.addressRecycler);
        assertNotNull(((ImageView) row(list, 0).findViewById(R.id.cityBack)).getColorFilter());
        row(list, 0).performClick();
        assertEquals("", dialog.getSelectedAddressId());
        assertNull(((ImageView) row(list, 0).findViewById(R.id.cityBack)).getColorFilter());
    }

    @Test
    public void transactionsComeFromTheProfileSync() {
        // Package 1 is bought first, and runSync brings its transaction in. The card shows 500,000
        // paid and a 50,000 gift, and tapping it expands its detail layout.
        MainActivity main = logIn(USER, PASSWORD);
        buyPackage(main, 1);
        runSync();
        main.pushFragment(new TransactionsFragment());
        View page = main.getWindow().getDecorView();
        RecyclerView list = page.findViewById(R.id.transRecycler);
        waitFor(() -> list.getChildCount() == 1);
        View card = list.getChildAt(0);
        assertEquals("۵۰۰۰۰۰ ریال", text(card, R.id.priceTxt));
        assertEquals("۵۰۰۰۰ ریال اعتبار هدیه", text(card, R.id.giftTxt));
        assertEquals(View.GONE, card.findViewById(R.id.detailLayout).getVisibility());
        card.performClick();
        // The expanded row is looked up again after idling rather than reused as the earlier card
        // reference.
        idle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.detailLayout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.noEntryLayout).getVisibility());
    }

    // ---------------------------------------------------------------------------------------------

    /** Puts a book in the cart as the book page does: the server takes it, then a CartTable row. */
    private void addToCart(String bookId, int type, String title, String price) {
        // A one-element array lets the anonymous delegate set a flag that waitFor can poll. The
        // error callbacks leave it false, so only a success ends the wait.
        boolean[] done = {false};
        // The row is saved only in onSuccess, after the server took the book, so the local cart
        // never holds an item the server's basket lacks.
        new AddOrRemoveBasketAsync(null, new AddOrRemoveBasketDelegate() {
            @Override
            public void onSuccess() {
                CartTable row = new CartTable();
                row.Bookid = bookId;
                row.type = type;
                row.Count = 1;
                row.title = title;
                row.price = price;
                row.digitalprice = price;
                // The cover URL has no size suffix yet; openCart waits for the app to replace it
                // with the server's sized one.
                row.coverUrl = server.baseUrl() + "cover?bookid=" + bookId;
                // Key is random for each row, so two rows for the same book, such as a type 0 and
                // a type 1 copy, still differ.
                row.Key = func.generateRandomNumber();
                row.save();
                done[0] = true;
            }

            @Override
            public void onConnectionError() {
            }

            @Override
            public void onError() {
            }
        }, 1, bookId, type, price).execute();
        waitFor(() -> done[0]);
    }

    /** Opens the cart and waits until it has been rebuilt from the server's invoice (sized covers). */
    private CartActivity openCart() {
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        // The wait ends once every CartTable row's coverUrl ends with fillit=220x309, the sign
        // that the rows were rebuilt from the server's invoice. An empty table satisfies it at
        // once.
        waitFor(() -> new Select().from(CartTable.class).where("coverUrl NOT LIKE ?", "%fillit=220x309").execute().isEmpty());
        return cart;
    }

    /** First tap on the finalize button: the (single, preselected) address if asked, then the payment way. */
    private void verifyBasket(CartActivity cart, boolean fromCredit) {
        // If an address dialog comes first, okTXT accepts the address it preselected, and the next
        // dialog must be the payment chooser.
        cart.findViewById(R.id.finializeBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof addressChooseDialog) {
            dialog.findViewById(R.id.okTXT).performClick();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog instanceof paymentChooseDialog);
        dialog.findViewById(fromCredit ? R.id.creditLayout : R.id.webLayout).performClick();
        dialog.findViewById(R.id.okTXT).performClick();
        CircularProgressButton button = cart.findViewById(R.id.finializeBtn);
        // Progress 50 marks the check in flight. The wait ends on any other value, which in these
        // tests is -1 for a refusal or 100 for success.
        waitFor(() -> button.getProgress() != 50);
    }

    /** Buys an e-book on the web from the cart, as far as the bank's answer (the link back to the app). */
    private String payOnTheWeb() {
        // After a web verification, the second finalize tap finishes the cart and starts a browser
        // intent. browse follows it and returns the link back to the app.
        addToCart("4", 1, "جزوه ریاضیات عمومی ۱", "50000");
        CartActivity cart = openCart();
        verifyBasket(cart, false);
        cart.findViewById(R.id.finializeBtn).performClick();
        assertTrue(cart.isFinishing());
        return browse(shadowOf(cart).getNextStartedActivity());
    }

    /** Adds an address through the form the cart opens, and the sync that stores it. */
    private void addAddress() {
        // Builds the address form directly with wts 16, and runSync stores the submitted address
        // locally so a cart can offer it.
        submitAddress(Robolectric.buildActivity(SimpleActivity.class, new Intent().putExtra("wts", 16)).setup().get()
                .getWindow().getDecorView(), "خیابان آزادی");
        runSync();
    }

    /**
     * Every field gets a value the form and server accept. The wait ends only when the button
     * reaches 100, the success state.
     */
    private void submitAddress(View form, String address) {
        pickCity(form);
        ((EditText) form.findViewById(R.id.addressET)).setText(address);
        ((EditText) form.findViewById(R.id.poCodeET)).setText("1234567890");
        ((EditText) form.findViewById(R.id.phoneET)).setText("02112345678");
        ActionProcessButton submit = form.findViewById(R.id.submit_btn);
        submit.performClick();
        waitFor(() -> submit.getProgress() == 100);
    }

    /** Opens the city list (loaded from the server) and takes the first city. */
    private void pickCity(View form) {
        RecyclerView cities = form.findViewById(R.id.cityListRecycler);
        // The adapter is filled from the server before the list button is tapped. After the tap,
        // its first shown row is chosen.
        waitFor(() -> cities.getAdapter().getItemCount() > 0);
        form.findViewById(R.id.getCitiesBtn).performClick();
        waitFor(() -> cities.getChildCount() > 0);
        cities.getChildAt(0).performClick();
        assertTrue(text(form, R.id.selectedCity).endsWith("تهران"));
    }

    /**
     * Reads the single stored user row, whose credit is a string such as "370000".
     */
    private User_Table user() {
        return new Select().from(User_Table.class).executeSingle();
    }
}
