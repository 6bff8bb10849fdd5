/*
 * Each instance is a Runnable that runs HTTP GET rounds against hosts built from the domain plus a
 * country-derived suffix. In each iteration it obtains a session cookie for id "1" and fetches the
 * sales list. Then, for every sale and user, it refreshes the cookie and calls the sale-login and
 * future-lots endpoints, printing the returnCodeDesc of each. getCookie stores the cookie in the
 * instance field cookievalue and getJSON sends it, so each fetch relies on the preceding cookie
 * call. A static counter is shared by all instances.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tester implements Runnable {
    String domain;
    String authenticationURL; // getting cookie
    String salesList; // getting sales list
    String baseURL;
    String saleLogin;
    final String userID = "170582";
    String laneID = "";
    String yearNumber = "";
    final String cookieName = "auctionWebClient";
    /**
     * Holds "name=value" from the last matching Set-Cookie header; it starts empty, so a request
     * sent before any match carries an empty Cookie header.
     */
    String cookievalue = "";
    int loopCount;
    String country = "";
    ArrayList<String> userids = null;

    public tester(int count, String domain, String ids, String country) {
        this.loopCount = count;
        this.domain = domain;

        switch (country.toLowerCase()) {
            case "united states":
                this.country = "com";
                break;
            case "brazil":
                this.country = "br";
                break;
            case "spain":
                this.country = "es";
                break;
            case "india":
                this.country = "in";
                break;
            case "germany":
                this.country = "de";
                break;
            default:
                this.country = "com";
                break;
        }
        this.authenticationURL = "http://" + domain + "." + this.country + "/c3/adc.bd?b=";
        this.salesList = "http://" + domain + "." + this.country + "/c3/data/sales/list";
        this.saleLogin = "http://" + domain + "." + this.country + "/c3/data/sale/login/";
        this.baseURL = "http://" + domain + "." + this.country + "/c3/data/lots/futurelots/";
        userids = new ArrayList<String>();
        // Ids are not trimmed, so "1, 2" yields " 2". An empty string yields one empty id, because
        // splitting "" returns a single empty element.
        for (String id : ids.split(",")) {
            userids.add(id);
        }
    }

    /**
     * Incremented once when each run starts and never decremented, so the printed value counts
     * runs started so far across all threads, not live threads.
     */
    private static final AtomicInteger threadCount = new AtomicInteger();

    @Override
    public void run() {
        threadCount.incrementAndGet();
        ArrayList<String> salesList = null;
        for (int i = 0; i < loopCount; i++) {
            // Fetches a cookie before the sales list so that request carries a session cookie.
            getCookie("1");
            salesList = parseSalesList(getJSON(this.salesList));
            // Each sale is "yard/lane". For sale "12/A" and user "7", the login path gets
            // "12A/7/C3US" after the fixed prefix, with the slash removed, and the future-lots URL
            // ends in "12/A/7/".
            for (String sale : salesList) {
                for (String user : userids) {
                    // URL for adc call
                    getCookie(user);
                    // URL for sale/login
                    String saleLoginOutput = parseSalesLogin(
                            getJSON(saleLogin + "COPART" + sale.replaceAll("/", "") + "/" + user + "/C3US"));
                    // URL for FutureLots Call
                    String futureLotsOutput = parseFutureLots(getJSON(baseURL + sale + "/" + user + "/"));
                    // Either printed value is "null" when its response could not be parsed.
                    System.out.println(sale + " = " + futureLotsOutput);
                    System.out.println(sale + " For Login= " + saleLoginOutput);
                }

                System.out.println("Thread Count : " + threadCount);

            }
        }
    }

    /**
     * Reading the header fields sends the request. Only Set-Cookie values that contain cookieName
     * are used, keeping the text before the first ';'. If nothing matches or the request fails,
     * the previous cookievalue is kept.
     */
    public void getCookie(String id) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(authenticationURL + id);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            Map<String, List<String>> headerFields = conn.getHeaderFields();
            Set<String> headerFieldsSet = headerFields.keySet();
            Iterator<String> headerFieldsIter = headerFieldsSet.iterator();
            while (headerFieldsIter.hasNext()) {
                String headerFieldKey = headerFieldsIter.next();
                if ("Set-Cookie".equalsIgnoreCase(headerFieldKey)) {
                    List<String> headerFieldValue = headerFields.get(headerFieldKey);
                    for (String headerValue : headerFieldValue) {
                        if (headerValue.contains(cookieName)) {
                            String fields[] = headerValue.split(";");
                            cookievalue = fields[0];
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Gets the JSON string from the URL passed into the function
     * 
     * @return the response body read so far, empty if nothing could be read
     */
    public String getJSON(String urlToRead) {
        // Lines are joined without separators. If the connection or status fails, for example when
        // getInputStream throws on an error response, the text read so far is returned, possibly
        // empty, and the parsers then fail and report it.
        StringBuilder result = new StringBuilder();
        HttpURLConnection conn = null;
        BufferedReader rd = null;
        try {
            URL url = new URL(urlToRead);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Cookie", cookievalue);
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }

    /**
     * On a JSONException at any level, the entries collected before the failure are returned, so
     * an empty or malformed body yields an empty list and run makes no per-sale calls.
     */
    public ArrayList<String> parseSalesList(String jsonString) {
        ArrayList<String> values = new ArrayList<String>();
        try {
            JSONObject obj = new JSONObject(jsonString);
            JSONArray liveSales = obj.getJSONObject("data").getJSONObject("saleList").getJSONArray("liveSales");
            for (int i = 0; i < liveSales.length(); i++) {
                values.add(liveSales.getJSONObject(i).getJSONObject("yard").getString("number") + "/"
                        + liveSales.getJSONObject(i).getString("lane"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Returns null when the body is not JSON or lacks a returnCodeDesc string.
     */
    public String parseFutureLots(String jsonString) {
        String returnValue = null;
        try {
            JSONObject obj = new JSONObject(jsonString);
            returnValue = obj.getString("returnCodeDesc");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Same extraction as parseFutureLots, applied to the sale-login response; it returns null on
     * any parse failure.
     */
    public String parseSalesLogin(String jsonString) {
        String returnValue = null;
        try {
            JSONObject obj = new JSONObject(jsonString);
            returnValue = obj.getString("returnCodeDesc");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnValue;
    }
}
