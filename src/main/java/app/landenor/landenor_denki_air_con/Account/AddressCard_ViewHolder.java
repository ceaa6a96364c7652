/*
 * Shows the saved profile address on a card, with a small non-interactive map centred on a point,
 * and two buttons that open the address editor and the map-marker screen. The constructor finds
 * the views and then calls setupListeners, which wires the buttons, fills the address text and
 * starts the map. Each coordinate is taken from the stored profile if present, otherwise from the
 * device's last known location, otherwise from built-in defaults. The map loads asynchronously and
 * its callback reads the latitude and longitude fields as they stand at that moment.
 */
package app.landenor.landenor_denki_air_con.Account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.AppUtil;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

public class AddressCard_ViewHolder extends RecyclerView.ViewHolder {
    public final int viewType = 0x1;

    protected Context context;
    /**
     * Holds the viewType passed in by UserInfo_Card_Adapter, which equals the card's adapter
     * position because its getItemViewType returns the position.
     */
    protected int position;
    protected TextView titleText, addressText;
    protected ImageButton editAddressButton, editMapButton;

    /**
     * Default coordinates, used only when neither the profile nor the device supplies a value;
     * showSavedAddress and setupMap may overwrite them before the map callback reads them.
     */
    double latitude = 13.846409;
    double longitude = 100.532950;

    // Map
    protected MapView mapView;
    protected GoogleMap map;

    public AddressCard_ViewHolder(View itemView, int viewType) {
        super(itemView);

        context = itemView.getContext();
        position = viewType;

        titleText = (TextView) itemView.findViewById(R.id.txtTitle);
        addressText = (TextView) itemView.findViewById(R.id.txtAddress);
        editAddressButton = (ImageButton) itemView.findViewById(R.id.imgBtnEditAddr);
        editMapButton = (ImageButton) itemView.findViewById(R.id.imgBtnEditMap);
        mapView = (MapView) itemView.findViewById(R.id.mapView);

        // Must run after every findViewById above, because it attaches listeners to those views
        // and writes into them.
        setupListeners();
    }

    private void setupListeners() {
        editAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "ADDRESS" mode is the one mode in UserInfo_Edit_Text that leaves all four
                // input rows at their layout visibility.
                openAddressEditor("ADDRESS");
            }
        });

        editMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMapMarker();
            }
        });

        // The address text is filled first and the map second; setupMap reads the coordinates from
        // settings again itself, so it does not depend on the values parsed here.
        showSavedAddress();
        setupMap();
    }

    /**
     * Runs only once a profile has been loaded. The address text changes only when all four parts
     * are non-null, for example "12 Road", "A", "B", "10900" becomes "12 Road" on one line and "A
     * B 10900" on the next.
     */
    private void showSavedAddress() {
        if (AppUtil.settings.profileJson != null) {
            String latitudeStr = "" + latitude;
            String longitudeStr = "" + longitude;
            String address = AppUtil.settings.getValue("address");
            String district = AppUtil.settings.getValue("district");
            String province = AppUtil.settings.getValue("province");
            String postalCode = AppUtil.settings.getValue("postal_code");
            String latitudeVal = AppUtil.settings.getValue("latitude");
            String longitudeVal = AppUtil.settings.getValue("longitude");

            if (address != null && district != null && province != null && postalCode != null) {
                String fullAddress = address + "\n" + district + " " + province + " " + postalCode;

                // If all four parts are empty, the joined text is a newline and two spaces, which
                // trims to "", so the text the layout already shows is kept.
                if (!fullAddress.trim().equals("")) {
                    addressText.setText(fullAddress);
                }
            }

            // An empty stored value keeps the current coordinate; a stored value that is not a
            // number makes parseDouble throw NumberFormatException.
            if (!latitudeVal.equals("") && !longitudeVal.equals("")) {
                latitude = Double.parseDouble(latitudeVal);
                longitude = Double.parseDouble(longitudeVal);
            }
        }
    }

    private void openAddressEditor(String editType) {
        // The view's context is cast to Activity to start the editor, so this card has to be shown
        // inside an Activity for the cast to succeed.
        Intent intent = new Intent(context, UserInfo_Edit_Text.class);
        intent.putExtra("EXTRA_TXT_EDIT_POS", editType);
        ((Activity) context).startActivity(intent);
    }

    private void openMapMarker() {
        Intent intent = new Intent(context, UserInfo_AddressMark.class);
        ((Activity) context).startActivity(intent);
    }

    /**
     * Latitude and longitude fall back independently. For example, a stored latitude with an empty
     * stored longitude takes the latitude from the profile and the longitude from the last known
     * location; if there is no location either, that coordinate keeps its current value.
     */
    private void setupMap() {
        Location lastLocation = DeviceManagement.getLastKnownLocation();
        String latitudeVal = "";
        String longitudeVal = "";

        if (AppUtil.settings.profileJson != null) {
            latitudeVal = AppUtil.settings.getValue("latitude");
            longitudeVal = AppUtil.settings.getValue("longitude");
        }

        if (latitudeVal != null && !latitudeVal.equals("")) {
            latitude = Double.parseDouble(latitudeVal);
        } else if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
        }

        if (longitudeVal != null && !longitudeVal.equals("")) {
            longitude = Double.parseDouble(longitudeVal);
        } else if (lastLocation != null) {
            longitude = lastLocation.getLongitude();
        }

        // The map is disabled and made non-clickable so the card shows only a preview. MapView
        // needs onCreate before getMapAsync, and here no saved state is passed to it.
        mapView.setEnabled(false);
        mapView.setClickable(false);
        mapView.onCreate(null);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @SuppressLint("LongLogTag")
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Runs later, when the map is ready, so it centres on whatever latitude and
                // longitude hold at that time.
                map = googleMap;

                if (map != null) {
                    Log.w("ManagementLocation_Fragment", "googleMap = " + googleMap);

                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            Log.e("ManagementLocation_Fragment", "googleMap = " + "onMapLoaded");
                        }
                    });

                    // Zoom level 16 frames the area around the point; the camera moves before the
                    // permission check, so the map is centred even without location permission.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(latitude, longitude), 16.0f));

                    // Either fine or coarse permission is enough; with neither, the method returns
                    // and the my-location layer stays off, because setMyLocationEnabled throws
                    // SecurityException without location permission.
                    if (ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    googleMap.setMyLocationEnabled(true);
                }
            }
        });
    }
}
