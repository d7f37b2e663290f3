/*
 * Adapts a lambda to the BaseRequest dispatch hook for results carrying a value of type T,
 * together with a Gson instance and the Type resolved for T. The constructors store the Gson, the
 * callback and an optional Type, then resolveResultType fills in a missing Type by reflection. It
 * tries the subclass's generic superclass first and the callback's own generic signature second.
 * dispatch forwards a single JsonResult to the callback; JsonResult is an immutable holder of url,
 * headers, source Event, status code and the typed value, with value equality and hashing.
 */
package com.sysatro.bitmap;

import com.sysatro.cache.Event;
import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Headers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsonCallback<T> extends BaseRequest {
    public final Gson getGson() {
        return this.gson;
    }

    private Gson gson;
    private final Function1<JsonResult<T>, Unit> callback;
    /**
     * May still be null when neither the caller nor resolveResultType supplied a Type.
     */
    public final Type getType() {
        return this.type;
    }

    private Type type;

    /**
     * The callback must be assigned before resolveResultType runs, because its fallback inspects
     * the callback's class; a non-null type passed here skips resolution entirely.
     */
    public JsonCallback(@NotNull Gson gson, @Nullable Type type, @NotNull Function1<? super JsonResult<T>, Unit> callback) {
        super();
        this.gson = gson;
        this.callback = (Function1<JsonResult<T>, Unit>) (Function1) callback;
        this.type = type;
        resolveResultType();
    }

    /**
     * Builds a fresh Gson with default settings for each callback created this way.
     */
    public JsonCallback(@Nullable Type type, @NotNull Function1<? super JsonResult<T>, Unit> block) {
        this(new Gson(), type, block);
    }

    // Default-argument constructor: bit 0 of the mask leaves the type unset
    public JsonCallback(Type type, Function1 block, int mask, DefaultConstructorMarker marker) {
        // Other mask bits are ignored; e.g. mask 1 discards the given type so resolution runs,
        // mask 0 keeps it.
        this((mask & 1) != 0 ? (Type)null : type, block);
    }

    @Override
    public void dispatch(@NotNull Object... obj) {
        // Same single-argument rule as the other callbacks; the raw cast means the T inside is
        // whatever the producer stored.
        JsonResult result = (obj.length == 1 ? obj[0] : null) instanceof JsonResult ? (JsonResult)obj[0] : null;
        if (result != null) {
            this.callback.invoke(result);
        }
    }

    // Finds the JSON type from the generic superclass, else from the callback's Function1<JsonResult<T>, Unit> signature
    private final void resolveResultType() {
        if (this.type == null) {
            Class cls = this.getClass();

            // Stops at the class whose direct superclass is JsonCallback, e.g. for Leaf extends
            // Mid extends JsonCallback<Foo> it climbs from Leaf to Mid and then reads Foo.
            while(!Intrinsics.areEqual(cls.getSuperclass(), JsonCallback.class) && !Intrinsics.areEqual(cls.getSuperclass(), Object.class)) {
                cls = cls.getSuperclass();
            }

            // Only the first type argument is taken, as is: a subclass declared as Mid<X> extends
            // JsonCallback<X> yields the type variable X, not a concrete class.
            Type genericSuperclass = cls.getGenericSuperclass();
            if (genericSuperclass instanceof ParameterizedType) {
                Type[] types = ((ParameterizedType)genericSuperclass).getActualTypeArguments();
                if (!(types.length == 0)) {
                    this.type = types[0];
                }
            }

            if (this.type == null) {
                // Fallback for callbacks whose class keeps generic interface data, e.g. one
                // implementing Function1<JsonResult<Foo>, Unit>; only the first interface is
                // examined.
                Type[] interfaces = this.callback.getClass().getGenericInterfaces();
                if (interfaces != null) {
                    if (!(interfaces.length == 0)) {
                        Type firstInterface = interfaces[0];
                        if (!(firstInterface instanceof ParameterizedType)) {
                            firstInterface = null;
                        }

                        ParameterizedType parameterizedType = (ParameterizedType)firstInterface;
                        if (parameterizedType != null) {
                            Type[] arguments = parameterizedType.getActualTypeArguments();
                            if (arguments != null && !(arguments.length == 0)) {
                                Type resultType = arguments[0];
                                if (!(resultType instanceof ParameterizedType)) {
                                    resultType = null;
                                }

                                parameterizedType = (ParameterizedType)resultType;
                                if (parameterizedType != null) {
                                    // The first argument must be JsonResult itself; any other
                                    // parameterized type, such as List<Foo>, leaves type null.
                                    Object resultParameterized = !Intrinsics.areEqual(parameterizedType.getRawType(), JsonResult.class) ? null : parameterizedType;
                                    if (resultParameterized != null) {
                                        arguments = ((ParameterizedType)resultParameterized).getActualTypeArguments();
                                        if (arguments != null && !(arguments.length == 0)) {
                                            this.type = arguments[0];
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    public static final class JsonResult<T> extends BaseResult {
        @NotNull
        private final String url;
        @Nullable
        private final Headers headers;
        @NotNull
        private final Event source;
        private final int code;

        @NotNull
        public String getUrl() {
            return this.url;
        }

        @Override
        @Nullable
        public Headers getHeaders() {
            return this.headers;
        }

        @Override
        @NotNull
        public Event getSource() {
            return this.source;
        }

        public int getCode() {
            return this.code;
        }

        private final T json;

        /**
         * Stores the arguments as given; url and source are annotated non-null but are not checked
         * here.
         */
        public JsonResult(String url, Headers headers, Event from, int code, T json) {
            this.url = url;
            this.headers = headers;
            this.source = from;
            this.code = code;
            this.json = json;
        }

        public final T getJson() {
            return this.json;
        }

        /**
         * Value equality over all five fields, with the json values compared by their own equals
         * and two nulls counting as equal.
         */
        @Override
        public boolean equals(@Nullable Object any) {
            if (this == any) {
                return true;
            } else if (any instanceof JsonCallback.JsonResult) {
                JsonCallback.JsonResult that = (JsonCallback.JsonResult) any;
                if (Intrinsics.areEqual(this.getUrl(), that.getUrl()) && Intrinsics.areEqual(this.getHeaders(), that.getHeaders()) && Intrinsics.areEqual(this.getSource(), that.getSource()) && this.getCode() == that.getCode() && Intrinsics.areEqual(this.json, that.json)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Same 31-multiplier fold over the fields equals checks, with nulls as 0; e.g. with only
         * code = 2 set the steps are 0, 0, 2, 62, and a null json adds 0, giving 62.
         */
        @Override
        public int hashCode() {
            String url = this.getUrl();
            int result = url != null ? url.hashCode() : 0;
            result *= 31;
            Headers headers = this.getHeaders();
            int partHash = headers != null ? headers.hashCode() : 0;
            result = (result + partHash) * 31;
            Event source = this.getSource();
            partHash = source != null ? source.hashCode() : 0;
            result = (result + partHash) * 31 + this.getCode();
            result *= 31;
            Object json = this.json;
            int jsonHash;
            if (json != null) {
                jsonHash = json.hashCode();
            } else {
                jsonHash = 0;
            }

            return result + jsonHash;
        }

        /**
         * Prints the json value through its own toString.
         */
        @Override
        @NotNull
        public String toString() {
            return "Result(url=" + this.getUrl() + ", headers=" + this.getHeaders() + ", from=" + this.getSource() + ", code=" + this.getCode() + ", json=" + this.json + ")";
        }
    }
}
