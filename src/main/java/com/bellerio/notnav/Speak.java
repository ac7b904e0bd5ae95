/*
 * Wraps a TextToSpeech engine and decides whether a new phrase may interrupt the one being spoken.
 * After construction the engine calls onInit; once the language is set, onStart, onDone and
 * onError keep mBusy current. Typed speak calls compare their type with the last accepted one,
 * while priority calls take the priority type without any check. Every phrase flushes the queue.
 * Most calls are posted to a Handler and spoken 250 ms later, but speakLocation speaks at once.
 */
package com.bellerio.notnav;

import android.content.Context;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Speak extends UtteranceProgressListener
        implements  TextToSpeech.OnInitListener
{
    private static final String TAG = "NotNav.Speak";
    public static final String defaultEngineName = "com.google.android.tts";
    private Context mContext;
    /**
     * The one-argument constructor keeps this default name without passing it to TextToSpeech, so
     * calling switchEngine with defaultEngineName on such an instance returns the same instance.
     */
    private String mCurrentEngineName = defaultEngineName;
    private TextToSpeech mTts;
    private boolean mBusy  = false;
    private int mUtteranceType = UTTERANCE_TYPE_HEADING;
    public static final int UTTERANCE_TYPE_HEADING = 1;
    public static final int UTTERANCE_TYPE_LOCATION = 2;
    public static final int UTTERANCE_TYPE_PRIORITY = 3;
    /**
     * Holds one utterance id that every phrase shares, so the progress callbacks cannot tell
     * phrases apart.
     */
    private HashMap<String, String> utteranceMap;

    public Speak (Context context) {
        utteranceMap = new HashMap<String, String>();
        init(context);
        mTts = new TextToSpeech(mContext, this);

    }

    public Speak (Context context, String engineName) {
        utteranceMap = new HashMap<String, String>();
        init(context);
        mTts = new TextToSpeech(mContext, this, engineName);
        mCurrentEngineName = engineName;
    }

    /**
     * Callers must keep the returned object; the same engine name returns this instance unchanged.
     * Otherwise this instance's engine is shut down.
     */
    public Speak switchEngine(String newEngineName) {
        if (!newEngineName.equals(mCurrentEngineName)) {
            mTts.shutdown();
            return new Speak(mContext, newEngineName);
        }
        return this;
    }

    private void init(Context context) {
        mContext = context;
        utteranceMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");
    }

    public List<TextToSpeech.EngineInfo> getEngines() {
        List<TextToSpeech.EngineInfo> rv = mTts.getEngines();
        for (TextToSpeech.EngineInfo engine : rv) {
            Log.d(TAG, "TTS engine label: " + engine.label + " name: " + engine.name);
        }
        return rv;
    }

    // Priority speech: always spoken, after a short delay.
    public void speak(int resource) {
        String text = mContext.getResources().getString(resource);
        speak(text);
    }

    public void speak(String text) {
        // Because this call takes the priority type, typed calls made while it plays are dropped
        // unless they also pass UTTERANCE_TYPE_PRIORITY.
        mUtteranceType = UTTERANCE_TYPE_PRIORITY;
        delayedTtsSpeak(text, TextToSpeech.QUEUE_FLUSH, utteranceMap);
    }

    /*
     * Utterance type determines whether the phrase is spoken: it is only
     * spoken when nothing is being spoken, or when the utterance being
     * spoken has the same type.
     */
    public void speak(int resource, int utteranceType) {
        String text = mContext.getResources().getString(resource);
        speak(text, utteranceType);
    }

    public void speak(String text, int utteranceType) {
        // only speak if idle or the same utterance type is being spoken
        if ((!mBusy) || (utteranceType == mUtteranceType)) {
            // Example: while a heading phrase plays (busy, type 1), a location call with type 2 is
            // dropped, but another heading call flushes the queue and replaces it. mBusy only
            // turns true at onStart, so calls made during the 250 ms delay still see the engine as
            // idle.
            mUtteranceType = utteranceType;
            delayedTtsSpeak(text, TextToSpeech.QUEUE_FLUSH, utteranceMap);
        }
    }

    public void speakLocation(String text, int utteranceType) {
        // only speak if idle or the same utterance type is being spoken
        if ((!mBusy) || (utteranceType == mUtteranceType)) {
            mUtteranceType = utteranceType;
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, utteranceMap);
        }
    }

    // Speak after a 250 millisecond delay.

    private void delayedTtsSpeak(final String text, final int queuemode,
                          final HashMap<String, String> utmap) {
        // Handler() binds to the calling thread's Looper, so the delayed speak runs on that
        // thread, and that thread must have a Looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTts.speak(text, queuemode, utmap);
            }
        }, 250);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = mTts.setLanguage(Locale.getDefault());

            // If the language is missing or unsupported, the progress listener is never set, so
            // mBusy stays false and every typed call is spoken.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "Language is not available.");
            } else {
                Log.d(TAG, "tts init " + mCurrentEngineName);
                mTts.setOnUtteranceProgressListener(this);
            }
        } else {
            Log.e(TAG, "Could not initialize TextToSpeech.");
        }
    }

    /**
     * Class{@link UtteranceProgressListener} callbacks.
     */

    @Override
    public void onDone(String uttID) {
        mBusy = false;
        Log.d(TAG, "Speak done");
    }

    @Override
    public void onError(String uttID) {
        mBusy = false;
        Log.d(TAG, "error");
    }

    @Override
    public void onStart(String uttID) {
        mBusy = true;
        Log.d(TAG, "Speak start");
    }
}
