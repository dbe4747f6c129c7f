/*
 * Shows the site named by the app_url string in a full-screen WebView, with a fading load overlay,
 * pull to refresh, an image picker for file inputs and back navigation through the WebView
 * history. onCreate picks the first page from the launch intent: deep link data, a
 * push-notification link that carries a type, or else a start path that includes the Firebase
 * instance ID token. Links and targets are checked against the host taken from app_url by removing
 * its scheme, and anything else goes to the home page or to another app. The cache mode follows
 * connectivity at start and on every history update, while onPause and onResume pause the WebView
 * and remove or add the keyboard workaround listener as a pair.
 */
package com.fr.foraum

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.kittinunf.fuel.Fuel
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

class MainActivity : AppCompatActivity() {
    private lateinit var myWebView: WebView
    private lateinit var spinner: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var mySwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var branding: TextView
    /**
     * Assigned in onCreate before any page loads; the link checks and the WebViewClient read it,
     * so it must be set before they run.
     */
    private lateinit var myWebsite: String
    /**
     * Set only when the instance ID request succeeds.
     */
    private var androidToken: String? = null

    /**
     * Ties the chooser launched in onShowFileChooser to its result in onActivityResult, where the
     * stored callback is answered.
     */
    private val FILECHOOSER_RESULTCODE = 1
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Built on first access, which is the first onResume, so it never exists before the activity
     * does.
     */
    private val keyBoardBugWorkaround by lazy { AndroidBug5497Workaround(this) }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Read only for the debug log; it does not change which page loads.
        val isFromNotification = intent.getBooleanExtra("IS_FROM_NOTIFICATION", false)
        Log.d("isnot", isFromNotification.toString())

        // this will modify the top status bar color
        window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)

        branding = findViewById<TextView>(R.id.branding)
        // The branding view shows only when the resource is exactly the text "true", and it is
        // hidden for good once loading passes 70.
        if(getString(R.string.branding) == "true")
            branding.visibility = View.VISIBLE
        myWebsite = getString(R.string.app_url)

        spinner = findViewById<LinearLayout>(R.id.progressBar1)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        myWebView = findViewById<WebView>(R.id.webview)

        // When offline at launch, cached pages are used even if stale, and the network is tried
        // only on a cache miss.
        if (!isNetworkConnected()) {
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
        }

        myWebView.getSettings().setJavaScriptEnabled(true)
        myWebView.getSettings().setDomStorageEnabled(true)

        myWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Show external links in browser else in webview

                val siteHost = myWebsite.removePrefix("https://").removePrefix("http://")

                // Only an exact match between the host and app_url, with its scheme removed, stays
                // in the WebView. Every other link is handed to another app, if one can open it.
                if (Uri.parse(url).host == siteHost) {
                    // Returning false lets the WebView load the URL itself, while true tells it
                    // the activity dealt with the link.
                    return false
                }else{
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                }
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                if (isNetworkConnected()) {
                    // Runs on every navigation, so the cache mode goes back to the default once a
                    // connection returns.
                    myWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT)
                } else {
                    myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
                }
                Log.d("test", myWebView.url)
                super.doUpdateVisitedHistory(view, url, isReload)
            }

        }
        myWebView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView, progress: Int) {
                // The remaining percentage becomes the alpha byte of a white colour; for example,
                // progress 10 gives "#90ffffff" and progress 60 gives "#40ffffff", so the overlay
                // fades as the page loads.
                if (10 <= progress && 90 >= progress) {
                    spinner.setBackgroundColor(Color.parseColor("#" + (100 - progress) + "ffffff"))
                }
                // This clears the pull-to-refresh indicator early, before the overlay itself is
                // hidden past 70.
                if(progress > 20){
                    mySwipeRefreshLayout.setRefreshing(false)
                }
                if(progress > 70){
                    branding.visibility = View.GONE
                    spinner.visibility = View.GONE
                    progressBar.visibility = View.GONE
                }
            }

            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                // Returning true obliges the app to answer this callback later, which
                // onActivityResult does.
                mFilePathCallback = filePathCallback
                val i = Intent(Intent.ACTION_GET_CONTENT)
                // Only images are offered, whatever the page's fileChooserParams ask for.
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, "Image Browser"), FILECHOOSER_RESULTCODE)
                return true
            }
        }

        // Swipe To Refresh functionality
        mySwipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        mySwipeRefreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            // The overlay is shown again for the reload, and onProgressChanged hides it once
            // progress passes 70.
            spinner.visibility = View.VISIBLE
            spinner.isEnabled = false
            myWebView.reload()
        })
        mySwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary)
        // Scaling is on, and the indicator moves from a start offset of 130 to an end offset of
        // 320 pixels.
        mySwipeRefreshLayout.setProgressViewOffset(true, 130, 320)

        val appLinkData = intent.data
        val dataurl = intent.extras?.getString("link")
        // With no deep link and no push link, the start page includes the instance ID token.
        // Nothing is loaded until the token arrives; if it can't be had, the home page loads without it.
        if (appLinkData == null && dataurl == null) {
            // These listeners are tied to this activity, so the Tasks API drops them when the
            // activity stops.
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(this, object : OnSuccessListener<InstanceIdResult> {
                override fun onSuccess(instanceIdResult: InstanceIdResult) {
                    androidToken = instanceIdResult.token
                    myWebView.loadUrl(myWebsite + "/android/go/" + androidToken)
                }
            }).addOnFailureListener(this) { myWebView.loadUrl(myWebsite) }

        } else {
            // Both a deep link and a push link can be present; the push branch runs after this
            // one, so its load is issued last.
            if(appLinkData != null) {
                if (isSiteUri(appLinkData)) {
                    myWebView.loadUrl(appLinkData.toString())
                } else {
                    myWebView.loadUrl(myWebsite)
                }
            }
            if (dataurl != null) {
                Log.d("type", intent.extras!!.getString("type").toString())
                // A missing type becomes the text "null", so it matches neither branch, and this
                // block loads no page for it.
                when(intent.extras!!.getString("type").toString()) {

                    "privateMessage" -> {
                        val pmdataurl = intent.extras!!.getString("link")
                        if (pmdataurl != null) {
                            val pmTarget = myWebsite + pmdataurl
                            if (isSiteUri(Uri.parse(pmTarget))) {
                                myWebView.loadUrl(pmTarget)
                            } else {
                                myWebView.loadUrl(myWebsite)
                            }
                        }
                    }

                    "notification" -> {
                        val notiurl = intent.extras!!.getString("link")
                        if (notiurl != null) {
                            val nuser = intent.extras!!.getString("user")
                            val nid = intent.extras!!.getString("id")
                            // Both POSTs run in the background and their responses are only
                            // logged, so the page load below does not wait for them.
                            val request = Fuel.post("https://www.forum-site.example/api/notifications/read/$nuser/$nid")
                            println(request)

                            request.response { result ->
                                Log.d("fuel response", result.toString())
                            }


                            val request2 = Fuel.post("https://www.forum-site.example/api/notifications/open/$nuser/$nid")
                            println(request2)

                            request2.response { result2 ->
                                Log.d("fuel response", result2.toString())
                            }

                            val notiTarget = myWebsite + notiurl
                            if (isSiteUri(Uri.parse(notiTarget))) {
                                myWebView.loadUrl(notiTarget)
                            } else {
                                myWebView.loadUrl(myWebsite)
                            }
                        }

                        }
                }

            }

        }

    }

    override fun onBackPressed() {
        // Back moves through the WebView's own history first, and leaves the activity only when no
        // earlier page exists.
        if (myWebView.canGoBack()) {
            myWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // parseResult gives null when the chooser is cancelled; the callback is still answered
            // and cleared so the page can open the chooser again.
            mFilePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
            mFilePathCallback = null
        }
    }

    override fun onPause() {
        super.onPause()
        myWebView.onPause()
        keyBoardBugWorkaround.removeListener()
    }

    override fun onResume() {
        super.onResume()
        myWebView.onResume()
        keyBoardBugWorkaround.addListener()
    }

    private fun isNetworkConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any active network counts as connected, whether or not it can actually reach the
        // internet.
        return cm.activeNetworkInfo != null
    }

    private fun isSiteUri(uri: Uri): Boolean {
        val scheme = uri.scheme
        val siteHost = myWebsite.removePrefix("https://").removePrefix("http://")
        return (scheme.equals("https", ignoreCase = true) || scheme.equals("http", ignoreCase = true)) &&
                uri.host.equals(siteHost, ignoreCase = true)
    }

}
