package com.rensavio.Utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * @description PingTools class that receives a host and pings it.
 *
 */
public class PingTools {
    private String mHost;

    public PingTools(String host){
        mHost = host;
    }

    /**
     * Ping a host and return ping in millisecond.
     * @return ping value or -1 if no ping was made
     */
    public int ping(){
        // doPing returns an empty string on any failure, and that maps to -1 without parsing.
        String result = doPing(mHost);
        if(result.equals("")){
            return -1;
        }
        String ping = parsePing(result);
        if(ping == null){
            return -1;
        }
        else{
            Log.d("PingService", String.format("%s Latency is %s", mHost, ping));
            // the parsed value may be cut after its decimal point, e.g. "12."
            return (int) Double.parseDouble(ping);
        }
    }

    /**
     *
     * @param URL the host to ping
     * @return the output of the ping, lines separated by a newline, or an empty string on failure
     */
    private String doPing(String URL){
        BufferedReader in;
        String result = "";
        try {
            // Sends one echo (-c 1) with a one-second deadline (-w 1), so a call blocks for about
            // a second at most. The array form passes the host as a single argument, without a
            // shell.
            Process ping = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-w", "1", "-c", "1", URL});
            in = new BufferedReader(new
                    InputStreamReader(ping.getInputStream()));
            StringBuilder stringBuffer = new StringBuilder();
            String line;
            while((line = in.readLine()) != null)
            {
                stringBuffer.append(line).append("\n");
            }
            // The process is destroyed only after its output has been read to the end.
            ping.destroy();
            in.close();
            result = stringBuffer.toString();
        } catch (Exception e) {
            // On any exception the result stays empty, so partial output is discarded.
            e.printStackTrace();
        }
        return result;
    }

    /**
     *
     * @param result the ping data in list format
     * @return the ping in millisecond. null if value can't be properly parsed
     */
    private String parsePing(String result){
        // Matches only the summary for one packet sent, as requested above. Group 2 is the loss
        // percentage, and "100" means no reply came back.
        Pattern packet = Pattern.compile("1 packets transmitted, (.*) received, (.*)% packet loss, time (.*)ms");
        // Group 2 is the average round-trip time.
        Pattern avg = Pattern.compile("rtt min\\/avg\\/max\\/mdev = (.*)\\/(.*)\\/(.*)\\/(.*) ms");
        Matcher matcher = packet.matcher(result);
        if(matcher.find()) {
            String line = matcher.group(2);
            if (line.equals("100")) {
                return null;
            } else {
                Matcher rate = avg.matcher(result);
                if (rate.find()) {
                    String ping = rate.group(2);
                    String ms_ping;
                    // Keeps the first three characters: "45.678" becomes "45." and "8.123" becomes
                    // "8.1". ping() then truncates these to 45 and 8.
                    if (ping.length() > 3) {
                        ms_ping = ping.substring(0, 3);
                    }
                    else {
                        ms_ping = ping;
                    }
                    return ms_ping;
                }
            }
        }
        return null;
    }
}
