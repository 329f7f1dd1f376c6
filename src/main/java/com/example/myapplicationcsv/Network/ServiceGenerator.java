/*
 * Turns a Retrofit service interface into a working client aimed at the address in the gsheet.url
 * property, or the public Sheets host when that is unset, decoding JSON with Gson.
 */
package com.example.myapplicationcsv.Network;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services for the Sheets API.
 */
public class ServiceGenerator {

    // System property naming the server's base address, read each time a service is created.
    public static final String BASE_URL_PROPERTY = "gsheet.url";
    public static final String BASE_URL = "https://sheets.googleapis.com/";

    public static <S> S createService(Class<S> serviceClass) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // A fresh Retrofit is built on each call, so a property change reaches services created
        // afterwards but not earlier ones.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks run on the main thread, as Retrofit delivers them on a device.
                .callbackExecutor(mainHandler::post)
                .build();
        return retrofit.create(serviceClass);
    }
}
