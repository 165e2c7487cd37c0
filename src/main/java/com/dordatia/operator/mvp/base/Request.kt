package com.dordatia.operator.mvp.base

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs a cloud request off the main thread and hands its result on. A failure goes to postError
 * (error_2 set), or with firstSet to postErrorToFirst (error set).
 */
fun <T> BaseViewModel.request(
    onResult: (T) -> Unit,
    firstSet: Boolean = false,
    block: suspend () -> T
): Job = launch(Dispatchers.IO) {
    runCatching { block() }
        .onSuccess(onResult)
        .onFailure {
            if (it is CancellationException) throw it
            if (firstSet) postErrorToFirst(it) else postError(it)
        }
}
