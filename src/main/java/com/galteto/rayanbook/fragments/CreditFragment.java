/*
 * Shows credit packages loaded from the API, each drawn as a WebView of Base64-decoded HTML. On
 * activity creation a worker thread checks connectivity, then on the UI thread either shows the
 * loading layout and calls fetchPackages or shows the retry layout, whose button calls
 * fetchPackages again. The Volley response fills packages and builds the views only while the
 * static resumed flag is set, which onResume sets and onPause clears. Touching a package opens a
 * buy URL carrying the stored user's token when logged in, and otherwise pushes the login screen.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.PackageItem;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.safeOpenUrl;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.mLocale;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditFragment extends BaseFragment {

	/**
	 * Static, so every instance shares it; the Volley callbacks read it so they touch views only
	 * between onResume and onPause.
	 */
	public static boolean resumed;

	public LinearLayout container;
	public RelativeLayout retryLayout, loadingLayout;
	public User_Table user;
	/**
	 * Created empty in onCreateView; fetchPackages appends to it and buildPackageViews reads it.
	 */
	public List<PackageItem> packages;
	public SessionManager session;

	/**
	 * Rebuilds the container from packages: drops old views, shows the retry layout when the list
	 * is empty, otherwise adds one WebView per package in list order.
	 */
	public final void buildPackageViews() {
		if (container.getChildCount() > 0) {
			container.removeAllViews();
		}
		if (packages.size() < 1) {
			retryLayout.setVisibility(View.VISIBLE);
		} else {
			retryLayout.setVisibility(View.GONE);
			for (int i = 0; i < packages.size(); i++) {
				// Copied into a final local so the anonymous touch listener reads the package of
				// this row, not the loop's last value.
				final int index = i;

				WebView wv = new WebView(getActivity());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(30, 50, 30, 40);
				wv.setLayoutParams(lp);
				// descript holds Base64 text of UTF-8 HTML. UTF-8 is a charset every Java platform
				// must support, so the catch branch is not expected to run.
				byte[] data = Base64.decode(packages.get(i).descript, Base64.DEFAULT);
				String text = null;
				try {
					text = new String(data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Empty base and history URLs; the HTML is loaded as inline data.
				wv.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");
				wv.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (user != null && session.isLoggedIn()) {
								if (event.getAction() == MotionEvent.ACTION_UP) {
									// For package id 7 this gives the API base followed by
									// "?status=buypackage&token=<user token>&packageid=7".
									String url = AppConfig.URL_API + "?status=buypackage&token=" + user.token + "&packageid=" + packages.get(index).id;
									safeOpenUrl openUrl = new safeOpenUrl(getActivity());
									openUrl.openUrl(url);
									// After opening the URL the screen is left: popped when hosted
									// by MainActivity, otherwise the hosting activity is finished.
									if (getActivity() instanceof MainActivity)
										((MainActivity) getActivity()).popFragment();
									else
										getActivity().finish();
								}
							} else {
								((MainActivity) getActivity()).pushFragment(new LoginFragment());
							}
						}
						// Returning false leaves the event unconsumed, so the WebView still
						// handles the touch itself.
						return false;
					}
				});
				container.addView(wv);
			}
		}


	}

	/**
	 * Posts status=packages to the API through the app-wide Volley queue under the tag
	 * "req_packages"; results arrive on the listener callbacks.
	 */
	public final void fetchPackages() {
		StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_API, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				response = func.fixEncoding(response);
				try {
					JSONObject jobj = new JSONObject(response);
					JSONObject packagesJson = jobj.getJSONObject("Packages");
					// packages are keyed "1" .. "n"
					for (int i = 0; i < packagesJson.length(); i++) {
						// With a Packages object of length 3 this reads keys "1", "2" and "3"; a
						// missing or malformed entry throws JSONException, which ends parsing
						// before the loading layout is hidden.
						int key = i + 1;
						JSONObject jsonPack = packagesJson.getJSONObject(key + "");
						packages.add(new PackageItem(jsonPack.getString("id"), jsonPack.getString("title"), jsonPack.getString("descript"),
								jsonPack.getString("price"), jsonPack.getString("gift"), jsonPack.getString("expiredate")));
					}
					// Loading is hidden even when paused; packages then stay in the list without
					// views being built.
					loadingLayout.setVisibility(View.GONE);
					if (resumed) {
						buildPackageViews();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Errors that arrive while paused change nothing on screen.
				if (resumed) {
					Toast.makeText(getActivity(), "بروز خطا در دیافت اطلاعات!",
							Toast.LENGTH_SHORT).show();
					loadingLayout.setVisibility(View.GONE);
					retryLayout.setVisibility(View.VISIBLE);
				}
			}
		}) {
			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("status", "packages");
				return params;
			}

		};
		AppController.getInstance().addToRequestQueue(strReq, "req_packages");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Connectivity is read off the UI thread and the result is posted back with runOnUiThread,
		// since views may only change on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean connected;
				ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null when there is no active network, which counts
				// as disconnected.
				connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (connected) {
							loadingLayout.setVisibility(View.VISIBLE);
							fetchPackages();
						} else {
							retryLayout.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}).start();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new SessionManager(new WeakReference<>(getActivity()));
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		new mLocale().setLocale(getActivity().getBaseContext());
		View v = inflater.inflate(R.layout.credit_fragment, container, false);
		v.setTag("Credit");

		retryLayout = v.findViewById(R.id.retryLayout);
		loadingLayout = v.findViewById(R.id.loadingLayout);

		v.findViewById(R.id.retryBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry swaps the retry layout for the loading layout before fetching again.
				retryLayout.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.VISIBLE);
				fetchPackages();
			}
		});

		v.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).onBackPressed();
				} else {
					getActivity().finish();
				}
			}
		});
		this.container = v.findViewById(R.id.mainLinearLayout);
		packages = new ArrayList<PackageItem>();
		// First stored user row, or null; null makes a package touch push LoginFragment instead of
		// buying.
		user = new Select().from(User_Table.class).executeSingle();
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}
}
