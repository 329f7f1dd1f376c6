package com.example.myapplicationcsv.Network;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The Sheets API v4 values endpoint for the quiz sheet.
 */
public interface RestClient {

    // The quiz sheet's first column, one question row a cell.
    @GET("v4/spreadsheets/quiz/values/A:A")
    Call<GSheetResponse> getGSheetData();
}
