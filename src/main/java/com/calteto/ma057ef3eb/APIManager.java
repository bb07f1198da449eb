package com.calteto.ma057ef3eb;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the station's API. Blocking, so callers run it off the main thread.
 */
public class APIManager {

    /**
     * GETs the API's base URL plus name. Returns the body as JSON, or null on any network or JSON
     * failure.
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            URL url = new URL(ConfigSingleton.getInstance().getApiUrl() + name);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                InputStream input = connection.getInputStream();
                Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
                return new JSONObject(scanner.hasNext() ? scanner.next() : "");
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
