package prayertime.salatuk.myprayer.models;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The streamed body must be read off the main thread and closed by the caller.
 */
public interface RetrofitInterface {
    @Streaming  // stream the response body instead of buffering it in memory
    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);
}
