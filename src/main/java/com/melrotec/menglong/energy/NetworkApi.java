/*
 * Wraps the HTTP calls to the cloud service and a lookup from coordinates to a province, all as
 * static methods with no shared mutable state. Requests to the service append a path to CLOUD_API
 * and send JSON as UTF-8. They add a Bearer header only for a non-empty token, read whichever
 * stream matches the status, and join the reply's lines without separators. registerDevice and
 * deleteEvent build small bodies and go through postJson. uploadVehicle and fetchJson open their
 * own connections and turn every failure into false or null, while fetchText and postJson let
 * IOException reach the caller. findProvince is pure computation over the static box table.
 */
package com.melrotec.menglong.energy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkApi {
    /**
     * Every method except fetchText appends its path to this prefix with no separator added, so
     * paths such as /v1/me/vehicle carry their own leading slash.
     */
    private static final String CLOUD_API = "https://cloud-api.example/api";
    // Province name, then latitude min/max and longitude min/max of its bounding box
    static final String[][] provinceData = {{"新疆", "34.0", "49.2", "73.0", "96.5"}, {"西藏", "26.0", "36.5", "78.0", "99.2"}, {"青海", "31.5", "39.4", "89.4", "103.1"}, {"甘肃", "32.5", "42.9", "92.3", "108.8"}, {"内蒙古", "37.3", "53.4", "97.0", "126.1"}, {"宁夏", "35.2", "39.4", "104.2", "107.7"}, {"陕西", "31.6", "39.6", "105.4", "111.2"}, {"山西", "34.5", "40.8", "110.2", "114.6"}, {"河北", "36.0", "42.7", "113.4", "119.9"}, {"北京", "39.4", "41.1", "115.4", "117.5"}, {"天津", "38.5", "40.3", "116.6", "118.1"}, {"辽宁", "38.7", "43.5", "118.8", "125.8"}, {"吉林", "40.8", "46.3", "121.6", "131.3"}, {"黑龙江", "43.4", "53.6", "121.1", "135.1"}, {"山东", "34.3", "38.4", "114.8", "122.7"}, {"河南", "31.4", "36.4", "110.3", "116.7"}, {"江苏", "30.7", "35.2", "116.3", "121.9"}, {"上海", "30.6", "31.9", "120.8", "122.1"}, {"浙江", "27.0", "31.3", "118.0", "123.0"}, {"安徽", "29.4", "34.7", "114.9", "119.7"}, {"福建", "23.5", "28.4", "115.8", "120.7"}, {"江西", "24.5", "30.1", "113.5", "118.5"}, {"湖北", "29.0", "33.3", "108.3", "116.1"}, {"湖南", "24.6", "30.1", "108.8", "114.3"}, {"广东", "20.2", "25.5", "109.7", "117.2"}, {"广西", "20.9", "26.4", "104.4", "112.1"}, {"海南", "18.1", "20.2", "108.6", "111.1"}, {"重庆", "28.1", "32.2", "105.3", "110.2"}, {"四川", "26.0", "34.3", "97.3", "108.5"}, {"贵州", "24.6", "29.2", "103.6", "109.6"}, {"云南", "21.1", "29.3", "97.5", "106.2"}};

    /**
     * Opens every connection the app makes. The system property energy.server (for example
     * http://127.0.0.1:8790) turns https://HOST/path into SERVER/HOST/path, so the stand-in
     * server in stubs/ answers instead; unset, the URL stays as written.
     */
    static HttpURLConnection open(String url) throws IOException {
        String server = System.getProperty("energy.server", "");
        if (server.length() > 0 && url.startsWith("https://")) url = server + "/" + url.substring(8);
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Posts the JSON object to the vehicle endpoint with the token and tells whether the reply said
     * ok; any exception, network or parse, gives false.
     */
    public static boolean uploadVehicle(JSONObject body, String token) {
        try {
            HttpURLConnection httpurlconnection = open(CLOUD_API + "/v1/me/vehicle");
            httpurlconnection.setConnectTimeout(10000);
            httpurlconnection.setReadTimeout(10000);
            httpurlconnection.setRequestMethod("POST");
            httpurlconnection.setDoOutput(true);
            httpurlconnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // A null or empty token sends the request without an Authorization header rather than
            // with an empty Bearer value.
            if (token != null && token.length() > 0)
                httpurlconnection.setRequestProperty("Authorization", "Bearer " + token);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream outputstream = httpurlconnection.getOutputStream()) {
                outputstream.write(bytes);
            }
            int status = httpurlconnection.getResponseCode();
            // Statuses outside 200–299 read the error stream instead, because getInputStream
            // throws for error statuses such as 404; a 401 reply body is therefore still read.
            InputStream inputstream = status < 200 || status >= 300 ? httpurlconnection.getErrorStream() : httpurlconnection.getInputStream();
            // getErrorStream can return null when the server sent no body, and then there is
            // nothing to parse.
            if (inputstream == null)
                return false;
            try (BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream, StandardCharsets.UTF_8))) {
                StringBuilder stringbuilder = new StringBuilder();
                // readLine drops line terminators, so a body split over several lines is joined
                // into one string, which JSON parsing tolerates.
                for (String line = bufferedreader.readLine(); line != null; line = bufferedreader.readLine())
                    stringbuilder.append(line);

                return new JSONObject(stringbuilder.toString()).optBoolean("ok");
            }
        }
        catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Plain GET of an absolute URL, not prefixed with CLOUD_API, returning the body as text even
     * for error statuses. A missing body gives an empty string, and connection or malformed-URL
     * failures throw IOException.
     */
    public static String fetchText(String url) throws IOException {
        HttpURLConnection httpurlconnection = open(url);
        httpurlconnection.setConnectTimeout(8000);
        httpurlconnection.setReadTimeout(8000);
        httpurlconnection.setRequestMethod("GET");
        int status = httpurlconnection.getResponseCode();
        InputStream inputstream = status < 200 || status >= 300 ? httpurlconnection.getErrorStream() : httpurlconnection.getInputStream();
        StringBuilder stringbuilder = new StringBuilder();
        if (inputstream != null) {
            try (BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream, StandardCharsets.UTF_8))) {
                for (String line = bufferedreader.readLine(); line != null; line = bufferedreader.readLine())
                    stringbuilder.append(line);
            }
        }
        httpurlconnection.disconnect();
        return stringbuilder.toString();
    }

    /**
     * Registers device deviceId with pairCode and returns the token from the reply only when its ok
     * field is true. A false or missing ok, an empty reply, or a missing token all give null,
     * while network and JSON errors propagate to the caller.
     */
    public static String registerDevice(String deviceId, String pairCode) throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("deviceId", deviceId);
        request.put("name", "\u731b\u9f99\u8f66\u673a");
        request.put("platform", "car");
        request.put("pairCode", pairCode);
        // No token exists yet at registration, so null leaves out the Authorization header.
        JSONObject reply = postJson("/v1/devices/register", null, request);
        if (reply != null && reply.optBoolean("ok"))
            return reply.optString("token", null);
        else
            return null;
    }

    /**
     * Shared POST for registerDevice, deleteEvent and the activity's event uploads: sends body to CLOUD_API plus path
     * with the optional token and parses the whole reply, error statuses included, so callers check
     * the ok field rather than the status code.
     */
    static JSONObject postJson(String path, String token, JSONObject body) throws IOException, JSONException {
        HttpURLConnection httpurlconnection = open(CLOUD_API + path);
        httpurlconnection.setConnectTimeout(8000);
        httpurlconnection.setReadTimeout(8000);
        httpurlconnection.setRequestMethod("POST");
        httpurlconnection.setDoOutput(true);
        httpurlconnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null && token.length() > 0)
            httpurlconnection.setRequestProperty("Authorization", "Bearer " + token);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream outputstream = httpurlconnection.getOutputStream()) {
            outputstream.write(bytes);
        }
        int status = httpurlconnection.getResponseCode();
        InputStream inputstream = status < 200 || status >= 300 ? httpurlconnection.getErrorStream() : httpurlconnection.getInputStream();
        StringBuilder stringbuilder = new StringBuilder();
        if (inputstream != null) {
            try (BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream, StandardCharsets.UTF_8))) {
                for (String line = bufferedreader.readLine(); line != null; line = bufferedreader.readLine())
                    stringbuilder.append(line);
            }
        }
        httpurlconnection.disconnect();
        // An empty body, including the case where no stream exists, maps to null; a non-empty body
        // that is not a JSON object throws JSONException to the caller.
        if (stringbuilder.length() == 0)
            return null;
        return new JSONObject(stringbuilder.toString());
    }

    /**
     * GETs path under CLOUD_API with the optional token. Null covers every failure as well as an
     * empty body, so callers cannot tell a timeout from a blank reply. The 15 s read timeout here
     * is longer than the 8 s used by the POSTs.
     */
    public static JSONObject fetchJson(String path, String token) {
        try {
            HttpURLConnection httpurlconnection = open(CLOUD_API + path);
            httpurlconnection.setConnectTimeout(10000);
            httpurlconnection.setReadTimeout(15000);
            httpurlconnection.setRequestMethod("GET");
            if (token != null && token.length() > 0)
                httpurlconnection.setRequestProperty("Authorization", "Bearer " + token);
            int status = httpurlconnection.getResponseCode();
            InputStream inputstream = status < 200 || status >= 300 ? httpurlconnection.getErrorStream() : httpurlconnection.getInputStream();
            StringBuilder stringbuilder = new StringBuilder();
            if (inputstream != null) {
                try (BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream, StandardCharsets.UTF_8))) {
                    for (String line = bufferedreader.readLine(); line != null; line = bufferedreader.readLine())
                        stringbuilder.append(line);
                }
            }
            httpurlconnection.disconnect();
            if (stringbuilder.length() == 0)
                return null;
            return new JSONObject(stringbuilder.toString());
        }
        catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Deletes the event uuid using the token and returns true only when the reply parses and
     * has ok set; every exception leaves the result false.
     */
    public static boolean deleteEvent(String token, String uuid) {
        boolean ok = false;
        try {
            JSONObject request = new JSONObject();
            request.put("uuid", uuid);
            JSONObject reply = postJson("/v1/events/delete", token, request);
            if (reply != null && reply.optBoolean("ok"))
                ok = true;
        }
        catch (Throwable throwable) { }
        return ok;
    }

    /**
     * Maps latitude lat and longitude lon to a province name by testing each bounding box in the
     * table; boxes overlap, so the smallest containing box wins. For (39.9, 116.4), the Beijing
     * box (2.1 × 1.7 = 3.57) beats Hebei (6.7 × 6.5 = 43.55) and Inner Mongolia (16.1 × 29.1 ≈
     * 468.5).
     */
    public static String findProvince(double lat, double lon) {
        String province = "";
        // The exact point (0, 0) returns the empty string at once, the same result as a point
        // outside every box.
        if (lat == 0 && lon == 0)
            return "";
        double bestArea = Double.MAX_VALUE;
        // Picks the smallest bounding box that contains the point
        for (int i = 0; i < provinceData.length; i++) {
            String[] box = provinceData[i];
            double latMin = Double.parseDouble(box[1]);
            double latMax = Double.parseDouble(box[2]);
            double lonMin = Double.parseDouble(box[3]);
            double lonMax = Double.parseDouble(box[4]);
            // Bounds are inclusive on all four sides, so a point on a shared edge fits both boxes
            // and the area comparison decides.
            if (!(lat < latMin) && !(lat > latMax) && !(lon < lonMin) && !(lon > lonMax)) {
                double area = (lonMax - lonMin) * (latMax - latMin);
                // Strict less-than keeps the earlier table entry when two containing boxes have
                // equal area.
                if (area < bestArea) {
                    province = box[0];
                    bestArea = area;
                }
            }
        }
        return province;
    }
}
