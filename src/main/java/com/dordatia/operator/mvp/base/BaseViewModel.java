package com.dordatia.operator.mvp.base;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dordatia.operator.R;
import com.dordatia.operator.httpclient.error.GetHttpErrorInfoDelegate;
import com.dordatia.operator.httpclient.error.HttpError;
import com.dordatia.operator.httpclient.error.NotLoginError;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

/**
 * Base of the screens' view models. It is also the coroutine scope of its work (main thread,
 * supervisor job), cancelled when the view model is cleared.
 * <p>
 * error / errorStringRes are posted by the subclasses themselves; error_2 / errorStringRes_2 /
 * notLoggedIn are posted by postError from failed cloud requests.
 */
public abstract class BaseViewModel extends ViewModel implements CoroutineScope {

    private final CoroutineScope scope = CoroutineScopeKt.MainScope();

    private final MutableLiveData<String> error = new MutableLiveData<>();
    private final MutableLiveData<Integer> errorStringRes = new MutableLiveData<>();

    private final MutableLiveData<String> error_2 = new MutableLiveData<>();
    private final MutableLiveData<Integer> errorStringRes_2 = new MutableLiveData<>();

    private final MutableLiveData<Unit> notLoggedIn = new MutableLiveData<>();

    private final GetHttpErrorInfoDelegate httpErrorInfo = new GetHttpErrorInfoDelegate();

    /**
     * Sends a mapped cloud error to notLoggedIn (login expired), error_2 (the server's message)
     * or errorStringRes_2 (a known failure). Safe from any thread.
     */
    private final Function1<HttpError, Unit> postError = httpError -> {
        dispatch(httpError, error_2, errorStringRes_2);
        return Unit.INSTANCE;
    };

    private void dispatch(HttpError httpError, MutableLiveData<String> text, MutableLiveData<Integer> res) {
        if (httpError instanceof NotLoginError) {
            notLoggedIn.postValue(Unit.INSTANCE);
        } else if (httpError != null && httpError.getMessage() != null
                && !httpError.getMessage().trim().isEmpty()) {
            text.postValue(httpError.getMessage());
        } else if (httpError != null && httpError.getResId() != null) {
            res.postValue(httpError.getResId());
        } else {
            res.postValue(R.string.server_is_busy);
        }
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return scope.getCoroutineContext();
    }

    public MutableLiveData<String> getError() {
        return error;
    }

    public MutableLiveData<Integer> getErrorStringRes() {
        return errorStringRes;
    }

    public LiveData<String> getError_2() {
        return error_2;
    }

    public LiveData<Integer> getErrorStringRes_2() {
        return errorStringRes_2;
    }

    public LiveData<Unit> getNotLoggedIn() {
        return notLoggedIn;
    }

    public Function1<HttpError, Unit> getPostError() {
        return postError;
    }

    /**
     * A failed request, mapped to an HttpError and sent on by the postError property.
     */
    public void postError(Throwable throwable) {
        if (throwable == null) return;
        postError.invoke(httpErrorInfo.getHttpErrorInfo(throwable));
    }

    /**
     * The same failure on the first set: notLoggedIn, error or errorStringRes, for screens that
     * observe those.
     */
    public void postErrorToFirst(Throwable throwable) {
        if (throwable == null) return;
        dispatch(httpErrorInfo.getHttpErrorInfo(throwable), error, errorStringRes);
    }

    /** A device-side failure text for screens that observe error_2. Safe from any thread. */
    protected void postError2(String message) {
        error_2.postValue(message);
    }

    /** A device-side failure for screens that observe errorStringRes_2. Safe from any thread. */
    protected void postErrorStringRes2(int resId) {
        errorStringRes_2.postValue(resId);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        CoroutineScopeKt.cancel(scope, null);
    }
}
