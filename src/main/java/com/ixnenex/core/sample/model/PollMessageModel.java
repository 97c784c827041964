/*
 * Gson-mapped poll payload: the @SerializedName keys poll_id, poll_options, poll_question and
 * poll_images name the JSON fields that fill these members. The getters and setters below are
 * plain holders with no checks.
 */
package com.ixnenex.core.sample.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PollMessageModel {

    @SerializedName("poll_id")
    private String mPollID;

    @SerializedName("poll_options")
    private List<String> mPollOptions;

    @SerializedName("poll_question")
    private String mPollQuestion;

    /**
     * Read from the JSON key poll_images but exposed as choices images; PollMessage.getPollMessage
     * overwrites it with its own non-empty image list.
     */
    @SerializedName("poll_images")
    private List<String> mPollChoicesImages;

    public List<String> getPollChoicesImages() {
        return mPollChoicesImages;
    }

    public String getPollID() {
        return mPollID;
    }

    public List<String> getPollOptions() {
        return mPollOptions;
    }

    public String getPollQuestion() {
        return mPollQuestion;
    }

    public void setPollChoicesImages(List<String> pollChoicesImages) {
        mPollChoicesImages = pollChoicesImages;
    }

    public void setPollID(String pollID) {
        mPollID = pollID;
    }

    public void setPollOptions(List<String> pollOptions) {
        mPollOptions = pollOptions;
    }

    public void setPollQuestion(String pollQuestion) {
        mPollQuestion = pollQuestion;
    }
}
