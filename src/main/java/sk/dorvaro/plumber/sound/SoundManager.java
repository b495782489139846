/*
 * Plays short sound effects from a SoundPool on the music stream, scaling each playback to the
 * current music volume. initSounds must run first, since it creates the pool, the index map and
 * the AudioManager. addSound then loads a resource and files the pool's sound id under a
 * caller-chosen index, which playSound and playLoopedSound look up.
 */
package sk.dorvaro.plumber.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {

    private SoundPool mSoundPool;
    private AudioManager  mAudioManager;
    private Context mContext;
    private HashMap<Integer, Integer> mSoundPoolMap;

    public SoundManager() {}

    public void initSounds(Context theContext) { 
         mContext = theContext;
         // At most 4 sounds play at the same time on the music stream.
         mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
           mSoundPoolMap = new HashMap<Integer, Integer>();
           mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void addSound(int index,int SoundID)
    {
            // The key is the caller's own index; the value is the id SoundPool returns, which play
            // needs. Adding the same index twice replaces the earlier id.
            mSoundPoolMap.put(index, mSoundPool.load(mContext, SoundID, 1));
    }

    public void playSound(int index) {
        float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Converts the volume step to the 0..1 range SoundPool expects; for example, step 7 of a
        // maximum of 15 gives about 0.47 for both channels.
        streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The index must have been registered with addSound first, because a missing key gives
        // null, which cannot be unboxed to int.
        mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);
    }

    public void playLoopedSound(int index) {
        float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A loop value of -1 repeats the sound until the stream is stopped.
        mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
    }
}
