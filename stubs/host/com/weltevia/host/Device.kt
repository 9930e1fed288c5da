/*
 * Host side of the start and the tests: the device's screen, activity stack and services under
 * Robolectric. Starts the activities the app asks for (honouring CLEAR_TASK and CLEAR_TOP),
 * finishes those that end, brings the one below back; creates the app's services when they are
 * started or bound, hands their binders to bindService and destroys them once stopped and
 * unbound; answers permission requests; moves web pages; prints what the screen shows.
 */
package com.weltevia.host

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

class Device {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var resumed: ActivityController<out Activity>? = null
    private val services = HashMap<String, ServiceController<out Service>>()
    private val ready = HashMap<String, ServiceController<out Service>>()
    private var startId = 0
    private var wasBound = false
    private var permissionRequest: Intent? = null

    init {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES)
        info.services.orEmpty().filter { it.name.startsWith(app.packageName) }.forEach { prepare(it.name) }
    }

    /** The running instance of the app's service [type], if any. */
    fun <T : Service> service(type: Class<T>): T? = services[type.name]?.get()?.let { type.cast(it) }

    /**
     * The service object exists before it is created, as Android makes it on the first start or
     * bind; its binder is what bindService hands out.
     */
    private fun prepare(name: String) {
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildService(Class.forName(name) as Class<Service>)
        ready[name] = controller
        val intent = Intent().setClassName(app, name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, name), controller.get().onBind(intent),
        )
    }

    private fun deliverService(): Boolean {
        val intent = shadowOf(app).nextStartedService ?: return false
        val name = intent.component?.className ?: return true
        val controller = services[name] ?: ready.remove(name)?.also {
            it.create()
            services[name] = it
        } ?: return true
        // Robolectric lists a bindService among the started services; its intent has no action
        // and no extras, unlike every start the app makes.
        if (intent.action != null || intent.extras != null) controller.withIntent(intent).startCommand(0, ++startId)
        return true
    }

    /** Whether the app's own components hold a binding (libraries bind other apps' services). */
    private fun appBound() = shadowOf(app).boundServiceConnections.any { it.javaClass.name.startsWith(app.packageName) }

    /** The last client has unbound: the services hear of it. */
    private fun unbindServices(): Boolean {
        val bound = appBound()
        val unbinding = wasBound && !bound
        if (unbinding) services.values.forEach { it.unbind() }
        wasBound = bound
        return unbinding
    }

    /** A service that stopped itself ends once no client of the app holds it bound. */
    private fun stopServices(): Boolean {
        if (appBound()) return false
        val stopped = services.filterValues { shadowOf(it.get()).isStoppedBySelf }
        for ((name, controller) in stopped) {
            controller.destroy()
            services.remove(name)
            prepare(name)
        }
        return stopped.isNotEmpty()
    }

    val top: Activity? get() = stack.lastOrNull()?.get()

    fun launch(intent: Intent) {
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        settle()
    }

    /**
     * Runs the main looper, and the activity changes it causes, until nothing more happens; the
     * app's background work (network, database) gets a moment to post back.
     */
    fun settle() {
        repeat(50) {
            // Unbinds and service starts reach the services before what the app has posted runs
            // (ServiceController runs the main looper after each call).
            var serviceWork = unbindServices()
            while (deliverService()) serviceWork = true
            if (stopServices()) serviceWork = true
            repeat(4) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            shadowOf(Looper.getMainLooper()).idle()
            val pending = shadowOf(app).peekNextStartedService() != null
            if (!serviceWork && !pending && !startNext() && !finishEnded() && !resumeTop()) return
        }
    }

    /** Lets the app run for up to [seconds] of real time, or until [done]. */
    fun waitFor(seconds: Double, done: () -> Boolean = { false }): Boolean {
        val deadline = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < deadline) {
            settle()
            if (done()) return true
        }
        return false
    }

    private fun startNext(): Boolean {
        val intent = shadowOf(app).nextStartedActivity ?: return false
        val component = intent.component
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
            permissionRequest = intent
            println("[the system asks for permissions: grant or deny]")
            return true
        }
        if (component == null || component.packageName != app.packageName) {
            println("[opened outside the app: ${intent.action} ${intent.dataString ?: ""}]")
            return true
        }
        when {
            intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 -> stack.toList().forEach { destroy(it) }
            intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 -> {
                val index = stack.indexOfFirst { it.get().javaClass.name == component.className }
                if (index >= 0) stack.subList(index, stack.size).toList().forEach { destroy(it) }
            }
        }
        pauseTop()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        stack.add(controller)
        resumed = controller
        return true
    }

    private fun finishEnded(): Boolean {
        val ended = stack.filter { it.get().isFinishing }
        ended.forEach { destroy(it) }
        return ended.isNotEmpty()
    }

    private fun resumeTop(): Boolean {
        val controller = stack.lastOrNull() ?: return false
        if (resumed === controller) return false
        controller.restart().start().resume()
        resumed = controller
        return true
    }

    private fun pauseTop() {
        val controller = resumed ?: return
        controller.pause().stop()
        resumed = null
    }

    private fun destroy(controller: ActivityController<out Activity>) {
        if (resumed === controller) pauseTop()
        controller.destroy()
        stack.remove(controller)
    }

    fun shutdown() {
        stack.toList().reversed().forEach { destroy(it) }
        services.values.forEach { it.destroy() }
        services.clear()
    }

    /**
     * Answers the system's open permission request, granted or denied, as Android delivers it: as
     * the request's activity result, which also ends the request for the activity.
     */
    fun answerPermissions(grant: Boolean) {
        val activity = top ?: return
        val request = permissionRequest ?: return println("[no permission request]")
        permissionRequest = null
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
        if (grant) shadowOf(app).grantPermissions(*names)
        val results = IntArray(names.size) {
            if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
        settle()
    }

    /**
     * Taps the visible enabled view whose text, id name or role ("close") is [label], or, as a
     * finger on a text [label] would, the clickable view that holds that text.
     */
    fun tap(label: String): Boolean {
        val view = visibleViews().firstNotNullOfOrNull { v ->
            when {
                !v.isEnabled -> null
                (v is Button && v.text.toString().equals(label, ignoreCase = true)) ||
                    (v.id != View.NO_ID && v.id.let { runCatching { app.resources.getResourceEntryName(it) }.getOrNull() } == label) ||
                    (label == "close" && isToolbarClose(v)) -> v
                v is TextView && v.text.toString().equals(label, ignoreCase = true) -> clickableHolder(v)
                else -> null
            }
        } ?: return false
        view.performClick()
        settle()
        return true
    }

    /** The toolbar's navigation button, which closes the screen. */
    private fun isToolbarClose(v: View) = v is ImageButton && (v.parent as? Toolbar)?.navigationIcon == v.drawable

    /** [v] itself or the nearest view holding it that takes clicks, if that one is enabled. */
    private fun clickableHolder(v: View): View? {
        var view: View? = v
        while (view != null && !view.isClickable) view = view.parent as? View
        return view?.takeIf { it.isEnabled }
    }

    /**
     * The shown web page goes to [url] as a link or redirect on it would: the page's
     * WebViewClient decides, and a page it leaves to the WebView loads and joins the history.
     */
    fun page(url: String): Boolean {
        val web = visibleViews().filterIsInstance<WebView>().firstOrNull() ?: return false
        val shadow = shadowOf(web)
        if (!shadow.webViewClient.shouldOverrideUrlLoading(web, pageRequest(url))) {
            // The history starts with the page the app loaded.
            if (web.copyBackForwardList().size == 0) shadow.pushEntryToHistory(web.url)
            shadow.pushEntryToHistory(url)
        }
        settle()
        return true
    }

    /** Types [text] into the visible text field. */
    fun type(text: String): Boolean {
        val field = visibleViews().filterIsInstance<EditText>().firstOrNull() ?: return false
        field.setText(text)
        settle()
        return true
    }

    fun back() {
        top?.onBackPressed()
        settle()
    }

    fun visibleViews(): List<View> {
        val roots = listOfNotNull(top?.window?.decorView, showingDialog()?.window?.decorView)
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        roots.forEach { walk(it) }
        return out
    }

    private fun showingDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** What the screen shows, one line a view. */
    fun screen(): String {
        val activity = top ?: return "(the app is closed)"
        val lines = mutableListOf("== ${activity.javaClass.simpleName} ==")
        for (v in visibleViews()) {
            when {
                v is TextInputLayout -> v.error?.let { lines.add("  ! $it") }
                v is EditText -> lines.add("  [field: ${v.text.ifEmpty { v.hint ?: "" }}]")
                v is Button -> lines.add("  [${v.text}]" + if (v.isEnabled) "" else " (disabled)")
                isToolbarClose(v) -> lines.add("  [close]")
                v is TextView && v.text.isNotBlank() && !insideTextInputLayout(v) ->
                    lines.add("  " + v.text.toString().replace("\n", "\n  "))
                v is ProgressBar && !v.isIndeterminate -> lines.add("  [level ${v.progress}%]")
                v is WebView -> lines.add("  [web page: ${v.url}]")
            }
        }
        return lines.joinToString("\n")
    }

    companion object {
        /** The WebView's request for [url] when a link or redirect on the page leads there. */
        fun pageRequest(url: String): WebResourceRequest = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
    }

    private fun insideTextInputLayout(v: View): Boolean {
        var p = v.parent
        while (p != null) {
            if (p is TextInputLayout) return true
            p = p.parent
        }
        return false
    }
}
