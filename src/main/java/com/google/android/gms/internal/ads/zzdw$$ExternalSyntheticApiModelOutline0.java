/*
 * Static helpers that hand back Android media platform objects (a routing listener view, a crypto
 * pattern, and route discovery and playback metrics builders), so callers reach these types only
 * through this class.
 */
package com.google.android.gms.internal.ads;

import android.media.AudioRouting;
import android.media.MediaCodec;
import android.media.RouteDiscoveryPreference;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;

import java.util.List;

public final /* synthetic */ class zzdw$$ExternalSyntheticApiModelOutline0 {
    /**
     * Plain cast with no check, so an argument that is not an
     * AudioRouting.OnRoutingChangedListener throws ClassCastException.
     */
    public static /* synthetic */ AudioRouting.OnRoutingChangedListener m(Object obj) {
        return (AudioRouting.OnRoutingChangedListener) obj;
    }

    public static /* synthetic */ void m_5() {
    }

    /**
     * Arguments are blocks to encrypt, then blocks to skip; for example (1, 9) gives one encrypted
     * block followed by nine clear ones.
     */
    public static /* synthetic */ MediaCodec.CryptoInfo.Pattern m(int i, int i2) {
        return new MediaCodec.CryptoInfo.Pattern(i, i2);
    }

    /**
     * The list holds preferred route features, and the flag asks for active scanning.
     */
    public static /* synthetic */ RouteDiscoveryPreference.Builder m(List list, boolean z) {
        return new RouteDiscoveryPreference.Builder(list, z);
    }

    /**
     * Each call returns a new, unshared builder.
     */
    public static /* synthetic */ NetworkEvent.Builder m() {
        return new NetworkEvent.Builder();
    }

    public static /* synthetic */ PlaybackErrorEvent.Builder m_2() {
        return new PlaybackErrorEvent.Builder();
    }

    public static /* synthetic */ PlaybackMetrics.Builder m_3() {
        return new PlaybackMetrics.Builder();
    }

    public static /* synthetic */ PlaybackStateEvent.Builder m_4() {
        return new PlaybackStateEvent.Builder();
    }

    /**
     * The int is the track type the change event describes.
     */
    public static /* synthetic */ TrackChangeEvent.Builder m(int i) {
        return new TrackChangeEvent.Builder(i);
    }
}
