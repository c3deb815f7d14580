/*
 * Binds BookListItem rows to a RecyclerView either as a three-column grid of covers or as a
 * vertical list that adds prices, original prices and a rating. The viewType field drives both
 * sides: applyLayoutManager installs the matching layout manager, and getItemViewType returns the
 * field for every position, so onCreateViewHolder and onBindViewHolder pick the matching holder.
 * applyLayoutManager also replaces the scroll listeners with one that calls the OnLoadMoreListener
 * when a downward scroll reaches the last item. It does so only while the loading flag is false;
 * setLoading sets that flag and setLoaded clears it. The session's ebook setting hides ebook
 * indicators in both layouts.
 */
package com.galteto.rayanbook.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.BookListItem;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.func;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

import me.grantland.widget.AutofitTextView;
import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/***
 *          GridRecyclerAdapter support :
 *             -Grid Layout
 *             -Linear Layout
 *             -on bottom load more
 */

public class GridRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference. getItemCount and onBindViewHolder read it by position, so it must match
     * what the RecyclerView was last told about.
     */
    public List<BookListItem> items;
    /**
     * Stays null until setOnLoadMoreListener is called; while it is null, reaching the end of the
     * list does nothing.
     */
    public OnLoadMoreListener loadMoreListener;
    /**
     * While true, the scroll listener skips onLoadMore, so a fetch already under way is not
     * requested again on every scroll event.
     */
    public boolean loading = false;
    public Context context;
    // View type 0 : grid view , view type 1 : list view;
    public int viewType = AppConfig.BOOK_VIEW_TYPE_GRID;
    /**
     * Queried for getEbookEnabled on every grid or detailed bind, so a change to that setting
     * shows as rows are rebound.
     */
    public SessionManager session;
    /**
     * Written by the scroll listener on each downward scroll and compared there as visibleCount +
     * firstVisible >= totalCount.
     */
    public int visibleCount, totalCount, firstVisible;
    /**
     * Target of applyLayoutManager, which replaces this view's layout manager and scroll listeners
     * each time the view type changes.
     */
    public RecyclerView recyclerView;

    public GridRecyclerAdapter(Context context, List<BookListItem> items, RecyclerView recyclerView, int screenWidth, int screenHeight) {
        this.items = items;
        this.context = context;
        this.session = new SessionManager(new WeakReference<Context>(context));
        this.recyclerView = recyclerView;

        // Runs last because applyLayoutManager builds the manager with context and dereferences
        // recyclerView. viewType already defaults to grid, so the field and the installed layout
        // agree from the start.
        applyLayoutManager(AppConfig.BOOK_VIEW_TYPE_GRID);
    }

    // create a new view
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Any view type other than the detailed one gets a grid holder, so the grid layout is the
        // fallback.
        switch (viewType) {
            case AppConfig.BOOK_VIEW_TYPE_DETAILED:
                v = inflater.inflate(R.layout.book_list_item_detailed, parent, false);
                return new detailItemViewHolder(v);
            case AppConfig.BOOK_VIEW_TYPE_GRID:
                default:
                    v = inflater.inflate(R.layout.book_grid_item, parent, false);
                    return new gridItemViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int position) {

        final BookListItem item = items.get(position);

        // A holder's item view type is the value it was created with, which is why each case can
        // cast without checking.
        switch (viewHolder.getItemViewType()) {

            case AppConfig.BOOK_VIEW_TYPE_GRID:
                gridItemViewHolder gridView = (gridItemViewHolder) viewHolder;
                //apply values
                gridView.title.setText(func.FarsiNum(item.title));
                gridView.author.setText(func.FarsiNum(item.getAuthor()));
                //by default
                gridView.cover.setImageResource(R.drawable.default_cover_new);
                Picasso.get().load(item.coverUrl).noPlaceholder().into(gridView.cover);

                //set item icon
                if (item.version_type == AppConfig.VERSION_TYPE_ONLY_EBOOK) { //ebook
                    // The ebook icon gets the zoombgcolor tint only when an ebook is offered, and
                    // the physical icon gets colorPrimary only when a physical copy is offered;
                    // the other icon is greyed. Example: VERSION_TYPE_ONLY_PHYSICAL greys the
                    // ebook icon and colours the physical one.
                    gridView.physicalIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_400));
                    gridView.ebookIcon.setColorFilter(ContextCompat.getColor(context, R.color.zoombgcolor));
                } else if (item.version_type == AppConfig.VERSION_TYPE_ONLY_PHYSICAL) { //physical
                    gridView.ebookIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_400));
                    gridView.physicalIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                } else if (item.version_type == AppConfig.VERSION_TYPE_NONE) {
                    gridView.ebookIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_400));
                    gridView.physicalIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_400));
                } else if (item.version_type == AppConfig.VERSION_TYPE_BOTH) { //both
                    gridView.ebookIcon.setColorFilter(ContextCompat.getColor(context, R.color.zoombgcolor));
                    gridView.physicalIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                }

                //reset old free or discount icon
                gridView.freeIcon.setImageResource(0);
                // The badge is cleared on the line above so a recycled holder drops its old badge.
                // Free is tested first and wins: digitalPrice must be exactly "0" with an ebook on
                // offer. Otherwise a discount badge needs an original price that is not empty, "-"
                // or "0": digitalPrice0 for ebooks or Price0 for physical copies, and only for a
                // format that is actually offered. Example: VERSION_TYPE_BOTH with digitalPrice
                // "50000" and Price0 "120000" gets the discount badge.
                if (item.digitalPrice.equals("0") && (item.version_type == AppConfig.VERSION_TYPE_BOTH || item.version_type == AppConfig.VERSION_TYPE_ONLY_EBOOK)) { // it's free
                    gridView.freeIcon.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_icon_free, null));
                } else if ((!item.digitalPrice0.isEmpty() && !item.digitalPrice0.equals("-") && !item.digitalPrice0.equals("0") && (item.version_type == AppConfig.VERSION_TYPE_BOTH || item.version_type == AppConfig.VERSION_TYPE_ONLY_EBOOK)) || (!item.Price0.isEmpty() && !item.Price0.equals("-") && !item.Price0.equals("0") && (item.version_type == AppConfig.VERSION_TYPE_BOTH || item.version_type == AppConfig.VERSION_TYPE_ONLY_PHYSICAL))) { // it's discounted
                    gridView.freeIcon.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_icon_discount, null));
                }

                // Hides the whole indicator row, which holds both version icons and their tints
                // set above.
                if (!this.session.getEbookEnabled()) {
                    // hide ebook sell bubble
                    gridView.indicatorLayout.setVisibility(View.GONE);
                }

                break;
            case AppConfig.BOOK_VIEW_TYPE_DETAILED:
                detailItemViewHolder detailView = (detailItemViewHolder) viewHolder;

                detailView.title.setText(func.FarsiNum(item.title));
                detailView.author.setText(func.FarsiNum(item.getAuthor()));
                //by default
                detailView.cover.setImageResource(R.drawable.default_cover_new);
                Picasso.get().load(item.coverUrl).noPlaceholder().into(detailView.cover);

                //set prices
                if (item.version_type == AppConfig.VERSION_TYPE_ONLY_EBOOK) { //ebook
                    // Each branch sets the icon tint, price colour and price text together. An
                    // offered format shows its formatted price in its colour; a missing one shows
                    // the fixed unavailable label in grey. A version_type outside these four
                    // changes none of these views.
                    detailView.physicalIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_400));
                    detailView.physicalPrice.setTextColor(ContextCompat.getColor(context, R.color.grey_400));
                    detailView.ebookIcon.setColorFilter(ContextCompat.getColor(context, R.color.zoombgcolor));
                    detailView.digitalPrice.setTextColor(ContextCompat.getColor(context, R.color.zoombgcolor));

                    detailView.physicalPrice.setText("نا موجود");
                    // Prices pass through func.formatPrice first and func.FarsiNum second, and
                    // then get the currency suffix appended.
                    detailView.digitalPrice.setText(func.FarsiNum(func.formatPrice(item.digitalPrice)) + " ریال");
                } else if (item.version_type == AppConfig.VERSION_TYPE_ONLY_PHYSICAL) { //physical
                    detailView.ebookIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_400));
                    detailView.digitalPrice.setTextColor(ContextCompat.getColor(context, R.color.grey_400));
                    detailView.physicalIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                    detailView.physicalPrice.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

                    detailView.digitalPrice.setText("نا موجود");
                    detailView.physicalPrice.setText(func.FarsiNum(func.formatPrice(item.Price)) + " ریال");
                } else if (item.version_type == AppConfig.VERSION_TYPE_NONE) {
                    detailView.ebookIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_400));
                    detailView.digitalPrice.setTextColor(ContextCompat.getColor(context, R.color.grey_400));
                    detailView.physicalIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_400));
                    detailView.physicalPrice.setTextColor(ContextCompat.getColor(context, R.color.grey_400));

                    detailView.digitalPrice.setText("نا موجود");
                    detailView.physicalPrice.setText("نا موجود");
                } else if (item.version_type == AppConfig.VERSION_TYPE_BOTH) { //both
                    detailView.ebookIcon.setColorFilter(ContextCompat.getColor(context, R.color.zoombgcolor));
                    detailView.digitalPrice.setTextColor(ContextCompat.getColor(context, R.color.zoombgcolor));
                    detailView.physicalIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                    detailView.physicalPrice.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

                    detailView.physicalPrice.setText(func.FarsiNum(func.formatPrice(item.Price)) + " ریال");
                    detailView.digitalPrice.setText(func.FarsiNum(func.formatPrice(item.digitalPrice)) + " ریال");
                }

                //reset old free or discount icon
                detailView.freeIcon.setImageResource(0);
                if (item.digitalPrice.equals("0") && (item.version_type == AppConfig.VERSION_TYPE_BOTH || item.version_type == AppConfig.VERSION_TYPE_ONLY_EBOOK)) { // it's free
                    detailView.freeIcon.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_icon_free, null));
                    // Runs after the version branch, so the free label overrides the numeric price
                    // written there for the same item.
                    detailView.digitalPrice.setText(R.string.free);
                } else if ((!item.digitalPrice0.isEmpty() && !item.digitalPrice0.equals("-") && !item.digitalPrice0.equals("0") && (item.version_type == AppConfig.VERSION_TYPE_BOTH || item.version_type == AppConfig.VERSION_TYPE_ONLY_EBOOK)) || (!item.Price0.isEmpty() && !item.Price0.equals("-") && !item.Price0.equals("0") && (item.version_type == AppConfig.VERSION_TYPE_BOTH || item.version_type == AppConfig.VERSION_TYPE_ONLY_PHYSICAL))) { // it's discounted
                    detailView.freeIcon.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_icon_discount, null));
                }

                //prices original
                if (!item.digitalPrice0.isEmpty() && !item.digitalPrice0.equals("-") && !item.digitalPrice0.equals("0")) {
                    // An original price counts only when it is not empty, "-" or "0", the same
                    // test the discount badge uses. The strike-through flag is ORed in so the
                    // text's other paint flags are kept.
                    detailView.digitalOriginalPrice.setText(func.FarsiNum(func.formatPrice(item.digitalPrice0)) + " ریال");
                    detailView.digitalOriginalPrice.setVisibility(View.VISIBLE);
                    //apply line through effect
                    detailView.digitalOriginalPrice.setPaintFlags(detailView.digitalOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    detailView.digitalOriginalPrice.setVisibility(View.GONE);
                }

                if (!item.Price0.isEmpty() && !item.Price0.equals("-") && !item.Price0.equals("0")) {
                    // The same rule applies to the physical original price, independent of
                    // version_type, so an original price can show beside the unavailable label.
                    detailView.physicalOriginalPrice.setText(func.FarsiNum(func.formatPrice(item.Price0)) + " ریال");
                    detailView.physicalOriginalPrice.setVisibility(View.VISIBLE);
                    //apply line through effect
                    detailView.physicalOriginalPrice.setPaintFlags(detailView.physicalOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    detailView.physicalOriginalPrice.setVisibility(View.GONE);
                }

                //rate
                if (item.rate.contains("0-0")) {
                    // Any rate text containing "0-0" sets the bar to zero, which also keeps a zero
                    // rateScore out of the division below.
                    detailView.ratingBar.setProgress(0);
                } else {
                    // The first part is parsed as rateScore and the second as rateAverage. Text
                    // with no "-" yields one part, so reading rateParts[1] throws
                    // ArrayIndexOutOfBoundsException. Non-numeric parts make the parse calls throw
                    // NumberFormatException, and empty parts leave the bar unchanged.
                    String[] rateParts = item.rate.split("-");
                    if (rateParts[0] != null && rateParts[1] != null && !rateParts[0].isEmpty() && !rateParts[1].isEmpty()) {
                        int rateScore = Integer.parseInt(rateParts[0]);
                        double rateAverage = Double.parseDouble(rateParts[1]);
                        // Progress is rateAverage divided by rateScore, doubled and truncated to
                        // int. Example: "4-18" gives 18 / 4 = 4.5, and 4.5 times 2 = 9.
                        detailView.ratingBar.setProgress((int) ((rateAverage / rateScore) * 2));
                    }
                }
                // With ebooks disabled, only the digital price views and the ebook icon are
                // hidden; the physical price, rating and badge stay.
                if (!this.session.getEbookEnabled()) {
                    // hide ebook sell bubble
                    detailView.digitalPrice.setVisibility(View.GONE);
                    detailView.digitalOriginalPrice.setVisibility(View.GONE);
                    detailView.ebookIcon.setVisibility(View.GONE);
                }

                break;
        }
    }

    // 0 : gridview item holder
    // 1 : list item holder
    @Override
    public int getItemViewType(int position) {
        // Returns the same type for every position, so all rows use one layout and switch together
        // when setView_type changes the field.
        return viewType;
    }

    public int getView_type() {
        return viewType;
    }

    /**
     * applyLayoutManager reads its argument rather than the field, so the order of these two steps
     * does not change which manager is installed. The field then decides which holders
     * getItemViewType asks for.
     */
    public void setView_type(int view_type) {
        applyLayoutManager(view_type);

        this.viewType = view_type;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setLoaded() {
        // Call this once new items are in place so the next downward scroll to the end can request
        // more.
        this.loading = false;
    }

    public void setLoading() {
        // Blocks onLoadMore calls from the scroll listener until setLoaded is called.
        this.loading = true;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        // Replaces any previous listener. The scroll listener reads this field at each event, so
        // setting it after applyLayoutManager still takes effect.
        this.loadMoreListener = listener;
    }

    /**
     * Remembers the first completely visible item from the current manager and installs a new grid
     * or vertical list manager. It then replaces all scroll listeners with a fresh load-more
     * listener bound to that manager and scrolls back to the remembered item. A view type matching
     * neither case leaves the RecyclerView unchanged.
     */
    public final void applyLayoutManager(int viewType) {
        // Stays 0 when the RecyclerView has no manager yet, as on the constructor's call, so the
        // first layout starts at the top.
        int scrollFirst = 0;
        LinearLayoutManager layoutManager;
        switch (viewType) {
            case AppConfig.BOOK_VIEW_TYPE_GRID:
                // Three columns. GridLayoutManager extends LinearLayoutManager, which lets both
                // cases keep their manager in one variable.
                layoutManager = new GridLayoutManager(context, 3);

                //save first visible item position of the current layout manager
                if (this.recyclerView.getLayoutManager() != null && this.recyclerView.getLayoutManager() instanceof LinearLayoutManager)
                    scrollFirst = ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                else if (this.recyclerView.getLayoutManager() != null && this.recyclerView.getLayoutManager() instanceof GridLayoutManager)
                    scrollFirst = ((GridLayoutManager) this.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

                //apply grid layout manager
                this.recyclerView.setLayoutManager(layoutManager);

                // clear old listener
                this.recyclerView.clearOnScrollListeners();
                //install listener for auto load more
                final LinearLayoutManager finalLayoutManager = layoutManager;
                // clearOnScrollListeners just before this removes every scroll listener on this
                // RecyclerView, not only the old load-more one, so exactly one load-more listener
                // remains after each switch.
                this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // Only a positive dy, meaning a downward scroll, is checked, so the
                        // zero-distance callback after layout or an upward scroll never triggers a
                        // load.
                        super.onScrolled(recyclerView, dx, dy);
                        // check the scrolling down
                        if (dy > 0) {
                            // update visible, total and first visible counts
                            GridRecyclerAdapter.this.visibleCount = finalLayoutManager.getChildCount();
                            // The counts come from the manager captured at install time, which is
                            // the one currently set on the RecyclerView.
                            GridRecyclerAdapter.this.totalCount = finalLayoutManager.getItemCount();
                            GridRecyclerAdapter.this.firstVisible = finalLayoutManager.findFirstVisibleItemPosition();
                            // check if we are not loading now
                            if (!GridRecyclerAdapter.this.loading) {
                                //check if its in the end of recyclerview
                                if (GridRecyclerAdapter.this.visibleCount + GridRecyclerAdapter.this.firstVisible >= GridRecyclerAdapter.this.totalCount) {
                                    // The end test uses adapter positions. Example: 30 items,
                                    // firstVisible 21 and 9 children laid out gives 21 + 9 = 30 >=
                                    // 30, so onLoadMore fires. It fires again on each further
                                    // downward scroll until loading is set.
                                    if (GridRecyclerAdapter.this.loadMoreListener != null) {
                                        GridRecyclerAdapter.this.loadMoreListener.onLoadMore();
                                    }
                                }
                            }
                        }
                    }
                });

                //Jump to first book
                this.recyclerView.scrollToPosition(scrollFirst);
                break;
            case AppConfig.BOOK_VIEW_TYPE_DETAILED:
                // Vertical and not reversed, so position 0 is at the top, as in the grid.
                layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
                if (this.recyclerView.getLayoutManager() != null && this.recyclerView.getLayoutManager() instanceof LinearLayoutManager)
                    scrollFirst = ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                else if (this.recyclerView.getLayoutManager() != null && this.recyclerView.getLayoutManager() instanceof GridLayoutManager)
                    scrollFirst = ((GridLayoutManager) this.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

                //list layout
                this.recyclerView.setLayoutManager(layoutManager);

                // clear old listener
                this.recyclerView.clearOnScrollListeners();

                //install listener for auto load more
                final LinearLayoutManager finalListLayoutManager = layoutManager;
                // The same load-more listener as in the grid case, bound here to the list manager.
                this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // check the scrolling down
                        if (dy > 0) {
                            // update visible, total and first visible counts
                            GridRecyclerAdapter.this.visibleCount = finalListLayoutManager.getChildCount();
                            GridRecyclerAdapter.this.totalCount = finalListLayoutManager.getItemCount();
                            GridRecyclerAdapter.this.firstVisible = finalListLayoutManager.findFirstVisibleItemPosition();
                            // check if we are not loading now
                            if (!GridRecyclerAdapter.this.loading) {
                                //check if its in the end of recyclerview
                                if (GridRecyclerAdapter.this.visibleCount + GridRecyclerAdapter.this.firstVisible >= GridRecyclerAdapter.this.totalCount) {
                                    if (GridRecyclerAdapter.this.loadMoreListener != null) {
                                        GridRecyclerAdapter.this.loadMoreListener.onLoadMore();
                                    }
                                }
                            }
                        }
                    }
                });

                //Jump to first book
                this.recyclerView.scrollToPosition(scrollFirst);
                break;
        }
    }

    /**
     * Looks up the grid row's views once per holder so binding does no lookups; all ids come from
     * book_grid_item.
     */
    public static class gridItemViewHolder extends RecyclerView.ViewHolder {
        public TextView author;
        public TextView title;
        public ImageView cover;
        //prices
        public ImageView ebookIcon;
        public ImageView physicalIcon;
        public LinearLayout indicatorLayout;
        //free or discount icon
        public ImageView freeIcon;

        public gridItemViewHolder(View view) {
            super(view);

            author = view.findViewById(R.id.book_author);
            title = view.findViewById(R.id.book_title);
            cover = view.findViewById(R.id.book_cover);
            ebookIcon = view.findViewById(R.id.ebook_item_icon);
            physicalIcon = view.findViewById(R.id.physical_item_icon);

            // Parent of the version icons, hidden as a whole when ebooks are disabled.
            indicatorLayout = view.findViewById(R.id.indicatorlayout);
            freeIcon = view.findViewById(R.id.freeIcon);
        }
    }

    /**
     * Caches the detailed row's views from book_list_item_detailed, adding price texts and the
     * rating bar to the grid's set.
     */
    public static class detailItemViewHolder extends RecyclerView.ViewHolder {
        public AutofitTextView author;
        public AutofitTextView title;
        public ImageView cover;
        //prices
        public ImageView ebookIcon;
        public ImageView physicalIcon;
        //free or discount icon
        public ImageView freeIcon;
        // rating
        public MaterialRatingBar ratingBar;
        //prices
        public AutofitTextView digitalPrice;
        public AutofitTextView digitalOriginalPrice;
        public AutofitTextView physicalPrice;
        public AutofitTextView physicalOriginalPrice;

        public detailItemViewHolder(View view) {
            super(view);
            // set author , title , cover
            author = view.findViewById(R.id.book_author);
            title = view.findViewById(R.id.book_title);
            cover = view.findViewById(R.id.book_cover);
            // prices icons
            ebookIcon = view.findViewById(R.id.ebook_item_icon);
            physicalIcon = view.findViewById(R.id.physical_item_icon);
            //reference free or discounted icon
            freeIcon = view.findViewById(R.id.freeIcon);
            //rate
            ratingBar = view.findViewById(R.id.rating);
            //set prices
            digitalPrice = view.findViewById(R.id.digital_price);
            // The price0 views hold the struck-through original prices, shown only when an
            // original price is set.
            digitalOriginalPrice = view.findViewById(R.id.digital_price0);
            physicalPrice = view.findViewById(R.id.physical_price);
            physicalOriginalPrice = view.findViewById(R.id.physical_price0);

        }
    }
}
