/*
 * Lays out the views of a call's participants inside this container and keeps a floating front
 * container for the local user's own video. applyCallState is the entry point: when connected it
 * moves the local view to the end of the list and calls layoutPeers, which either fills the screen
 * with the front container, docks it as a small corner tile for a two-person call, or moves its
 * view back into the grid, before placing each view with layoutParticipant. When not connected it
 * drops the local view and sizes the rest with layoutParticipants and layoutParticipantSize. Every
 * method shares the participants map, and each placed cell's frame is reported to the optional
 * CallControlListener.
 */
package com.ixnenex.octochat.views.callx;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.call.CallSession;
import app.listener.CallControlListener;
import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.CallViewModel;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.Logger2;

import org.json.JSONObject;

public class CallLayoutView extends BaseView {

    /**
     * Captured once in initContext and used as the parent size for grid cells; they are not
     * refreshed on rotation or resize.
     */
    int screenHeight, screenWidth;
    /**
     * Scale factors from getAspectRatioX/Y, recomputed on each layoutPeers call and used to shrink
     * the corner tile; both are capped at 1.
     */
    float aspectRatioX, aspectRatioY;
    /**
     * Last target position of the front container, stored by animateFrontTo and animateFrontY;
     * releaseRenderers falls back to the container's current margins when a value is zero or less.
     */
    float frontY = 0;
    float frontX;
    /**
     * Holds the local participant above the other cells (elevation and z are set in initContext);
     * it is shown either full screen or as a corner tile.
     */
    public BaseView frontContainer;
    /**
     * Live participant views. The local view is stored under Core.INSTANCE.getUsername(), which
     * getMyParticipant relies on; removeParticipant takes the other keys as socket ids.
     */
    public HashMap<String, CallParticipantView> participants;
    /**
     * Views taken out by removeParticipant, with their data cleared, kept until clearParticipants
     * deallocates them.
     */
    public ArrayList<CallParticipantView> recycledParticipants;
    /**
     * Extra top offset under the corner tile: 56dp at start, set to 0 once layoutPeers runs in
     * picture-in-picture, and not set back afterwards.
     */
    int spaceTop;
    /**
     * Optional listener; every callback site checks it for null first.
     */
    private CallControlListener viewDelegate;

    public CallLayoutView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // The map must exist before the local view is stored in it below.
        participants = new HashMap<>();

        frontContainer = new BaseView(context);
        frontContainer.setElevation(dpToPx(15));
        frontContainer.setZ(5);
        frontContainer.hide();
        addView(frontContainer);

        // The local view is created once here and marked in front so getInFrontParticipant finds
        // it. It is mirrored and has its profile hidden.
        CallParticipantView myParticipant = new CallParticipantView(context);
        myParticipant.setIsInFront(true);
        myParticipant.setupVideoCallSurface(true);
        myParticipant.videoRenderer.setMirror(true);
        myParticipant.setProfileHidden(true);
        participants.put(Core.INSTANCE.getUsername(), myParticipant);
        frontContainer.addView(myParticipant);

        recycledParticipants = new ArrayList<>();

        screenWidth = getScreenWidth();
        // Height comes from the usable-dimension helper rather than from the raw display metrics
        // that getAspectRatioX/Y read.
        screenHeight = CommonUtils.getUsableScreenDimension(context, true);

        spaceTop = dpToPx(56);
    }

    /**
     * Returns live unchanged, except that a live request becomes false when the view's data has
     * pending set; a null view always gives false. Example: live=true with data {pending:true}
     * gives false, and live=false gives false whatever the data holds.
     */
    private boolean isLive(CallParticipantView callParticipantView, boolean live) {
        if (callParticipantView == null)
            return false;

        if (live) {
            JSONObject data = callParticipantView.getData();
            if (data != null && data.optBoolean("pending"))
                return false;
        }

        return live;
    }

    /**
     * Places one view for layoutPeers. In a two-person call the peer fills this view and the
     * in-front local view is sized into the frontContainer corner tile; any other call size uses a
     * two-column grid of half-screen cells. position is the list index and callSize the list
     * length.
     */
    private void layoutParticipant(CallParticipantView currentParticipant,
                                   int position,
                                   int callSize,
                                   boolean isInVideoCall) {

        if (currentParticipant == null)
            return;

        if (callSize == 2) {

            if (!currentParticipant.isInFront()) {

                // The cell frame copies the MATCH_PARENT constant (-1) as width and height, so
                // listeners receive -1 rather than pixel sizes for the full-screen peer.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                currentParticipant.setLayoutParams(layoutParams);
                currentParticipant.setCompactLayout(true, false);
                BaseView.LayoutInfo frame = new BaseView.LayoutInfo(layoutParams.width, layoutParams.height,
                        layoutParams.getMarginStart(),
                        layoutParams.topMargin);

                currentParticipant.setCellFrame(frame);

                if (viewDelegate != null) {
                    viewDelegate.onParticipantLayout(currentParticipant, currentParticipant.getCellFrame());
                    // A peer with video collapses the avatar and hides the caller info so the
                    // video is unobstructed.
                    if (currentParticipant.isVideoCall()) {
                        viewDelegate.onAvatarCollapse();
                        viewDelegate.onCallerInfoToggled(false);
                    }
                }

                // For a view without its own video, the video area and the video-off icon follow
                // the caller's isInVideoCall flag.
                if (!currentParticipant.isVideoCall()) {
                    currentParticipant.setVideoVisible(isInVideoCall);
                    currentParticipant.setVideoOffIconHidden(isInVideoCall);
                }

            } else {

                float scaleY = aspectRatioY;
                float scaleX = aspectRatioX;
                // The tile's base size is 100x150 dp, scaled by the aspect ratios. Example: at 2
                // px per dp with aspectRatioX 0.5, the width is (int)(200*0.5)=100 px.
                int fontWidth = (int) (dpToPx(100) * scaleX);
                int fontHeight = (int) (dpToPx(150) * scaleY);
                BaseView.LayoutInfo frame = new BaseView.LayoutInfo(fontWidth, fontHeight, 0, 0);
                int spaceTop = (int) (dpToPx(70) * scaleY);
                int spaceEnd = (int) (dpToPx(15) * scaleX);
                // The participant fills frontContainer, while the container itself receives the
                // tile size and position.
                currentParticipant.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frame.size.getWidth(), frame.size.getHeight());
                params.gravity = Gravity.TOP | Gravity.START;
                params.setMarginStart(spaceEnd);
                // The local spaceTop shadows the field, so the top margin is twice the scaled 70dp
                // plus the field's 56dp (or 0 in picture-in-picture). Example: at 2 px/dp and
                // scale 1, 2*140+112=392 px.
                params.topMargin = spaceTop * 2 + this.spaceTop;
                frontContainer.setLayoutParams(params);

                currentParticipant.setCellFrame(new BaseView.LayoutInfo(params.width, params.height,
                        params.getMarginStart(), params.topMargin));

                if (viewDelegate != null) {
                    viewDelegate.onParticipantLayout(currentParticipant, currentParticipant.getCellFrame());
                    // The tile can be dragged; grid layouts send true here instead.
                    viewDelegate.onDragLockChanged(false);
                    if (currentParticipant.isVideoCall()) {
                        viewDelegate.onAvatarCollapse();
                        viewDelegate.onCallerInfoToggled(false);
                    }
                }

                if (!currentParticipant.isVideoCall()) {
                    currentParticipant.setVideoVisible(isInVideoCall);
                    currentParticipant.setVideoOffIconHidden(isInVideoCall);
                }

                frontContainer.show();
            }

            // Two-person layout ends here; every other call size falls through to the grid code.
            return;
        }

        int parentWidth = screenWidth;
        int parentHeight = screenHeight;

        // Each cell is half the screen in each direction and positions fill rows left to right:
        // odd positions go in the right column and the row is position/2. Example: position 3 gets
        // marginStart=width and marginTop=height*1.
        int width = parentWidth / 2;
        int height = parentHeight / 2;

        int marginTop = 0;
        int marginStart = 0;
        if ((position % 2) != 0) {
            marginStart = width;
        }

        if (position > 1) {
            int lines = position / 2;
            marginTop = height * lines;
        }

        // with three participants the last one spans the full width
        if (callSize == 3 && position == callSize - 1) {
            width = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.setMarginStart(marginStart);
        params.topMargin = marginTop;
        currentParticipant.setLayoutParams(params);

        // Non-video cells get compact layout set to true unless their data marks them as pending.
        if (!currentParticipant.isVideoCall()) {
            boolean isExpandedLayout = isLive(currentParticipant, true);
            currentParticipant.setCompactLayout(isExpandedLayout, true);
            currentParticipant.centerProfile();
        }

        currentParticipant.setCellFrame(new BaseView.LayoutInfo(params.width,
                params.height,
                params.getMarginStart(),
                params.topMargin));

        if (viewDelegate != null) {
            viewDelegate.onParticipantLayout(currentParticipant, currentParticipant.getCellFrame());

            // In the grid, video participants show the caller info and lock dragging.
            if (currentParticipant.isVideoCall()) {
                viewDelegate.onCallerInfoToggled(true);
                viewDelegate.onDragLockChanged(true);
            }
        }
    }


    /**
     * Sizes one view while the call is not connected, using the cell kind from getCellType. Type 1
     * spans the screen width with full height, type 2 stacks two full-width rows of profileHeight,
     * type 3 is the full-width trailing cell of an odd count, and type 0 is a half-width grid
     * cell.
     */
    protected void layoutParticipantSize(CallParticipantView participant, int profileWidth, int profileHeight,
                                         int spaceTop, int position, int cellType, CallViewModel.State callState) {
        if (participant == null)
            return;

        BaseView.LayoutInfo profileLayout = null;
        FrameLayout.LayoutParams params = null;

        switch (cellType) {

            case 1:
                // The profile gets width profileWidth, height -1 and origin 0,0.
                profileLayout = new BaseView.LayoutInfo(profileWidth, -1, 0, 0);
                params = new FrameLayout.LayoutParams(screenWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                params.topMargin = 0;
                participant.setLayoutParams(params);
                participant.setProfileSize(profileLayout);
                participant.setProfileHidden(false);
                participant.setCellFrame(new BaseView.LayoutInfo(params.width, params.height,
                        params.getMarginStart(),
                        params.topMargin));
                break;

            case 3:

                // The profile spans the screen width and is offset by (screenWidth-profileWidth)/2
                // horizontally and by spaceTop vertically. Example: position 2 with profileHeight
                // 500 gives topMargin 500*(2/2)=500.
                profileLayout = new BaseView.LayoutInfo(screenWidth, profileHeight, ((screenWidth - profileWidth) / 2), spaceTop);
                params = new FrameLayout.LayoutParams(screenWidth, profileHeight);
                // The trailing wide cell sits directly under the last grid row.
                params.topMargin = profileHeight * (position / 2);
                participant.setLayoutParams(params);
                participant.setProfileSize(profileLayout);
                participant.setCellFrame(new BaseView.LayoutInfo(screenWidth, profileHeight, 0, params.topMargin));
                break;

            case 2:
                profileLayout = new BaseView.LayoutInfo(profileWidth, profileWidth, 0, spaceTop);
                params = new FrameLayout.LayoutParams(screenWidth, profileHeight);
                // The second view of a pair sits one row of profileHeight lower.
                params.topMargin = (position % 2) != 0 ? profileHeight : 0;
                participant.setLayoutParams(params);
                participant.setProfileSize(profileLayout);
                participant.setCellFrame(new BaseView.LayoutInfo(params.width, params.height,
                        params.getMarginStart(),
                        params.topMargin));
                break;


            default:

                int parentWidth = screenWidth;

                int width = parentWidth / 2;
                int height = profileHeight;

                int marginTop = 0;
                int marginStart = 0;
                // Uses the same column and row rule as layoutParticipant, but rows are
                // profileHeight tall.
                if ((position % 2) != 0) {
                    marginStart = width;
                }

                if (position > 1) {
                    int lines = position / 2;
                    marginTop = height * lines;
                }

                // The profile square's side is the smaller of half the screen width and the cell
                // height, less 10dp, centred in the half-width cell. Example: screenWidth 1080,
                // profileHeight 800 at 2 px/dp gives min(540,800)=540, then 520, with offset
                // (540-520)/2=10.
                profileWidth = Math.min(screenWidth / 2, profileHeight);
                profileWidth = profileWidth - dpToPx(10);
                profileLayout = new BaseView.LayoutInfo(profileWidth, height, (screenWidth / 2 - profileWidth) / 2, spaceTop);
                params = new FrameLayout.LayoutParams(screenWidth / 2, height);
                params.setMarginStart(marginStart);
                params.topMargin = marginTop;
                participant.setLayoutParams(params);
                participant.setProfileSize(profileLayout);
                participant.setCellFrame(new BaseView.LayoutInfo(params.width,
                        params.height,
                        params.getMarginStart(),
                        params.topMargin));
                break;

        }

        if (viewDelegate != null)
            viewDelegate.onParticipantLayout(participant, participant.getCellFrame());
    }


    /**
     * Deallocates every recycled view and then every live view, including the local one, leaving
     * both collections empty; getMyParticipant then returns null.
     */
    public void clearParticipants() {
        if (recycledParticipants != null)
            while (recycledParticipants.size() > 0) {
                // Removing index 0 on each pass empties the list while deallocating each view
                // once.
                recycledParticipants.remove(0).dealloc();
            }

        if (participants != null) {
            for (String id : participants.keySet()) {
                CallParticipantView participantView = participants.get(id);
                if (participantView != null) {
                    participantView.dealloc();
                }
            }
            participants.clear();
        }
    }

    /**
     * Returns the ratio of the screenHeight field to the display's heightPixels, or 1 when the
     * field is zero. The local names shadow the fields: parentWidth holds the field, parentHeight
     * holds the display width and screenHeight holds the display height. In picture-in-picture, a
     * ratio of 1 or more is replaced by the shorter display side over the longer. Example: field
     * 2000 over heightPixels 2200 gives about 0.909.
     */
    protected float getAspectRatioY(boolean isPip) {
        int parentWidth = screenHeight;
        DisplayMetrics screenMetrics = CommonUtils.getDisplayMetrics();
        int parentHeight = screenMetrics.widthPixels;
        int screenHeight = screenMetrics.heightPixels;

        float selfWidth = parentWidth > 0 ? new android.util.Rational(parentWidth, screenHeight).floatValue() : 1f;

        if (isPip) {
            if (selfWidth >= 1) {
                selfWidth = (Math.min(parentHeight * 1f, screenHeight * 1f) / Math.max(parentHeight * 1f, screenHeight * 1f));
            }
        }

        if (selfWidth > 1) {
            selfWidth = 1;
        }

        return selfWidth;
    }

    /**
     * Returns the ratio of screenWidth to the display's widthPixels, with the same
     * picture-in-picture rule and cap at 1. Example: 1080/1080=1; in picture-in-picture with a
     * 1080x2400 display, that 1 becomes 1080/2400=0.45.
     */
    protected float getAspectRatioX(boolean isPip) {
        int parentWidth = screenWidth;
        DisplayMetrics screenMetrics = CommonUtils.getDisplayMetrics();
        int parentHeight = screenMetrics.widthPixels;
        int screenHeight = screenMetrics.heightPixels;

        float selfWidth = parentWidth > 0 ? new android.util.Rational(parentWidth, parentHeight).floatValue() : 1f;

        if (isPip) {
            if (selfWidth >= 1) {
                selfWidth = (Math.min(parentHeight * 1f, screenHeight * 1f) / Math.max(parentHeight * 1f, screenHeight * 1f));
            }
        }

        if (selfWidth > 1) {
            selfWidth = 1;
        }

        return selfWidth;
    }


    /**
     * Returns the first view marked in front, in HashMap order; in the code here only the local
     * view is marked in front.
     */
    public CallParticipantView getInFrontParticipant() {
        for (String id : participants.keySet()) {
            CallParticipantView participant = participants.get(id);
            if (participant != null) {
                if (participant.isInFront()) {
                    return participant;
                }
            }
        }

        return null;
    }

    public CallParticipantView getMyParticipant() {
        return participants != null ? participants.get(Core.INSTANCE.getUsername()) : null;
    }

    /**
     * Returns false below API 26, which has no picture-in-picture query. The context is cast to
     * BaseActivity, so this view must be created with such an activity as its context.
     */
    public boolean isInPictureInPictureMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        BaseActivity activity = (BaseActivity) getContext();
        return activity != null && activity.isInPictureInPictureMode();
    }

    /**
     * Lays out the peers while not connected. A video call in a pre-connect state, or a list in
     * which every view is pending, only hides the first view's profile. Otherwise the cell height
     * depends on whether there is one view or several, and each view is sized by
     * layoutParticipantSize.
     */
    protected void layoutParticipants(ArrayList<CallParticipantView> callParticipants, boolean isInVideoCall, CallViewModel.State callState) {
        int callsEnabledCount = callParticipants.size();
        int parentHeight, profileHeight, parentWidth = screenWidth;

        parentHeight = screenHeight;
        profileHeight = dpToPx(300);
        int spaceTop = dpToPx(10);

        // Counts the views whose data has pending set to true.
        int enabledCount = 0;
        for (int i = 0; i < callsEnabledCount; i++) {
            CallParticipantView currentParticipant = callParticipants.get(i);
            if (currentParticipant != null && currentParticipant.getData() != null && currentParticipant.getData().optBoolean("pending"))
                enabledCount++;
        }

        boolean isProfileHidden = false;

        // True in the four pre-connect states.
        boolean canshow = callState.equals(CallViewModel.State.PENDING) ||
                callState.equals(CallViewModel.State.CALLING)
                || callState.equals(CallViewModel.State.INCOMING)
                || callState.equals(CallViewModel.State.RINGING);

        // An empty list makes both counts 0, so this branch is taken and nothing is laid out.
        if ((isInVideoCall && canshow) || enabledCount == callsEnabledCount) {
            isProfileHidden = true;
        }

        if (isProfileHidden) {
            if (!callParticipants.isEmpty()) {
                callParticipants.get(0).setProfileHidden(true);
            }
            return;
        }

        int deductTop = 0;

        if (callsEnabledCount == 1) {
            // Example: screenHeight 2000 at 2 px/dp gives (2000-532-600)/2=434 px above the single
            // profile.
            deductTop = (parentHeight - dpToPx(266) - profileHeight) / 2;
        } else {
            // Example: (2000-392)/2=804 px per row when there are several views.
            parentHeight = (parentHeight - dpToPx(196)) / 2;
            deductTop = spaceTop;
        }

        // cellHeight is taken before profileHeight is adjusted.
        int cellHeight = parentHeight;
        int space2 = Math.min(parentWidth, parentHeight);
        if (profileHeight > space2)
            profileHeight = space2 - (spaceTop * 2);
        if (profileHeight < space2)
            profileHeight = space2;

        for (int i = 0; i < callsEnabledCount; i++) {
            CallParticipantView currentParticipant = callParticipants.get(i);
            // profileHeight is passed as the profileWidth parameter and cellHeight as the
            // profileHeight parameter.
            layoutParticipantSize(currentParticipant, profileHeight, cellHeight, deductTop, i,
                    getCellType(callsEnabledCount, i), callState);

        }
    }

    /**
     * Re-lays out all views from a copy of the map's values, so reordering leaves the map
     * untouched. isInConference reaches layoutPeers and layoutParticipants as their isInVideoCall,
     * and isProfileHidden reaches layoutParticipant as its isInVideoCall.
     */
    public void applyCallState(boolean connected, boolean isInVideoCall, boolean isProfileHidden, boolean isInConference, CallViewModel.State callState) {
        if (participants == null)
            return;

        ArrayList<CallParticipantView> callParticipants = new ArrayList<>(participants.values());

        CallParticipantView myParticipant = getMyParticipant();

        if (connected) {
            if (myParticipant != null) {
                myParticipant.show();
                myParticipant.setVideoVisible(isInVideoCall);
                myParticipant.setVideoOffIconHidden(isInVideoCall);
            }
            if (mNavigationView != null)
                mNavigationView.setTitleColor(getColor("call_status_color"));

            // Moves the local view to the end so it takes the last grid slot, for example the
            // full-width trailing cell in a three-way grid; remove returns false when the view is
            // null or absent, and then nothing is appended.
            if (callParticipants.remove(myParticipant)) {
                callParticipants.add(myParticipant);
            }

            layoutPeers(callParticipants, isInConference, isProfileHidden, callState);
        } else {
            // Before connection the local view takes no cell and its floating container is hidden.
            callParticipants.remove(myParticipant);
            frontContainer.hide();
            layoutParticipants(callParticipants, isInConference, callState);
        }

    }

    /**
     * Connected layout. Refreshes the aspect ratios, clears spaceTop in picture-in-picture, then
     * either fills the screen with frontContainer or makes sure the in-front view lives in the
     * grid (more than two views) or in frontContainer (exactly two) before laying out each view.
     */
    protected void layoutPeers(ArrayList<CallParticipantView> callParticipants, boolean isInVideoCall, boolean isProfileHiddenV2, CallViewModel.State callState) {

        int callsEnabledCount = callParticipants.size();
        boolean isInPictureInPictureMode = isInPictureInPictureMode();
        aspectRatioX = getAspectRatioX(isInPictureInPictureMode);
        aspectRatioY = getAspectRatioY(isInPictureInPictureMode);
        if (isInPictureInPictureMode)
            spaceTop = 0;
        int enabledCount = 0;
        for (int i = 0; i < callsEnabledCount; i++) {
            CallParticipantView currentParticipant = callParticipants.get(i);
            if (currentParticipant != null && currentParticipant.getData() != null && currentParticipant.getData().optBoolean("pending"))
                enabledCount++;
        }

        boolean isProfileHidden = false;

        boolean canshow = callState.equals(CallViewModel.State.PENDING) ||
                callState.equals(CallViewModel.State.CALLING)
                || callState.equals(CallViewModel.State.INCOMING)
                || callState.equals(CallViewModel.State.RINGING);

        // Subtracting one leaves out the local view, which is last in the list. Example: three
        // views with two pending gives 2 == 3-1, so the front container goes full screen.
        if ((isInVideoCall && canshow) || enabledCount == callsEnabledCount - 1) {
            isProfileHidden = true;
        }

        if (isProfileHidden) {
            if (viewDelegate != null)
                viewDelegate.onCallerInfoToggled(false);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            frontContainer.setLayoutParams(layoutParams);
            frontContainer.show();
        } else {
            if (callsEnabledCount > 2) {
                // Moves the in-front view out of the visible container into this view so the grid
                // can position it like any other cell; this happens only when the container is
                // visible.
                if (!frontContainer.isHidden()) {
                    frontContainer.hide();
                    CallParticipantView inFrontParticipant = getInFrontParticipant();
                    if (inFrontParticipant != null) {
                        inFrontParticipant.removeFromParent();
                        addView(inFrontParticipant);
                    }

                }
            } else if (callsEnabledCount == 2) {
                // The reverse move when the call is back to two views.
                if (frontContainer.isHidden()) {
                    CallParticipantView inFrontParticipant = getInFrontParticipant();
                    if (inFrontParticipant != null) {
                        inFrontParticipant.removeFromParent();
                        frontContainer.addView(inFrontParticipant);
                    }
                    frontContainer.show();
                }
            }
            // isProfileHiddenV2 is forwarded as layoutParticipant's isInVideoCall.
            for (int i = 0; i < callsEnabledCount; i++) {
                CallParticipantView currentParticipant = callParticipants.get(i);
                layoutParticipant(currentParticipant, i, callsEnabledCount, isProfileHiddenV2);
            }
        }
    }

    /**
     * In a two-person call (map size 2, local view included), animates the tile to its last stored
     * position, seeding that position from the current margins when it was never set. While the
     * network is unavailable, clears the last frame of every renderer, iterating a shallow clone
     * of the map; any exception is logged and not rethrown.
     */
    public void releaseRenderers() {
        if (participants.size() == 2) {
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) frontContainer.getLayoutParams();
            if (layout != null && frontX <= 0) {
                frontX = layout.getMarginStart();
            }
            if (layout != null && frontY <= 0) {
                this.frontY = layout.topMargin;
            }

            animateFrontTo(frontX, frontY, 400);
        }

        if (!ChatActionController.getInstance().isNetworkAvailable()) {
            try {
                HashMap<String, CallParticipantView> participantsCopy = (HashMap<String, CallParticipantView>) participants.clone();
                if (participantsCopy != null) {

                    for (String session : participantsCopy.keySet()) {
                        CallParticipantView participant = participantsCopy.get(session);
                        if (participant.videoRenderer != null)
                            participant.videoRenderer.clearImage();
                    }

                }
            } catch (Exception e) {
                Logger2.logException(e);
            }
        }
    }

    /**
     * Synchronized on this view. Detaches a known view, clears its data and moves it to the
     * recycled list, then asks the listener to refresh the layout; an unknown key does nothing.
     */
    public synchronized void removeParticipant(String mySocketId) {
        if (participants.containsKey(mySocketId)) {
            CallParticipantView callParticipant = participants.remove(mySocketId);
            callParticipant.clearData();
            callParticipant.removeFromParent();
            recycledParticipants.add(callParticipant);
            if (viewDelegate != null)
                viewDelegate.onLayoutRefresh();
        }
    }

    /**
     * Acts only when isVideoCall is true. Each view sets up its surface from its own video flag
     * and hides its profile; with a session, video participants switch it to video and enable
     * video, and the others re-announce their remote stream by socket id, so several video
     * participants repeat those calls.
     */
    public void updateVideoSurfaces(CallSession callStateDelegate, boolean isVideoCall) {
        if (isVideoCall) {
            if (participants != null) {
                for (CallParticipantView participant : participants.values()) {
                    if (participant != null) {
                        boolean videoCall = participant.isVideoCall();
                        participant.setupVideoCallSurface(videoCall);
                        participant.setProfileHidden(true);

                        if (callStateDelegate != null) {
                            if (videoCall) {
                                callStateDelegate.switchToVideo();
                                callStateDelegate.enableVideo();
                            } else {
                                callStateDelegate.onRemoteStreamAdded(participant.getSocketId());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only in a two-person call. The target is stored so releaseRenderers can restore it, and
     * x/y move the container to absolute positions.
     */
    public void animateFrontTo(float toX, float toY, int duration) {
        if (participants.size() == 2) {
            frontX = toX;
            frontY = toY;
            frontContainer.animate().x(toX).y(toY).setDuration(duration).start();
        }
    }

    /**
     * Acts only in a two-person call; updates the stored Y so a later releaseRenderers keeps it.
     */
    public void animateFrontY(float y, int duration) {
        if (participants.size() == 2) {
            this.frontY = y;
            frontContainer.animate().y(y).setDuration(duration).start();
        }
    }

    public void resetFrontPosition() {
        if (participants.size() == 2) {
            // Clears any drag translation instantly; a ViewPropertyAnimator starts on its own at
            // the next frame even without start().
            frontContainer.animate().translationX(0f).translationY(0).setDuration(0);
        }
    }

    // 1: single cell, 2: pair, 3: last cell of an odd count, 0: grid cell
    protected int getCellType(int callSize, int index) {
        // Example: with five views, index 4 gives 3 and index 3 gives 0; with four views, every
        // index gives 0.
        if (callSize == 1)
            return 1;

        if (callSize == 2)
            return 2;

        return index == callSize - 1 && callSize % 2 != 0 ? 3
                : 0;
    }

    public void resetLayout() {
        resetFrontPosition();
    }

    /**
     * Passing null clears the listener; every callback site checks for it.
     */
    public void setViewDelegate(CallControlListener callViewDelegate) {
        this.viewDelegate = callViewDelegate;
    }
}
