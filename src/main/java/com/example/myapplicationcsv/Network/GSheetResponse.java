/*
 * Gson fills values from the JSON body; the response's other fields are skipped.
 */
package com.example.myapplicationcsv.Network;

/**
 * The Sheets API v4 values response: values holds the sheet's rows, each a list of its cells.
 */
public class GSheetResponse {

    public String[][] values;
}
