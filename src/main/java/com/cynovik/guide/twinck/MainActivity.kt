/*
 * Hosts one fragment container and handles the callbacks from its login, list and map fragments.
 * On a fresh start it shows a login fragment when no user id is stored, and the guide list
 * otherwise. observeDownloading subscribes before the catalog update check runs, so the listener
 * exists when that check is requested. Each result either shows a network error dialog or starts
 * the marker and blog update checks. One CompositeDisposable holds the catalog, GPS-settings and
 * login subscriptions and is disposed in onDestroy. GPS work goes through the permission
 * dispatcher before enableGpsInternal runs.
 */
package com.cynovik.guide.twinck

import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.api.ResolvableApiException
import com.cynovik.guide.MarkerPage
import com.cynovik.guide.R
import com.cynovik.guide.fragment.GuideListFrag
import com.cynovik.guide.fragment.GuideMapFrag
import com.cynovik.guide.fragment.NetworkErrorDialog
import com.cynovik.guide.game.Settings
import com.cynovik.guide.manager.BlogManager
import com.cynovik.guide.twinck.exts.checkGpsSettings
import com.cynovik.guide.twinck.fragments.LoginFragment
import com.cynovik.guide.twinck.fragments.MainMapFrag
import com.cynovik.sdk.core.LfyMaster
import com.cynovik.sdk.core.model.LfyCatalogItem
import com.cynovik.sdk.core.model.MapMarker
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.apache.commons.lang3.StringUtils

class MainActivity : AppCompatActivity(),
    LoginFragment.Companion.LoginActivityCallback,
    GuideListFrag.GuideListFragCallback,
    GuideMapFrag.GuideMapCallback {
    private var disposable: CompositeDisposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only on a fresh start; after recreation the fragment manager restores the previous
        // fragment, and replacing it here would discard it.
        if (savedInstanceState == null) {
            // A blank userId (null, empty or whitespace) means no login has finished; login's
            // onSuccess stores the id and switches to the list.
            val frag =
                if (StringUtils.isBlank(Settings.getInstance().userId)) LoginFragment.newInstance() else com.cynovik.guide.twinck.fragments.GuideListFrag.newInstance()
            // commitNow applies the replacement synchronously, so the fragment is in the container
            // before onCreate goes on.
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, frag)
                .commitNow()
        }

        val manager = LfyMaster.getInstance().catalogManager
        val markerManager = LfyMaster.getInstance().markerManager
        // Read before checkUpdate: if the catalog is already initialized, the marker and blog
        // checks start here; otherwise observeDownloading starts them once an update initializes
        // the catalog.
        val initialized = manager.isInitialized
        observeDownloading()
        manager.checkUpdate()
        if (initialized) {
            markerManager.checkUpdate()
            BlogManager.getInstance().checkUpdate()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
        disposable = null
    }

    private fun observeDownloading() {
        val manager = LfyMaster.getInstance().catalogManager
        // Snapshot taken at subscription time. The callback compares it with the live
        // isInitialized: if it started false and is now true, markers were never checked in
        // onCreate, so they are checked there.
        val initialized: Boolean = manager.isInitialized
        // Replaces any earlier container; login and enableGpsInternal add their subscriptions to
        // this one.
        disposable = CompositeDisposable(
            manager.observeUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Still uninitialized after an update means no catalog is available, so the
                    // error dialog is shown instead of running further checks.
                    if (!manager.isInitialized) {
                        NetworkErrorDialog.newInstance(true)
                            .show(supportFragmentManager, "error_dialog")
                    } else {
                        if (!initialized) {
                            LfyMaster.getInstance().markerManager.checkUpdate()
                        }
                        BlogManager.getInstance().checkUpdate()
                    }

                }
        )
    }

    /**
     * Reached only through the permission dispatcher once location permissions are held. It moves
     * LoginFragment on if that is showing, then checks the device location settings.
     */
    fun enableGpsInternal() {
        val frag = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (frag is LoginFragment) {
            frag.goToNext()
        }
        // disposable is null after onDestroy, so no settings check starts then.
        if (disposable != null) {
            disposable!!.add(
                checkGpsSettings()
                    .subscribe({}, { t ->
                        if (t is ResolvableApiException) {
                            try {
                                t.startResolutionForResult(
                                    this@MainActivity,
                                    REQUEST_ENABLE_GPS
                                )
                            } catch (sendEx: IntentSender.SendIntentException) {
                            }
                        }
                    })
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Resolves to the two-argument extension in MainActivityPermissionsDispatcher, which
        // resumes enableGpsInternal when the location request was granted.
        this.onRequestPermissionsResult(
            requestCode,
            grantResults
        )
    }

    override fun enableGps() {
        // Fragments ask for GPS through this callback, so the permission check always comes before
        // enableGpsInternal.
        enableGpsInternalWithPermissionCheck()
    }

    override fun login(name: String, email: String) {
        // Name and email are saved before the server replies, so they stay stored even if
        // loginOrRegister fails.
        Settings.getInstance().nickName = name
        Settings.getInstance().email = email
        LfyMaster.getInstance().gameManager.loginOrRegister(name, email)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<String> {
                // Disposed in onDestroy, so the reply never reaches a destroyed activity.
                override fun onSubscribe(d: Disposable) { disposable?.add(d) }
                override fun onSuccess(userId: String) {
                    // With a stored userId, the next fresh onCreate opens on the list instead of
                    // the login screen.
                    Settings.getInstance().userId = userId
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, com.cynovik.guide.twinck.fragments.GuideListFrag.newInstance()).commit()
                }

                override fun onError(e: Throwable) {
                    NetworkErrorDialog.newInstance(false)
                        .show(supportFragmentManager, "network_error_dialog")
                }
            })
    }

    override fun openGuide(item: LfyCatalogItem?) {
        // A null item is ignored; the map-fragment overload also routes through here, dropping its
        // fragment argument.
        if (item == null) return
        startActivity(
            Intent(
                this,
                GuideDetailActivity::class.java
            ).putExtra("com.cynovik.guide.id", item.id)
        )
    }

    override fun showRedeemBar() {}

    override fun hideRedeemBar() {}

    override fun redeemCode(code: String?) {}

    override fun openGuide(item: LfyCatalogItem?, frag: GuideMapFrag?) {
        openGuide(item)
    }

    override fun openMarker(marker: MapMarker?, frag: GuideMapFrag?) {
        if (marker == null) return
        // putExtra only accepts Parcelable or Serializable objects, so MapMarker must be one of
        // these to travel in the Intent.
        startActivity(
            Intent(
                this,
                MarkerPage::class.java
            ).putExtra("com.cynovik.guide.extra.marker", marker)
        )
    }

    /**
     * Request code for the location-settings dialog, separate from the permission request code
     * used by the dispatcher.
     */
    private val REQUEST_ENABLE_GPS =
        100

    fun switchToList() {
        // Unlike onCreate, these switches use commit, so the new fragment is attached
        // asynchronously.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, com.cynovik.guide.twinck.fragments.GuideListFrag.newInstance())
            .commit()
    }

    fun switchToMap() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, MainMapFrag())
            .commit()
    }
}
