// Stand-in for the video trimmer library's preview view (not served): a plain VideoView.
package video;

import android.content.Context;
import android.widget.VideoView;

public class PreviewVideoView extends VideoView {

    public PreviewVideoView(Context context) {
        super(context);
    }
}
