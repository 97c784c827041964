package app.loader;

import com.ixnenex.octochat.backend.managers.ServiceManager;

public class TrendingNewsLoader extends ArrayLoader {

    @Override
    public void load() {
        if(data != null && data.length() > 0) {
            if(listener != null)
                listener.serviceDidFinishLoading();
            return;
        }

        ServiceManager.getInstance()
                .discoverManager
                .requestNews(this);
    }
}
