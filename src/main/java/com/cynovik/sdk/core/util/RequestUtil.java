/*
 * Wraps blocking OkHttp GET calls to the SDK server in RxJava Singles and Observables, and turns
 * successful responses into strings, integers, property lists or JSON objects. Each fetch starts
 * from makeCall, which wraps a SimpleHttpGetCall in Single.fromCallable and subscribes it on a
 * scheduler, the IO scheduler by default; the typed getters then map the response body. OkHttpCall
 * takes its client from the LfyMaster singleton, and for relative paths also the server path and
 * device fields, so that singleton must be set up before any call runs. Other helpers add timed
 * retry, network-aware back-off retry and periodic repeat around any Single, and two transformers
 * apply a body mapper behind the same success check.
 */
package com.cynovik.sdk.core.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.reactivestreams.Publisher;

public class RequestUtil {
    /**
     * Sent as the version parameter by both appendBaseParam overloads.
     */
    public static final int API_VERSION = 8;
    static final String TAG = RequestUtil.class.getSimpleName();

    /**
     * Scheduler used by the overloads that take none; the blocking network call runs on it because
     * makeCall subscribes on it.
     */
    private final static Scheduler sDefaultScheduler = Schedulers.io();

    /**
     * Meant for the response transformers; body.string() reads the whole body and closes it, so a
     * body can be handed to only one mapper.
     */
    public static final Function<ResponseBody, String> sStringTransformer =
        new Function<ResponseBody, String>() {
            @Override
            public String apply(ResponseBody body) throws Exception {
                return body.string();
            }
        };
    /**
     * Throws NumberFormatException when the body is not a bare integer, so a trailing newline, as
     * in "42\n", fails.
     */
    public static final Function<ResponseBody, Integer> sIntegerTransformer =
        new Function<ResponseBody, Integer>() {
            @Override
            public Integer apply(ResponseBody body) throws Exception {
                return Integer.valueOf(body.string());
            }
        };
    /**
     * Passes on whatever the parser returns, without the null check that getPList adds.
     */
    public static final Function<ResponseBody, PList> sPListTransformer =
        new Function<ResponseBody, PList>() {
            @Override
            public PList apply(ResponseBody body) throws Exception {
                return PListUtils.getPListFromInputStream(body.byteStream());
            }
        };
    /**
     * Calls getRootElement directly on the parse result.
     */
    public static final Function<ResponseBody, PListObject> sPListObjectTransformer =
        new Function<ResponseBody, PListObject>() {
            @Override
            public PListObject apply(ResponseBody body) throws Exception {
                return PListUtils.getPListFromInputStream(body.byteStream()).getRootElement();
            }
        };
    public static final Function<ResponseBody, JSONObject> sJSONObjectTransformer =
        new Function<ResponseBody, JSONObject>() {
            @Override
            public JSONObject apply(ResponseBody body) throws Exception {
                return new JSONObject(body.string());
            }
        };

    public static Single<Response> makeCall(String url) {
        return makeCall(url, sDefaultScheduler);
    }

    /**
     * Nothing runs until subscription, and fromCallable invokes the callable again on each
     * subscription, so every subscriber sends its own request.
     */
    public static Single<Response> makeCall(String url, Scheduler scheduler) {
        return Single.fromCallable(new SimpleHttpGetCall(url)).subscribeOn(scheduler);
    }

    public static Single<PList> getPList(final String baseUrl) {
        return getPList(baseUrl, sDefaultScheduler);
    }

    /**
     * A null parse result is turned into an error that names the URL, so subscribers never get a
     * null item, which RxJava map would reject anyway.
     */
    public static Single<PList> getPList(final String baseUrl, Scheduler scheduler) {
        return makeCall(baseUrl, scheduler)
            .map(new Function<Response, PList>() {
                @Override
                public PList apply(Response response) throws Exception {
                    PList pList = PListUtils.getPListFromInputStream(response.body().byteStream());
                    if (pList == null) {
                        throw new Exception("parse plist failed for: " + baseUrl);
                    }
                    return pList;
                }
            });
    }

    public static Single<PListDict> getPListDict(String url) {
        return getPListDict(url, sDefaultScheduler);
    }

    /**
     * The cast fails with ClassCastException, delivered as the Single's error, when the root
     * element is not a dictionary.
     */
    public static Single<PListDict> getPListDict(String url, Scheduler scheduler) {
        return getPList(url, scheduler)
            .map(new Function<PList, PListDict>() {
                @Override
                public PListDict apply(PList pList) throws Exception {
                    return (PListDict) pList.getRootElement();
                }
            });
    }

    public static Single<String> getString(String url) {
        return getString(url, sDefaultScheduler);
    }

    public static Single<String> getString(String url, Scheduler scheduler) {
        return makeCall(url, scheduler)
            .map(new Function<Response, String>() {
                @Override
                public String apply(Response response) throws Exception {
                    return response.body().string();
                }
            });
    }

    public static Single<JSONObject> getJSONObject(String url) {
        return getJSONObject(url, sDefaultScheduler);
    }

    public static Single<JSONObject> getJSONObject(String url, Scheduler scheduler) {
        return makeCall(url, scheduler)
            .map(new Function<Response, JSONObject>() {
                @Override
                public JSONObject apply(Response response) throws Exception {
                    return new JSONObject(response.body().string());
                }
            });
    }

    /**
     * Resubscribes delay seconds after every error with no limit on attempts, since the delayed
     * error stream never completes.
     */
    public static <T> Single<T> retrySingle(Single<T> single, final int delay) {
        return single.retryWhen(s -> s.delay(delay, TimeUnit.SECONDS));
    }

    /**
     * Allows up to maxRetries retries, each one waiting until the observer reports connectivity
     * and then for delay times 2^n seconds; with delay 2 and maxRetries 3 the waits are 2, 4 and 8
     * seconds, and the fourth error is passed on.
     */
    public static <T> Single<T> backOffRetrySingle(final Context context, final Single<T> single, final int delay, final int maxRetries) {
        final NetworkConnectivityObserver networkObserver = new NetworkConnectivityObserver();
        // Deferred, so each subscription to the returned Single gets its own handler and counter.
        return Single.defer(() -> single.retryWhen(
            new Function<Flowable<Throwable>, Publisher<?>>() {
                // Counts the retries scheduled; it grows only after connectivity has been
                // reported, inside the timer step.
                int retry = 0;

                @Override
                public Publisher<?> apply(Flowable<Throwable> flowable) throws Exception {
                    return flowable
                        .flatMap(new Function<Throwable, Publisher<?>>() {
                            @Override
                            public Publisher<?> apply(Throwable throwable) throws Exception {
                                Log.w(TAG, "retry single, count: " + retry, throwable);
                                // Checked before waiting for the network, so once the limit is
                                // reached the error ends the Single even while offline.
                                if (retry >= maxRetries) {
                                    return Flowable.error(throwable);
                                }
                                // filter and take(1) wait for the first true connectivity value;
                                // the item the timer then emits triggers the resubscription.
                                return networkObserver
                                    .observeNetworkConnectivity(context)
                                    .subscribeOn(Schedulers.io())
                                    .filter(b -> b)
                                    .take(1)
                                    .flatMap(new Function<Boolean, ObservableSource<?>>() {
                                        @Override
                                        public ObservableSource<?> apply(Boolean aBoolean) throws Exception {
                                            // The shift doubles the wait for each attempt: retry 0
                                            // gives delay, 1 gives 2×delay and 2 gives 4×delay.
                                            return Observable.timer(delay * (1 << retry++), TimeUnit.SECONDS);
                                        }
                                    })
                                    .toFlowable(BackpressureStrategy.LATEST);
                            }
                        });
                }
            }));
    }

    /**
     * Errors are printed and swallowed so a failed run just completes; repeatWhen resubscribes
     * delay seconds after each completion with no end, so only successful values are emitted.
     */
    public static <T> Observable<T> repeatSingle(Single<T> single, final int delay) {
        return single.toObservable()
            .doOnError(Throwable::printStackTrace)
            .onErrorResumeNext(Observable.empty())
            .repeatWhen(o -> o.delay(delay, TimeUnit.SECONDS));
    }

    /**
     * Returns the parameters alone for a null or empty url; otherwise appends them with a leading
     * & unless the url already ends in & or ?, so "path?a=1" gives "path?a=1&device_type=..." and
     * "path" gives "path&device_type=...".
     */
    public static String appendBaseParam(String url) {
        final String DEVICE_TYPE = "device_type";
        final String DEVICE_SERIAL = "device_serial";
        final String DEVICE_OS = "device_os";
        final String APP_BUNDLE = "app_bundle";
        final String APP_REVISION = "app_revision";
        final String APP_NAME = "app_name";
        final String VERSION = "version";

        LfyMaster master = LfyMaster.getInstance();
        // device_os becomes "Android" followed by the SDK level, for example Android30 on API
        // level 30.
        String args = String.format("%s=%s&%s=%s&%s=Android%s&%s=%s&%s=%s&%s=%s&%s=%s",
            DEVICE_TYPE, master.getDeviceType(),
            DEVICE_SERIAL, master.getDeviceId(),
            DEVICE_OS, Build.VERSION.SDK_INT,
            APP_BUNDLE, master.getPackageName(),
            APP_REVISION, master.getVersionName(),
            APP_NAME, master.getAppId(),
            VERSION, API_VERSION);
        if (url == null || url.length() == 0) {
            return args;
        }
        if (!url.endsWith("&") && !url.endsWith("?")) {
            args = "&" + args;
        }
        return url + args;
    }

    /**
     * Adds the same seven fields as the URL overload as multipart form parts, and returns the same
     * builder so calls can chain.
     */
    public static MultipartBody.Builder appendBaseParam(MultipartBody.Builder builder) {
        final String DEVICE_TYPE = "device_type";
        final String DEVICE_SERIAL = "device_serial";
        final String DEVICE_OS = "device_os";
        final String APP_BUNDLE = "app_bundle";
        final String APP_REVISION = "app_revision";
        final String APP_NAME = "app_name";
        final String VERSION = "version";

        LfyMaster master = LfyMaster.getInstance();
        builder.addFormDataPart(DEVICE_TYPE, master.getDeviceType());
        builder.addFormDataPart(DEVICE_SERIAL, master.getDeviceId());
        builder.addFormDataPart(DEVICE_OS, "Android" + Build.VERSION.SDK_INT);
        builder.addFormDataPart(APP_BUNDLE, master.getPackageName());
        builder.addFormDataPart(APP_REVISION, master.getVersionName());
        builder.addFormDataPart(APP_NAME, master.getAppId());
        builder.addFormDataPart(VERSION, String.valueOf(API_VERSION));
        return builder;
    }

    /**
     * Subclasses supply only the Request; call runs it synchronously on the calling thread with
     * the shared client, so it has to be subscribed on a background scheduler.
     */
    public static abstract class OkHttpCall implements Callable<Response> {

        abstract protected Request getRequest(LfyMaster master);

        @Override
        public Response call() throws Exception {
            LfyMaster master = LfyMaster.getInstance();
            Request request = getRequest(master);

            OkHttpClient httpClient = master.getOkHttpClient();
            // execute blocks, and a network failure is thrown as IOException, which fromCallable
            // delivers as the Single's error.
            Response response = httpClient.newCall(request).execute();

            // Non-2xx statuses and missing bodies become InvalidResponseCodeException carrying the
            // status code, so callers only ever get successful responses with a body. A refused
            // response is closed; the returned body is left open for the caller to read.
            if (!response.isSuccessful() || response.body() == null) {
                IOUtils.closeQuietly(response.body());
                throw new InvalidResponseCodeException(response.code());
            }
            return response;
        }
    }

    /**
     * Absolute http and https URLs are used as given; anything else is treated as a path under the
     * server path and gets the base parameters.
     */
    public static class SimpleHttpGetCall extends OkHttpCall {
        private final String baseUrl;

        public SimpleHttpGetCall(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        @Override
        protected Request getRequest(LfyMaster master) {
            String url = baseUrl;
            if (!(StringUtils.startsWith(baseUrl, "http://") || StringUtils.startsWith(baseUrl, "https://"))) {
                url = master.getServerPath() + baseUrl;
                url = RequestUtil.appendBaseParam(url);
            }
            return new Request.Builder().url(url).build();
        }
    }

    /**
     * Does not implement ObservableTransformer, so it is applied by calling apply directly rather
     * than through compose.
     */
    public static class ObservableResponseTransformer<T> {

        private final Function<ResponseBody, T> mapper;

        public ObservableResponseTransformer(Function<ResponseBody, T> mapper) {
            this.mapper = mapper;
        }

        public final ObservableSource<T> apply(Observable<Response> upstream) {
            return upstream
                .map(new Function<Response, T>() {
                    @Override
                    public T apply(Response response) throws Exception {
                        // Only a 2xx response with a body reaches the mapper; any other response
                        // is closed and becomes InvalidResponseCodeException with its status code.
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                return mapper.apply(body);
                            }
                        }
                        IOUtils.closeQuietly(response.body());
                        throw new InvalidResponseCodeException(response.code());
                    }
                });
        }
    }

    /**
     * Used through compose on a Single of Response; responses from makeCall already passed the
     * same check in OkHttpCall, so for those the mapper is always reached.
     */
    public static class SingleResponseTransformer<T> implements SingleTransformer<Response, T> {

        private final Function<ResponseBody, T> mapper;

        public SingleResponseTransformer(Function<ResponseBody, T> mapper) {
            this.mapper = mapper;
        }

        @Override
        public final SingleSource<T> apply(Single<Response> upstream) {
            return upstream
                .map(new Function<Response, T>() {
                    @Override
                    public T apply(Response response) throws Exception {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                // Exceptions from the mapper, such as a JSON parse error, come out
                                // as the Single's error.
                                return mapper.apply(body);
                            }
                        }
                        IOUtils.closeQuietly(response.body());
                        throw new InvalidResponseCodeException(response.code());
                    }
                });
        }
    }
}
