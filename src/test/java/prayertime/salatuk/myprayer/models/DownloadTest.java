/*
 * Checks two model pieces under Robolectric. First, the Retrofit interface's downloadFile call
 * must fetch, byte for byte, what a local JDK HttpServer serves at the given relative path.
 * Second, a DownloadMuazins progress object must keep its three counts through a Parcel write and
 * read. The server binds to an ephemeral loopback port, so the base URL is built after start from
 * the port it actually got.
 */
package prayertime.salatuk.myprayer.models;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;

import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    public void downloadFileStreamsTheServedBytes() throws Exception {
        final byte[] file = new byte[6000];
        // The fixed seed gives the same 6000 bytes on every run, so a failure can be reproduced.
        new Random(7).nextBytes(file);
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda, which runs on a server thread, hand the
        // requested path back to the test.
        final String[] rawPath = new String[1];
        server.createContext("/muazins/adhan.mp3", exchange -> {
            rawPath[0] = exchange.getRequestURI().getRawPath();
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        });
        server.start();
        try {
            RetrofitInterface download = new Retrofit.Builder()
                    .baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                    .build().create(RetrofitInterface.class);
            // execute() is synchronous. The relative path resolves against the base URL ending in
            // "/", which gives /muazins/adhan.mp3.
            Response<ResponseBody> response = download.downloadFile("muazins/adhan.mp3").execute();
            try (ResponseBody body = response.body()) {
                assertEquals(200, response.code());
                assertArrayEquals(file, body.bytes());
                assertEquals("/muazins/adhan.mp3", rawPath[0]);
            }
            // No context matches /missing.mp3, so HttpServer answers 404. Retrofit returns that
            // code instead of throwing.
            assertEquals(404, download.downloadFile("missing.mp3").execute().code());
        } finally {
            // Runs in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void downloadMuazinsComesBackThroughAParcel() {
        DownloadMuazins progress = new DownloadMuazins();
        progress.setProgress(40);
        progress.setCurrentFileSize(120);
        progress.setTotalFileSize(300);
        Parcel parcel = Parcel.obtain();
        progress.writeToParcel(parcel, 0);
        // Rewinds to the start; without this, createFromParcel would read from the end of the
        // written data.
        parcel.setDataPosition(0);
        DownloadMuazins back = DownloadMuazins.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(Arrays.asList(40, 120, 300),
                Arrays.asList(back.getProgress(), back.getCurrentFileSize(), back.getTotalFileSize()));
    }
}
