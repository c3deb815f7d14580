package com.galteto.rayanbook.Activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galteto.rayanbook.R;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.fragments.CreditFragment;
import com.galteto.rayanbook.fragments.DownloadsFragment;
import com.galteto.rayanbook.fragments.NewAddressFragmnet;
import com.galteto.rayanbook.helper.utils.mLocale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SimpleActivity extends AppCompatActivity {


    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is set before setContentView so the layout inflates with the chosen locale's
        // resources.
        new mLocale().setLocale(this.getBaseContext());
        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        setContentView(R.layout.activity_simple);

        // The "wts" extra picks the fragment: 13 shows downloads, 14 shows credit, 16 shows a new
        // address. Any other value, including a missing extra read as 0, leaves the container empty.
        // A recreated activity gets its fragment back from the saved state, so it adds none.
        Integer value = savedInstanceState == null ? getIntent().getIntExtra("wts", 0) : 0;

        if (value == AppConfig.SHOW_DOWNLOADS) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new DownloadsFragment()).commit();
        } else if (value == AppConfig.SHOW_PACKAGES) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new CreditFragment()).commit();
        } else if (value == AppConfig.SHOW_ADDRESSES) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new NewAddressFragmnet()).commit();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        new mLocale().setLocale(this.getBaseContext());
    }
}
