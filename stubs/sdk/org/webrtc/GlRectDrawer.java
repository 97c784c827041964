// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): the GL drawer a renderer draws frames with.
package org.webrtc;

public class GlRectDrawer {
}
