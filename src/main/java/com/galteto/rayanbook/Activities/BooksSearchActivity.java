/*
 * Lets the user search one digital book, picked by the "digitalBookid" intent extra, in two ways:
 * by free text typed or spoken into the search bar, or by a title, artist and description form
 * that slides in over the screen. Both search paths clear and refill the one searchResults list
 * that the recycler adapter was built on. They then notify the adapter and show or hide the
 * no-results layout by the list size. Each query opens the DatabaseAdapter, reads from it and
 * closes it again. Tapping a result opens CurlRtlActivity for the same book, passing the result's
 * filename.
 */
package com.galteto.rayanbook.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lapism.searchview.view.SearchView;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.BookSearchListItem;
import com.galteto.rayanbook.adapter.BookSearchRecyclerAdapter;
import com.galteto.rayanbook.adapter.DatabaseAdapter;
import com.galteto.rayanbook.helper.utils.ItemClickSupport;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.mLocale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BooksSearchActivity extends AppCompatActivity {

  public FrameLayout transitionLayout;
  public Animation slideInAnimation;
  public Animation slideOutAnimation;
  public SearchView searchView;
  public EditText titleEditText;
  public EditText artistEditText;
  public EditText descriptionEditText;
  public DatabaseAdapter databaseAdapter;
  /**
   * Shared by reference with searchAdapter, so searches must change this list in place rather than
   * assign a new one, or the recycler would keep showing the old list.
   */
  public List<BookSearchListItem> searchResults;
  public BookSearchRecyclerAdapter searchAdapter;
  public RelativeLayout noResultsLayout;
  public TextView bigTitleView;

  @Override
  public void attachBaseContext(Context newBase) {
    // Wrapping the base context lets ViewPump step into view inflation for this activity; it has
    // to happen here, before any layout is inflated.
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only results for request code 1234 are handled here; when the recognizer returns matches,
    // the first one, if not empty, becomes the search bar query.
    if (requestCode == 1234) {
      if (resultCode == RESULT_OK) {

        ArrayList textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (textMatchList != null && textMatchList.size() > 0) {
          String query = (String) textMatchList.get(0);
          // show matches in search bar
          if (!TextUtils.isEmpty(query)) {
            searchView.setQuery(query);
          }
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @SuppressLint("CutPasteId")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The locale is set before setContentView so that the inflated layout picks it up; onResume
    // sets it again each time the activity comes back.
    new mLocale().setLocale(getBaseContext());
    setContentView(R.layout.activity_books_search);
    searchResults = new ArrayList<BookSearchListItem>();
    try {
      // The book id extra picks which book's data the adapter searches; a SQLException here is
      // only printed and does not stop onCreate.
      databaseAdapter = new DatabaseAdapter(new WeakReference<>(this),
          getIntent().getStringExtra("digitalBookid"));
    } catch (SQLException e) {
      e.printStackTrace();
    }

    noResultsLayout = (RelativeLayout) findViewById(R.id.noresLayout);
    ImageView cancelBtn = (ImageView) findViewById(R.id.collapseSearchBtn);
    transitionLayout = (FrameLayout) findViewById(R.id.transition);
    searchView = (SearchView) findViewById(R.id.searchView);
    final RecyclerView recycler = (RecyclerView) findViewById(R.id.SearchRecycler);
    final FloatingActionButton searchfab = (FloatingActionButton) findViewById(R.id.searchFab);
    titleEditText = (EditText) findViewById(R.id.titleET);
    artistEditText = (EditText) findViewById(R.id.bandidET);
    descriptionEditText = (EditText) findViewById(R.id.descET);
    bigTitleView = (TextView) findViewById(R.id.bigTitle);
    bigTitleView.setText(func.FarsiNum(getIntent().getStringExtra("title")));

    slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.search_slide_out);
    slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.search_slide_in);
    searchfab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        bigTitleView.setVisibility(View.GONE);
        // The form fields are passed in the order title, description, artist; searchByFields
        // reorders them for the database call.
        searchByFields(titleEditText.getText().toString(), descriptionEditText.getText().toString(), artistEditText.getText().toString());

        searchView.hide(false);
        searchAdapter.notifyDataSetChanged();
        if (searchResults.size() < 1) {
          noResultsLayout.setVisibility(View.VISIBLE);
        } else {
          noResultsLayout.setVisibility(View.GONE);
        }
        // Not every state has a focused view, hence the null check before hiding the keyboard; the
        // form then slides out and the FAB hides, the same closing steps as the cancel button.
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        transitionLayout.setVisibility(View.GONE);
        transitionLayout.startAnimation(slideOutAnimation);
        searchfab.hide();
      }
    });
    // The adapter holds searchResults itself, which is why both search methods refill that list
    // instead of replacing it.
    searchAdapter = new BookSearchRecyclerAdapter(this, searchResults);
    recycler.setAdapter(searchAdapter);
    recycler.setLayoutManager(new LinearLayoutManager(this));

    ItemClickSupport.addTo(recycler).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
      @Override
      public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // With SINGLE_TOP, an existing CurlRtlActivity on top of the stack gets this intent
        // instead of a new copy being created; the clicked item's filename travels as the
        // "pageNumber" extra, beside isFromSearch.
        startActivity(new Intent(BooksSearchActivity.this, CurlRtlActivity.class)
            .putExtra("digitalBookid", getIntent().getStringExtra("digitalBookid"))
            .putExtra("isFromSearch", true)
            .putExtra("pageNumber", searchResults.get(position).filename)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
      }
    });

    //cancel search
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        transitionLayout.setVisibility(View.GONE);
        transitionLayout.startAnimation(slideOutAnimation);
        searchfab.hide();
      }
    });

    searchView = (SearchView) findViewById(R.id.searchView);
    // When the simpleDB extra is true, the search bar is not expandable and the menu listener
    // below never opens the field form.
    if (!getIntent().getBooleanExtra("simpleDB", false)) {
      searchView.setExpandable(true);
    } else {
      searchView.setExpandable(false);
    }
    searchView.setVersion(0);
    searchView.setStyle(2);
    searchView.setTheme(5);
    searchView.setHint(R.string.search);
    searchView.setVoice(true);
    searchView.setVoiceText(getString(R.string.voice_search));
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        bigTitleView.setVisibility(View.GONE);
        searchByText(query);
        searchAdapter.notifyDataSetChanged();
        if (searchResults.size() < 1) {
          noResultsLayout.setVisibility(View.VISIBLE);
        } else {
          noResultsLayout.setVisibility(View.GONE);
        }
        // Returning true marks the submit as handled; onQueryTextChange returns false, so no
        // search runs while the user types.
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        return false;
      }

    });
    searchView.setOnSearchMenuListener(new SearchView.SearchMenuListener() {
      @Override
      public void onMenuClick() {
        // The form is only slid in and the FAB shown when simpleDB is absent or false, matching
        // the expandable setting above.
        if (!getIntent().getBooleanExtra("simpleDB", false)) {
          transitionLayout.setVisibility(View.VISIBLE);
          transitionLayout.startAnimation(slideInAnimation);
          searchfab.show();
        }
      }
    });

  }

  @Override
  public void onResume() {
    super.onResume();
    new mLocale().setLocale(getBaseContext());
  }

  /**
   * Clears first, so an empty database result leaves the list empty and the caller shows the
   * no-results layout; for example, a query with 3 matches leaves exactly 3 items, whatever the
   * list held before.
   */
  public final void searchByText(String TextSearch) {
    searchResults.clear();
    databaseAdapter.open();
    List<BookSearchListItem> newSearchResult = databaseAdapter.getAllSearchResults(TextSearch);
    databaseAdapter.close();
    for (BookSearchListItem s : newSearchResult) {
      searchResults.add(s);
    }
  }

  /**
   * The database call takes artist first, then title, then description, unlike this method's own
   * parameter order; the list is refilled in place, as in searchByText.
   */
  public final void searchByFields(String title, String description, String artist) {
    searchResults.clear();
    databaseAdapter.open();
    List<BookSearchListItem> newSearch = databaseAdapter.getSearchResults(artist, title, description);
    databaseAdapter.close();
    for (BookSearchListItem s : newSearch) {
      searchResults.add(s);
    }
  }

}
