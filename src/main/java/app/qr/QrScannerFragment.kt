/*
 * Lets the user scan a QR code and shows what it decodes to. Tapping the scan image or its label
 * checks the camera permission, requests it if needed, and launches the scanner activity. The
 * decoded text reaches handleScanResult in one of two ways: through onActivityResult, or from
 * eradioApp.source when the view is created. That method matches an app-link id against the loaded
 * stations and shows the station panel, or else shows the other panel with a title and the text.
 * Exactly one panel is made visible at a time; tapping the station plays currentRadio, and tapping
 * the code copies it.
 */
package app.qr

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.facebook.drawee.view.SimpleDraweeView
import com.jsmedia.android.eradio.privera.R
import com.privera.khmereradio.activity.QrScannerActivity
import com.privera.khmereradio.model.Station
import com.privera.khmereradio.utility.AppUtils

class QrScannerFragment : BaseListFragment(), View.OnClickListener {

    private var qrImage: ImageView?= null
    private var radioQrLayout:View?=null
    private var otherQrLayout:View?=null
    /**
     * Set only when a scanned id matches a loaded station and read by the station click handler,
     * so before any match playStation receives null.
     */
    private var currentRadio: Station?= null

    /**
     * Used both as the activity request code and as the permission request code, so
     * onActivityResult and onRequestPermissionsResult each match on this value.
     */
    private val requestCodeScan = 11

    private fun startScanner() {
        val intent = Intent(activity, QrScannerActivity::class.java)
        startActivityForResult(intent, requestCodeScan)
    }

    private fun showRadio(station: Station) {
        //Show the station's name and icon
        radioQrLayout?.findViewById<TextView>(R.id.txt_station)?.text = station.name

        // The station's stored icon path is appended to the app's base URL to form the image
        // address.
        val stationIcon = eradioApp.baseUrl + station.icon

        // Looked up from the fragment's whole view, not from radioQrLayout as the name text is.
        val stationImage = view?.findViewById<SimpleDraweeView>(R.id.img_station)
        stationImage?.setImageURI(stationIcon)
        radioQrLayout?.visibility = View.VISIBLE
        otherQrLayout?.visibility = View.GONE
    }

    private fun showOtherCode(title: String?, code: String) {
        otherQrLayout?.findViewById<TextView>(R.id.txt_other_title)?.text = title

        otherQrLayout?.findViewById<TextView>(R.id.txt_qr_code)?.text = code
        otherQrLayout?.visibility = View.VISIBLE
        radioQrLayout?.visibility = View.GONE
    }

    private fun copyToClipboard(code: String) {
        // The cast to a non-null ClipboardManager throws if the fragment has no activity at this
        // point.
        val clipboard =
            activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData
            .newPlainText(getString(R.string.qr_scanner), code)
        clipboard.setPrimaryClip(clip)
    }

    private fun handleScanResult(source: String?) {
        // A null result, such as no saved source when the view is created, leaves both panels as
        // the layout set them.
        if (source == null) return

        if (AppUtils.isAppLink(source)) {
            // The http form is the default prefix; only a link containing the custom scheme
            // switches to stripping that scheme instead.
            var prefix = "http://radio.example/codes/"
            if(source.contains("radioapp://geo/")){
                prefix = "radioapp://geo/"
            }
            val id = source.replace(prefix, "")
                .replace(".html", "").toIntOrNull()

            if(id == null) {
                val title = getString(R.string.msg_radio_id_not_found)
                showOtherCode(title, ":(")
                return
            }
            // Without a loaded station list the id cannot be matched, so the user is prompted and
            // neither panel changes.
            if(eradioApp.stations == null) {
                mainActivity.showActionSnackbarRes(
                    R.string.msg_please_load_radio_first,
                    NoOpClickListener
                )
                return
            }
            // Linear search in which the first station whose stationId equals id wins. The matched
            // source is kept on eradioApp, so onViewCreated replays it when the view is recreated.
            for(station in eradioApp.stations!!) {
                if(id == station.stationId) {
                    currentRadio = station
                    showRadio(currentRadio!!)
                    eradioApp.source = source
                    return
                }
            }
            // An id that parses but matches no loaded station is shown as the code under a
            // not-found title.
            val title = getString(R.string.msg_radio_not_found_by_qr)
            showOtherCode(title, id.toString())
        } else {
            val title = getString(R.string.msg_other_qrcode)
            showOtherCode(title, source)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_qrs, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        qrImage = view.findViewById(R.id.img_qr)
        qrImage?.setOnClickListener(this)
        view.findViewById<View>(R.id.txt_click_to_scan)?.setOnClickListener(this)

        radioQrLayout = view?.findViewById(R.id.lyt_radio_qr)
        radioQrLayout?.findViewById<View>(R.id.img_station)?.setOnClickListener(this)
        radioQrLayout?.findViewById<View>(R.id.txt_station)?.setOnClickListener(this)
        //Another type of QR Code which may not be for radio station
        //but may be URL
        otherQrLayout = view?.findViewById(R.id.lyt_other_qr)
        otherQrLayout?.findViewById<View>(R.id.txt_qr_code)?.setOnClickListener(this)

        // Replays the last matched app-link source, so the station panel reappears after the view
        // is recreated.
        handleScanResult(eradioApp.source)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(clickedView: View?) {
        if (clickedView != null) {
            if(clickedView.getId() == R.id.img_qr || clickedView.getId() == R.id.txt_click_to_scan) {
                // The !! throws if the fragment is detached when the click arrives.
                val context = activity!!
                if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                    logMessage("No permission")
                    logMessage("Request user")
                    // The answer arrives in onRequestPermissionsResult below, which starts the
                    // scanner only when the permission is granted.
                    requestPermissions(
                        arrayOf(Manifest.permission.CAMERA),requestCodeScan)
                } else {
                    startScanner()
                }
            } else if(clickedView.getId() == R.id.txt_station ||
                clickedView.getId() == R.id.img_station) {
                mainActivity.playStation(currentRadio)
            }
            else if(clickedView.getId() == R.id.txt_qr_code) {
                // The text view holds whatever handleScanResult last set (the scanned text, the
                // unmatched id or ":("), and that text is what gets copied.
                copyToClipboard((clickedView as TextView).text.toString())
                AppUtils.showToast(activity, R.string.msg_qr_copied_to_clipboard)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        AppUtils.logMessage("onActivityResult")
        // Cancelled or failed scans are ignored, leaving the current panel unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                requestCodeScan -> {
                    var code = data?.getStringExtra(QrScannerActivity.QR_CODE_EXTRA)
                    handleScanResult(code)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode == requestCodeScan) {
            // an interrupted request delivers empty results
            if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                logMessage("Permission granted")
                startScanner()
            } else {
                logMessage("Permission denied")
                mainActivity.showSnackbarRes(R.string.msg_please_allow_camera_permission)
            }
        }
    }

    /**
     * Passed as the snackbar action listener, so tapping the action runs no code in this fragment.
     */
    object NoOpClickListener: View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }
}
