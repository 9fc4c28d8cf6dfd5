/*
 * Plugs JSONApiConverter into Retrofit: for a call declared to return JSONApiObject, the response
 * body is read whole as a string and parsed by the wrapped converter.
 */
package com.lantaren.jsonapi.Retrofit;

import com.lantaren.jsonapi.JSONApiConverter;
import com.lantaren.jsonapi.Models.JSONApiObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter factory that parses response bodies into {@link JSONApiObject}s.
 */
public class JSONConverterFactory extends Converter.Factory {
    private final JSONApiConverter mConverter;

    private JSONConverterFactory(JSONApiConverter converter) {
        mConverter = converter;
    }

    public static Converter.Factory create(JSONApiConverter converter) {
        return new JSONConverterFactory(converter);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Only the exact JSONApiObject class matches; returning null lets Retrofit ask the next
        // registered factory for any other type.
        if (type != JSONApiObject.class) return null;
        return (Converter<ResponseBody, JSONApiObject>) body -> {
            try {
                return mConverter.fromJson(body.string());
            } finally {
                // Closing in finally releases the body even when parsing throws.
                body.close();
            }
        };
    }
}
