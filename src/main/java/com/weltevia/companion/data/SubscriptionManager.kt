/*
 * Tracks whether the signed-in Firebase user has access by reading their Firestore user document
 * and the matching plans document, then caching the result in memory and in SharedPreferences
 * keyed by uid. refreshEntitlementsOnLaunch is the only caller of persistCache: it reads
 * users/{uid}, then plans/{planId} to decide isPaidPlan, and stores the merged result. The query
 * methods read that cache under stateLock, using the memory copy when its uid matches and
 * otherwise reloading from prefs. Callable Cloud Functions list plans, switch plans and create
 * checkout or portal sessions, and the returned URLs open in CheckoutActivity.
 */
package com.weltevia.companion.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.weltevia.companion.CheckoutActivity
import com.weltevia.companion.util.await
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Subscription/entitlement single source of truth.
 *
 * Determines whether a signed-in user has active access.
 * Reads entitlements from Firestore (users/{uid}) and caches them per uid.
 */
class SubscriptionManager(private val context: Context) {

    /**
     * The application context lets openUrl start an activity without holding an Activity, which is
     * why openUrl adds FLAG_ACTIVITY_NEW_TASK.
     */
    private val appContext: Context = context.applicationContext
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Calls go only to callables deployed in FUNCTIONS_REGION, so a server function in another
     * region would not be reached.
     */
    private val functions: FirebaseFunctions =
        FirebaseFunctions.getInstance(FirebaseApp.getInstance(), FUNCTIONS_REGION)
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Holds one uid's entitlements, and readers compare that uid before trusting it. persistCache
     * and loadFromPrefs write it, and a signed-out refresh clears it.
     */
    private var memoryCache: CachedEntitlements? = null
    /**
     * Guards memoryCache together with the prefs reads and writes, because refreshes run on the IO
     * dispatcher while getters may run on any thread.
     */
    private val stateLock = Any()

    /**
     * getAccessState checks these states in a fixed order: subscription status, then tester plan,
     * then trial end; anything left over is EXPIRED.
     */
    enum class AccessState {
        TRIAL_ACTIVE,
        SUBSCRIPTION_ACTIVE,
        TESTER,
        EXPIRED,
        NO_ACCOUNT,
    }

    /**
     * Fetches fresh entitlements from Firestore and caches them per Firebase uid.
     * Clears the cache when no user is signed in. On failure the existing cache is kept.
     */
    suspend fun refreshEntitlementsOnLaunch(): Unit = withContext(Dispatchers.IO) {
        val user = auth.currentUser
        // With no user, both cache layers are wiped so a later sign-in cannot read the previous
        // account's entitlements; clear() empties the whole prefs file, KEY_UID included.
        if (user == null) {
            synchronized(stateLock) {
                memoryCache = null
                prefs.edit().clear().apply()
            }
            Log.d(TAG, "refreshEntitlementsOnLaunch: no Firebase user, cache cleared")
            return@withContext
        }

        try {
            // If this read fails, control jumps to the outer catch and the existing cache stays
            // untouched.
            val snap = firestore.collection("users").document(user.uid).get().await()

            // Derive paid status from Firestore plans/{planId}.stripePriceId.
            // Free plan = no stripePriceId = isPaidPlan false.
            val planId = snap.getString("planId") ?: "free"
            // A failed plan read does not abort the refresh. For example, planId "pro" with an
            // unreadable plan doc gives isPaid false, which getAccessState later reports as TESTER
            // unless the subscription is active.
            val isPaid = try {
                val planSnap = firestore.collection("plans").document(planId).get().await()
                // A missing plan document or a blank stripePriceId both mean not paid.
                planSnap.exists() && !planSnap.getString("stripePriceId").isNullOrBlank()
            } catch (e: Exception) {
                Log.w(TAG, "refreshEntitlementsOnLaunch: failed to read plan doc, assuming non-paid", e)
                false
            }

            val fresh = entitlementsFromSnapshot(snap, isPaidPlan = isPaid)
            persistCache(user.uid, fresh)
            Log.d(TAG, "refreshEntitlementsOnLaunch: uid=${user.uid}, plan=$planId, isPaid=$isPaid")
        } catch (e: Exception) {
            Log.w(TAG, "refreshEntitlementsOnLaunch: network/Firestore failed, using local cache if any", e)
        }
    }

    /**
     * Reads from the memory cache, falling back to prefs when it belongs to another uid.
     * Returns NO_ACCOUNT if no signed-in user.
     */
    fun getAccessState(): AccessState {
        val user = auth.currentUser ?: return AccessState.NO_ACCOUNT
        // Uses memoryCache only when it belongs to this uid; otherwise loadFromPrefs, which also
        // refills memoryCache. With no cached entry at all, a signed-in user is EXPIRED, not
        // NO_ACCOUNT.
        val m = synchronized(stateLock) {
            val cached = memoryCache
            if (cached?.uid == user.uid) cached else loadFromPrefs(user.uid)
        } ?: return AccessState.EXPIRED

        // Lowercasing makes "Active" or "TRIALING" match as well; either status wins over every
        // other field.
        val subStatus = m.subscriptionStatus?.lowercase()
        if (subStatus == "active" || subStatus == "trialing") {
            return AccessState.SUBSCRIPTION_ACTIVE
        }

        // A non-free plan without a Stripe price grants tester access
        val effectivePlan = m.planId ?: "free"
        // Example: planId "beta" whose plan has no stripePriceId gives TESTER, while a null planId
        // counts as "free" and falls through to the trial check.
        if (effectivePlan != "free" && !m.isPaidPlan) {
            return AccessState.TESTER
        }

        val trialEnd = m.trialExpiresAtMillis
        if (trialEnd != null) {
            // Both values are epoch milliseconds, and a trial end equal to the current instant
            // already counts as expired.
            return if (trialEnd > System.currentTimeMillis()) {
                AccessState.TRIAL_ACTIVE
            } else {
                AccessState.EXPIRED
            }
        }

        return AccessState.EXPIRED
    }

    /**
     * Returns the current plan id from cached entitlements. Defaults to "free" when not signed in or no cache.
     */
    fun currentPlanId(): String {
        val user = auth.currentUser ?: return "free"
        val m = synchronized(stateLock) {
            val cached = memoryCache
            if (cached?.uid == user.uid) cached else loadFromPrefs(user.uid)
        } ?: return "free"
        return m.planId ?: "free"
    }

    fun isTrialActive(): Boolean = getAccessState() == AccessState.TRIAL_ACTIVE

    fun trialDaysRemaining(): Int {
        // Returns 0 unless getAccessState says TRIAL_ACTIVE, so an active subscriber with a future
        // trial date still gets 0.
        if (!isTrialActive()) return 0
        val uid = auth.currentUser?.uid ?: return 0
        val m = synchronized(stateLock) {
            val cached = memoryCache
            if (cached?.uid == uid) cached else loadFromPrefs(uid)
        } ?: return 0
        val trialEnd = m.trialExpiresAtMillis ?: return 0
        val msLeft = trialEnd - System.currentTimeMillis()
        // MS_PER_DAY is a Double, so the division keeps fractions and ceil rounds up: 1.5 days
        // left gives 2 and 1 ms left gives 1. max keeps the result at 0 if the trial ends between
        // the two clock reads.
        return max(0, ceil(msLeft / MS_PER_DAY).toInt())
    }

    /**
     * Returns the status string exactly as cached, without lowercasing; null when signed out or
     * when nothing is cached for this uid.
     */
    fun subscriptionStatus(): String? {
        val uid = auth.currentUser?.uid ?: return null
        val m = synchronized(stateLock) {
            val cached = memoryCache
            if (cached?.uid == uid) cached else loadFromPrefs(uid)
        }
        return m?.subscriptionStatus
    }

    /**
     * Fetches the list of purchasable plans from the getAvailablePlans Cloud Function.
     * Requires a signed-in user.
     */
    suspend fun fetchAvailablePlans(): List<AvailablePlan> = withContext(Dispatchers.IO) {
        val user = auth.currentUser ?: throw IllegalStateException("Sign in required.")
        // The token result is discarded, but a failure here throws before any function is called.
        user.getIdToken(false).await()
        val result = functions.getHttpsCallable("getAvailablePlans")
            .call(hashMapOf<String, Any>())
            .await()
        // A response that is not a map, or has no plans list, yields an empty list rather than an
        // error.
        val data = result.data as? Map<*, *> ?: return@withContext emptyList()
        val plans = data["plans"] as? List<*> ?: return@withContext emptyList()
        // Entries without a string id are dropped. Other missing fields fall back to an empty name
        // or description, price 0.0 and currency "EUR".
        plans.mapNotNull { item ->
            val p = item as? Map<*, *> ?: return@mapNotNull null
            AvailablePlan(
                id = p["id"] as? String ?: return@mapNotNull null,
                name = p["name"] as? String ?: "",
                description = p["description"] as? String ?: "",
                price = (p["price"] as? Number)?.toDouble() ?: 0.0,
                currency = p["currency"] as? String ?: "EUR",
                interval = p["interval"] as? String,
                stripePriceId = p["stripePriceId"] as? String,
            )
        }
    }

    /**
     * Switches the user to a new plan via the switchPlan Cloud Function and refreshes the local cache.
     * Returns true if the server reports that a Stripe subscription was canceled.
     */
    suspend fun switchPlan(planId: String): Boolean = withContext(Dispatchers.IO) {
        val user = auth.currentUser ?: throw IllegalStateException("Sign in required.")
        user.getIdToken(false).await()
        val result = functions.getHttpsCallable("switchPlan")
            .call(hashMapOf("planId" to planId)).await()
        // A failed call throws before this point, so the cache refresh runs only after success.
        // stripeCanceled counts only when it is the Boolean true.
        val data = result.data as? Map<*, *>
        // Refresh local cache so UI picks up the change immediately
        refreshEntitlementsOnLaunch()
        (data?.get("stripeCanceled") == true)
    }

    /**
     * Creates a Stripe Checkout session via the createCheckoutSession Cloud Function
     * and opens its URL in [CheckoutActivity]. Returns the URL.
     */
    suspend fun startCheckoutSession(planId: String): String = withContext(Dispatchers.IO) {
        val user = auth.currentUser ?: throw IllegalStateException("Sign in required for checkout.")
        user.getIdToken(false).await()
        val data = hashMapOf("planId" to planId)
        val result = functions.getHttpsCallable("createCheckoutSession")
            .call(data)
            .await()
        val map = result.data as? Map<*, *>
        val url = map?.get("url") as? String
            ?: throw IllegalStateException("createCheckoutSession: missing url in response")
        // Launching from the IO dispatcher works here because startActivity uses the application
        // context with a new-task flag.
        openUrl(url)
        url
    }

    /**
     * Creates a Stripe Customer Portal session and opens its URL in [CheckoutActivity].
     */
    suspend fun openCustomerPortal() = withContext(Dispatchers.IO) {
        val user = auth.currentUser ?: throw IllegalStateException("Sign in required for customer portal.")
        user.getIdToken(false).await()
        val result = functions.getHttpsCallable("createCustomerPortalSession")
            .call(hashMapOf<String, Any>())
            .await()
        val map = result.data as? Map<*, *>
        val url = map?.get("url") as? String
            ?: throw IllegalStateException("createCustomerPortalSession: missing url in response")
        openUrl(url)
    }

    private fun openUrl(url: String) {
        val intent = CheckoutActivity.createIntent(appContext, url)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(intent)
    }

    /**
     * The JSON is built outside the lock. Memory and prefs are then updated together inside it, so
     * a reader never sees a uid paired with another user's data. apply() writes to disk
     * asynchronously.
     */
    private fun persistCache(uid: String, e: UserEntitlements) {
        val json = JSONObject().apply {
            put("planId", e.planId)
            put("subscriptionStatus", e.subscriptionStatus)
            put("isPaidPlan", e.isPaidPlan)
            // JSONObject.NULL keeps the key present so the isNull check in loadFromPrefs reads it
            // back as null. A null planId or status is dropped by put and comes back through
            // optString as empty, then null.
            put("trialExpiresAtMillis", e.trialExpiresAtMillis ?: JSONObject.NULL)
        }
        synchronized(stateLock) {
            memoryCache = CachedEntitlements(uid, e)
            prefs.edit()
                .putString(KEY_UID, uid)
                .putString(KEY_ENTITLEMENTS_JSON, json.toString())
                .apply()
        }
    }

    /**
     * Returns data only when the stored uid matches. Callers hold stateLock, and a successful load
     * also replaces memoryCache as a side effect.
     */
    private fun loadFromPrefs(uid: String): CachedEntitlements? {
        val storedUid = prefs.getString(KEY_UID, null) ?: return null
        if (storedUid != uid) return null
        val jsonStr = prefs.getString(KEY_ENTITLEMENTS_JSON, null) ?: return null
        return try {
            val json = JSONObject(jsonStr)
            val e = UserEntitlements(
                planId = json.optString("planId").takeIf { it.isNotEmpty() },
                subscriptionStatus = json.optString("subscriptionStatus").takeIf { it.isNotEmpty() },
                isPaidPlan = json.optBoolean("isPaidPlan", false),
                trialExpiresAtMillis = if (json.isNull("trialExpiresAtMillis")) null else json.getLong("trialExpiresAtMillis"),
            )
            CachedEntitlements(uid, e).also { memoryCache = it }
        } catch (e: Exception) {
            // Unparsable JSON yields null, which getAccessState turns into EXPIRED until the next
            // successful refresh.
            Log.w(TAG, "loadFromPrefs: corrupt cache", e)
            null
        }
    }

    private fun entitlementsFromSnapshot(snap: DocumentSnapshot, isPaidPlan: Boolean): UserEntitlements {
        val planId = snap.getString("planId")
        val subscriptionStatus = snap.getString("subscriptionStatus")
        val trialTs: Timestamp? = snap.getTimestamp("trialExpiresAt")
        // Converts the Firestore Timestamp to epoch milliseconds so the cache and the clock
        // comparisons use plain Longs.
        val trialMillis: Long? = trialTs?.toDate()?.time
        return UserEntitlements(
            planId = planId,
            subscriptionStatus = subscriptionStatus,
            isPaidPlan = isPaidPlan,
            trialExpiresAtMillis = trialMillis,
        )
    }

    /**
     * isPaidPlan is not stored on the user document; it comes from the separate plans lookup in
     * refreshEntitlementsOnLaunch.
     */
    private data class UserEntitlements(
        val planId: String?,
        val subscriptionStatus: String?,
        val isPaidPlan: Boolean,
        val trialExpiresAtMillis: Long?,
    )

    /**
     * Pairs entitlements with the uid they were fetched for, and the getters forward to the
     * wrapped values so callers read the fields directly.
     */
    private data class CachedEntitlements(
        val uid: String,
        val entitlements: UserEntitlements,
    ) {
        val planId: String? get() = entitlements.planId
        val subscriptionStatus: String? get() = entitlements.subscriptionStatus
        val isPaidPlan: Boolean get() = entitlements.isPaidPlan
        val trialExpiresAtMillis: Long? get() = entitlements.trialExpiresAtMillis
    }

    /**
     * A purchasable plan as returned by the getAvailablePlans Cloud Function.
     */
    data class AvailablePlan(
        val id: String,
        val name: String,
        val description: String,
        val price: Double,
        val currency: String,
        val interval: String?,
        val stripePriceId: String?,
    ) {
        /**
         * Same rule as the refresh path: a plan is paid only when stripePriceId is non-blank.
         */
        val isPaid: Boolean get() = !stripePriceId.isNullOrBlank()
        val displayPrice: String get() {
            if (price <= 0) return "Free"
            val sym = when { currency.equals("EUR", true) -> "€"; else -> currency }
            val period = when (interval) { "month" -> "/month"; "year" -> "/year"; "week" -> "/week"; else -> "" }
            // Example: price 9.5, "EUR", "month" gives "€9.50/month", and "USD" with "year" gives
            // "USD12.00/year". The number is formatted in the default locale, so the decimal
            // separator may be a comma. Any price of 0 or below shows "Free".
            return sym + "%.2f".format(price) + period
        }
    }

    companion object {
        private const val TAG = "Weltevia"
        private const val PREFS_NAME = "weltevia_subscription_cache"
        private const val KEY_UID = "uid"
        private const val KEY_ENTITLEMENTS_JSON = "entitlements_json"
        /**
         * Declared as a Double so the division in trialDaysRemaining is done in floating point
         * before ceil.
         */
        private const val MS_PER_DAY = 24.0 * 60.0 * 60.0 * 1000.0
        /** Functions region — must match server (createCheckoutSession, getAvailablePlans, switchPlan). */
        private const val FUNCTIONS_REGION = "europe-west1"
    }
}
