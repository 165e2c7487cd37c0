/*
 * Bridges the Activity Result permission API to coroutines. onCreate registers a launcher whose
 * result is routed through the stored callback, and requestPermission suspends until that callback
 * receives the grant result. onCreate must have run before requestPermission is called, or the
 * lateinit launcher is uninitialized.
 */
package com.dordatia.operator.permission

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class RequestPermissionLifecycleObserver(private val registry: ActivityResultRegistry) :
    DefaultLifecycleObserver {

    private lateinit var requestPermission: ActivityResultLauncher<String>
    /**
     * Replaced on each request with a function that resumes that request's coroutine.
     */
    private var callback: (isGranted: Boolean) -> Unit = {}

    override fun onCreate(owner: LifecycleOwner) {
        // Registered under the class's simple name as its key, and every result is forwarded to
        // whichever callback is current.
        requestPermission =
            registry.register(this.javaClass.simpleName, ActivityResultContracts.RequestPermission()) { callback(it) }
    }

    suspend fun requestPermission(perm: String): Boolean = suspendCancellableCoroutine {
        callback = { result: Boolean -> it.resume(result) }
        requestPermission.launch(perm)
    }
}
