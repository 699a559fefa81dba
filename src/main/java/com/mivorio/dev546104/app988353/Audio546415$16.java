package com.mivorio.dev546104.app988353;

final class Audio546415$16 implements StreamInfoTask.DataListener { final Audio546415 outer; final AudioItem item;
Audio546415$16(Audio546415 audio, AudioItem audioitem) { super();
outer = audio; item = audioitem; }
@Override
public final void onMediaSource(MediaSource mediasource) { Audio546415.handleMediaSource(outer, item, mediasource); }
/**
 * Only error codes -3 and -1 store the message; any other code leaves streamErrorMessage
 * unchanged.
 */
@Override
public final void onError(String errorMessage, int errorCode) { if (errorCode == -3 || errorCode == -1)
{
outer.streamErrorMessage = errorMessage;
} } }
