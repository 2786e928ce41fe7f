/* Stand-in (stubs/) for the API server, which can't be had here. It runs in-process on a free
   local port and answers from the accounts, services and news in stubs/data/api.json:
   - POST /api/authenticate (username, password, device): {"User", "Services", "Settings"}, the
     User's Status worked out from the account (Wrong, Expired, Locked, FirstUse, OK);
   - the news as WordPress REST posts, each post at its self href, and their images;
   - a tunnel endpoint, the Address of every server: a TCP port that echoes what it gets and holds
     each connection open until the stand-in stops. */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer extends Dispatcher {
    private final MockWebServer mServer = new MockWebServer();
    private final ServerSocket mEndpoint = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final List<Socket> mTunnels = new ArrayList<>();
    private final JSONObject mData;

    public ApiServer() throws Exception {
        mData = new JSONObject(new String(read("api.json"), StandardCharsets.UTF_8));
        new Thread(this::acceptTunnels).start();
        mServer.setDispatcher(this);
        mServer.start();
    }

    public String url(String path) {
        return mServer.url(path).toString();
    }

    /** Closes the tunnel endpoint and every connection to it. */
    public void stopEndpoint() throws IOException {
        mEndpoint.close();
        synchronized (mTunnels) {
            for (Socket socket : mTunnels)
                socket.close();
        }
    }

    public void stop() throws IOException {
        stopEndpoint();
        mServer.shutdown();
    }

    private void acceptTunnels() {
        try {
            while (true) {
                Socket socket = mEndpoint.accept();
                synchronized (mTunnels) {
                    mTunnels.add(socket);
                }
                new Thread(() -> {
                    try {
                        InputStream in = socket.getInputStream();
                        OutputStream out = socket.getOutputStream();
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1)
                            out.write(buffer, 0, count);
                    } catch (IOException ignored) { }
                }).start();
            }
        } catch (IOException ignored) { }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getRequestUrl().encodedPath();
            if (path.equals("/api/authenticate") && request.getMethod().equals("POST"))
                return json(authenticate(form(request.getBody().readUtf8())).toString());
            if (path.equals("/wp-json/wp/v2/posts")) {
                JSONArray posts = new JSONArray();
                JSONArray news = mData.getJSONArray("News");
                for (int i = 0; i < news.length(); i++)
                    posts.put(post(news.getJSONObject(i)));
                return json(posts.toString());
            }
            if (path.startsWith("/wp-json/wp/v2/posts/")) {
                JSONArray news = mData.getJSONArray("News");
                for (int i = 0; i < news.length(); i++) {
                    if (path.equals("/wp-json/wp/v2/posts/" + news.getJSONObject(i).getInt("id")))
                        return json(post(news.getJSONObject(i)).toString());
                }
            }
            if (path.startsWith("/images/"))
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(read(path.substring(1))));
        } catch (Exception ignored) { }
        return new MockResponse().setResponseCode(404);
    }

    private synchronized JSONObject authenticate(Map<String, String> form) throws Exception {
        JSONObject user = new JSONObject();
        JSONObject account = null;
        JSONArray accounts = mData.getJSONArray("Accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject candidate = accounts.getJSONObject(i);
            if (candidate.getString("Username").equals(form.get("username")) && candidate.getString("Password").equals(form.get("password")))
                account = candidate;
        }

        if (account == null) {
            user.put("Status", "Wrong");
        } else {
            LocalDate today = LocalDate.now();
            LocalDate expiry = LocalDate.parse(account.getString("ExpiryDate"));
            JSONArray devices = account.getJSONArray("Devices");
            boolean knownDevice = false;
            for (int i = 0; i < devices.length(); i++)
                knownDevice |= devices.getString(i).equals(form.get("device"));

            if (expiry.isBefore(today)) {
                user.put("Status", "Expired");
            } else if (!knownDevice && devices.length() >= account.getInt("DeviceLimit")) {
                user.put("Status", "Locked");
            } else {
                if (!knownDevice)
                    devices.put(form.get("device"));
                if (account.isNull("FirstLogin")) {
                    account.put("FirstLogin", today.toString());
                    user.put("Status", "FirstUse");
                } else {
                    user.put("Status", "OK");
                }
            }
            user.put("ExpireAt", Math.max(0, ChronoUnit.DAYS.between(today, expiry)));
            user.put("GroupName", account.getString("GroupName"));
            user.put("FirstLogin", account.optString("FirstLogin", ""));
            user.put("ExpiryDate", account.getString("ExpiryDate"));
            user.put("Devices", devices.length());
        }

        JSONObject answer = new JSONObject();
        answer.put("User", user);
        answer.put("Services", services());
        JSONObject settings = new JSONObject();
        settings.put("NewsAPI", url("/wp-json/wp/v2/posts?_embed"));
        settings.put("ShopUrl", url("/shop"));
        settings.put("ChangePasswordUrl", url("/change-password"));
        settings.put("SecurityLocked", url("/security-locked"));
        answer.put("Settings", settings);
        return answer;
    }

    private JSONObject services() throws Exception {
        JSONObject services = new JSONObject(mData.getJSONObject("Services").toString());
        String address = mEndpoint.getInetAddress().getHostAddress() + ":" + mEndpoint.getLocalPort();
        Iterator<String> keys = services.keys();
        while (keys.hasNext()) {
            JSONArray servers = services.getJSONArray(keys.next());
            for (int i = 0; i < servers.length(); i++)
                servers.getJSONObject(i).put("Address", address);
        }
        return services;
    }

    private JSONObject post(JSONObject news) throws Exception {
        JSONObject post = new JSONObject();
        post.put("id", news.getInt("id"));
        post.put("date", news.getString("date"));
        post.put("title", new JSONObject().put("rendered", news.getString("title")));
        post.put("content", new JSONObject().put("rendered", news.getString("content")));
        post.put("_links", new JSONObject().put("self", new JSONArray().put(new JSONObject().put("href", url("/wp-json/wp/v2/posts/" + news.getInt("id"))))));
        if (!news.isNull("image")) {
            JSONObject image = new JSONObject().put("source_url", url("/images/" + news.getString("image") + ".png"));
            JSONObject sizes = new JSONObject().put("thumbnail", image).put("large", image);
            JSONObject media = new JSONObject().put("media_details", new JSONObject().put("sizes", sizes));
            post.put("_embedded", new JSONObject().put("wp:featuredmedia", new JSONArray().put(media)));
        }
        return post;
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        return form;
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private static byte[] read(String name) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/stubs/" + name)) {
            return in.readAllBytes();
        }
    }
}
