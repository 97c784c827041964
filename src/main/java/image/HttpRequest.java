package image;

public class HttpRequest {

    public interface ResponseListener {
        void onFetchResult(String html);
    }
}
