/*
 * Converts between two forms of chat text. In the stored form, a mention is "@" followed by a
 * number; in the shown form it becomes "@" plus a resolved name, covered by a clickable
 * MentionSpan. buildMentionText resolves names using the passed maps, the contact and vcard
 * repositories and stored profile data. extractTaggedText does the reverse for a TagEditText: it
 * turns display names back into bare JIDs and builds a JSON map of the tagged users.
 * findPreviousMention and findNextMention find the nearest '@' around a cursor position.
 */
package app.mention;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Pair;

import app.error.DebugLog;
import app.json.JsonUtils;
import app.util.CommonUtils;
import app.util.Logger2;

import com.google.gson.Gson;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.model.ContactDirectory;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.JidUtils;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

import app.contacts3.DatabaseHub;

public class MentionParser {
    private static final String logTag = "c";

    /**
     * contactsMap maps a mention key to a number and phoneContactsMap maps a key to a
     * phone-contact name; either may be null. Each mention is replaced in place by a resolved name
     * and wrapped in a MentionSpan that carries the click listener. A null text gives an empty
     * builder.
     */
    public static SpannableStringBuilder buildMentionText(String text, JSONObject contactsMap, JSONObject phoneContactsMap, MentionSpan.OnMentionClickListener mentionClickListener) {
        String realText = CommonUtils.identity(text);
        if (realText == null) return new SpannableStringBuilder("");

        SpannableStringBuilder builderText = new SpannableStringBuilder(realText);

        // For example, "hi @123 and @456" splits into "hi ", "123 and " and "456". Each part is
        // then cut to its first word, giving "hi", "123" and "456".
        String textPart[] = realText.split("@");
        if (textPart.length > 0) {
            for (String textItem : textPart) {
                textItem = textItem.trim();
                {
                    textItem = textItem.split(" ")[0];

                    // Only parts that pass isPhoneLike become mentions; other words after an '@'
                    // are left as plain text.
                    if (CommonUtils.isPhoneLike(textItem)) {
                        String mention = "@" + textItem;
                        String replace = "@" + textItem;

                        String currentText = builderText.toString();
                        // The search runs on the builder's current text, which already holds
                        // earlier replacements. A second "@123" is found only after the first one
                        // has been replaced. If the mention is not found, indexOf returns -1 and
                        // the part is skipped.
                        int startIndex = currentText.indexOf(mention);
                        // A mention must start the text or follow a space or newline, so an
                        // embedded form such as "a@123" is not turned into a span.
                        if (startIndex == 0 || (startIndex > 0 && (currentText.charAt(startIndex - 1) == ' ' || currentText.charAt(startIndex - 1) == '\n'))) {
                            MentionInfo info = new MentionInfo();
                            info.rawName = textItem;
                            info.start = startIndex;

                            Vcard vcard = null;
                            String number = "";
                            String tempName = "";

                            String trimmedItem = textItem.trim();
                            // find by number, get name
                            if (contactsMap != null && contactsMap.has(trimmedItem)) {
                                number = contactsMap.optString(trimmedItem);
                                tempName = DatabaseHub.goChatContactRepository.getLocalPhoneName(number);
                                if (StringHelper.isNullOrEmptyString(tempName)) {
                                    tempName = ContactDirectory.getInstance().getDisplayName(number, trimmedItem);
                                }
                            }


                            String phoneName = null;
                            // A phone-contact name is used only when no name has been found yet or
                            // the name found looks like a phone number. It must also differ from
                            // the mention's own number.
                            if (phoneContactsMap != null && phoneContactsMap.has(trimmedItem) && (tempName.isEmpty() || CommonUtils.isPhoneLike(tempName))) { // phone name
                                phoneName = phoneContactsMap.optString(trimmedItem);
                                if (!phoneName.isEmpty() && !ChatContactManager.getInstance().isSameNumber(trimmedItem, phoneName)) {
                                    tempName = phoneName;
                                }
                            }

                            // A usable phone-contact name wins over every other source; the other
                            // branches run only without one.
                            if (phoneName != null && !phoneName.isEmpty() && !ChatContactManager.getInstance().isSameNumber(trimmedItem, phoneName)) {
                                replace = "@" + tempName;
                            } else {
                                if (!number.isEmpty()) {
                                    // For the current user, the nickname from the stored
                                    // "user_info" profile comes first, then the name found above,
                                    // then the formatted number.
                                    if (ContactDirectory.getInstance().isCurrentUserId(textItem)) {
                                        String myInfoJson = com.ixnenex.utils.AppPreferences.instance.getJsonString("user_info");
                                        Profile profile = null;
                                        if (myInfoJson != null) {
                                            Gson gson = new Gson();
                                            profile = gson.fromJson(myInfoJson, Profile.class);
                                        }

                                        String profileName = null;
                                        if (profile != null) {
                                            profileName = profile.getNickName();
                                        }

                                        if (profileName != null && !profileName.isEmpty()) {
                                            replace = "@" + profileName;
                                        } else if (tempName != null && !tempName.isEmpty()) {
                                            replace = "@" + tempName;
                                        } else {
                                            replace = "@" + CommonUtils.formatPhoneNumber(number);
                                        }
                                    } else {
                                        if (tempName != null && !tempName.isEmpty()) {
                                            replace = "@" + tempName;
                                        } else {
                                            String vcardNickName = null;
                                            try {
                                                // For another user without a name, the vcard
                                                // nickname is used only when the vcard has a mobile
                                                // number and the nickname is not just the same
                                                // number.
                                                vcard = DatabaseHub.vcardRepository.findVcardByJid(textItem);
                                                if (vcard != null) {
                                                    if (vcard.getUserInfo() != null && vcard.getUserInfo().getMobileNo() != null) {
                                                        String nickName = vcard.getNickName();
                                                        if (nickName != null && !nickName.isEmpty()) {
                                                            if (!ChatContactManager.getInstance().isSameNumber(trimmedItem, nickName)) {
                                                                vcardNickName = nickName;
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                DebugLog.logError(e);
                                            }

                                            if (vcardNickName != null) {
                                                replace = "@" + vcardNickName;
                                            } else {
                                                replace = "@" + CommonUtils.formatPhoneNumber(number);
                                            }
                                        }
                                    }
                                } else {
                                    // With no number from contactsMap, the order is as follows.
                                    // The user's own vcard gives "profile_name". Next comes the
                                    // first local contact when "M_C" is set, then the vcard phone
                                    // name if it is more than the bare number. After that come the
                                    // directory name for the vcard JID, the formatted JID number,
                                    // the display name or normalized number, the vcard nickname,
                                    // and finally the raw item.
                                    String nameInContact = null;
                                    if (AppPreferences.instance.getJsonBoolean("M_C")) {
                                        List<Contact> contactList = DatabaseHub.goChatContactRepository.getContactsForNumber(textItem);
                                        if (contactList != null && contactList.size() > 0) {
                                            Contact first = contactList.get(0);
                                            if (first != null) {
                                                nameInContact = first.getName();
                                                String nameNumber = first.getPhoneNumber();
                                            }
                                        }
                                    }

                                    try {
                                        vcard = DatabaseHub.vcardRepository.findVcardByJid(textItem);
                                        if (vcard != null) {
                                            if (vcard.getUserInfo() != null && vcard.getUserInfo().getMobileNo() != null) {
                                                // A vcard mobile number overrides the empty number,
                                                // so the later number-based fallbacks can use it.
                                                number = vcard.getUserInfo().getMobileNo();
                                            }
                                        }
                                    } catch (Exception e) {
                                        DebugLog.logError(e);
                                    }

                                    if (vcard != null && ContactDirectory.getInstance().isCurrentUserId(vcard.getJid())) {
                                        String profileName = AppPreferences.instance.getJsonString("profile_name");
                                        // If the stored profile name is empty, the replacement
                                        // stays "@" plus the raw item, set at the start.
                                        if (profileName != null && !profileName.isEmpty()) {
                                            replace = "@" + profileName;
                                        }
                                    } else if (nameInContact != null && !nameInContact.isEmpty()) {
                                        replace = "@" + nameInContact;
                                    } else if (vcard != null && vcard.getPhoneName() != null && !vcard.getPhoneName().isEmpty() && !CommonUtils.stripPhoneSymbols(vcard.getPhoneName()).equalsIgnoreCase(CommonUtils.normalizeContact(vcard.getJid()))) {
                                        replace = "@" + vcard.getPhoneName();
                                    } else {
                                        String jidDisplayName;
                                        if (vcard != null && !StringUtils.isNullOrEmpty(vcard.getJid()) && !StringUtils.isNullOrEmpty(jidDisplayName = ContactDirectory.getInstance().getDisplayNameById(vcard.getJid()))) {
                                            replace = "@" + jidDisplayName;
                                        } else if (vcard != null && vcard.getJid() != null && !StringUtils.isNullOrEmpty(CommonUtils.normalizeContact(vcard.getJid()))) {

                                            replace = "@" + CommonUtils.formatPhoneNumber(CommonUtils.normalizeContact(vcard.getJid()));
                                        } else if (!StringUtils.isNullOrEmpty(number)) {
                                            String displayName = ContactDirectory.getInstance().getDisplayName(number, trimmedItem);
                                            if (displayName != null && !displayName.isEmpty()) {
                                                replace = "@" + displayName;
                                            } else {
                                                replace = "@" + CommonUtils.normalizeContact(number);
                                            }

                                        } else if (vcard != null && vcard.getNickName() != null && !vcard.getNickName().isEmpty()) {
                                            replace = "@" + vcard.getNickName();
                                        } else {
                                            replace = "@" + textItem;
                                        }
                                    }
                                }
                            }

                            // The span end is taken from the replacement length. For example,
                            // "@123" at index 3 replaced by "@Alice" gives a start of 3 and an end
                            // of 9.
                            info.end = info.start + replace.length();
                            info.displayText = replace;
                            info.vcard = vcard;
                            info.trimmedName = trimmedItem;

                            // replace in raw text and add highlight
                            try {
                                // The replaced range is the original mention's length from its
                                // start; everything after it shifts by the length difference.
                                builderText.replace(startIndex, info.start + mention.length(), replace);

                                MentionSpan mentionSpan = new MentionSpan(info);
                                mentionSpan.clickListener = mentionClickListener;
                                // With exclusive bounds, text typed right at either edge of the
                                // mention does not join the span.
                                builderText.setSpan(mentionSpan, info.start, info.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } catch (Exception e) {
                                DebugLog.logError(e);
                            }
                        }
                    }
                }
            }
        }

        return builderText;
    }

    /**
     * Same as buildMentionText, without phone-contact names.
     */
    public static SpannableStringBuilder buildMentionTextSimple(String text, JSONObject namePool, MentionSpan.OnMentionClickListener mentionClickListener) {
        return buildMentionText(text, namePool, null, mentionClickListener);
    }

    // query from position to previous '@' character
    public static int findPreviousMention(int position, String realEditText) {
        // Searches backward from position - 1 and returns the index of the first '@' found, or -1.
        // For example, "hi @bo" with position 6 checks indexes 5 down to 0 and returns 3. Position
        // 0 returns -1. Text that is exactly "@" returns 0 whatever the position.
        if (realEditText == null || realEditText.isEmpty()) {
            return -1;
        }
        if (realEditText.equalsIgnoreCase("@")) {
            return 0;
        }

        int length = realEditText.length();
        if (position > length) {
            // A position past the end is rejected, but position equal to the length is allowed, so
            // the search can start at the last character.
            return -1;
        }

        int start = position - 1;
        for (int i = start; i >= 0 && i < length; i--) {
            if (realEditText.charAt(i) == '@') {
                return i;
            }
        }

        return -1;
    }


    // query from position to next '@' character
    public static int findNextMention(int position, String realEditText) {
        // Searches forward starting after position, so the character at position itself is never
        // checked. For example, "@a @b" with position 0 returns 3.
        if (realEditText == null || realEditText.isEmpty()) {
            return -1;
        }

        if (position < 0 || position > realEditText.length()) {
            return -1;
        }

        int length = realEditText.length();
        // When the position is the last index there is nothing after it to scan, so the result is
        // -1.
        if (position == length - 1) {
            return -1;
        }

        int start = position + 1;
        for (int i = start; i < length; i++) {
            if (realEditText.charAt(i) == '@') {
                return i;
            }
        }

        return -1;
    }

    /**
     * Turns the edit text back into the stored form. Each tagged vcard's phone name and nickname
     * in the text become "@" plus the JID without its domain. Each tagged user also gets an entry
     * keyed by that bare number, holding mobileNumber and nickName. Without an edit text or text,
     * the result is ("", null).
     */
    public static Pair<String, JSONObject> extractTaggedText(TagEditText tagEditText) {
        if (tagEditText != null && tagEditText.getText() != null) {
            String originText = tagEditText.getText().toString();
            String realText = originText;
            List<Vcard> taggedVcards = tagEditText.getTaggedItems();
            JSONObject tagJson = new JSONObject();
            if (taggedVcards != null && taggedVcards.size() > 0) {

                int SIZE = taggedVcards.size();
                List<Pair<String, String>> replacements = new ArrayList<>();
                for (int index = 0; index < SIZE; index++) {
                    Vcard vcard = taggedVcards.get(index);
                    // Vcards with neither a phone name nor a nickname add no tag entry and no
                    // replacement.
                    if (vcard != null && (vcard.getPhoneName() != null || vcard.getNickName() != null)) {
                        String tempNum = vcard.getNickName();
                        String tempName = vcard.getServerUserName();
                        String phoneName = vcard.getPhoneName();

                        String bareNumber = JidUtils.stripDomain(vcard.getJid());
                        String number = CommonUtils.normalizeContact(bareNumber);

                        if (number.isEmpty() || ChatContactManager.getInstance().isSameNumber(bareNumber, number)) {
                            Logger2.error(logTag, "-->Alert!!! phone number issue in tags!!");
                        }

                        // The name stored for the tag is chosen in this order: the nickname, then
                        // the server user name, then the normalized number. A name that is just
                        // the JID's number is skipped.
                        if (tempNum != null && !tempNum.isEmpty() && !ChatContactManager.getInstance().isSameNumber(vcard.getJid(), tempNum)) {
                            tempName = tempNum;
                        } else if (tempName != null && !tempName.isEmpty() && !ChatContactManager.getInstance().isSameNumber(vcard.getJid(), tempName)) {
                            tempName = tempName;
                        } else {
                            tempName = number;
                        }

                        JSONObject tagInfo = new JSONObject();

                        JsonUtils.putString(tagInfo, "mobileNumber", number);
                        JsonUtils.putString(tagInfo, "nickName", tempName);
                        JsonUtils.putJsonObject(tagJson, bareNumber, tagInfo);

                        // Both the phone name and the nickname are mapped, since either may have
                        // been inserted into the text when the user was tagged.
                        if (phoneName != null && !phoneName.isEmpty()) {
                            replacements.add(new Pair<>("@" + phoneName, "@" + JidUtils.stripDomain(vcard.getJid())));
                        }

                        if (tempNum != null && !tempNum.isEmpty()) {
                            replacements.add(new Pair<>("@" + tempNum, "@" + JidUtils.stripDomain(vcard.getJid())));
                        }
                    }
                }
                // replace longer names first so a shorter name cannot match inside a longer one
                Collections.sort(replacements, new Comparator<Pair<String, String>>() {
                    @Override
                    public int compare(Pair<String, String> a, Pair<String, String> b) {
                        // Sorts by descending length of the display text. Collections.sort is
                        // stable, so pairs of equal length keep the order in which they were
                        // added.
                        return b.first.length() - a.first.length();
                    }
                });
                for (Pair<String, String> r : replacements) {
                    // String.replace changes every occurrence, so a name mentioned twice is
                    // converted in both places.
                    realText = realText.replace(r.first, r.second);
                }
            }

            return new Pair<>(realText, tagJson);
        }

        return new Pair<>("", null);
    }
}
