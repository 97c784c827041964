/*
 * Holds the fields of a poll chat message and keeps its question, options and images in step with
 * an attached PollMessageModel. setPollMessage copies the ID, question and options out of the
 * model. After that, getPollQuestion and getPollChoices read them back from the model,
 * setPollChoices also writes into it, and getPollMessage pushes the stored image list into it
 * before returning it. The two allow flags are strings that fall back to "0" when null or empty,
 * on both set and get. The remaining fields are plain holders with no checks.
 */
package com.ixnenex.core.sample.model;

import java.util.Date;
import java.util.List;

public class PollMessage extends AMessage {
    private String mGroupID;
    private Date mPollCreationDate;
    private String mPollEndDate;
    private String mPollID;
    private String mPollType;
    private String mPollQuestion;
    private List<String> mPollImages;
    private List<String> mPollChoices;
    private String mAllowMultiVote;
    private String mAllowNewOptions;
    private String mPollCreator;
    private String mPollSender;
    private String mLastPollState;
    private String mChannelId;
    /**
     * When non-null, this model takes priority over the cached question and options: their getters
     * overwrite the cached fields from it on every call.
     */
    private PollMessageModel mPollMessage;

    public String getAllowMultiVote() {
        // The fallback also covers a field that was never set, since it starts null, so a fresh
        // object returns "0" here.
        return mAllowMultiVote == null || mAllowMultiVote.isEmpty() ? "0" : mAllowMultiVote;
    }

    public String getAllowNewOptions() {
        return mAllowNewOptions == null || mAllowNewOptions.isEmpty() ? "0" : mAllowNewOptions;
    }

    public List<String> getPollChoices() {
        // Each call replaces the cached list with the model's, so a list set earlier is lost once
        // a model is attached, even if the model's options are null.
        if (mPollMessage != null)
            mPollChoices = mPollMessage.getPollOptions();
        return mPollChoices;
    }

    public PollMessageModel getPollMessage() {
        // Images are pushed only when the list has at least one entry, so a null or empty
        // mPollImages leaves the model's existing images untouched.
        if (mPollMessage != null && mPollImages != null && mPollImages.size() > 0)
            mPollMessage.setPollChoicesImages(mPollImages);
        return mPollMessage;
    }

    public String getPollQuestion() {
        // Same read-through as getPollChoices: a question set through setPollQuestion is
        // overwritten by the model's whenever a model is attached.
        if (mPollMessage != null) {
            mPollQuestion = mPollMessage.getPollQuestion();
        }
        return mPollQuestion;
    }

    public void setAllowMultiVote(String allowMultiVote) {
        // Normalised here as well as in the getter, so the stored value is never null or empty
        // after this setter runs.
        if (allowMultiVote == null || allowMultiVote.isEmpty())
            allowMultiVote = "0";
        mAllowMultiVote = allowMultiVote;
    }

    public void setAllowNewOptions(String allowNewOptions) {
        if (allowNewOptions == null || allowNewOptions.isEmpty())
            allowNewOptions = "0";
        mAllowNewOptions = allowNewOptions;
    }

    public void setPollChoices(List<String> pollChoices) {
        mPollChoices = pollChoices;
        // Written through so that a later getPollChoices, which reads from the model, returns this
        // same list.
        if (mPollMessage != null) {
            mPollMessage.setPollOptions(pollChoices);
        }
    }

    public void setPollMessage(PollMessageModel pollMessage) {
        mPollMessage = pollMessage;
        // Passing null detaches the model but keeps the ID, question and options copied from the
        // previous one.
        if (mPollMessage == null)
            return;
        // A one-time snapshot: the model's images are not copied into mPollImages, and later
        // changes to the model's ID are not seen by getPollID.
        mPollID = mPollMessage.getPollID();
        mPollQuestion = mPollMessage.getPollQuestion();
        mPollChoices = mPollMessage.getPollOptions();
    }

    public String getGroupID() {
        return mGroupID;
    }

    public String getLastPollState() {
        return mLastPollState;
    }

    public Date getPollCreationDate() {
        return mPollCreationDate;
    }

    public String getPollCreator() {
        return mPollCreator;
    }

    public String getPollEndDate() {
        return mPollEndDate;
    }

    public String getPollID() {
        return mPollID;
    }

    public List<String> getPollImages() {
        return mPollImages;
    }

    public String getPollSender() {
        return mPollSender;
    }

    public String getPollType() {
        return mPollType;
    }

    public void setGroupID(String groupID) {
        mGroupID = groupID;
    }

    public void setLastPollState(String lastPollState) {
        mLastPollState = lastPollState;
    }

    public void setPollCreationDate(Date pollCreationDate) {
        mPollCreationDate = pollCreationDate;
    }

    public void setPollCreator(String pollCreator) {
        mPollCreator = pollCreator;
    }

    public void setPollEndDate(String pollEndDate) {
        mPollEndDate = pollEndDate;
    }

    public void setPollID(String pollId) {
        mPollID = pollId;
    }

    public void setPollImages(List<String> pollImages) {
        mPollImages = pollImages;
    }

    public void setPollQuestion(String pollQuestion) {
        mPollQuestion = pollQuestion;
    }

    public void setPollSender(String pollSender) {
        mPollSender = pollSender;
    }

    public void setPollType(String pollType) {
        mPollType = pollType;
    }
}
