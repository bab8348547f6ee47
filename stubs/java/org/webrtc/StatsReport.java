// Stand-in for libwebrtc's legacy statistics report: the stand-in engine reports none.
package org.webrtc;

public class StatsReport {
}
