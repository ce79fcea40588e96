// Stand-in for Google's WebRTC for Android (org.webrtc): an SDP text and its type.
package org.webrtc;

import java.util.Locale;

/**
 * An offer or answer: its type and its SDP text.
 */
public class SessionDescription {
    /**
     * The kind of description; its canonical form is the lower-case name, e.g. "answer".
     */
    public enum Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
