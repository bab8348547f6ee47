// Stand-in for the call library's audio routing: works on android.media.AudioManager.
package com.quavenia.lib.call;

import android.content.Context;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

public class AppRTCAudioManager {
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    /** Told when the selected device or the set of available devices changes. */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    private AudioManagerEvents events;
    private AudioDevice defaultDevice = AudioDevice.SPEAKER_PHONE;
    private AudioDevice selectedDevice = AudioDevice.NONE;
    private boolean running;
    private int savedMode;
    private boolean savedSpeakerphone;
    private boolean savedMicrophoneMute;

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    /** Saves the audio state, enters communication mode and selects a device. */
    public void start(AudioManagerEvents audioManagerEvents) {
        if (running) {
            return;
        }
        events = audioManagerEvents;
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setMicrophoneMute(false);
        running = true;
        updateAudioDevice();
    }

    /** Restores the audio state saved by start. */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        setSpeakerphoneOn(savedSpeakerphone);
        setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedMode);
        selectedDevice = AudioDevice.NONE;
        events = null;
    }

    /** The device used when no headset is plugged in: SPEAKER_PHONE or EARPIECE. */
    public void setDefaultAudioDevice(AudioDevice device) {
        defaultDevice = device;
        if (running) {
            updateAudioDevice();
        }
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedDevice;
    }

    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    public void setMicrophoneMute(boolean on) {
        audioManager.setMicrophoneMute(on);
    }

    /** A plugged-in headset wins over the default device; the speakerphone follows the choice. */
    @SuppressWarnings("deprecation")
    private void updateAudioDevice() {
        Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE);
        AudioDevice device = defaultDevice;
        if (audioManager.isWiredHeadsetOn()) {
            available.add(AudioDevice.WIRED_HEADSET);
            device = AudioDevice.WIRED_HEADSET;
        }
        setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        selectedDevice = device;
        if (events != null) {
            events.onAudioDeviceChanged(selectedDevice, available);
        }
    }
}
