/*
 * Shows one call participant as a tile. The tile holds a profile image, a video-off icon, a WebRTC
 * SurfaceViewRenderer fed through a VideoSinkProxy, and a CallStatusView for name and status.
 * initContext builds and lays out these children, and callers then fill in the contact, status and
 * video state. setIsInFront must be called before setupVideoCallSurface for the z-order to apply.
 * dealloc releases the renderer and nulls the image and sink, after which the renderer and image
 * steps of hide, setVideoVisible, setupVideoCallSurface, setProfileHidden and setProfileSize are
 * skipped.
 */
package app.calling;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.image.ImageLoader;
import app.call2.MediaTransfer;
import app.util.Logger2;

import callview.CallStatusView;

import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.callx.ConferenceCallView;
import com.ixnenex.utils.ContactManager;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class ParticipantView extends BaseView {
    private static final String TAG = ParticipantView.class.getSimpleName();

    protected ImageView profileImage;
    private ImageView videoOffIcon;
    public SurfaceViewRenderer videoRenderer;

    /**
     * Frames pass through this proxy to videoRenderer, which lets dealloc cut the link before the
     * renderer is released.
     */
    public VideoSinkProxy videoSink;
    public CallStatusView callStatusView;
    /**
     * Caller-supplied JSON set through setData; nothing in this class reads it.
     */
    protected JSONObject data;

    private Contact contact;
    private boolean videoCall;
    /**
     * Read by setupVideoCallSurface to set the surface z-order flags.
     */
    private boolean inFront;

    private BaseView.LayoutInfo cellFrame;
    private int avatarTopOffset;

    public ParticipantView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        // The renderer and the video-off icon start GONE, so a new tile shows only the avatar and
        // the status view. setCompactLayout sets the status view's params first, and updateLayout
        // then replaces them with a zero top margin.
        super.initContext(context);

        // Profile image
        profileImage = new ImageView(context);
        profileImage.setBackgroundColor(Color.TRANSPARENT);
        profileImage.setImageResource(ThemeHelper.getThemedIcon("contact_profile"));
        profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        addView(profileImage);

        // Video off icon
        videoOffIcon = new ImageView(context);
        videoOffIcon.setImageResource(ThemeHelper.getThemedIcon("participant_video_off"));
        videoOffIcon.setZ(5f);

        addView(videoOffIcon);
        videoOffIcon.setVisibility(View.GONE);

        // Video renderer
        videoRenderer = new SurfaceViewRenderer(context);
        videoSink = new VideoSinkProxy();
        videoSink.setTarget(videoRenderer);

        addView(videoRenderer);
        videoRenderer.setVisibility(View.GONE);

        callStatusView = new CallStatusView(context);
        addView(callStatusView);
        setCompactLayout(true, false);
        updateLayout();
    }

    /**
     * Makes the avatar fill the tile, replacing the square size set by updateLayout or
     * setProfileSize.
     */
    public void centerProfile() {
        FrameLayout.LayoutParams fsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fsParams.gravity = Gravity.CENTER;
        profileImage.setLayoutParams(fsParams);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void hide() {
        super.hide();

        // hide can run after dealloc, when the renderer is already null.
        if (videoRenderer == null) {
            return;
        }
        videoRenderer.setVisibility(GONE);
    }

    @Override
    public void dealloc() {
        // A second dealloc returns here, so the release below runs once per renderer.
        if (videoRenderer == null) {
            return;
        }

        // The proxy target is cleared before the renderer is released, so no frame routed to the
        // proxy reaches a released renderer.
        videoSink.setTarget(null);
        videoRenderer.release();
        videoRenderer = null;
        profileImage = null;
        videoSink = null;

        callStatusView.dealloc();
    }

    /**
     * showName is passed to setNameHidden as given. With animate true the status view gets a 79dp
     * top margin, otherwise 0; in both cases it fills the tile.
     */
    public void setCompactLayout(boolean showName, boolean animate) {
        callStatusView.setNameHidden(showName);
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (animate) lParams.topMargin = dpToPx(79);
        else lParams.topMargin = 0;
        callStatusView.setLayoutParams(lParams);
    }

    private void updateLayout() {
        int itemPad = dpToPx(10);
        // The avatar side is half the screen width minus twice a 10dp pad, capped at 270dp. On a
        // 1080px screen at density 3 the pad is 30px, giving 540 - 60 = 480px, which is under the
        // 810px cap.
        int sideLength = (getScreenWidth()/2) - 2*itemPad;
        int maxSize = dpToPx(270);
        if (maxSize <= sideLength) sideLength = maxSize;

        FrameLayout.LayoutParams fsParams;
        // fillscreen renderer
        fsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if ( videoRenderer != null ) videoRenderer.setLayoutParams(fsParams);

        // profile image
        FrameLayout.LayoutParams profImgParams = new FrameLayout.LayoutParams(sideLength, sideLength);
        // A positive avatarTopOffset moves the avatar down by half its value and centres it
        // horizontally; otherwise the avatar is centred both ways.
        if ( avatarTopOffset > 0 ) {
            profImgParams.topMargin = avatarTopOffset / 2;
            profImgParams.gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            profImgParams.gravity = Gravity.CENTER;
        }
        profileImage.setLayoutParams(profImgParams);

        // video off icon
        FrameLayout.LayoutParams videoOffIconParam = new FrameLayout.LayoutParams(dpToPx(26), dpToPx(20));
        videoOffIconParam.gravity = Gravity.CENTER;
        videoOffIcon.setLayoutParams(videoOffIconParam);

        // callstatus
        FrameLayout.LayoutParams callStatParams;
        callStatParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        callStatParams.topMargin = 0;
        callStatusView.setLayoutParams(callStatParams);
    }

    public void setStatus(int st) {
        callStatusView.updateButtonMargin(st);
    }

    public void clearStatus() {
        callStatusView.hideCallStatus();
    }

    public void setProfileHidden(boolean hide) {
        if ( profileImage != null ) {
            if (hide) {
                profileImage.setVisibility(GONE);
            } else {
                profileImage.setVisibility(VISIBLE);
            }
        }
    }

    public void setVideoOffIconHidden(boolean hide) {
        if ( videoOffIcon != null ) {
            if (hide) {
                videoOffIcon.setVisibility(GONE);
            } else {
                videoOffIcon.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Does nothing for a null userName. Otherwise it looks up the contact by id and passes it,
     * with the display name and status, to the status view.
     */
    public void showParticipant(String userName, boolean showName, String displayName, int status) {
        if ( userName == null ) return;

        final Contact c = ContactManager.INSTANCE.getContactFromId(userName);
        callStatusView.showCalling(c, showName, displayName, status);
    }

    public void setVideoVisible(boolean show) {
        if ( videoRenderer == null ) return;

        if (  show ) {
            videoRenderer.setVisibility(VISIBLE);
        } else {
            videoRenderer.setVisibility(GONE);
        }
    }

    public void setCellFrame(BaseView.LayoutInfo cellFrame) {
        this.cellFrame = cellFrame;
        callStatusView.setCellFrame(cellFrame);
    }

    /**
     * The field is stored even when null, in which case nothing else changes. The name falls back
     * to ChatContactManager's display name when the contact's own name is empty, and it is applied
     * only if non-empty, so an earlier name stays otherwise. A picture value not starting with
     * "http" is turned into a full URL by MediaTransfer.buildUrl before loading with the themed
     * placeholder.
     */
    public void setContact(Contact c) {
        contact = c;
        if ( contact == null ) return;

        if (c.getId() != null) {
            String nameToShow = contact.getName();
            if (nameToShow == null || nameToShow.isEmpty()) {
                nameToShow = ChatContactManager.getInstance().getDisplayNameById(c.getId());
            }
            if (nameToShow != null && !nameToShow.isEmpty()) {
                callStatusView.setContactName(nameToShow);
            }
        }

        String image = contact.getPictureUrl();
        if (image != null && !image.startsWith("http")) image = MediaTransfer.buildUrl(image);

        if ( image != null && !image.isEmpty() ) {
            ImageLoader.loadWithPlaceholderOverride(image, ThemeHelper.getThemedIcon("contact_profile"), profileImage);
        }
    }

    public void setContactProfile(String image) {
        if ( image != null && !image.isEmpty() ) {
            ImageLoader.loadWithPlaceholderOverride(image, ThemeHelper.getThemedIcon("contact_profile"), profileImage);
        }
    }

    /**
     * Sizes the avatar from info, moves it down by info.offset.getSecond() and centres it
     * horizontally.
     */
    public void setProfileSize(BaseView.LayoutInfo info) {
        if ( profileImage != null ) {
            FrameLayout.LayoutParams ilParams = new FrameLayout.LayoutParams(info.size.getWidth(), info.size.getHeight());
            ilParams.gravity = Gravity.CENTER_HORIZONTAL;
            ilParams.topMargin = info.offset.getSecond();
            profileImage.setLayoutParams(ilParams);
        }
    }

    /**
     * Makes the renderer visible and initialises it with the shared EGL context from
     * ConferenceCallView. The z-order flags come from inFront and are set before init. A video
     * call uses init without event callbacks; otherwise the renderer gets logging callbacks, a
     * plain EGL config and a GlRectDrawer. An exception from init is logged, and scaling is still
     * set to aspect-fit.
     */
    public void setupVideoCallSurface(boolean isVideoCall) {
        if ( videoRenderer == null ) return;

        videoCall = isVideoCall;

        videoRenderer.setVisibility(VISIBLE);
        try {
            videoRenderer.setZOrderOnTop(inFront);
            videoRenderer.setZOrderMediaOverlay(inFront);

            if ( isVideoCall ) {
                videoRenderer.init(ConferenceCallView.getEglBase().getEglBaseContext(), null);
            } else {
                videoRenderer.init(ConferenceCallView.getEglBase().getEglBaseContext(), new RendererCommon.RendererEvents() {
                    @Override
                    public void onFirstFrameRendered() {
                        Logger2.error(TAG, String.format(":onFirstFrameRendered:"));
                    }

                    @Override
                    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                        Logger2.error(TAG, String.format(":onFrameResolutionChanged: %d, %d, %d", videoWidth, videoHeight, rotation));
                    }
                }, EglBase.CONFIG_PLAIN, new GlRectDrawer());
            }
        } catch ( Exception err ) {
            DebugLog.logError(err);
        }

        videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }

    public BaseView.LayoutInfo getCellFrame() {
        return cellFrame;
    }

    public Contact getContact() {
        return contact;
    }


    public boolean isInFront() {
        return inFront;
    }

    /**
     * Takes effect only at the next setupVideoCallSurface call.
     */
    public void setIsInFront(boolean isInFront) {
        this.inFront = isInFront;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
