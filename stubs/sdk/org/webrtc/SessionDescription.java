// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): an SDP blob and its type.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public final Type type;
    public String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public enum Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }

        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase(Locale.US));
        }
    }
}
