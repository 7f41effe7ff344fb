package com.zennolor.avc.diga.main;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import app.config.AppConfig;

import com.zennolor.avc.diga.main.jni.CallbackManager;
import com.zennolor.avc.diga.main.jni.HttpdManager;

import java.util.List;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.cloud.CloudData;
import standin.cloud.CloudServer;
import standin.jni.ShadowP2PCheckJNI;
import standin.recorder.RecorderServer;
import standin.signin.StandInCertificate;

/**
 * Starts the stand-ins (stubs/) for a run on this machine and points the app at them, and sets the
 * environment as a phone's would be (Wi-Fi active, its NAT type unknown to the network check,
 * external storage mounted, an H.264 decoder).
 */
public final class StandIns {
    public static RecorderServer recorder;
    public static CloudServer cloud;

    private StandIns() {
    }

    /** Starts a fresh recorder and cloud stand-in on free loopback ports, stopping earlier ones. */
    public static void startAll() throws Exception {
        stopServers();
        recorder = new RecorderServer();
        recorder.start(0);
        System.setProperty("standin.recorder", recorder.getAddress());
        // Its HTTPS port (the Katana id and seed, which the app fetches over HTTPS only) with its certificate trusted.
        StandInCertificate.get().trustInThisJvm();
        cloud = CloudServer.start(0, 0);
        recorder.cloud = cloud;
        // The recorder holds the titles the cloud lists for it, under the same content ids.
        for (CloudData.Recording r : cloud.recordings) {
            RecorderServer.Title title = new RecorderServer.Title("0", r.contentId, r.title, r.duration, r.startTime);
            title.networkId = r.networkId;
            title.tsId = r.tsId;
            title.serviceId = r.serviceId;
            recorder.addTitle(title);
        }
        System.setProperty(AppConfig.PROP_BASE_URL, cloud.getBaseUrl());
        System.setProperty(AppConfig.PROP_SECURE_BASE_URL, cloud.getSecureBaseUrl());
        System.setProperty("app.config.katanaUrl", cloud.getKatanaUrl());
        ShadowP2PCheckJNI.natType = 0;
        phone();
        videoDecoder();
    }

    /**
     * Stops the stand-ins started by {@link #startAll()}. The app's native callback dispatcher
     * lives for the process, which here outlasts the test's application: its listeners go too, so a
     * thread that application left running (the recorder connection) reports to no later one. So
     * does the app's local file server (thumbnails): it stops, so that a later application starts
     * it again on its own files.
     */
    public static void stopAll() {
        ReflectionHelpers.<List<?>>getField(CallbackManager.getInstance(), "mCallbackListener").clear();
        HttpdManager.getInstance().stopServer();
        stopServers();
    }

    private static void stopServers() {
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
        if (cloud != null) {
            cloud.stop();
            cloud = null;
        }
    }

    /** Wi-Fi connected and external storage mounted, as on a phone at home. */
    public static void phone() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(wifi);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * A video/avc decoder, as a phone has one (Robolectric lists none): listed in the platform's
     * codec list and backed by Robolectric's codec, which passes each access unit through as a
     * decoded frame, so the players decode the recorder's H.264 and report its picture size.
     */
    public static void videoDecoder() {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        int[] profiles = {MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline,
                MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCProfileMain,
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh};
        MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new MediaCodecInfo.CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("standin.video.avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc)
                        .setProfileLevels(levels)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder("standin.video.avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> out.put(in)));
        // Media3 keeps the decoders it listed once per process: list them again.
        MediaCodecUtil.clearDecoderInfoCache();
    }
}
