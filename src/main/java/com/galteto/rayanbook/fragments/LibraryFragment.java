/*
 * A two-column shelf of the user's books, built from the MyBooks rows plus the Book rows marked as
 * favorites. Tapping the toolbar title shows or hides a filter panel whose three entries call
 * applyFilter, which empties and refills the one items list in place and then notifies the
 * adapter. Because the adapter and the click handler share that list, a tapped position always
 * maps to what is on screen, and the chosen book id is pushed into a BookDetailFragment. A book
 * counts as downloaded only while its PDF exists at storagePath/digitalBookid/digitalBookid.pdf.
 * onResume calls loadCounts to refresh the per-filter counts and the cart badge.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.galteto.rayanbook.Activities.CartActivity;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.Book;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.BookListItem;
import com.galteto.rayanbook.adapter.LibraryRecyclerAdapter;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.ItemClickSupport;
import com.galteto.rayanbook.helper.utils.func;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibraryFragment extends BaseFragment {

    public static String TAG = LibraryFragment.class.getSimpleName();

    /**
     * Set in onAttach; the item click handler casts it to MainActivity to push the detail screen.
     */
    public WeakReference<Context> contextRef;
    public LibraryRecyclerAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so filters must clear and refill it rather
     * than assign a new list.
     */
    public List<BookListItem> items;
    public TextView toolbarTitle, downloadedCountText, favoriteCountText, allCountText, cartCountText;
    public RelativeLayout downloadedLayout, favoriteLayout, allLayout;
    public LinearLayout filterLayout, noBooksLayout;
    public SessionManager sessionManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        contextRef = new WeakReference<Context>(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels pending Picasso loads tagged "library" when the fragment pauses.
        Picasso.get().cancelTag("library");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.library_fragment, container, false);
        view.setTag(TAG);

        filterLayout = view.findViewById(R.id.library_filter_layout);
        downloadedCountText = view.findViewById(R.id.downloaded_count_txt);
        favoriteCountText = view.findViewById(R.id.favorite_count_txt);
        allCountText = view.findViewById(R.id.all_count_text);
        allLayout = view.findViewById(R.id.all_layout);
        downloadedLayout = view.findViewById(R.id.downloaded_layout);
        favoriteLayout = view.findViewById(R.id.favorite_layout);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        noBooksLayout = view.findViewById(R.id.no_books_layout);
        // Needs contextRef from onAttach; supplies the login state and the storage path used for
        // the downloaded checks.
        sessionManager = new SessionManager(contextRef);

        view.findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(contextRef.get(), CartActivity.class));
            }
        });

        cartCountText = view.findViewById(R.id.cart_count);

        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap toggles the panel; applyFilter also hides it after a choice.
                if (filterLayout.getVisibility() == View.VISIBLE) {
                    filterLayout.setVisibility(View.GONE);
                } else {
                    filterLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        downloadedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilter(AppConfig.LIBRARY_FILTER_DOWNLOADED);
            }
        });

        allLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilter(AppConfig.LIBRARY_FILTER_ALL);
            }
        });

        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilter(AppConfig.LIBRARY_FILTER_FAVORITE);
            }
        });

        RecyclerView rv = view.findViewById(R.id.library_recycler);
        // Two columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(contextRef.get(), 2);
        items = new ArrayList<>();
        BookListItem temp;

        // The first fill keeps query order, with MyBooks rows first and then favorites, while
        // applyFilter reverses each query; so the same data can appear in a different order before
        // and after a filter is chosen.
        List<MyBooks> myBooksList = new Select().from(MyBooks.class).execute();
        for (MyBooks myBooks : myBooksList) {
            temp = new BookListItem(myBooks.title, myBooks.coverUrl, myBooks.Bookid, myBooks.author, myBooks.readingProgress, myBooks.pageCount, myBooks.digitalBookid);
            items.add(temp);
        }

        List<Book> favBooksList = new Select()
                .from(Book.class)
                .where("isFavorite = ?", 1)
                .execute();
        for (Book book : favBooksList) {
            // Favorite Book rows have no reading data here, so progress and page count are passed
            // as 0.
            temp = new BookListItem(book.title, book.coverUrl, book.Bookid, book.author, 0, 0, book.digitalBookid);
            items.add(temp);
        }

        adapter = new LibraryRecyclerAdapter(contextRef, items);
        rv.setAdapter(adapter);
        rv.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecor = new DividerItemDecoration(contextRef.get(), DividerItemDecoration.VERTICAL);
        // The shelf drawable is drawn as the divider between grid rows.
        itemDecor.setDrawable(getResources().getDrawable(R.drawable.shelf));
        rv.addItemDecoration(itemDecor);

        ItemClickSupport.addTo(rv).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        Bundle args = new Bundle();
                        // Only the book id is passed; the detail fragment receives nothing else
                        // about the book.
                        args.putString("Bookid", items.get(position).Bookid);

                        BookDetailFragment bookDetailFragment = new BookDetailFragment();
                        bookDetailFragment.setArguments(args);
                        ((MainActivity) contextRef.get()).pushFragment(bookDetailFragment);

                    }
                }
        );

        // The empty-state overlay shows when the list is empty or the user is logged out, so a
        // logged-out user sees it even with local books; its empty click listener stops taps from
        // reaching the grid below.
        if (items.size() > 0 && sessionManager.isLoggedIn()) {
            noBooksLayout.setVisibility(View.GONE);
        } else {
            noBooksLayout.setVisibility(View.VISIBLE);
            noBooksLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Consumes clicks so they do not reach the views underneath
                }
            });
        }

        return view;
    }

    /**
     * Closes the filter panel, rebuilds items for the chosen filter and updates the title; a value
     * that matches no case leaves the list and title as they were but still closes the panel and
     * rechecks the empty state.
     */
    public final void applyFilter(Integer filter) {

        filterLayout.setVisibility(View.GONE);

        switch (filter) {
            case AppConfig.LIBRARY_FILTER_DOWNLOADED:
                toolbarTitle.setText("کتاب های دانلود شده");
                items.clear();

                BookListItem temp;

                List<MyBooks> myBooksList = new Select().from(MyBooks.class).execute();
                // Reversed so the list runs from the last row returned to the first.
                Collections.reverse(myBooksList);
                for (MyBooks myBooks : myBooksList) {
                    // Rows without a digital id are skipped; for a storage path "/data/books" and
                    // id "42", the file checked is "/data/books/42/42.pdf".
                    if (!myBooks.digitalBookid.equals("")) {
                        File file = new File(sessionManager.getStoragePath() + "/" + myBooks.digitalBookid + "/" + myBooks.digitalBookid + ".pdf");
                        if (file.exists()) {
                            temp = new BookListItem(myBooks.title, myBooks.coverUrl, myBooks.Bookid, myBooks.author, myBooks.readingProgress, myBooks.pageCount, myBooks.digitalBookid);
                            items.add(temp);
                        }
                    }
                }

                adapter.notifyDataSetChanged();
                break;
            case AppConfig.LIBRARY_FILTER_FAVORITE:
                toolbarTitle.setText("کتاب های مورد علاقه");
                items.clear();

                List<Book> favBooksList = new Select()
                        .from(Book.class)
                        .where("isFavorite = ?", 1)
                        .execute();
                Collections.reverse(favBooksList);
                for (Book book : favBooksList) {
                    temp = new BookListItem(book.title, book.coverUrl, book.Bookid, book.author, 0, 0, book.digitalBookid);
                    items.add(temp);
                }

                adapter.notifyDataSetChanged();
                break;
            // All is the MyBooks rows followed by the favorites, each reversed; the two sets are
            // not merged, so a book present in both is listed twice.
            case AppConfig.LIBRARY_FILTER_ALL:
                toolbarTitle.setText("همه کتاب ها");
                items.clear();

                List<MyBooks> myBooksList2 = new Select().from(MyBooks.class).execute();
                Collections.reverse(myBooksList2);
                for (MyBooks myBooks : myBooksList2) {
                    temp = new BookListItem(myBooks.title, myBooks.coverUrl, myBooks.Bookid, myBooks.author, myBooks.readingProgress, myBooks.pageCount, myBooks.digitalBookid);
                    items.add(temp);
                }

                List<Book> favBooksList2 = new Select()
                        .from(Book.class)
                        .where("isFavorite = ?", 1)
                        .execute();
                Collections.reverse(favBooksList2);
                for (Book book : favBooksList2) {
                    temp = new BookListItem(book.title, book.coverUrl, book.Bookid, book.author, 0, 0, book.digitalBookid);
                    items.add(temp);
                }

                adapter.notifyDataSetChanged();
                break;
        }

        // Unlike onCreateView, this check ignores the login state and looks only at the list size.
        if (items.size() > 0) {
            noBooksLayout.setVisibility(View.GONE);
        } else {
            noBooksLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Recounts from the database and filesystem each time, so the labels match what each filter
     * would show: for example, 5 MyBooks rows and 3 favorites give 8 for all and 3 for favorites,
     * and downloaded counts only the rows whose PDF exists.
     */
    public final void loadCounts() {

        List<MyBooks> myBooksList = new Select().from(MyBooks.class).execute();

        int downloadedCount = 0;

        for (MyBooks myBooks : myBooksList) {
            // Same digital-id and file-exists rule as the downloaded filter, so the count matches
            // that filter's length.
            if (!myBooks.digitalBookid.equals("")) {
                File file = new File(sessionManager.getStoragePath() + "/" + myBooks.digitalBookid + "/" + myBooks.digitalBookid + ".pdf");
                if (file.exists()) downloadedCount++;
            }
        }

        List<Book> favBooksList = new Select()
                .from(Book.class)
                .where("isFavorite = ?", 1)
                .execute();

        // Each count is turned into a string and passed through func.FarsiNum before the suffix is
        // added.
        favoriteCountText.setText(func.FarsiNum(favBooksList.size() + "") + " کتاب");
        allCountText.setText(func.FarsiNum((myBooksList.size() + favBooksList.size()) + "") + " کتاب");
        downloadedCountText.setText(func.FarsiNum(downloadedCount + "") + " کتاب");

        List<CartTable> cartTables = new Select()
                .from(CartTable.class)
                .execute();

        // The cart badge is hidden when the cart table is empty and otherwise shows the number of
        // cart rows.
        if (cartTables.size() == 0) {
            cartCountText.setVisibility(View.GONE);
        } else {
            cartCountText.setVisibility(View.VISIBLE);
            cartCountText.setText(func.FarsiNum(cartTables.size() + ""));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView has bound the count views, and runs again on every return to
        // this screen, for example after leaving CartActivity.
        loadCounts();
    }
}
