/*
 * Stand-in for Cloud Functions (com.google.firebase:firebase-functions is not served to this
 * build): a small working replacement for the app's backend, run on the Firestore stand-in for
 * the signed-in user.
 * - getAvailablePlans: the documents of the `plans` collection.
 * - switchPlan {planId}: sets users/{uid}.planId to a free plan; an active or trialing
 *   subscription is cancelled and reported as stripeCanceled.
 * - createCheckoutSession {planId}, createCustomerPortalSession: billing, which answers unpaid:
 *   https://shop.example/... pages, and no subscription ever becomes active through them.
 * Only the members the app calls.
 */
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.util.UUID

class FirebaseFunctions private constructor() {

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        @JvmStatic
        fun getInstance(app: FirebaseApp, regionOrCustomDomain: String): FirebaseFunctions = FirebaseFunctions()
    }
}

class HttpsCallableReference internal constructor(private val name: String) {

    fun call(data: Any?): Task<HttpsCallableResult> = try {
        Tasks.forResult(HttpsCallableResult(Backend.call(name, data as? Map<*, *> ?: emptyMap<String, Any>())))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

private object Backend {

    fun call(name: String, data: Map<*, *>): Map<String, Any?> {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: throw IllegalStateException("UNAUTHENTICATED: sign in required")
        val firestore = FirebaseFirestore.getInstance()
        return when (name) {
            "getAvailablePlans" -> mapOf("plans" to firestore.documents
                .filterKeys { it.startsWith("plans/") }
                .map { (path, plan) -> plan + ("id" to path.removePrefix("plans/")) }
                .sortedWith(compareBy({ (it["price"] as? Number)?.toDouble() ?: 0.0 }, { it["id"] as String })))

            "switchPlan" -> {
                val planId = requirePlan(firestore, data, paid = false)
                val user = firestore.documents["users/$uid"].orEmpty()
                val canceled = (user["subscriptionStatus"] as? String)?.lowercase() in setOf("active", "trialing")
                val update = mutableMapOf<String, Any?>("planId" to planId)
                if (canceled) update["subscriptionStatus"] = "canceled"
                firestore.collection("users").document(uid).set(update, SetOptions.merge())
                mapOf("planId" to planId, "stripeCanceled" to canceled)
            }

            "createCheckoutSession" -> {
                val planId = requirePlan(firestore, data, paid = true)
                mapOf("url" to "https://shop.example/checkout/session/${UUID.randomUUID()}?plan=$planId")
            }

            "createCustomerPortalSession" -> mapOf("url" to "https://shop.example/portal/${UUID.randomUUID()}")

            else -> throw IllegalArgumentException("NOT_FOUND: no function $name")
        }
    }

    private fun requirePlan(firestore: FirebaseFirestore, data: Map<*, *>, paid: Boolean): String {
        val planId = data["planId"] as? String ?: throw IllegalArgumentException("INVALID_ARGUMENT: planId")
        val plan = firestore.documents["plans/$planId"] ?: throw IllegalArgumentException("NOT_FOUND: plan $planId")
        val isPaid = !(plan["stripePriceId"] as? String).isNullOrBlank()
        if (isPaid != paid) {
            throw IllegalArgumentException(
                "FAILED_PRECONDITION: plan $planId " + if (paid) "is free" else "needs checkout",
            )
        }
        return planId
    }
}
