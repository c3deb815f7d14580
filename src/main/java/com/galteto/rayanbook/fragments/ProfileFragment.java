/*
 * Shows the signed-in user's profile screen. onCreateView binds the views, wires taps for the
 * cart, sync, avatar change and a set of sub-screens, and builds a comma-grouped number format;
 * init then fills the views. init runs again on every onResume, reading the stored User_Table row
 * and the CartTable rows so the name, credit, avatar and cart badge follow the latest local data.
 * The lifecycle order is required: onAttach stores the context in contextRef, onCreate builds the
 * SessionManager from it, and only then can onCreateView and init use both. With no session, or no
 * stored user, control goes back to MainActivity to log in again or recreate.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.galteto.rayanbook.Activities.CartActivity;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.helper.CropActivity;
import com.galteto.rayanbook.helper.PicassoCircleTransformation;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.SyncService;
import com.galteto.rayanbook.helper.utils.func;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import me.grantland.widget.AutofitTextView;

/**
 * Implements View.OnClickListener so the nine menu rows share one onClick that switches on the
 * view id, while cart, sync and avatar taps use their own anonymous listeners.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set as the root view's tag in onCreateView, so the inflated view carries this class's simple
     * name.
     */
    public static String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Weak, so the fragment does not hold the host alive; every get() here assumes the fragment is
     * still attached, and the casts to MainActivity assume that is the host.
     */
    public WeakReference<Context> contextRef;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.profile_fragment, container, false);

        view.setTag(TAG);

        nameText = (AutofitTextView) view.findViewById(R.id.name_text_view);
        creditText = (AutofitTextView) view.findViewById(R.id.credit_text_view);
        avatar = (ImageView) view.findViewById(R.id.avatar);

        infoName = (AutofitTextView) view.findViewById(R.id.info_name);
        infoEmail = (AutofitTextView) view.findViewById(R.id.info_email);
        cartCount = (TextView) view.findViewById(R.id.cart_count);

        view.findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(contextRef.get(), CartActivity.class));
            }
        });

        view.findViewById(R.id.sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The sync runs in SyncService; the tap only starts it and returns at once.
                contextRef.get().startService(new Intent(contextRef.get(), SyncService.class));
            }
        });

        // Kept in a field so init can hide the credit row when e-books are disabled.
        creditLayout = (RelativeLayout) view.findViewById(R.id.add_credit_layout);

        view.findViewById(R.id.add_credit_layout).setOnClickListener(this);
        view.findViewById(R.id.transactions_layout).setOnClickListener(this);
        view.findViewById(R.id.addresses_layout).setOnClickListener(this);
        view.findViewById(R.id.editLayout).setOnClickListener(this);
        view.findViewById(R.id.change_password_layout).setOnClickListener(this);
        view.findViewById(R.id.support_layout).setOnClickListener(this);
        view.findViewById(R.id.about_us_layout).setOnClickListener(this);
        view.findViewById(R.id.settings_layout).setOnClickListener(this);
        view.findViewById(R.id.log_out_text_view).setOnClickListener(this);

        // Groups digits in threes with ',' as the separator, e.g. 1234567 formats as "1,234,567"
        // before init passes it to func.FarsiNum.
        numberFormat = new DecimalFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(',');
        numberFormat.setGroupingSize(3);
        numberFormat.setGroupingUsed(true);
        numberFormat.setDecimalFormatSymbols(symbols);

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new MaterialDialog.Builder(contextRef.get())
                        .items("انتخاب از گالری", "گرفتن عکس با دوربین")
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position,
                                                    CharSequence text) {

                                switch (position) {
                                    case 0:
                                        // Drops Picasso's cached image for this user's avatar URL
                                        // before cropping, so the next load in init fetches the
                                        // new picture rather than the old one.
                                        Picasso.get().invalidate(AppConfig.URL_AVATAR + user.memId);
                                        // The "mode" extra tells CropActivity whether to pick from
                                        // the gallery or take a photo; the camera case below
                                        // differs only in this value.
                                        startActivity(new Intent(contextRef.get(), CropActivity.class).putExtra("mode", "gallery"));
                                        break;
                                    case 1:
                                        Picasso.get().invalidate(AppConfig.URL_AVATAR + user.memId);
                                        startActivity(new Intent(contextRef.get(), CropActivity.class).putExtra("mode", "camera"));
                                        break;
                                }
                            }
                        })
                        .theme(Theme.LIGHT)
                        .autoDismiss(true)
                        .show();
            }
        });

        // init also runs from onResume, so the views are refreshed after returning from
        // CropActivity, CartActivity or a pushed sub-screen.
        init();

        return view;
    }

    /**
     * The row loaded by init; the avatar dialog reads its memId to build the avatar URL.
     */
    public User_Table user;

    public AutofitTextView nameText;

    public AutofitTextView creditText;

    public ImageView avatar;

    public AutofitTextView infoName;

    public AutofitTextView infoEmail;

    public SessionManager sessionManager;

    public DecimalFormat numberFormat;

    public TextView cartCount;

    public RelativeLayout creditLayout;

    public void init() {

        // Checked before login state, so the credit row is hidden for any user; nothing in this
        // class makes it visible again.
        if (!sessionManager.getEbookEnabled()) {

            creditLayout.setVisibility(View.GONE);
            creditText.setVisibility(View.GONE);
        }

        if (sessionManager.isLoggedIn()) {

            // executeSingle gives the first User_Table row or null; a null here is handled below
            // as a broken session.
            user = new Select().from(User_Table.class).executeSingle();

            // Requires both a stored user and bound views before writing to them.
            if (user != null && nameText != null) {

                // If credit is not an integer string, Integer.parseInt throws, the catch only logs
                // it, and the email and avatar lines after it are not reached.
                try {

                    nameText.setText(user.firstname + " " + user.lastname);
                    infoName.setText(user.firstname + " " + user.lastname);
                    // Example: credit "25000" formats as "25,000", goes through FarsiNum, and is
                    // shown between the credit label and the rials label.
                    creditText.setText(getString(R.string.credit) + " : " + func.FarsiNum(numberFormat.format(Integer.parseInt(user.credit))) + " " + getString(R.string.rials));
                    infoEmail.setText(user.email);

                    Picasso.get().load(AppConfig.URL_AVATAR + user.memId).placeholder(R.drawable.avatar_place_holder)
                            .transform(new PicassoCircleTransformation())
                            .into(avatar);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            } else {

                // Logged in but no stored user: the login flag is cleared and the host
                // MainActivity recreated, so it starts again from the logged-out state.
                sessionManager.setLogin(false);
                ((MainActivity) contextRef.get()).recreate();
            }
        } else {

            // popOutAndLogin runs 1000 ms later, after the current init call has returned; it
            // assumes the fragment is still attached when it fires.
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    ((MainActivity) contextRef.get()).popOutAndLogin();
                }
            }, 1000);
        }

        // The cart badge is hidden for zero rows, otherwise it shows the row count, e.g. 3 rows
        // give FarsiNum("3").
        List<CartTable> cartTableList = new Select().from(CartTable.class).execute();

        if (cartTableList.size() == 0) {

            cartCount.setVisibility(View.GONE);
        } else {

            cartCount.setVisibility(View.VISIBLE);
            cartCount.setText(func.FarsiNum("" + cartTableList.size()));
        }
    }

    @Override
    public void onClick(View v) {

        // Each matched case pushes a fresh fragment instance through navigation; ids not listed
        // here do nothing.
        switch (v.getId()) {

            case R.id.editLayout:

                navigation.pushFragment(new EditProfileFragmnet());
                break;

            case R.id.add_credit_layout:

                navigation.pushFragment(new CreditFragment());
                break;

            case R.id.transactions_layout:

                navigation.pushFragment(new TransactionsFragment());
                break;

            case R.id.addresses_layout:

                navigation.pushFragment(new AdressesFragment());
                break;

            case R.id.change_password_layout:

                navigation.pushFragment(new ChangePasswordFragment());
                break;

            case R.id.support_layout:

                navigation.pushFragment(new SupportFragmnet());
                break;

            case R.id.about_us_layout:

                navigation.pushFragment(new AboutFragment());
                break;
            case R.id.settings_layout:

                navigation.pushFragment(new SettingsFragment());
                break;

            case R.id.log_out_text_view:

                // Only the positive button has a callback, so the negative button just closes the
                // dialog and the session stays.
                new MaterialDialog.Builder(contextRef.get())
                        .content("آیا برای خروج از حساب کاربری خود اطمینان کافی دارید؟")
                        .contentGravity(GravityEnum.CENTER)
                        .positiveColor(ContextCompat.getColor(contextRef.get(), R.color.black_85))
                        .negativeColor(ContextCompat.getColor(contextRef.get(), R.color.colorPrimary))
                        .positiveText("بله!")
                        .negativeText("خیر")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                // The session is cleared first, then the host swaps in
                                // LoginFragment in place of this screen.
                                sessionManager.logOutUser();
                                ((MainActivity) contextRef.get()).replaceFragment(new LoginFragment());
                            }
                        })
                        .theme(Theme.LIGHT)
                        .show();

                break;
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // onAttach runs before onCreate, so contextRef is ready when the SessionManager is built.
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Depends on contextRef from onAttach; the SessionManager must exist before onCreateView
        // calls init.
        sessionManager = new SessionManager(contextRef);
    }

    @Override
    public void onResume() {

        super.onResume();

        init();
    }
}
