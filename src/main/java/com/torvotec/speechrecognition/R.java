package com.torvotec.speechrecognition;

/**
 * 	语音识别
 */
public final class R {
	private R() {
	}
}
