/*
 * Shows one job's details and its location on a map. onCreateView reads the job id from the
 * fragment arguments and asks ServiceApiClient for the job detail. The success callback fills the
 * text views and hides sections according to the job type. It also starts up to three
 * problem-image downloads and launches a map task that puts a marker on the job's coordinates.
 * Tapping a problem image opens it in a dialog. The MapView follows this fragment's onResume,
 * onPause and onDestroyView.
 */
package app.landenor.landenor_denki_air_con.Booking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.landenor.libs.SettingsStore;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.Core2019AccessLoginFirstState;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one-argument constructor is the reason for the ValidFragment suppression. It only puts the
 * id into the arguments, and the empty constructor lets the system re-create the fragment with
 * those same arguments.
 */
@SuppressLint("ValidFragment")
public class JobDetailFragment extends Fragment {

	private Context appContext;
	/**
	 * Kept from onCreateView so that addInstallItems can inflate its rows with this container's
	 * context and layout parameters.
	 */
	private ViewGroup container;
	
	// MapView
	private MapView   mapView;
	private GoogleMap googleMap;

	// Text
	private TextView jobStatus;
	private TextView appointment;
	private TextView serial;
	private TextView price;
	private TextView problems;
	private TextView comment;
	private TextView address;
	private TextView distance;
	
	// Layout
	private LinearLayout serialLayout;
	private LinearLayout installLayout;
	private LinearLayout installListLayout;
	private LinearLayout priceLayout;
	private LinearLayout problemsLayout;
	private LinearLayout problemsImgLayout;
	private LinearLayout commentLayout;
	
	// Variables
	private String jobId;
	/**
	 * These are the coordinates the map uses when the job detail has an empty latitude or
	 * longitude. They are stored as strings and parsed with Double.parseDouble once the map has
	 * loaded.
	 */
	private String latitude  = "13.846409";
	private String longitude = "100.532950";
	/**
	 * Replaced in onCreateView by the device locale's language. Only "th" selects the Thai job
	 * type, status and appointment fields.
	 */
	private String language  = "en";
	private String[] imageUrls = new String[3];

	// Images
	private ImageView problemImage1;
	private ImageView problemImage2;
	private ImageView problemImage3;
	/**
	 * Holds the dialog that was shown most recently, so that its exit button can dismiss it.
	 */
	AlertDialog imageDialog;
	Bitmap enlargedImage;

	public JobDetailFragment() {
	}

	@SuppressLint("ValidFragment")
	public JobDetailFragment(String id) {
		Bundle args = new Bundle();
		args.putString("JOB_ID", id);
		setArguments(args);
	}

	// newInstance constructor for creating JobDetailFragment with arguments
	public static JobDetailFragment newInstance(String id) {
		return new JobDetailFragment(id);
	}

	/**
	 * Returns "" when the key is missing or getString throws, so callers can concatenate the
	 * result without checking for null.
	 */
	private String getJsonString(JSONObject json, String key) {
		String value = "";
		try {
			value = new String(json.getString(key));
		} catch (Exception e) {}
		return value;
	}

	/**
	 * A null bitmap shows nothing. The dialog is built and shown on the UI thread, and because it
	 * is not cancelable its exit button is the only way shown here to close it.
	 */
	private void showImageDialog(Bitmap image) {
		enlargedImage = image;
		if (enlargedImage != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View dialogView = getLayoutInflater().inflate(R.layout.service_booking_imgview_dialog, null);
					ImageView imgView = (ImageView) dialogView.findViewById(R.id.imgView);
					ImageButton btnyes = (ImageButton) dialogView.findViewById(R.id.imBtnExit);
					imgView.setImageBitmap(enlargedImage);

					AlertDialog.Builder innerBuilder = new AlertDialog.Builder(getActivity());
					innerBuilder.setView(dialogView);
					innerBuilder.setCancelable(false);

					btnyes.setOnClickListener(new View.OnClickListener() {
						public void onClick(View currentView) {
							if (imageDialog != null)
								imageDialog.dismiss();
						}
					});

					imageDialog = innerBuilder.create();
					imageDialog.show();
				}
			});
		}
	}

	// Bind JobDetailFragment data
	private void bindJobDetail(SettingsStore.TechInfo settings) {
		// Stays "0" for repair and for unknown job types. For repair the price section is hidden
		// anyway.
		String show_price = "0";

		// Sections are hidden by jobTypeEn. Cleaning leaves serial and price visible. Repair
		// leaves serial, problems and problem images. Install leaves the install list, price and
		// comment. Any other type leaves serial and price. Views are only ever set to GONE here,
		// never shown again.
		if (settings.jobTypeEn.equals("cleaning")) {
			installLayout.setVisibility(View.GONE);
			problemsLayout.setVisibility(View.GONE);
			problemsImgLayout.setVisibility(View.GONE);
			commentLayout.setVisibility(View.GONE);
			// For example, serviceCost "500" with serviceUnit "x" displays "500 x".
			show_price = settings.serviceCost + " " + settings.serviceUnit;
		} else if (settings.jobTypeEn.equals("repair")) {
			installLayout.setVisibility(View.GONE);
			priceLayout.setVisibility(View.GONE);
			commentLayout.setVisibility(View.GONE);
		} else if (settings.jobTypeEn.equals("install")) {
			serialLayout.setVisibility(View.GONE);
			problemsLayout.setVisibility(View.GONE);
			problemsImgLayout.setVisibility(View.GONE);
			show_price = settings.installTotal + " " + settings.installTotalUnit;
		} else {
			installLayout.setVisibility(View.GONE);
			problemsLayout.setVisibility(View.GONE);
			problemsImgLayout.setVisibility(View.GONE);
			commentLayout.setVisibility(View.GONE);
		}

		String show_job_status = "";
		String show_appointment = "";

		if (language != null && language.equals("th")) {
			show_job_status = settings.jobTypeTh + " - " + settings.jobStatusTh;
			show_appointment = settings.appointmentDateTh;
		} else {
			show_job_status = settings.jobTypeEn + " - " + settings.jobStatusEn;
			show_appointment = settings.appointmentDateEn;
		}

		// Two lines: the street address, then district, province and postal code separated by
		// spaces.
		String show_address = settings.address + "\n" + settings.district + " " + settings.province + " " + settings.postalCode;

		// Setting UI
		jobStatus.setText(show_job_status);
		appointment.setText(show_appointment);
		serial.setText(settings.serial);
		// Runs for every job type, even when the install section has just been hidden.
		addInstallItems(settings.installList);
		price.setText(show_price);
		comment.setText(settings.comment);
		problems.setText(settings.symptom);

		// problemImg is a comma-separated list of file names. An empty value makes all three image
		// views invisible.
		if (!settings.problemImg.equals("")) {
			loadProblemImages(settings.problemImg);
		} else {
			problemImage1.setVisibility(View.INVISIBLE);
			problemImage2.setVisibility(View.INVISIBLE);
			problemImage3.setVisibility(View.INVISIBLE);
		}
		address.setText(show_address);
		distance.setText(settings.radius);

		// Empty values keep the defaults. The fields are read later in the map's onMapLoaded
		// callback, so they must be set before the map task starts, which this order ensures.
		if (!settings.latitude.equals(""))
			latitude  = settings.latitude;

		if (!settings.longitude.equals(""))
			longitude = settings.longitude;

		// Setting location on google map view
		Thread mapThread = new Thread() {
			@Override
			public void run() {
				new MapLoadTask().execute(new MapView[]{mapView});
			}
		};

		mapThread.start();
	}

	// Load booking data
	private void loadJobDetail(String bookingId) {
		// A new client is created for each request. On error nothing is bound and the map task
		// never starts, so the views keep their layout contents.
		ServiceApiClient client = new ServiceApiClient();
		client.requestJobDetail(bookingId, new ServiceApiClient.JobDetailCallback() {
			@Override
			public void onSuccess(SettingsStore.TechInfo settings) {
				// Bind data
				bindJobDetail(settings);
			}

			@Override
			public void onError(String title, String msg) {
				// Do nothing
			}
		});
	}

	/**
	 * Each name is appended to the problem_img upload path under AppState.getHttpBase(). The first
	 * three names go to the three image views in order, and any further names are ignored. For
	 * example, "a.jpg,b.jpg" loads two images and leaves the third view untouched.
	 */
	private void loadProblemImages(String values){
		String array [] = values.split(",");
		String path = AppState.getHttpBase() + "/application/controllers/v1/club/";
		if(!path.equals("")) {
			String uploadurl = path + "upload/problem_img/";
			// Called once, before any loader is started.
			Core2019AccessLoginFirstState.acceptSelectedCertificates();
			for (int i = 0; i < array.length; i++) {
				if (i == 0) {
					new ProblemImageLoader(problemImage1).execute(new String[]{uploadurl + array[i]});
				} else if (i == 1) {
					new ProblemImageLoader(problemImage2).execute(new String[]{uploadurl + array[i]});
				} else if (i == 2) {
					new ProblemImageLoader(problemImage3).execute(new String[]{uploadurl + array[i]});
				}
			}
		}
	}
	
	/**
	 * Expects a JSON array of objects with "item", "cost" and "unit" fields. Each object becomes
	 * an inflated row appended to installListLayout. Null or empty input adds nothing. Malformed
	 * JSON is logged, and any rows added before the failure are kept.
	 */
	private void addInstallItems(String items) {
		if(items == null || items.equals(""))
			return;
		try {
			JSONArray itemArray   = new JSONArray(items);
			if(itemArray.length() > 0) {
				for (int i = 0; i < itemArray.length(); i++) {
					JSONObject obj = itemArray.getJSONObject(i);
					
					// Cost and unit are joined with no separator, so "1200" and "x" display as
					// "1200x". A missing key contributes "".
					String price  = getJsonString(obj, "cost") + getJsonString(obj, "unit");
					String title  = getJsonString(obj, "item");
					View currentView = LayoutInflater.from(container.getContext()).inflate(R.layout.service_booking_install_item, container, false);
		            // Row ids are 100, 101, 102 and so on, by array index.
		            currentView.setId(100 + i);
					TextView title_view = (TextView) currentView.findViewById(R.id.txtInstallList);
					TextView price_view = (TextView) currentView.findViewById(R.id.txtInstallPrice);
					title_view.setText(title);
					price_view.setText(price);
					installListLayout.addView(currentView);
				}
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	// onCreateView
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.core_2019_tech_info_dialog_page1, container, false);
		
		// Init parameter
		appContext	    = getActivity().getApplicationContext();
		this.container = container;
		language = getActivity().getResources().getConfiguration().locale.getLanguage();
		
		// Init textView object
		jobStatus  = (TextView) view.findViewById(R.id.txtJobStatus); 
		appointment = (TextView) view.findViewById(R.id.txtAppointment);
		serial      = (TextView) view.findViewById(R.id.txtSerial);
		price       = (TextView) view.findViewById(R.id.txtPrice);
		problems    = (TextView) view.findViewById(R.id.txtProblems);
		comment     = (TextView) view.findViewById(R.id.txtComment);
		address     = (TextView) view.findViewById(R.id.txtAddress);
		distance    = (TextView) view.findViewById(R.id.txtDistant);

		// Init Layout View
		serialLayout   	 	   = (LinearLayout) view.findViewById(R.id.layoutSerial);
		installLayout  	 	   = (LinearLayout) view.findViewById(R.id.layoutInstall);
		// Looks up the same id as installLayout, so the rows go into the very layout whose
		// visibility bindJobDetail sets.
		installListLayout 	   = (LinearLayout) view.findViewById(R.id.layoutInstall);
		priceLayout    	 	   = (LinearLayout) view.findViewById(R.id.layoutPrice);
		problemsLayout 		   = (LinearLayout) view.findViewById(R.id.layoutProblems);
		problemsImgLayout 	   = (LinearLayout) view.findViewById(R.id.layoutProblemsImg);
		commentLayout  		   = (LinearLayout) view.findViewById(R.id.layoutComment);

		problemImage1 = (ImageView) view.findViewById(R.id.imgViewProblem1);
		problemImage2 =  (ImageView) view.findViewById(R.id.imgViewProblem2);
		problemImage3 =  (ImageView) view.findViewById(R.id.imgViewProblem3);

		// Init MapView
		mapView = (MapView) view.findViewById(R.id.mapView);
		// The map is made non-interactive. onCreate must reach a MapView before its onResume,
		// which onResume below forwards.
		mapView.invalidate();
		mapView.setEnabled(false);
		mapView.setClickable(false);
		mapView.onCreate(null);

		// Load booking data
		// The job id comes from the arguments, which survive the fragment's re-creation.
		jobId = getArguments().getString("JOB_ID");
		loadJobDetail(jobId);

		problemImage1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// get this image
				Bitmap image = ((BitmapDrawable)problemImage1.getDrawable()).getBitmap();
				showImageDialog(image);
			}
		});

		problemImage2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// get this image

				Bitmap image = ((BitmapDrawable)problemImage2.getDrawable()).getBitmap();
				showImageDialog(image);
			}
		});

		problemImage3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// get this image

				Bitmap image = ((BitmapDrawable)problemImage3.getDrawable()).getBitmap();
				showImageDialog(image);
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A MapView must receive the host's lifecycle calls, so resume, pause and destroy are
		// passed on here and in the next two methods.
		mapView.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		mapView.onDestroy();
		super.onDestroyView();
	}

	// Downloads a problem image and shows it scaled down in the target view
	private class ProblemImageLoader extends AsyncTask {
		int index = 0;
		ImageView target;
		public ProblemImageLoader(ImageView image) {
			target = image;
		}

		/**
		 * Caps the longer side at 1024 and keeps the aspect ratio using integer division. For
		 * example, 3000x2000 becomes 1024x682 (2000*1024/3000 = 682.67, truncated), and 2000x2000
		 * becomes 1024x1024. Images within the limit are still passed through createScaledBitmap
		 * at their own size.
		 */
		private Bitmap resizeBitmap(Bitmap bitmap) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Log.i("imgResize1", "Width: "+ bitmap.getWidth() + " Height: "+ bitmap.getHeight());
			final int maxSize = 1024;
			int outWidth;
			int outHeight;
			if(width > maxSize || height > maxSize) {
				if (width > height) {
					// landscape
					outWidth = maxSize;
					outHeight = (height * maxSize) / width;
				} else if (height > width) {
					// portrait
					outHeight = maxSize;
					outWidth = (width * maxSize) / height;
				} else {
					outHeight = maxSize;
					outWidth = maxSize;
				}
			}else{
				outHeight = bitmap.getHeight();
				outWidth = bitmap.getWidth();
			}
			Log.i("imgResize2", "Width: "+ outWidth + " Height: "+ outHeight);
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
			return scaledBitmap;
		}

		/**
		 * Opens the URL stream, decodes it and closes it in the finally block. Any exception is
		 * printed and null is returned.
		 */
		protected Bitmap downloadImage(String... url) {
			String stringUrl = url[0];
			Bitmap result = null;
			URL inputStream;
			try {
				inputStream = new URL(stringUrl);
				//get the decoded bitmap from stream
				InputStream stream = inputStream.openStream();
				try {
					result = BitmapFactory.decodeStream(stream);
				} finally {
					stream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		protected void showImage(Bitmap result) {
			// A null result leaves the target view unchanged.
			if(result == null) {
				Log.i("onPostExecute", "result = null");
			}else{
				// trim Image to max size 
				Bitmap bitmap = resizeBitmap(result);
				target.setImageBitmap(bitmap);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// execute was called with a String[]. As the varargs array this becomes params itself,
			// so the cast succeeds.
			return downloadImage((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showImage((Bitmap) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	// UI change task for map view
	private class MapLoadTask extends AsyncTask {
		MapView map;
		
		protected MapView initMap(MapView... mapViews) {
			map = mapViews[0];
			Activity activity = getActivity();
			if (activity == null)
				return map;
			// Since onCreate could only be call on UI thread
			activity.runOnUiThread(new Runnable() {
				public void run() {
					map.onCreate(null);
				}
			});
			return map;
		}
		
		/**
		 * Uses the field map set in initMap, not its parameter.
		 */
		protected void setupMap(MapView mapview) {
			Activity activity = getActivity();
			if (activity == null)
				return;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					map.getMapAsync(new OnMapReadyCallback() {
						@Override
		    			@SuppressLint("LongLogTag")
						public void onMapReady(final GoogleMap gMap) {
							// Get google map
							googleMap = gMap;

							if (googleMap != null) {
								Log.w("ManagementLocation_Fragment", "googleMap = " + gMap);
								
								// The marker is placed only after the map has finished loading,
								// using whatever latitude and longitude the fields hold at that
								// moment.
								gMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
									@Override
									public void onMapLoaded() {
										Log.e("ManagementLocation_Fragment", "googleMap = onMapLoaded");
										gMap.clear();
					                    Double lat = Double.parseDouble(latitude);
										Double lng = Double.parseDouble(longitude);
										
										Bitmap smallMarker = ((BitmapDrawable)map.getResources().getDrawable(R.drawable.ic_location_detect_service)).getBitmap();
										// Produces a copy of the same width and height without
										// filtering.
										smallMarker = Bitmap.createScaledBitmap(smallMarker, smallMarker.getWidth(), smallMarker.getHeight(), false);

					                    LatLng carLocation = new LatLng(lat, lng);
					                    // Zoom 15 centred on the job location.
					                    gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(carLocation, 15.0f));
					                    
					                    MarkerOptions carMarkerOptions = new MarkerOptions();
					                    carMarkerOptions.position(carLocation);
					                    // An anchor of 0.5, 0.5 centres the icon on the position
					                    // instead of its bottom edge.
					                    carMarkerOptions.anchor(0.5f, 0.5f);	                    
					                    carMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(smallMarker));
					                    gMap.addMarker(carMarkerOptions);
				                    }
								});

								// Without either location permission the callback returns here.
								// The load callback is already registered, so the marker still
								// appears, but the my-location layer stays off.
								if (ActivityCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
										ActivityCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
									return;
								}

								// Enable UI controls for my current location
								gMap.setMyLocationEnabled(true);
							}
						}
					});
		        }});
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return initMap((MapView[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			setupMap((MapView) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
