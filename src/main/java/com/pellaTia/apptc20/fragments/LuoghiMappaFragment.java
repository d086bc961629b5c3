/*
 * Shows a set of places as markers on a Google map and opens a detail fragment when a marker's
 * info window is tapped. newInstance supplies a map from position to string array, plus a center
 * and a sedePos position. onCreate and onSaveInstanceState carry these values across recreation,
 * and onCreateView reads a tint color from shared preferences and checks Play Services. onResume
 * requests the map asynchronously and listens for section changes until onPause. When the map is
 * ready, each entry becomes a marker titled by its index-0 string, and infoMap links that title
 * back to the full array for the info window and its click handler. The host activity must
 * implement OnRowSelectedListener, and the click handler also casts it to TecnoConferenceActivity.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pellaTia.androidAppUtils.LogoSetter;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("InflateParams")
public class LuoghiMappaFragment extends MapFragment implements SezioneCambiataListener {
    /**
     * Receives the detail fragment built when an info window is tapped; it is assigned in
     * onAttach, so it is set before any map callback can run.
     */
    protected OnRowSelectedListener mCallback;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here at attach time, with its own name in the
            // message, rather than later on the first tap.
            mCallback = (OnRowSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
        }
    }

    /**
     * Request code passed to the Play Services error dialog so the dialog's result can be told
     * apart from other requests.
     */
    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

    /**
     * Tint for the image in each info window. It is read in onCreateView, which runs before
     * onResume starts the map, so it is ready when an info window is built.
     */
    private int coloreTesto;
    /**
     * Marker data keyed by position. Because infoMap is keyed by the index-0 title, two places
     * with the same title share one infoMap slot, and the one added last wins.
     */
    private HashMap<LatLng, String[]> ePos;
    private LatLng centerPos;
    private LatLng sedePos;
    /**
     * Title-to-array lookup used by the info window and click callbacks; it is rebuilt from ePos
     * each time the map becomes ready.
     */
    private HashMap<String, String[]> infoMap;

    /**
     * Fields are set directly, not put into the argument bundle, and are kept in the saved
     * instance state if the system recreates the fragment. The caller must also call setArguments, because the info window code
     * reads "idSoggetto", "idEvento" and "FotoURL" from getArguments(). Every value array must
     * have its title at index 0, and the click handler also reads index 7.
     */
    public static LuoghiMappaFragment newInstance(HashMap<LatLng, String[]> ePos, LatLng centerPos, LatLng sedePos) {
        LuoghiMappaFragment fh = new LuoghiMappaFragment();
        fh.centerPos = centerPos;
        fh.ePos = ePos;
        fh.sedePos = sedePos;
        return fh;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when ePos is still null, so values already set on this instance by
        // newInstance take precedence over the bundle.
        if (savedInstanceState != null && ePos == null) {
            // Values are stored under parallel keys: the position list, then one array per index
            // under "LuoghiMappaFragment.ePosVal" plus i. For example, three places give ePosVal0
            // to ePosVal2, and entry i of the list pairs with ePosVal i.
            ArrayList<LatLng> keys = savedInstanceState.getParcelableArrayList("LuoghiMappaFragment.ePosKeys");
            if (keys != null) {
                ePos = new HashMap<LatLng, String[]>();
                for (int i = 0; i < keys.size(); i++) {
                    ePos.put(keys.get(i), savedInstanceState.getStringArray("LuoghiMappaFragment.ePosVal" + i));
                }
            }
            // These two values are restored even when the key list is absent; a missing entry
            // comes back as null.
            centerPos = savedInstanceState.getParcelable("LuoghiMappaFragment.centerPos");
            sedePos = savedInstanceState.getParcelable("LuoghiMappaFragment.sedePos");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (ePos != null) {
            // One snapshot of the keys serves both for storing and for numbering the values, so
            // each index matches its position within a single save.
            ArrayList<LatLng> keys = new ArrayList<LatLng>(ePos.keySet());
            outState.putParcelableArrayList("LuoghiMappaFragment.ePosKeys", keys);
            for (int i = 0; i < keys.size(); i++) {
                outState.putStringArray("LuoghiMappaFragment.ePosVal" + i, ePos.get(keys.get(i)));
            }
        }
        outState.putParcelable("LuoghiMappaFragment.centerPos", centerPos);
        outState.putParcelable("LuoghiMappaFragment.sedePos", sedePos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The event id "appMULTI" maps to "0", and the key PRINCIPALE plus that id is tried first.
        // It falls back to PRINCIPALEappMULTI, then to the platform dark background color. For
        // example, id "42" reads PRINCIPALE42, and id "appMULTI" reads PRINCIPALE0.
        SharedPreferences sp = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        String IdEvento = sp.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        if ("appMULTI".equals(IdEvento)) {
            IdEvento = "0";
        }
        coloreTesto = sp.getInt("com.pellaTia.apptc20.PRINCIPALE" + IdEvento, sp.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getActivity().getResources().getColor(android.R.color.background_dark)));

        // This check only warns the user and returns the view either way. onViewCreated repeats
        // the check and calls MapsInitializer only on success.
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode,
                        getActivity(), REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
            } else {
                Toast.makeText(getActivity(),
                        "This device is not supported for Google Play Services", Toast.LENGTH_LONG)
                        .show();
            }
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getActivity());
        if (resultCode == ConnectionResult.SUCCESS) {
            // Initializing the Maps API lets later calls to CameraUpdateFactory and
            // BitmapDescriptorFactory work.
            MapsInitializer.initialize(getActivity());
        } else {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode,
                        getActivity(), REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
            } else {
                Toast.makeText(getActivity(),
                        "This device is not supported for Google Play Services", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Map setup runs on every resume, so infoMap and all map listeners are rebuilt each time.
        // Section notices are received only between resume and pause.
        initMap();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
    }

    private void initMap() {
        getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(final GoogleMap gm) {
                // If no map is delivered, nothing is configured: no markers, listeners or camera
                // moves.
                if (gm == null) {
                    return;
                }
                UiSettings uiSetting = gm.getUiSettings();
                uiSetting.setAllGesturesEnabled(true);
                uiSetting.setMyLocationButtonEnabled(false);

                gm.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker marker) {
                        // Returning null keeps the default window frame and makes the map call
                        // getInfoContents for the inner view.
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        View v = getActivity().getLayoutInflater().inflate(R.layout.info_window_layout, null);
                        ImageView iv = (ImageView) v.findViewById(R.id.info_window_logo);

                        // These keys come from the fragment's arguments, not from the marker.
                        String idSoggetto = getArguments().getString("idSoggetto", "");
                        String idEvento = getArguments().getString("idEvento", "");
                        if ("appMULTI".equals(idEvento))
                            idEvento = "0";
                        // The logo loads only when a subject id is present and the event id is
                        // neither empty nor "0"; "appMULTI" has already been turned into "0" just
                        // above.
                        if (!"".equals(idSoggetto) && !"".equals(idEvento) && !"appMULTI".equals(idEvento) && !"0".equals(idEvento))
                            new LogoSetter(getActivity(), idEvento, null).set(idSoggetto, iv);

                        TextView tv = (TextView) v.findViewById(R.id.info_window_text);
                        // The marker title finds its array in infoMap. Index 0 is parsed as HTML
                        // and shown as plain text, with styling dropped by toString.
                        tv.setText(android.text.Html.fromHtml(infoMap.get(marker.getTitle())[0]).toString());
                        ImageView ivImg = (ImageView) v.findViewById(R.id.imageView1);
                        Drawable d = ivImg.getDrawable();
                        // SRC_IN repaints the drawable's visible pixels in coloreTesto while
                        // keeping its shape.
                        d.setColorFilter(coloreTesto, PorterDuff.Mode.SRC_IN);
                        return v;
                    }
                });

                gm.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Bundle arguments = new Bundle();
                        // The detail fragment receives the whole array under "info" plus the
                        // FotoURL argument forwarded from this fragment's arguments.
                        String[] info = infoMap.get(marker.getTitle());
                        arguments.putStringArray("info", info);
                        arguments.putString("FotoURL", getArguments().getString(
                                "FotoURL"));
                        LuoghiSpecificaFragment lsf = new LuoghiSpecificaFragment();
                        lsf.setArguments(arguments);

                        // For the log, "appMULTI", empty and "0" all become "APP". For example,
                        // "appMULTI" becomes "0", then "APP". info[7] is logged with the type
                        // "LUOGO".
                        String currentEventoId = getArguments().getString("idEvento", "");
                        if ("appMULTI".equals(currentEventoId))
                            currentEventoId = "0";
                        if (currentEventoId.equals("") || currentEventoId.equals("appMULTI") || "0".equals(currentEventoId))
                            currentEventoId = "APP";
                        ((TecnoConferenceActivity) getActivity()).logEvent(info[7], currentEventoId, "LUOGO", 1);
                        // getId() passes this fragment's own id as the target container.
                        mCallback.onFragmentItemSelected(lsf, getId(), null);
                    }
                });

                gm.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                    @Override
                    public void onMapLoaded() {

                        // With no sedePos, the camera jumps to centerPos at zoom 16. If sedePos
                        // equals centerPos, the camera animates there instead. Otherwise it frames
                        // both points with 300 px padding, and if that animation throws, it jumps
                        // to centerPos at zoom 16.
                        if (sedePos != null) {
                            if (sedePos.equals(centerPos)) {
                                gm.animateCamera(CameraUpdateFactory.newLatLngZoom(centerPos, 16));
                            } else {
                                LatLngBounds.Builder bc = new LatLngBounds.Builder();

                                bc.include(centerPos);
                                bc.include(sedePos);

                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bc.build(), 300);
                                try {
                                    gm.animateCamera(cu);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    gm.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPos, 16));
                                }
                            }
                        } else {
                            gm.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPos, 16));
                        }
                    }
                });
                // Markers are added right after the listeners are registered. The camera is placed
                // later by the map-loaded callback.
                infoMap = new HashMap<String, String[]>();
                for (final Map.Entry<LatLng, String[]> e : ePos.entrySet()) {
                    Marker marker = gm.addMarker(new MarkerOptions()
                            .position(e.getKey()).title(e.getValue()[0]));
                    infoMap.put(e.getValue()[0], e.getValue());
                    // Hue 120 is green, so the marker at sedePos stands out from the default
                    // markers.
                    if (e.getKey().equals(sedePos))
                        marker.setIcon(BitmapDescriptorFactory.defaultMarker(120));
                    if (e.getKey().equals(centerPos)) {
                        // The window for the centerPos marker opens at once, which calls
                        // getInfoContents for that marker.
                        marker.showInfoWindow();
                    }
                }
            }
        });
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione sezione) {
        // Choosing the LUOGHI section pops the back stack to the entry named after
        // LuoghiListaFragment. Flag 0 keeps that entry itself on the stack.
        if (sezione == Sezione.TipoSezione.LUOGHI) {
            try {
                getActivity().getFragmentManager().popBackStack(LuoghiListaFragment.class.getName(), 0);
            } catch (Exception ex) {
                ContainerActivity.handleException(ex);
            }
        }

    }


}
