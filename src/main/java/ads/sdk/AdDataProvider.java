package ads.sdk;

public interface AdDataProvider {
}
