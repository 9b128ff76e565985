/* Stand-in for libRAS, the karaoke engine behind com.obtelin.audio.RASWrapper (the real engine can't be had).
 * It does only the plain work: one engine state at the rate rasCreate gives; the track as 16-bit stereo PCM
 * (loaded as bytes, or from an OGG Vorbis file with libvorbisfile); a mono voice take recorded over it;
 * output = track x MR volume + voice x my-vocal volume; recordings and mixdowns as WAV, the mixdown encoded
 * to OGG with libvorbisenc; LRC lyrics timing. Guide, echo, pitch, reverb and low-cut settings are only kept. */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <vorbis/vorbisenc.h>
#include <vorbis/vorbisfile.h>

#define F(type, name) JNIEXPORT type JNICALL Java_com_obtelin_audio_RASWrapper_##name
#define E JNIEnv *env, jclass cls

static struct {
	int rate, len, bytes, pos, playing, recording, recorded, changed, gain, lowCut, echo2vocal;
	short *trk, *rec;            /* trk: len stereo frames; rec: len mono frames of voice */
	float mr, guide, vocal, echo, pitch[3], reverb[4], inLevel, recLevel, prog;
	char mix[4096], path[4096];  /* last mixdown; last path argument */
	int lines, phrases, cur, *ms; char **txt;
} S;

static short clip(float v) { return v > 32767 ? 32767 : v < -32768 ? -32768 : (short) v; }
/* sample i of the interleaved stereo mix */
static short mixAt(int i) { return clip(S.trk[i] * S.mr + S.rec[i / 2] * S.vocal); }

static const char *path(JNIEnv *env, jstring s) {
	const char *c = (*env)->GetStringUTFChars(env, s, 0);
	snprintf(S.path, sizeof S.path, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return S.path;
}

static void setTrack(int frames) {  /* an empty track with an empty voice take */
	free(S.trk); free(S.rec);
	S.trk = calloc(frames * 2 + 2, 2); S.rec = calloc(frames + 1, 2);
	S.len = frames; S.bytes = frames * 4; S.pos = S.playing = S.recording = S.recorded = S.changed = 0;
}

static int wavOut(const char *p, const short *d, short ch, int frames) {
	FILE *f = fopen(p, "wb");
	int n = frames * ch * 2;
	struct { char riff[4]; int size; char wave[8]; int fmtLen; short pcm, ch; int rate, byteRate; short align, bits;
		char data[4]; int dataLen; } h = { "RIFF", 36 + n, "WAVEfmt ", 16, 1, ch, S.rate, S.rate * ch * 2, ch * 2, 16, "data", n };
	if (!f) return 0;
	fwrite(&h, sizeof h, 1, f); fwrite(d, 2, frames * ch, f);
	return fclose(f) == 0;
}

static short *wavIn(const char *p, int *ch, int *frames) {
	FILE *f = fopen(p, "rb");
	char id[4]; int len; short fmt[2] = { 0, 0 }, *d = NULL;
	if (!f) return NULL;
	fseek(f, 12, SEEK_SET);
	while (!d && fread(id, 1, 4, f) == 4 && fread(&len, 4, 1, f) == 1) {
		if (!memcmp(id, "fmt ", 4)) { fread(fmt, 2, 2, f); fseek(f, len - 4, SEEK_CUR); }
		else if (!memcmp(id, "data", 4) && fmt[1] > 0) {
			*ch = fmt[1]; d = malloc(len + 2); *frames = fread(d, 2 * *ch, len / 2 / *ch, f);
		} else fseek(f, len + (len & 1), SEEK_CUR);
	}
	fclose(f);
	return d;
}

static void unloadLyrics(void) {
	for (int i = 0; i < S.phrases; i++) free(S.txt[i]);
	free(S.txt); free(S.ms); S.txt = NULL; S.ms = NULL;
	S.lines = S.phrases = 0; S.cur = -1; S.prog = 0;
}

F(void, rasUnloadMusic)(E) { free(S.trk); free(S.rec); S.trk = S.rec = NULL; S.len = S.bytes = S.pos = S.playing = S.recording = 0; }
F(void, rasUnloadLyrics)(E) { unloadLyrics(); }
F(void, rasDestroy)(E) { unloadLyrics(); free(S.trk); free(S.rec); memset(&S, 0, sizeof S); S.cur = -1; }

F(jboolean, rasCreate)(E, jint rate, jint buffers, jint numOfBuffers) {
	Java_com_obtelin_audio_RASWrapper_rasDestroy(env, cls);
	S.rate = rate; S.mr = S.vocal = 1; S.gain = 1;
	return JNI_TRUE;
}

F(void, rasStop)(E) { S.playing = 0; }
F(void, rasPlay)(E, jboolean clearOutput) { S.playing = 1; }
F(void, rasSetPos)(E, jint p) { S.pos = p < 0 ? 0 : p > S.len ? S.len : p; }
F(jint, rasGetPos)(E) { return S.pos; }
F(jint, rasGetLen)(E) { return S.len; }
F(jfloat, rasGetRecordedLevel)(E) { return S.recLevel; }
F(jfloat, rasGetInLevel)(E) { return S.inLevel; }
F(void, rasProcessAudio)(E) { }  /* no effects to run: output is mixed in rasProcessOutput */

F(void, rasProcessInput)(E, jshortArray buffer, jint n) {
	jshort *in = (*env)->GetShortArrayElements(env, buffer, 0);
	float peak = 0, recPeak = 0;
	for (int i = 0; i < n; i++) {
		short v = clip(in[i] * (float) S.gain);
		float l = abs(v) / 32768.f;
		peak = fmaxf(peak, l);
		if (S.recording && S.pos + i < S.len) {
			S.rec[S.pos + i] = v; recPeak = fmaxf(recPeak, l); S.recorded = S.changed = 1;
		}
	}
	S.inLevel = peak; S.recLevel = recPeak;
	(*env)->ReleaseShortArrayElements(env, buffer, in, JNI_ABORT);
}

F(void, rasProcessOutput)(E, jshortArray buffer, jint n) {
	jshort *out = (*env)->GetShortArrayElements(env, buffer, 0);
	for (int i = 0; i < n; i++) {
		int play = S.playing && S.pos < S.len;
		out[2 * i] = play ? mixAt(2 * S.pos) : 0;
		out[2 * i + 1] = play ? mixAt(2 * S.pos + 1) : 0;
		if (play && ++S.pos >= S.len) S.playing = 0;
	}
	(*env)->ReleaseShortArrayElements(env, buffer, out, 0);
}

F(void, rasStartRecord)(E) { S.recording = 1; }
F(void, rasStopRecord)(E) { S.recording = 0; }
F(jboolean, rasIsRecording)(E) { return !!S.recording; }
F(jboolean, rasIsPlaying)(E) { return !!S.playing; }
F(jboolean, rasWasRecorded)(E) { return !!S.recorded; }
F(jboolean, rasHasBeenChanged)(E) { return !!S.changed; }
F(jboolean, rasIsGuided)(E) { return S.guide > 0; }

F(jboolean, rasSaveRecord)(E, jstring name) {
	int ok = wavOut(path(env, name), S.rec, 1, S.len);
	if (ok) S.changed = 0;
	return !!ok;
}

F(jboolean, rasLoadRecord)(E, jstring name) {
	int ch, n;
	short *d = wavIn(path(env, name), &ch, &n);
	if (!d || !S.rec) { free(d); return JNI_FALSE; }
	for (int i = 0; i < S.len; i++) S.rec[i] = i < n ? d[i * ch] : 0;
	free(d);
	S.recorded = 1; S.changed = 0;
	return JNI_TRUE;
}

F(jboolean, rasMixdown2WAV)(E, jstring name) {
	short *m = malloc(S.len * 4 + 4);
	for (int i = 0; i < S.len * 2; i++) m[i] = mixAt(i);
	int ok = wavOut(path(env, name), m, 2, S.len);
	free(m);
	if (ok) strcpy(S.mix, S.path);
	return !!ok;
}

static void page(FILE *f, ogg_page *og) { fwrite(og->header, 1, og->header_len, f); fwrite(og->body, 1, og->body_len, f); }

F(jboolean, rasEncode2OGG)(E) {  /* the last mixdown, to the same name with .ogg */
	int ch, n, eos = 0;
	short *d = wavIn(S.mix, &ch, &n);
	char *dot = strrchr(strcpy(S.path, S.mix), '.');
	strcpy(dot && !strchr(dot, '/') ? dot : S.path + strlen(S.path), ".ogg");
	FILE *f = d ? fopen(S.path, "wb") : NULL;
	if (!f) { free(d); return JNI_FALSE; }
	vorbis_info vi; vorbis_comment vc; vorbis_dsp_state vd; vorbis_block vb;
	ogg_stream_state os; ogg_page og; ogg_packet op, h1, h2;
	vorbis_info_init(&vi); vorbis_encode_init_vbr(&vi, ch, S.rate, 0.4f);
	vorbis_comment_init(&vc); vorbis_analysis_init(&vd, &vi); vorbis_block_init(&vd, &vb);
	ogg_stream_init(&os, 1);
	vorbis_analysis_headerout(&vd, &vc, &op, &h1, &h2);
	ogg_stream_packetin(&os, &op); ogg_stream_packetin(&os, &h1); ogg_stream_packetin(&os, &h2);
	while (ogg_stream_flush(&os, &og)) page(f, &og);
	for (int i = 0; !eos; ) {
		int k = n - i < 1024 ? n - i : 1024;
		float **b = vorbis_analysis_buffer(&vd, 1024);
		for (int j = 0; j < k; j++)
			for (int c = 0; c < ch; c++) b[c][j] = d[(i + j) * ch + c] / 32768.f;
		vorbis_analysis_wrote(&vd, k);
		i += k;
		while (vorbis_analysis_blockout(&vd, &vb) == 1) {
			vorbis_analysis(&vb, NULL); vorbis_bitrate_addblock(&vb);
			while (vorbis_bitrate_flushpacket(&vd, &op)) {
				ogg_stream_packetin(&os, &op);
				while (ogg_stream_pageout(&os, &og)) { page(f, &og); eos |= ogg_page_eos(&og); }
			}
		}
	}
	ogg_stream_clear(&os); vorbis_block_clear(&vb); vorbis_dsp_clear(&vd);
	vorbis_comment_clear(&vc); vorbis_info_clear(&vi); free(d);
	return fclose(f) == 0;
}

F(jboolean, rasPrepareLoadTrack)(E, jint totalSize) {
	setTrack(totalSize / 4);
	S.bytes = totalSize;
	return S.trk && S.rec;
}

F(jboolean, rasLoadTrackData)(E, jint offset, jbyteArray data, jint size) {
	if (offset < 0 || offset + size > S.bytes) return JNI_FALSE;
	(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) S.trk + offset);
	return JNI_TRUE;
}

F(jboolean, rasLoadMusic)(E, jstring name) {
	OggVorbis_File vf;
	if (ov_fopen(path(env, name), &vf)) return JNI_FALSE;
	int ch = ov_info(&vf, -1)->channels, n = 0, bs;
	short buf[4096];
	long r;
	setTrack((int) ov_pcm_total(&vf, -1));
	while (n < S.len && (r = ov_read(&vf, (char *) buf, sizeof buf, 0, 2, 1, &bs)) > 0)
		for (int i = 0; i < r / 2 / ch && n < S.len; i++, n++) {
			S.trk[2 * n] = buf[i * ch];
			S.trk[2 * n + 1] = buf[i * ch + (ch > 1)];
		}
	ov_clear(&vf);
	return JNI_TRUE;
}

F(void, rasSetMRVol)(E, jfloat v) { S.mr = v; }
F(void, rasSetGuideVol)(E, jfloat v) { S.guide = v; }
F(void, rasSetMyVocalVol)(E, jfloat v) { S.vocal = v; }
F(void, rasSetEchoVol)(E, jfloat v) { S.echo = v; }
F(void, rasSetInGain)(E, jint gain) { S.gain = gain; }
F(void, rasSetInputLowCut)(E, jboolean lowCut) { S.lowCut = lowCut; }
F(void, rasSetEcho2Vocal)(E, jboolean echo2vocal) { S.echo2vocal = echo2vocal; }
F(void, rasSetPitchShift)(E, jfloat pitch, jfloat formant, jfloat mix) {
	S.pitch[0] = pitch; S.pitch[1] = formant; S.pitch[2] = mix;
}
F(void, rasSetReverb)(E, jfloat wetness, jfloat damping, jfloat reverbMix, jfloat dryMix) {
	S.reverb[0] = wetness; S.reverb[1] = damping; S.reverb[2] = reverbMix; S.reverb[3] = dryMix;
}

/* LRC: every non-empty line counts; "[mm:ss.xx]phrase" lines are the timed phrases */
F(jboolean, rasLoadLyrics)(E, jstring lyrics) {
	const char *c = (*env)->GetStringUTFChars(env, lyrics, 0);
	char *all = strdup(c);
	(*env)->ReleaseStringUTFChars(env, lyrics, c);
	unloadLyrics();
	for (char *line = strtok(all, "\r\n"); line; line = strtok(NULL, "\r\n")) {
		int m, k = 0;
		float sec;
		S.lines++;
		if (sscanf(line, "[%d:%f]%n", &m, &sec, &k) < 2 || !k) continue;
		S.ms = realloc(S.ms, (S.phrases + 1) * sizeof *S.ms);
		S.txt = realloc(S.txt, (S.phrases + 1) * sizeof *S.txt);
		S.ms[S.phrases] = (int) lroundf(m * 60000 + sec * 1000);
		S.txt[S.phrases++] = strdup(line + k);
	}
	free(all);
	return S.phrases > 0;
}

F(jint, rasGetNumLyrics)(E) { return S.lines; }
F(jint, rasGetNumLyricPhrases)(E) { return S.phrases; }
F(jint, rasGetCurLyricPhrase)(E) { return S.cur; }
F(jfloat, rasGetCurLyricProgress)(E) { return S.prog; }

F(jint, rasSetLyricTime)(E, jint t) {
	S.cur = -1;
	for (int i = 0; i < S.phrases; i++) if (S.ms[i] <= t) S.cur = i;
	S.prog = S.cur < 0 ? 0 : S.cur + 1 >= S.phrases ? 1
		: fminf(1, fmaxf(0, (float) (t - S.ms[S.cur]) / (S.ms[S.cur + 1] - S.ms[S.cur])));
	return S.cur;
}

F(jstring, rasGetLyricPhraseText)(E, jint i) {
	return i >= 0 && i < S.phrases ? (*env)->NewStringUTF(env, S.txt[i]) : NULL;
}

/* the part of the current phrase sung so far, in proportion to the progress */
F(jstring, rasGetCurLyricPhraseProgressText)(E) {
	if (S.cur < 0) return NULL;
	const char *t = S.txt[S.cur];
	int n = (int) (strlen(t) * S.prog);
	while (n > 0 && (t[n] & 0xC0) == 0x80) n--;
	char b[n + 1];
	memcpy(b, t, n); b[n] = 0;
	return (*env)->NewStringUTF(env, b);
}
