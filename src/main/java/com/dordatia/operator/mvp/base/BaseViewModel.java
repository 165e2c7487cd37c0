package com.dordatia.operator.mvp.base;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dordatia.operator.R;
import com.dordatia.operator.httpclient.error.GeneralError;
import com.dordatia.operator.httpclient.error.GetHttpErrorInfoDelegate;
import com.dordatia.operator.httpclient.error.HttpError;
import com.dordatia.operator.httpclient.error.NetError;
import com.dordatia.operator.httpclient.error.ServerKnownError;
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.NoLoginException;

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

    private GetHttpErrorInfoDelegate httpErrorInfo;

    /**
     * Sends a mapped cloud error to error_2 (server text), errorStringRes_2 (known failure) or
     * notLoggedIn. Safe from any thread.
     */
    private final Function1<HttpError, Unit> postError = httpError -> {
        if (httpError instanceof ServerKnownError) {
            String msg = ((ServerKnownError) httpError).getMessage();
            if (msg != null && !msg.trim().isEmpty()) {
                error_2.postValue(msg);
            } else {
                errorStringRes_2.postValue(R.string.server_is_busy);
            }
        } else if (httpError instanceof GeneralError) {
            errorStringRes_2.postValue(((GeneralError) httpError).getResId());
        } else if (httpError instanceof NetError) {
            errorStringRes_2.postValue(R.string.network_error);
        } else {
            errorStringRes_2.postValue(R.string.server_is_busy);
        }
        return Unit.INSTANCE;
    };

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
     * A failed request: an expired login goes to notLoggedIn, anything else is mapped to an
     * HttpError and sent on by the postError property.
     */
    public void postError(Throwable throwable) {
        if (throwable == null) return;
        if (throwable instanceof NoLoginException) {
            notLoggedIn.postValue(Unit.INSTANCE);
            return;
        }
        if (httpErrorInfo == null) httpErrorInfo = new GetHttpErrorInfoDelegate();
        postError.invoke(httpErrorInfo.getHttpErrorInfo(throwable));
    }

    /**
     * The same failure on the first set: error / errorStringRes / notLoggedIn, for screens that
     * observe those.
     */
    public void postErrorToFirst(Throwable throwable) {
        if (throwable == null) return;
        if (throwable instanceof NoLoginException) {
            notLoggedIn.postValue(Unit.INSTANCE);
            return;
        }
        if (httpErrorInfo == null) httpErrorInfo = new GetHttpErrorInfoDelegate();
        HttpError httpError = httpErrorInfo.getHttpErrorInfo(throwable);
        if (httpError instanceof ServerKnownError
                && ((ServerKnownError) httpError).getMessage() != null
                && !((ServerKnownError) httpError).getMessage().trim().isEmpty()) {
            error.postValue(((ServerKnownError) httpError).getMessage());
        } else if (httpError instanceof GeneralError) {
            errorStringRes.postValue(((GeneralError) httpError).getResId());
        } else if (httpError instanceof NetError) {
            errorStringRes.postValue(R.string.network_error);
        } else {
            errorStringRes.postValue(R.string.server_is_busy);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        CoroutineScopeKt.cancel(scope, null);
    }
}
