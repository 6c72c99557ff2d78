/*
 * Wraps the platform TextToSpeech engine, which starts with this object as its init listener.
 * onInit sets the language to Chinese only when the engine reports SUCCESS. speak adds text to the
 * engine's queue, and cancel stops whatever is playing or queued.
 */
package com.sytenia.bonedict.patient.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * 语音提示（系统的 TextToSpeech，中文）。speak 排在正在播报的内容之后；
 * 要立即播报新的提示时，先调用 cancel 停止当前和排队中的播报。
 */
public class SpeechUtil implements TextToSpeech.OnInitListener {

    private TextToSpeech mTextToSpeech;

    public SpeechUtil(Context context) {
        mTextToSpeech = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            mTextToSpeech.setLanguage(Locale.CHINESE);
        }
    }

    public void speak(String text) {
        mTextToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
    }

    /**
     * 停止当前和排队中的播报
     */
    public void cancel() {
        mTextToSpeech.stop();
    }
}
