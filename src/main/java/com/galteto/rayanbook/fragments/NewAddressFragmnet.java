/*
 * Lets the user pick a city and enter a phone, postal code, address and description, then posts
 * the new address to the app's API. onCreateView builds the form and fires a city-list request
 * straight away. A city tap sets cityId, and submit checks the fields before sendAddressRequest
 * posts them. Both network callbacks share the resumed flag: a response that arrives while the
 * fragment is paused is dropped, and the button keeps its progress state. onDestroy cancels both
 * requests by their queue tags.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dd.CircularProgressButton;
import com.dd.processbutton.iml.ActionProcessButton;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.SimpleListItem;
import com.galteto.rayanbook.adapter.CityListRecyclerAdapter;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.SyncService;
import com.galteto.rayanbook.helper.utils.ItemClickSupport;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.mLocale;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAddressFragmnet extends BaseFragment {

	/**
	 * Set in onAttach, which runs before onCreateView; every later use of the host context goes
	 * through this reference.
	 */
	public WeakReference<Context> contextRef ;
	public static String TAG = NewAddressFragmnet.class.getSimpleName();
	public SessionManager sessionManager;
	public User_Table user;
	public CardView cityCard;
	public EditText phoneEditText,poCodeEditText,addressEditText,descriptEditText;
	public TextView selectedCityText;
	public ActionProcessButton submitButton;
	public CircularProgressButton getCitiesButton;
	/**
	 * Decides what the city button does: once true, a tap only shows the city card instead of
	 * fetching again.
	 */
	public Boolean cityListLoaded=false;
	public List<SimpleListItem> cityList;
	/**
	 * An empty string means no city is chosen yet; submit refuses to send until a list item
	 * replaces it.
	 */
	public String cityId="";
	public CityListRecyclerAdapter cityListAdapter;
	/**
	 * True only between onResume and onPause; both request callbacks return early while it is
	 * false.
	 */
	public boolean resumed=false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sets the locale from mLocale on the activity's base context before inflation, so the
		// layout and getString calls below use it.
		if(getActivity()!=null) new mLocale().setLocale(getActivity().getBaseContext());
		View view = inflater.inflate(R.layout.new_address_fragment,container,false);
        view.setTag(TAG);

		cityList=new ArrayList<>();

		cityCard=view.findViewById(R.id.cityCard);
		selectedCityText=view.findViewById(R.id.selectedCity);
		getCitiesButton=view.findViewById(R.id.getCitiesBtn);
		submitButton=view.findViewById(R.id.submit_btn);

		RecyclerView recyclerView=view.findViewById(R.id.cityListRecycler);

		phoneEditText= view.findViewById(R.id.phoneET);
		poCodeEditText= view.findViewById(R.id.poCodeET);
		addressEditText= view.findViewById(R.id.addressET);
		descriptEditText= view.findViewById(R.id.descriptET);

		// The adapter holds cityList itself, so later clear and add calls on cityList only need
		// notifyDataSetChanged.
		recyclerView.setLayoutManager(new LinearLayoutManager(contextRef.get()));
		cityListAdapter=new CityListRecyclerAdapter(cityList);
		recyclerView.setAdapter(cityListAdapter);

		sessionManager=new SessionManager(new WeakReference<>(contextRef.get()));

		ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClicked(RecyclerView recyclerView, int position, View v) {
				// The position indexes cityList directly, so the list and adapter must stay in
				// step for each id to match its title.
				cityId=cityList.get(position).id;
				selectedCityText.setText(getString(R.string.city)+"  :"+cityList.get(position).title);
				// After a choice, the city button is hidden and the label becomes the only way to
				// reopen the card and change city.
				selectedCityText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						cityCard.setVisibility(View.VISIBLE);
					}
				});
				cityCard.setVisibility(View.GONE);
				getCitiesButton.setVisibility(View.GONE);
			}
		});

		getCitiesButton.setIndeterminateProgressMode(true);
		getCitiesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(cityListLoaded)
					cityCard.setVisibility(View.VISIBLE);
				else
					requestCityList();
			}
		});
		view.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (contextRef.get() instanceof MainActivity) {
					((MainActivity) contextRef.get()).onBackPressed();
				} else
					getActivity().finish();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The description is optional; an empty city, phone, postal code or address stops
				// the request with a toast.
				if(cityId.equals(""))
					Toast.makeText(contextRef.get(), R.string.please_choose_city, Toast.LENGTH_SHORT).show();
				else if(phoneEditText.getText().toString().equals("")||
						poCodeEditText.getText().toString().equals("")||
						addressEditText.getText().toString().equals(""))
					Toast.makeText(contextRef.get(), R.string.enter_correctly, Toast.LENGTH_SHORT).show();
				else
					sendAddressRequest();
			}
		});

		ScrollView scrollView = view.findViewById(R.id.scroll);
		scrollView.fullScroll(ScrollView.FOCUS_DOWN);

		// The list is fetched as soon as the view is built, not on the first tap.
		requestCityList();

		// Reads the single stored user row; its token goes with the address request.
		user = new Select().from(User_Table.class).executeSingle();
		return view;
	}

	public final void requestCityList(){
		// With indeterminate mode on, 1 shows a spinning state; 0 returns it to idle and -1 shows
		// the error state.
		getCitiesButton.setProgress(1);
		StringRequest strReq = new StringRequest(Request.Method.POST,
				AppConfig.URL_API, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				response = func.fixEncoding(response);
				// The fixed-up response is dropped here if the fragment paused while the request
				// was in flight.
				if (!resumed) return;
				try {
					JSONObject jObj = new JSONObject(response);
					JSONObject jsonObj = jObj.getJSONObject("CityList");
					// CityList is an object keyed "0", "1", ... rather than an array. A missing
					// key throws JSONException and ends the loop; the button then shows the error,
					// and a tap fetches the list again in place of the rows read so far.
					cityList.clear();
					for (int i = 0; i < jsonObj.length(); i++) {
						JSONObject cityObj = jsonObj.getJSONObject(i + "");
						cityList.add(new SimpleListItem(cityObj.getString("id"),cityObj.getString("title")));
					}
					// With no rows, the button stays in progress and cityListLoaded stays false,
					// so a tap fetches again.
					if(cityList.size()>0){
						cityListAdapter.notifyDataSetChanged();
						// The idle label now invites a choice, and a tap opens the card, since
						// cityListLoaded is set.
						getCitiesButton.setIdleText(getString(R.string.choose_city));
						getCitiesButton.setProgress(0);
						cityListLoaded=true;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// Any parse failure, such as a missing CityList key, shows the error state; a
					// tap then retries, because cityListLoaded is still false.
					getCitiesButton.setProgress(-1);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (!resumed) return;
				getCitiesButton.setProgress(-1);
			}
		}) {

			@Override
			public Map<String, String> getParams() {

				Map<String, String> params = new HashMap<>();
				// Sent as POST form fields; status picks the API action, and citylist needs no
				// token.
				params.put("status", "citylist");
				return params;
			}
		};
		// Adding request to request queue
		com.galteto.rayanbook.app.AppController.getInstance().addToRequestQueue(strReq, "req_cities");
	}

	public final void sendAddressRequest(){
		// Progress 1 shows the in-progress state; the callbacks later set 100 for success or -1
		// for failure.
		submitButton.setProgress(1);
		StringRequest strReq = new StringRequest(Request.Method.POST,
				AppConfig.URL_API, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				response=func.fixEncoding(response);
				if(!resumed) return;
				try {
					JSONObject jObj = new JSONObject(response);
					String SUMMARY = jObj.getString("summary");
					if(SUMMARY.equals("ok")){
						// On success the session is marked as syncing and SyncService is started
						// to refresh local data.
						submitButton.setProgress(100);
						sessionManager.setIsSyncing(true);
						contextRef.get().startService(new Intent(contextRef.get(),SyncService.class));
						// After a one-second pause that lets the success state show, the fragment
						// is popped, but only if the host is still a MainActivity.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (contextRef.get() != null)
									if (contextRef.get() instanceof MainActivity)
										((MainActivity) contextRef.get()).popFragment();
							}
						}, 1000);
					}
					else if(SUMMARY.equals("invalidtoken")){
						// An invalidtoken reply logs the user out: the login flag is cleared, the
						// stored user row is deleted, and the host shows a long toast and then its
						// login screen.
						sessionManager.setLogin(false);
						user.delete();
						Toast.makeText(contextRef.get(), "لطفا مجددا وارد برنامه شوید", Toast.LENGTH_LONG).show();
						if (contextRef.get() != null)
							if (contextRef.get() instanceof MainActivity)
								((MainActivity) contextRef.get()).popOutAndLogin();
					}
					else
						submitButton.setProgress(-1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if(!resumed) return;
				submitButton.setProgress(-1);
			}
		}) {

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("status", "addaddress");
				// The params are read when Volley builds the request body, so they reflect the
				// field values at that time; user.token comes from the row loaded in onCreateView.
				params.put("token", user.token);
				params.put("cityid", cityId);
				params.put("address", addressEditText.getText().toString());
				params.put("pocode",poCodeEditText.getText().toString());
				params.put("tel", phoneEditText.getText().toString());
				params.put("descript", descriptEditText.getText().toString());
				return params;
			}
		};
		// Adding request to request queue
		com.galteto.rayanbook.app.AppController.getInstance().addToRequestQueue(strReq, "req_addAddress");
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Held weakly, so the fragment keeps no strong reference to its host.
		contextRef = new WeakReference<Context>(context);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so callbacks touch the views only while the fragment is in the
		// foreground.
		resumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The tags match the ones used when the requests were queued.
		com.galteto.rayanbook.app.AppController.getInstance().cancelPendingRequests("req_cities");
		com.galteto.rayanbook.app.AppController.getInstance().cancelPendingRequests("req_addAddress");
	}


}
