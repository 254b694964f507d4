/*
 * Binds a chat row that shows a shared location on a MapView with gestures off, and opens the
 * place in the Google Maps app on tap. The MapView is created once per holder and reports back
 * through onMapReady. setMessage parses the message's "lat;lng" string, and both paths call
 * initMap, which does nothing until the map is ready, so whichever runs last draws the camera and
 * marker. setMessage resumes the MapView on each bind and removeMap pauses it. Map and marker taps
 * are routed to onClick.
 */
package app.adapters

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import rs.fensaria.highlanders_app.activities_and_fragments.activities_chat.ChatMessagesFragment
import rs.fensaria.highlanders_app.models.chat.ChatMessage
import rs.fensaria.highlanders_app.utility.Logger
import us.highlanders.app.R

class ChatMessageVHMediaLocation(itemView: View, fragment: ChatMessagesFragment):
    ChatProfileVH(itemView, fragment), OnMapReadyCallback {
    private lateinit var location: LatLng
    private var mapView: MapView? = null
    /**
     * Stays null until onMapReady, and initMap returns early while it is null.
     */
    private var map: GoogleMap? = null

    init {
        location = LatLng(0.0, 0.0)
        mapView = itemView.findViewById(R.id.map)
        // The MapView gets a null saved state and is created before getMapAsync is called.
        mapView?.onCreate(null)
        mapView?.getMapAsync(this)
    }

    fun initMap() {
        // Attaching the row calls this too: before the map is ready there is nothing to set up,
        // and the camera and marker factories need the ready map's initialisation.
        if (map == null) return
        map?.setMapType(GoogleMap.MAP_TYPE_NORMAL)
        map?.uiSettings?.setAllGesturesEnabled(false)
        map?.uiSettings?.setMapToolbarEnabled(false)
        map?.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
            override fun onMapClick(point: LatLng?) {
                onClick(null)
            }
        })
        map?.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker?): Boolean {
                onClick(null)
                // Returning true consumes the marker tap, so the map skips its default marker
                // behaviour, such as showing an info window.
                return true
            }
        })
        // Zoom 17 matches the z=17 in onClick's geo URI.
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 17f)
        map?.moveCamera(cameraUpdate)
        // Only the current message's marker stays.
        map?.clear()

        val marker = MarkerOptions().apply {
            icon(BitmapDescriptorFactory.defaultMarker())
            position(this@ChatMessageVHMediaLocation.location)
        }

        map?.addMarker(marker)
    }

    /**
     * Empties the map, sets its type to none and pauses the MapView, the counterpart of the
     * onResume in setMessage.
     */
    fun removeMap() {
        map?.clear()
        map?.setMapType(GoogleMap.MAP_TYPE_NONE)
        mapView?.onPause()
    }

    override fun setMessage(messages: MutableList<ChatMessage>, position: Int) {
        super.setMessage(messages, position)
        mapView?.onResume()
        // The location is stored as "lat;lng". For example, "45.1;19.8" becomes LatLng(45.1,
        // 19.8). Any other part count leaves location at 0,0, not at a recycled holder's previous
        // value.
        location = LatLng(0.0, 0.0)
        val coordinates: List<String>? = currentMessage?.getLocation()?.split(";")
        try {
            if (coordinates?.size == 2){
                location = LatLng(coordinates[0].toDouble(), coordinates[1].toDouble())
            }
        }catch (e: NumberFormatException) {
            // Both parts are converted before the assignment, so "45.1;abc" leaves location at 0,0
            // rather than half-updated.
            Logger.log("ChatMessageLocationVH", "Corrupted location: ${currentMessage?.getLocation()}, $coordinates")
        }
        // A holder whose map is already ready shows the new message's place.
        initMap()
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        if (callingSendMessageInError) {
            return
        }

        // For location 45.1, 19.8 this gives geo:45.1,19.8?z=17.
        val cUri = Uri.parse("geo:${location.latitude},${location.longitude}?z=17")

        val cmapIntent = Intent(Intent.ACTION_VIEW, cUri).apply {
            setPackage("com.google.android.apps.maps")
        }

        // resolveActivity returns null when no activity in the Maps package can handle the URI,
        // and a toast is shown instead.
        if (cmapIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(cmapIntent)
        } else {
            Toast.makeText(context, R.string.error_generic_operation, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onMapReady(map: GoogleMap?) {
        // Initialises the Maps SDK before initMap uses CameraUpdateFactory and
        // BitmapDescriptorFactory.
        MapsInitializer.initialize(fragment.context)
        this.map = map
        initMap()
    }
}
