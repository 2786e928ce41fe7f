/*
 * Holds global login and catalog state as static fields: the chosen server and service, plus the
 * User, Settings and Services JSON from the server. The helpers assume Services maps each service
 * name to an array of server objects, each with an integer "id". The server helpers return false,
 * -1 or null instead of throwing when the name or data is missing, but the service helpers require
 * Services to be non-null.
 */
package com.rensavio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class StaticContext {
    // Server To Be Selected
    public static int            SelectedServer = -1;
    public static String         SelectedService = "";

    // JSON Data
    public static JSONObject     User;
    public static JSONObject     Settings;
    public static JSONObject     Services;

    /**
     * Compares keys exactly, so the check is case-sensitive.
     */
    public static boolean ServiceIsAvailable(String ServiceName) {
        Iterator<String> KeyIterator = Services.keys();
        while (KeyIterator.hasNext()) {
            String Key = KeyIterator.next();
            if (ServiceName.equals(Key))
                return true;
        }

        return false;
    }

    /**
     * Leaves out the SOCKS-based service, compared without regard to case, and picks uniformly
     * among the rest. For example, keys {"OpenVPN", and the excluded one} always give "OpenVPN";
     * an empty result gives "".
     */
    public static String RandomizeService() {
        Random rand = new Random();
        Iterator<String> KeyIterator = Services.keys();

        List<String> ls = new ArrayList<>();

        while (KeyIterator.hasNext()) {
            String Key = KeyIterator.next();
            // Don't Randomly Select Kimia Socks
            if (!Key.toLowerCase().equals("kimia socks"))
                ls.add(Key);
        }

        if (ls.size() > 0)
            return ls.get(rand.nextInt(ls.size()));

        return "";
    }

    /**
     * Returns false when the service is missing, when an entry has no numeric "id", or when no id
     * matches.
     */
    public static boolean ServerIsAvailable(String ServiceName, int Id) {
        try {
            JSONArray jsonArr = Services.getJSONArray(ServiceName);
            for (int i=0; i<jsonArr.length(); i++) {
                if (jsonArr.getJSONObject(i).getInt("id") == Id)
                    return true;
            }
        } catch (Exception ex) { }

        return false;
    }

    /**
     * An empty array makes nextInt(0) throw IllegalArgumentException, which is caught, so the
     * result is -1, the same as for an unknown service.
     */
    public static int RandomizeServer(String ServiceName) {
        try {
            Random rand = new Random();
            JSONArray jsonArr = Services.getJSONArray(ServiceName);

            JSONObject server = jsonArr.getJSONObject(rand.nextInt(jsonArr.length()));
            return server.getInt("id");
        } catch (Exception ex) { }

        return -1;
    }

    /**
     * Returns the first entry whose "id" matches, or null when none matches or the data is
     * malformed.
     */
    public static JSONObject GetServer(String ServiceName, int Id) {
        try {
            JSONArray jsonArr = Services.getJSONArray(ServiceName);
            for (int i=0; i<jsonArr.length(); i++) {
                if (jsonArr.getJSONObject(i).getInt("id") == Id)
                    return jsonArr.getJSONObject(i);
            }
        } catch (Exception ex) { }

        return null;
    }
}
